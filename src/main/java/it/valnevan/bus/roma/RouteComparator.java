package it.valnevan.bus.roma;

import it.valnevan.bus.roma.model.Bus;

import java.util.Comparator;

/**
 * Comparator per ordinare i percorsi
 */
 public class RouteComparator implements Comparator {
    private Comparator<Bus> delegate;

    public int compare(Object o1, Object o2) {
        return compareItems((Bus) o1, (Bus) o2);
    }

    /**
     * Modes 0 and 1 sort by line id, 2 and 3 by sort key; the odd mode of each pair sorts
     * descending.
     */
    RouteComparator(int mode) {

        switch (mode) {
            case 0:
            case 1:
                delegate = new NameComparator(mode);
                break;
            case 2:
            case 3:
                delegate = new NumberComparator(mode);
                break;
        }
    }

    public int compareItems(final Bus o1, final Bus o2) {
        return delegate.compare(o1, o2);
    }

    private static class NumberComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareItems((Bus) o1, (Bus) o2);
        }

        private int sortOrder;

        NumberComparator(int order) {
            // Orders outside 2..3 fall back to 2, ascending.
            sortOrder = order > 3 || order < 2 ? 2 : order;
        }

        private NumberComparator() {
            this(-1);
        }

        public int compareItems(final Bus o1, final Bus o2) {
            int reverse = 1;
            if (sortOrder == 3) {
                reverse = -1;
            }
            final int key1 = o1.getSortKey();
            final int key2 = o2.getSortKey();
            // -1 marks a missing sort key and sorts as a key; only two buses that both lack one
            // are compared by stops left instead.
            if (key1 != -1 || key2 != -1) {
                return (Integer.valueOf(key1).compareTo(Integer.valueOf(key2))) * reverse;
            } else {
                return (Integer.valueOf(o1.getStopsLeft()).compareTo(Integer.valueOf(o2.getStopsLeft()))) * reverse;
            }
        }
    }

    private static class NameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareItems((Bus) o1, (Bus) o2);
        }

        private int sortOrder;

        NameComparator(int order) {
            // Orders outside 0..1 fall back to 0, ascending.
            sortOrder = order > 1 || order < 0
                    ? 0
                    : order;
        }

        private NameComparator() {
            this(-1);
        }

        public int compareItems(final Bus o1, final Bus o2) {
            int reverse = 1;
            if (sortOrder == 1) {
                reverse = -1;
            }
            // Shorter line ids sort first, e.g. "ab" before "abc"; equal lengths use string
            // order, with the raw compareTo value scaled by the direction.
            if (o1.getId().length() == o2.getId().length()) {
                reverse *= o1.getId().compareTo(o2.getId());
            } else if (o1.getId().length() <= o2.getId().length()) {
                reverse *= -1;
            }
            return reverse;
        }
    }

}
