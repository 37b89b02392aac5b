/*
 * Shows a single-choice list of sort orders with one item preselected and reports the tapped
 * position to the hosting context. The host must implement SortOrderListener, and the dialog
 * closes right after a pick.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class SortOrderDialogFragment extends android.support.v4.app.DialogFragment {

    private SortOrderListener listener;

    /**
     * Arguments travel in a Bundle under "orders" and "checked", and onCreateDialog reads back exactly these
     * keys, so change both places together.
     */
    public static SortOrderDialogFragment newInstance(String[] orders, int checked) {
        SortOrderDialogFragment frag = new SortOrderDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("orders", orders);
        args.putInt("checked", checked);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a message naming the host, instead of failing later when
            // the first choice is reported.
            listener = (SortOrderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SortOrderListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The checked index is the preselected row; it is meant to be a position within the orders
        // array.
        int checked = getArguments().getInt("checked");
        String[] items = getArguments().getStringArray("orders");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pick_sort_order);
        // which is the tapped position in items, so the listener gets an index into the same
        // orders array and not its label.
        builder.setSingleChoiceItems(items, checked, (dialog, which) -> {
            listener.onSortOrderSelected(which);
            dialog.dismiss();
        });
        return builder.create();
    }

    interface SortOrderListener {
        void onSortOrderSelected(int sortOrder);
    }
}
