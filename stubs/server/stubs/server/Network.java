/*
 * Loads stops from stops.txt, then lines, paths, vehicles, addresses and other rows from data.txt,
 * each a semicolon-separated line whose first field starts with a kind letter and one more
 * character. Rows must come in order, because paths look up lines and stops already read, and
 * vehicles look up paths. Files come from the class path, else from a fixed folder under the
 * working directory. The static helpers interpolate a vehicle's place between consecutive stops,
 * list a path's departures (half again as far apart on Sundays), and find the next passage at a
 * stop by adding HOP seconds per stop, rolling on to later days.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's data set, read from stops.txt and data.txt beside this file (from the class
 * path, else from stubs/server/stubs/server under the working directory): stops, lines with their
 * paths and timetables, vehicles on the paths, addresses, traffic itineraries and news.
 */
final class Network {

    /** Seconds a vehicle takes from one stop to the next. */
    static final int HOP = 120;
    /** Walking speed, metres a second. */
    static final double WALK = 1.2;

    static final class Stop {
        String id, name;
        double lat, lon;
    }

    static final class Line {
        String id, means;
        boolean monitored;
        final List<Path> paths = new ArrayList<>();
    }

    static final class Path {
        String id, streets;
        Line line;
        int first, last, every;
        final List<Stop> stops = new ArrayList<>();

        Stop terminus() {
            return stops.get(stops.size() - 1);
        }
    }

    static final class Vehicle {
        String id, flags;
        Path path;
        double pos;
    }

    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<String, Line> lines = new LinkedHashMap<>();
    final Map<String, Path> paths = new LinkedHashMap<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    final Map<String, double[]> addresses = new LinkedHashMap<>();
    final List<String[]> traffic = new ArrayList<>();
    final List<String[]> categories = new ArrayList<>();
    final List<String[]> news = new ArrayList<>();

    Network() throws IOException {
        for (String[] f : read("stops.txt")) {
            Stop s = new Stop();
            s.id = f[0];
            s.name = f[1];
            s.lat = Double.parseDouble(f[2]);
            s.lon = Double.parseDouble(f[3]);
            stops.put(s.id, s);
        }
        for (String[] f : read("data.txt")) {
            char kind = f[0].charAt(0);
            f[0] = f[0].substring(2);
            if (kind == 'L') {
                Line l = new Line();
                l.id = f[0];
                l.monitored = "1".equals(f[1]);
                l.means = f[2];
                lines.put(l.id, l);
            } else if (kind == 'P') {
                Path p = new Path();
                p.id = f[0];
                p.line = lines.get(f[1]);
                p.streets = f[2];
                p.first = minutes(f[3]);
                p.last = minutes(f[4]);
                p.every = Integer.parseInt(f[5]);
                for (String id : f[6].split(" ")) {
                    p.stops.add(stops.get(id));
                }
                p.line.paths.add(p);
                paths.put(p.id, p);
            } else if (kind == 'V') {
                Vehicle v = new Vehicle();
                v.id = f[0];
                v.path = paths.get(f[1]);
                v.pos = Double.parseDouble(f[2]);
                v.flags = f[3];
                vehicles.add(v);
            } else if (kind == 'A') {
                addresses.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
            } else {
                (kind == 'T' ? traffic : kind == 'C' ? categories : news).add(f);
            }
        }
    }

    private static List<String[]> read(String name) throws IOException {
        InputStream in = Network.class.getResourceAsStream(name);
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                in != null ? in : new FileInputStream("stubs/server/stubs/server/" + name), StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split(";"));
                }
            }
        }
        return rows;
    }

    private static int minutes(String hhmm) {
        String[] f = hhmm.split(":");
        return Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]);
    }

    /** Metres between two points (close enough at a city's scale). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    /** Where a vehicle at the given position of its path is: {lat, lon}. */
    static double[] position(Path p, double pos) {
        int i = Math.min((int) pos, p.stops.size() - 1);
        Stop a = p.stops.get(i), b = p.stops.get(Math.min(i + 1, p.stops.size() - 1));
        double f = pos - i;
        return new double[] {a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f};
    }

    /** Departures from the path's first stop on the day, in minutes from midnight; fewer on Sundays. */
    static List<Integer> departures(Path p, Calendar day) {
        int every = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? p.every * 3 / 2 : p.every;
        List<Integer> list = new ArrayList<>();
        for (int m = p.first; m <= p.last; m += every) {
            list.add(m);
        }
        return list;
    }

    /** The first scheduled passage at the stop number index of the path at or after the time. */
    static Date nextDeparture(Path p, int index, Date after) {
        Calendar day = Calendar.getInstance();
        day.setTime(after);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (true) {
            for (int m : departures(p, day)) {
                long t = day.getTimeInMillis() + m * 60000L + index * HOP * 1000L;
                if (t >= after.getTime()) {
                    return new Date(t);
                }
            }
            day.add(Calendar.DATE, 1);
        }
    }
}
