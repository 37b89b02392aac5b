package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The operator's ticket-shop finder, http://muovi.roma.it/risorse/?place=Roma&Submit=Cerca&address=...
 * The address is looked up among the known ones (the whole address, else those of the street before
 * the first comma): one found gives the results page, the shops within RADIUS metres nearest first;
 * several give the search form with a choice among them; none the search form alone.
 */
final class TicketShopPages implements HttpHandler {

    static final int RADIUS = 800;

    /** address;latitude;longitude (the addresses of data.txt) */
    private static final String[] ADDRESSES = {
        "Via Nazionale 10, Roma;41.90030;12.49300",
        "Via Nazionale 200, Roma;41.89900;12.48850",
        "Via del Corso 300, Roma;41.89920;12.48150",
        "Piazza del Popolo, Roma;41.91070;12.47640",
        "Viale Aventino 20, Roma;41.88100;12.48600",
    };

    /** kind;address;phone;latitude;longitude */
    private static final String[] SHOPS = {
        "Biglietteria automatica;;;41.90080;12.49280",
        "Tabaccheria;Via Nazionale 5, Roma;064881234;41.90060;12.49350",
        "Edicola;Piazza della Repubblica 1, Roma;064740011;41.90250;12.49650",
        "Bar;Via Milano 12, Roma;064826655;41.89940;12.49150",
        "Tabaccheria;Via del Corso 250, Roma;066790123;41.89990;12.48110",
        "Biglietteria automatica;Piazza del Popolo 1, Roma;0632600;41.91100;12.47620",
        "Tabaccheria;Viale Aventino 30, Roma;065741234;41.88050;12.48620",
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = String.valueOf(ArcGis.query(exchange.getRequestURI().getRawQuery()).get("address")).trim();
        String street = address.split(",")[0].trim().toLowerCase(Locale.ITALY);
        List<String[]> found = new ArrayList<>();
        for (String line : ADDRESSES) {
            String[] a = line.split(";");
            if (a[0].equalsIgnoreCase(address)) {
                found.clear();
                found.add(a);
                break;
            } else if (!street.isEmpty() && a[0].toLowerCase(Locale.ITALY).startsWith(street)) {
                found.add(a);
            }
        }
        StringBuilder main = new StringBuilder();
        if (found.size() == 1) {
            results(main, found.get(0));
        } else {
            main.append("<form id=\"risorse\" action=\"/risorse/\" method=\"get\">\n<input type=\"hidden\" name=\"place\" value=\"Roma\"/>\n");
            if (found.isEmpty()) {
                main.append("<p>Indirizzo non trovato: ").append(escape(address)).append("</p>\n<input type=\"text\" name=\"address\"/>\n");
            } else {
                main.append("<p>Scegli l'indirizzo:</p>\n<select id=\"id_address\" name=\"address\">\n");
                for (String[] a : found) {
                    main.append("<option>").append(escape(a[0])).append("</option>\n");
                }
                main.append("</select>\n");
            }
            main.append("<input type=\"submit\" name=\"Submit\" value=\"Cerca\"/>\n</form>\n");
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Rivendite</title></head><body>\n"
                + "<div id=\"header\" class=\"testata\"><a href=\"/\">muovi.roma.it</a></div>\n"
                + "<div id=\"main\" class=\"contenuto\">\n" + main + "</div>\n</body></html>\n");
    }

    /** The shops within RADIUS of the place, nearest first, one "banda" div a line; one with no address has no link. */
    private static void results(StringBuilder main, String[] place) {
        double lat = Double.parseDouble(place[1]), lon = Double.parseDouble(place[2]);
        List<String[]> near = new ArrayList<>();
        for (String line : SHOPS) {
            String[] s = line.split(";");
            double d = Network.distance(lat, lon, Double.parseDouble(s[3]), Double.parseDouble(s[4]));
            if (d <= RADIUS) {
                near.add(new String[] {s[0], s[1], s[2], String.valueOf(Math.round(d / 10) * 10)});
            }
        }
        near.sort((a, b) -> Integer.parseInt(a[3]) - Integer.parseInt(b[3]));
        main.append("<h2>Rivendite entro ").append(RADIUS).append(" m da ").append(escape(place[0]))
                .append(": ").append(near.size()).append("</h2>\n<div class=\"elenco\">\n");
        for (int i = 0; i < near.size(); i++) {
            String[] s = near.get(i);
            main.append("<div class=\"banda").append(i % 2 + 1).append("\">").append(i + 1).append('.').append(s[0])
                    .append(" a ").append(s[3]).append(" m ").append(s[1].isEmpty() ? "" : "<a href=\"#\">" + escape(s[1]) + "</a>").append(" Tel. ")
                    .append(s[2]).append("</div>\n");
        }
        main.append("</div>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
