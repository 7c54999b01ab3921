/*
 * Stand-ins for the music store's three servers, for tests and local runs:
 *   metadata  GET  http://music.example/servlet/drm/meta?cid=<cid>
 *             -> 200 with <catalogue>/<cid>.json ({"content-name","artist-name","album-name"}), else 404
 *   content   GET  http://download.musicshop.example/servlet/drm/download/<cid>.dxf
 *             -> 200 with <catalogue>/<cid>.dxf, 206 with the part a "Range: bytes=a-b" asks for, else 404
 *   licence   POST https://license.musicshop.example/api/v1/user/right
 *             -> always 403: this stand-in never hands out a content key
 * The app's URLs use the default ports, so the servers listen on 127.0.0.1:80 (metadata and content,
 * told apart by path) and 127.0.0.1:443 (licence, HTTPS with a self-signed key that the JDK's keytool
 * makes at start). The host names reach 127.0.0.1 through a JVM setting, not code:
 * -Djdk.net.hosts.file=stubs/hosts.
 * Alone: java stubs/java/jp/co/alvefen/stubs/StoreServers.java <catalogue dir>   (as root)
 */
package jp.co.alvefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServers {

    private static final char[] PASS = "stubpass".toCharArray();
    private static SSLContext sslContext;

    private final File catalogue;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Every request as "METHOD path?query [Range]", in order of arrival. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StoreServers(File catalogue) throws Exception {
        this.catalogue = catalogue;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/servlet/drm/meta", this::meta);
        http.createContext("/servlet/drm/download/", this::content);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        https.createContext("/api/v1/user/right", this::licence);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    /** Starts the three stand-ins over the catalogue folder (&lt;cid&gt;.json and &lt;cid&gt;.dxf files). */
    public static StoreServers start(File catalogue) throws Exception {
        return new StoreServers(catalogue);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    private void meta(HttpExchange exchange) throws IOException {
        log(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        Matcher m = Pattern.compile("(?:^|&)cid=([^&]*)").matcher(query == null ? "" : query);
        File details = new File(catalogue, (m.find() ? m.group(1) : "") + ".json");
        if (!details.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, Files.readAllBytes(details.toPath()));
    }

    private void content(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath();
        File song = new File(catalogue, path.substring(path.lastIndexOf('/') + 1));
        if (!path.endsWith(".dxf") || !song.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(song.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) {
            send(exchange, 200, bytes);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(bytes, from, part, 0, part.length);
        send(exchange, 206, part);
    }

    private void licence(HttpExchange exchange) throws IOException {
        log(exchange);
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 403, "{\"error\":\"no right\"}".getBytes("UTF-8"));
    }

    private void log(HttpExchange exchange) {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (range == null ? "" : " " + range));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A key pair for license.musicshop.example, made once per JVM with the JDK's keytool. */
    private static synchronized SSLContext selfSigned() throws Exception {
        if (sslContext == null) {
            File store = new File(Files.createTempDirectory("stub-key").toFile(), "stub.p12");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=license.musicshop.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASS),
                    "-keypass", new String(PASS)).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, PASS);
            }
            // This JVM's clients trust the stand-in's certificate, as a handset trusts the real server's.
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASS);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            sslContext = context;
        }
        return sslContext;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java StoreServers.java <catalogue dir>");
            System.exit(2);
        }
        start(new File(args[0]));
        System.out.println("store stand-ins on 127.0.0.1:80 (metadata, content) and :443 (licence)");
    }
}
