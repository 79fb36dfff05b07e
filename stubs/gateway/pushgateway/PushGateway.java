// Stand-in for the push gateway at https://sdk.api.push-gateway.example, for builds and tests only:
// a local HTTPS server that the SDK's requests reach through a CONNECT tunnel on 127.0.0.1, named by the
// https.proxyHost/https.proxyPort properties. It serves no plain HTTP. Its key is the build's
// target/gateway.p12, for the gateway's host name; start() makes HTTPS connections trust that key alone.
package pushgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PushGateway {
    private static final char[] STORE_PASSWORD = "gateway".toCharArray();
    private final SSLContext tls;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private final AtomicInteger xids = new AtomicInteger();

    private PushGateway() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/gateway.p12")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static PushGateway start() throws Exception {
        PushGateway gateway = new PushGateway();
        gateway.server.start();
        gateway.executor.execute(gateway::tunnel);
        HttpsURLConnection.setDefaultSSLSocketFactory(gateway.tls.getSocketFactory());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(gateway.proxy.getLocalPort()));
        }
        return gateway;
    }

    // Stops at once. The proxy properties are left pointing at the now-closed port on purpose,
    // so later SDK requests are refused locally and never reach an outside address.
    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    // Takes CONNECT requests and joins each to the HTTPS server; any other request is closed unanswered.
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> {
                    try (Socket c = client) {
                        String head = readHead(c.getInputStream());
                        if (!head.startsWith("CONNECT ")) {
                            return;
                        }
                        try (Socket s = new Socket("127.0.0.1", server.getAddress().getPort())) {
                            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            executor.execute(() -> pipe(s, c));
                            pipe(c, s);
                        }
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException | RejectedExecutionException closed) {
                return;
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
            head.append((char) b);
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    public List<String> tags(String xid) {
        Set<String> held = tags.get(xid);
        if (held == null) {
            return new ArrayList<>();
        }
        synchronized (held) {
            return new ArrayList<>(held);
        }
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(method + " " + path + (query == null ? "" : "?" + query) + " " + body);
            String[] p = path.split("/");
            boolean post = "POST".equals(method);
            if (post && path.equals("/2.0/users/register")) {
                String t = body.trim();
                if (!t.startsWith("{") || !t.endsWith("}")) {
                    send(exchange, 400, null);
                } else {
                    send(exchange, 200, "{\"xid\":" + quote("xid-" + xids.incrementAndGet()) + "}");
                }
            } else if (post && p.length == 5 && p[2].equals("users") && p[4].equals("update")) {
                send(exchange, 204, null);
            } else if (p.length == 5 && p[2].equals("tags")) {
                Set<String> held = tags.computeIfAbsent(p[3], k -> new LinkedHashSet<>());
                List<String> given = params(query, "tag");
                synchronized (held) {
                    if (post && (p[4].equals("addtag") || p[4].equals("untag"))) {
                        if (given.isEmpty()) {
                            send(exchange, 400, null);
                        } else {
                            if (p[4].equals("addtag")) {
                                held.addAll(given);
                            } else {
                                held.removeAll(given);
                            }
                            send(exchange, 204, null);
                        }
                    } else if ("GET".equals(method) && p[4].equals("tags")) {
                        List<String> quoted = new ArrayList<>();
                        for (String tag : held) {
                            quoted.add(quote(tag));
                        }
                        send(exchange, 200, "{\"tags\": [" + String.join(",", quoted) + "]}");
                    } else {
                        send(exchange, 404, null);
                    }
                }
            } else if (post && ((p.length == 5 && p[2].equals("metrics") && p[3].equals("user"))
                    || (p.length == 4 && p[2].equals("location")))) {
                send(exchange, 204, null);
            } else {
                send(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static List<String> params(String query, String name) {
        List<String> values = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
