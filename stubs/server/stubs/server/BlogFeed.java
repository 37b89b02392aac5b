/*
 * Serves an RSS 2.0 feed built from three fixed posts: a request without alt=rss gets 400,
 * max-results can only lower the item count, and the posts are sorted newest first on a copy
 * before each title and body is escaped and its UTC time is rewritten as an RFC-822 pubDate.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The blog's feed at http://news-blog.example/feeds/posts/default: with alt=rss an RSS 2.0 channel
 * of its own posts, newest first (max-results limits them), each with title, HTML description and
 * an RFC-822 pubDate; any other alt gets 400.
 */
final class BlogFeed implements HttpHandler {

    /** Published (UTC, yyyy-MM-dd HH:mm); title, empty for an untitled post; HTML body. */
    private static final String[][] POSTS = {
        {"2024-01-12 08:30", "Linea 64 deviata", "Per lavori in Via Nazionale la <b>64</b> devia su Via Milano. Dettagli su <a href=\"http://muovi.roma.it\">muovi.roma.it</a>."},
        {"2024-01-15 10:00", "Nuova versione dell'app", "Arrivano i <i>gruppi di fermate</i> e le notizie in evidenza."},
        {"2024-01-09 18:45", "", "Buone feste a tutti i viaggiatori!"},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!("&" + query + "&").contains("&alt=rss&")) {
            StubServer.reply(exchange, 400, "text/plain", "Only alt=rss is served");
            return;
        }
        int max = POSTS.length;
        for (String param : query.split("&")) {
            if (param.startsWith("max-results=")) {
                max = Math.min(max, Integer.parseInt(param.substring(12)));
            }
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[][] posts = POSTS.clone();
        Arrays.sort(posts, Comparator.comparing((String[] p) -> p[0]).reversed());
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Autobus Roma</title><link>http://news-blog.example/</link>"
                + "<description>Notizie dal blog</description>\n");
        for (int i = 0; i < max; i++) {
            try {
                rss.append("<item><title>").append(escape(posts[i][1])).append("</title><description>")
                        .append(escape(posts[i][2])).append("</description><pubDate>")
                        .append(rfc822.format(in.parse(posts[i][0]))).append("</pubDate></item>\n");
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        StubServer.reply(exchange, 200, "application/rss+xml; charset=utf-8", rss.append("</channel></rss>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
