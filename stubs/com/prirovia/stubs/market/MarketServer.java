// Stand-in for the remote market server that SettingsFragment.MarketThread asks
// (https://market.example/android/market2.php?p=&as=&st=&do=), plus the redirect that points that
// host at this server on 127.0.0.1 without changing the url in the app.
//
// Answer: <uri>{$$$}<md5 hex of "bla" + uri>, where uri is "uri:" + a store link built from p.
//
// In tests or a start example:   MarketServer market = MarketServer.start();   ...   market.stop();
// Alone:                         java -cp target/classes com.prirovia.stubs.market.MarketServer [port]
//                                (then MarketServer.redirectTo(port) in the JVM that runs the app)
package com.prirovia.stubs.market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class MarketServer {

    public static final String MARKET_HOST = "market.example";
    public static final String MARKET_PATH = "/android/market2.php";

    static final String SIGNATURE_SALT = "bla";
    static final String ANSWER_SEPARATOR = "{$$$}";

    // Shared through system properties, so the redirect works whichever class loader installed it
    // (Robolectric loads these classes in its own sandbox loader, the factory is JVM-wide).
    static final String REDIRECT_PORT_PROPERTY = "market.redirect.port";
    static final String REDIRECT_INSTALLED_PROPERTY = "market.redirect.installed";

    private static final Pattern APPLICATION_ID = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    private MarketServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(MARKET_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    // Starts a server on a free port and points market.example at it. The usual call.
    public static MarketServer start() throws IOException {
        return start(0);
    }

    // Starts a server on the given port (0: a free one) and points market.example at it.
    public static MarketServer start(int port) throws IOException {
        MarketServer market = serve(port);
        redirectTo(market.getPort());
        return market;
    }

    // Starts a server on the given port (0: a free one) without touching the redirect.
    public static MarketServer serve(int port) throws IOException {
        MarketServer market = new MarketServer(port);
        market.server.start();
        return market;
    }

    // From now on, in this JVM, connections to http(s)://market.example/... go to
    // http://127.0.0.1:<port>/... ; every other url is opened by the JDK as before. Installs the
    // JVM-wide URLStreamHandlerFactory on the first call.
    public static synchronized void redirectTo(int port) {
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("Not a port: " + port);
        }
        Redirect.install();
        System.setProperty(REDIRECT_PORT_PROPERTY, Integer.toString(port));
    }

    // From now on market.example is looked up on the network again (here: it cannot be reached).
    public static synchronized void stopRedirect() {
        System.clearProperty(REDIRECT_PORT_PROPERTY);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + MARKET_PATH;
    }

    // The requests answered so far, oldest first: their parameters (p, as, st, do) decoded.
    public List<Map<String, String>> getRequests() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(requests));
    }

    // Stops serving; if market.example points here, the redirect is dropped too.
    public synchronized void stop() {
        synchronized (MarketServer.class) {
            if (Integer.toString(getPort()).equals(System.getProperty(REDIRECT_PORT_PROPERTY))) {
                stopRedirect();
            }
        }
        server.stop(0);
    }

    // The store link for a product: its store page when p is an application id
    // ("com.example.app" -> market://details?id=com.example.app), else a store search for the name.
    public static String linkFor(String product) {
        String name = product.trim();
        if (APPLICATION_ID.matcher(name).matches()) {
            return "market://details?id=" + name;
        }
        try {
            return "market://search?q=" + URLEncoder.encode(name, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // The whole body the server sends for a product: uri{$$$}md5("bla" + uri).
    public static String answerFor(String product) {
        String uri = "uri:" + linkFor(product);
        return uri + ANSWER_SEPARATOR + md5Hex(SIGNATURE_SALT + uri);
    }

    // Lower-case hex, two digits a byte, of the MD5 of the UTF-8 bytes.
    static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status;
        String body;

        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "Only GET is served";
            } else if (!MARKET_PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
                body = "Not found";
            } else {
                Map<String, String> parameters = parseQuery(exchange.getRequestURI().getRawQuery());
                requests.add(Collections.unmodifiableMap(parameters));

                String product = parameters.get("p");
                if (product == null || product.trim().isEmpty()) {
                    status = 400;
                    body = "Missing product (p)";
                } else {
                    status = 200;
                    body = answerFor(product);
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            body = "Server error: " + e;
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Splits the raw query on '&' and '='; values are %-decoded ('+' stays a plus: the app sends
    // its values as they are).
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(percentDecode(name), percentDecode(value));
        }
        return parameters;
    }

    private static String percentDecode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    // Runs the server alone until the process is stopped: [port] (default: a free one).
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MarketServer market = serve(port);
        System.out.println("Market server on " + market.getUrl());
        System.out.println("Point the app's JVM at it with MarketServer.redirectTo(" + market.getPort() + ")");
    }

    // The JVM-wide URLStreamHandlerFactory behind redirectTo. It handles http and https only; for
    // every host but market.example it opens the url with the JDK's own handler.
    static final class Redirect implements URLStreamHandlerFactory {

        private final URL httpTemplate;
        private final URL httpsTemplate;

        // Built before the factory is installed, so the two template urls keep the JDK's handlers.
        private Redirect() throws MalformedURLException {
            httpTemplate = new URL("http://127.0.0.1/");
            httpsTemplate = new URL("https://127.0.0.1/");
        }

        static void install() {
            if (System.getProperty(REDIRECT_INSTALLED_PROPERTY) != null) {
                return;
            }
            try {
                URL.setURLStreamHandlerFactory(new Redirect());
            } catch (Error e) {
                throw new IllegalStateException("Another URLStreamHandlerFactory is installed in this JVM; cannot redirect " + MARKET_HOST, e);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(REDIRECT_INSTALLED_PROPERTY, "true");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if ("http".equalsIgnoreCase(protocol)) {
                return new Handler(this, httpTemplate, 80);
            }
            if ("https".equalsIgnoreCase(protocol)) {
                return new Handler(this, httpsTemplate, 443);
            }
            return null;
        }

        // The local url for a market.example url while a redirect port is set, else null.
        URL local(URL url) throws MalformedURLException {
            String port = System.getProperty(REDIRECT_PORT_PROPERTY);
            if (port == null || !MARKET_HOST.equalsIgnoreCase(url.getHost())) {
                return null;
            }
            return new URL(httpTemplate, "http://127.0.0.1:" + port + escape(url.getFile()));
        }

        // The app puts its values into the url unencoded; a space or other character that is not
        // allowed in a request line is sent %-encoded (as UTF-8).
        static String escape(String file) {
            StringBuilder escaped = new StringBuilder();
            for (byte b : file.getBytes(StandardCharsets.UTF_8)) {
                int c = b & 0xff;
                if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                    escaped.append(String.format("%%%02X", c));
                } else {
                    escaped.append((char) c);
                }
            }
            return escaped.toString();
        }
    }

    static final class Handler extends URLStreamHandler {

        private final Redirect redirect;
        private final URL template;
        private final int defaultPort;

        Handler(Redirect redirect, URL template, int defaultPort) {
            this.redirect = redirect;
            this.template = template;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            URL local = redirect.local(url);
            if (local != null) {
                return local.openConnection(Proxy.NO_PROXY);
            }
            return passOn(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            URL local = redirect.local(url);
            if (local != null) {
                return local.openConnection(Proxy.NO_PROXY);
            }
            return passOn(url).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        // The same url, carried by the JDK's own handler of its protocol (inherited from the template).
        private URL passOn(URL url) throws MalformedURLException {
            return new URL(template, url.toExternalForm());
        }
    }
}
