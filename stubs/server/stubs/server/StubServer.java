/*
 * Starts an HTTP server, an HTTPS server and a raw tunnel socket on free loopback ports, and
 * registers a handler for each host and path prefix. It then sets the JVM proxy properties and the
 * default HTTPS socket factory so that outgoing requests reach these servers. Plain requests
 * arrive with absolute URLs. HTTPS requests send CONNECT to the tunnel socket, which replies 200
 * and then relays bytes to the HTTPS server on two daemon threads. The TLS context is built once,
 * from a two-day key pair that keytool writes to a temporary PKCS12 file, and it trusts only that
 * certificate. dispatch takes the host from the URL or the Host header and picks the longest
 * matching prefix, else it replies 404. stop shuts everything down and clears the proxy
 * properties.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A local stand-in for the transit operator's web services (the XML-RPC services under
 * https://muovi.roma.it/ws/xml/...), answering from a small data set of its own (Network) and
 * working each answer out from the request.
 * <p>
 * {@link #start()} binds 127.0.0.1 on free ports and points the JVM's standard proxy settings
 * (http.proxyHost, http.proxyPort, https.proxyHost, https.proxyPort) at them, so the app's URLs stay
 * as written: a proxied http request carries the absolute URL; an https one opens a tunnel with
 * CONNECT, which leads to an HTTPS server holding a certificate for muovi.roma.it that this JVM's
 * HTTPS connections trust. Both servers pick the handler by host and path. Handlers are kept
 * by "host/path prefix" (the longest prefix wins); other hosts are added with {@link #handle}.
 */
public final class StubServer {

    private static SSLContext tls;

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnels;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    /** Tokens issued by autenticazione.Accedi and still valid. */
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private StubServer(HttpServer http, HttpsServer https, ServerSocket tunnels) {
        this.http = http;
        this.https = https;
        this.tunnels = tunnels;
        http.createContext("/", this::dispatch);
        https.createContext("/", this::dispatch);
    }

    public static StubServer start() throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), https,
                new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        server.handle("muovi.roma.it/ws/xml/", new OperatorService(server, new Network()));
        Wikipedia.serve(server);
        server.handle("news-blog.example/feeds/posts/default", new BlogFeed());
        server.handle("services2.arcgis.com/NZMqCJwY3kMjFOqf/ArcGIS/rest/services/", new ArcGis());
        server.handle("muovi.roma.it/risorse", new TicketShopPages());
        server.http.start();
        server.https.start();
        daemon(server::openTunnels);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnels.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /** A key and a self-signed certificate for muovi.roma.it, made once by the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = File.createTempFile("stubserver", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "stubserver".toCharArray();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "muovi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=muovi.roma.it", "-ext", "SAN=dns:muovi.roma.it", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "stubserver").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keyManagers.init(keys, password);
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("muovi", keys.getCertificate("muovi"));
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                trustManagers.init(trusted);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Answers each CONNECT with 200, then carries the bytes both ways between its client and the HTTPS server. */
    private void openTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnels.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> {
                try (Socket from = client; Socket to = new Socket("127.0.0.1", https.getAddress().getPort())) {
                    InputStream in = from.getInputStream();
                    // the CONNECT request's head ends with an empty line
                    for (int seen = 0, b; seen < 4; seen = b == "\r\n\r\n".charAt(seen) ? seen + 1 : b == '\r' ? 1 : 0) {
                        if ((b = in.read()) < 0) {
                            return;
                        }
                    }
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Thread up = daemon(() -> copy(in, to));
                    copy(to.getInputStream(), from);
                    up.join();
                } catch (IOException | InterruptedException e) {
                    // the client or the server went away
                }
            });
        }
    }

    private static void copy(InputStream in, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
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
        https.stop(0);
        try {
            tunnels.close();
        } catch (IOException e) {
            // already closed
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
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
