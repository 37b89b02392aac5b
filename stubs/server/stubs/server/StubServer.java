package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local stand-in for the transit operator's web services (the XML-RPC services under
 * http://muovi.roma.it/ws/xml/...), answering from a small data set of its own (Network) and
 * working each answer out from the request.
 * <p>
 * {@link #start()} binds 127.0.0.1 on a free port and points the JVM's standard proxy setting
 * (http.proxyHost, http.proxyPort) at it, so the app's URLs stay as written: a proxied request
 * carries the absolute URL, and the server picks its handler by host and path. Handlers are kept
 * by "host/path prefix" (the longest prefix wins); other hosts are added with {@link #handle}.
 */
public final class StubServer {

    private final HttpServer http;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    /** Tokens issued by autenticazione.Accedi and still valid. */
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private StubServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::dispatch);
    }

    public static StubServer start() throws IOException {
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        server.handle("muovi.roma.it/ws/xml/", new OperatorService(server, new Network()));
        Wikipedia.serve(server);
        server.handle("news-blog.example/feeds/posts/default", new BlogFeed());
        server.handle("services2.arcgis.com/NZMqCJwY3kMjFOqf/ArcGIS/rest/services/", new ArcGis());
        server.handle("muovi.roma.it/risorse", new TicketShopPages());
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /** Serves the requests whose host and path start with hostAndPath, e.g. "muovi.roma.it/risorse". */
    public void handle(String hostAndPath, HttpHandler handler) {
        handlers.put(hostAndPath, handler);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Forgets every token issued so far: calls that send one get fault 824, as after a session expired. */
    public void expireTokens() {
        tokens.clear();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String target = host + uri.getPath();
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (target.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            reply(exchange, 404, "text/plain", "No stub for " + target);
        } else {
            handlers.get(best).handle(exchange);
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
