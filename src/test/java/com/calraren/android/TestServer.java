/*
 * Stands in for the network in Robolectric tests by pointing the JVM's HTTP and HTTPS proxy
 * properties at local sockets. Plain HTTP goes straight to an HttpServer. HTTPS goes to a raw
 * tunnel socket that answers the CONNECT and pipes bytes to an HttpsServer with a self-signed key,
 * so TLS ends here whatever host was asked for. Both servers share one root handler, which records
 * each request and then dispatches by path. Tests register handlers before starting an activity
 * and must call close afterwards.
 */
package com.calraren.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * A local server that the app reaches as its HTTP and HTTPS proxy; it answers by path and records each request,
 * HTTPS ones with their "https://host". The app trusts its certificate for *.calraren.com.
 */
public class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    /**
     * A cached pool grows as needed. The blocking accept loop and both copy directions of every
     * tunnel each hold a thread until their socket ends, so a fixed-size pool could run out.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private static SSLContext ssl;

    public TestServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        HttpHandler root = exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String scheme = exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") : "";
            requests.add(scheme + exchange.getRequestURI() + " " + body);
            // Dispatch uses only the path, so neither the host nor the query string affects which
            // handler answers. An unknown path gets a 404 with no body.
            HttpHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                handler.handle(exchange);
            }
        };
        for (HttpServer s : new HttpServer[] {server, secureServer}) {
            s.createContext("/", root);
            s.setExecutor(pool);
            s.start();
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.submit(() -> {
            while (true) {
                Socket client = tunnel.accept();
                pool.submit(() -> connect(client));
            }
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /** Answers a CONNECT and joins the client to the HTTPS server. */
    private Void connect(Socket client) throws IOException {
        // Every tunnel goes to the HTTPS server, whatever host the CONNECT names. Both sockets
        // close once the client stops sending.
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // Skips the CONNECT headers up to the blank line. The matched value counts how many
            // characters of CR LF CR LF have been seen so far, and a CR that breaks the sequence
            // restarts the count at 1. For example, CR LF CR CR LF CR LF still ends after its last
            // LF.
            for (int matched = 0, c; matched < 4 && (c = in.read()) >= 0; ) {
                matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            // One pool thread copies server-to-client bytes while this thread copies
            // client-to-server. Because the lambda returns the byte count, it is a Callable and
            // may throw IOException.
            pool.submit(() -> target.getInputStream().transferTo(client.getOutputStream()));
            in.transferTo(target.getOutputStream());
        }
        return null;
    }

    /** A key for *.calraren.com made once with the JDK's keytool, trusted by every HTTPS connection. */
    private static synchronized SSLContext ssl() throws Exception {
        // The context is built once per JVM, and the method is synchronized because several
        // servers may be created. The keystore file persists under target, so keytool runs only
        // when the file is missing; waitFor makes sure the file exists before it is loaded.
        if (ssl == null) {
            File store = new File("target/test-server.p12");
            char[] password = "changeit".toCharArray();
            if (!store.exists()) {
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                        "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server", "-dname", "CN=test", "-keyalg", "RSA",
                        "-ext", "SAN=dns:*.calraren.com").inheritIO().start().waitFor();
            }
            KeyStore keys = KeyStore.getInstance(store, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
            // The same store serves as both key and trust material, so clients using this context
            // trust the self-signed key.
            trustManagers.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            // Setting the default factory makes every HttpsURLConnection in the JVM use this
            // context.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
        return ssl;
    }

    public TestServer answer(String path, String text) {
        return handle(path, exchange -> send(exchange, text));
    }

    public TestServer handle(String path, HttpHandler handler) {
        // A later call for the same path replaces the earlier handler. Returning this lets calls
        // be chained.
        handlers.put(path, handler);
        return this;
    }

    public static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        // The length is counted in UTF-8 bytes, not characters, so two-byte letters such as "ş"
        // get the right Content-Length.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks before each sleep, so a condition that is already true returns at once. After the
        // last step it checks once more before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override
    public void close() {
        server.stop(0);
        secureServer.stop(0);
        // shutdownNow interrupts the copy threads, and closing the tunnel makes the blocked accept
        // throw, which ends that loop.
        pool.shutdownNow();
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        // Clearing the proxy properties keeps later code from sending through the stopped servers.
        for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(property);
        }
    }
}
