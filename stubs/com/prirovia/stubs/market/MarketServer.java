// Stand-in for the remote market server that SettingsFragment.MarketThread asks
// (https://market.example/android/market2.php?p=&as=&st=&do=), plus the redirect that points that
// host at this server on 127.0.0.1 without changing the url in the app.
//
// Answer: <uri>{$$$}<md5 hex of "bla" + uri>, where uri is "uri:market://search?q=<p>".
//
// In tests or a start example:   MarketServer market = MarketServer.start();   ...   market.stop();
// Alone:                         java -cp target/classes com.prirovia.stubs.market.MarketServer [port]
//                                (then MarketServer.redirectTo(port) in the JVM that runs the app)
package com.prirovia.stubs.market;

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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MarketServer {

    static final String MARKET_HOST = "market.example";
    static final String MARKET_PATH = "/android/market2.php";

    // Shared through system properties, so the redirect works whichever class loader installed it
    // (Robolectric loads these classes in its own sandbox loader, the factory is JVM-wide).
    static final String REDIRECT_PORT_PROPERTY = "market.redirect.port";
    static final String REDIRECT_INSTALLED_PROPERTY = "market.redirect.installed";

    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    private MarketServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(MARKET_PATH, exchange -> {
            Map<String, String> parameters = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            requests.add(parameters);

            String uri = "uri:market://search?q=" + URLEncoder.encode(parameters.get("p"), "UTF-8");
            byte[] body = (uri + "{$$$}" + md5Hex("bla" + uri)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    // Starts a server on a free port and points market.example at it.
    public static MarketServer start() throws IOException {
        MarketServer market = new MarketServer(0);
        redirectTo(market.getPort());
        return market;
    }

    // From now on, in this JVM, connections to http(s)://market.example/... go to
    // http://127.0.0.1:<port>/... ; every other url is opened by the JDK as before. Installs the
    // JVM-wide URLStreamHandlerFactory on the first call.
    public static synchronized void redirectTo(int port) {
        if (System.getProperty(REDIRECT_INSTALLED_PROPERTY) == null) {
            final URL http = template("http");
            final URL https = template("https");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Handler(http)
                    : protocol.equals("https") ? new Handler(https) : null);
            System.setProperty(REDIRECT_INSTALLED_PROPERTY, "true");
        }
        System.setProperty(REDIRECT_PORT_PROPERTY, Integer.toString(port));
    }

    // From now on market.example is looked up on the network again (here: it cannot be reached).
    public static synchronized void stopRedirect() {
        System.clearProperty(REDIRECT_PORT_PROPERTY);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // The requests answered so far, oldest first: their parameters (p, as, st, do) decoded.
    public List<Map<String, String>> getRequests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    // Stops serving and drops the redirect.
    public void stop() {
        stopRedirect();
        server.stop(0);
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // A url of the protocol made before the factory is installed, so it keeps the JDK's handler.
    static URL template(String protocol) {
        try {
            return new URL(protocol + "://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    // Runs the server alone until the process is stopped: [port] (default: a free one).
    public static void main(String[] args) throws IOException {
        MarketServer market = new MarketServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Market server on port " + market.getPort() + "; point the app's JVM at it with MarketServer.redirectTo(" + market.getPort() + ")");
    }

    // Opens market.example urls on this machine while a redirect port is set, every other url
    // with the JDK's own handler of the protocol (inherited from the template url).
    static final class Handler extends URLStreamHandler {

        private final URL template;

        Handler(URL template) {
            this.template = template;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty(REDIRECT_PORT_PROPERTY);
            if (port != null && MARKET_HOST.equalsIgnoreCase(url.getHost())) {
                String file = url.getFile().replace(" ", "%20");
                return new URL(template, "http://127.0.0.1:" + port + file).openConnection(Proxy.NO_PROXY);
            }
            URL passOn = new URL(template, url.toExternalForm());
            return proxy == null ? passOn.openConnection() : passOn.openConnection(proxy);
        }
    }
}
