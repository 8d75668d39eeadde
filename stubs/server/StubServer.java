/*
 * StubServer: a local stand-in for the widget's feed server, its image hosts and the metrics
 * gateway, none of which can be reached from a developer machine or CI. JDK 17 only, run from
 * source:
 *
 *   java stubs/server/StubServer.java <dataDir> <port> [<workDir>]
 *
 * <workDir> (keys, trust store, fail switch) defaults to a new temporary folder.
 *
 * HTTP on <port> (127.0.0.1):
 *   GET /widget/feed/<url-encoded path params JSON>
 *       200 with <dataDir>/feed.xml and the Bell-TV-Widget-* headers listed in
 *       <dataDir>/headers.txt ("Name: value" lines, '#' starts a comment line);
 *       400 when the decoded last path segment is not JSON;
 *       the status code written in <workDir>/fail (503 if it holds no number) while that file exists.
 *   GET /images/<name>, GET /resizer-widget.example/<name>
 *       the image file <dataDir>/<name>, whatever the query string; 404 if there is none.
 * HTTPS on <port>+1 (127.0.0.1), the metrics gateway MetricsPusher talks to:
 *   POST   /metrics/client/<job>  202; the Prometheus text is kept (appended per job) and printed
 *   GET    /metrics/client/<job>  200 with all text received for the job so far (empty if none)
 *   DELETE /metrics/client/<job>  202; forgets the job's text
 * At every start a new self-signed key (CN=localhost, SAN localhost and 127.0.0.1) is made with the
 * JDK's keytool into <workDir>/server.p12, its certificate is written to <workDir>/server.crt (PEM)
 * and to the trust store <workDir>/truststore.p12 (PKCS12, password "changeit") for
 * -Djavax.net.ssl.trustStore. Every request is logged to stdout; "READY" is printed once both
 * listeners are up.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Checks its inputs before binding: main parses headers.txt and looks for feed.xml, so bad data
 * stops the start-up before either port is taken. makeSslContext then runs keytool three times in
 * a row (make the key, export the certificate, import it into the trust store), after first
 * deleting the old key files and the fail file, so a fail switch has to be created after READY to
 * take effect. Every route goes through handle, which turns any exception into a 500 and always
 * closes the exchange. On each request, feed checks the fail file before the Json syntax check, so
 * a fail status wins even over bad params, and it rereads headers.txt, so edits apply without a
 * restart. The metrics map is shared by the pooled handler threads, and each job's builder is
 * locked while text is appended to it or read from it.
 */
public class StubServer {

    static final String PASSWORD = "changeit";

    static Path dataDir;
    static Path workDir;
    static final Map<String, StringBuilder> metrics = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: java stubs/server/StubServer.java <dataDir> <port> [<workDir>]");
            System.exit(2);
        }
        dataDir = Path.of(args[0]).toAbsolutePath();
        int port = Integer.parseInt(args[1]);
        workDir = (args.length == 3 ? Path.of(args[2]) : Files.createTempDirectory("stub-server")).toAbsolutePath();
        headers(); // fail early on a missing or malformed headers file
        if (!Files.isRegularFile(dataDir.resolve("feed.xml"))) {
            throw new IOException("no feed.xml in " + dataDir);
        }

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/widget/feed", handle(StubServer::feed));
        http.createContext("/images/", handle(StubServer::image));
        http.createContext("/resizer-widget.example/", handle(StubServer::image));
        http.setExecutor(Executors.newCachedThreadPool());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
        https.createContext("/metrics/client/", handle(StubServer::metrics));
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.out.println("feed and images on http://localhost:" + port + ", metrics gateway on https://localhost:" + (port + 1));
        System.out.println("READY");
        System.out.flush();
    }

    interface Handler {
        void run(HttpExchange ex) throws Exception;
    }

    /** Wraps a handler so that any exception becomes a 500 and the exchange is always closed. */
    static com.sun.net.httpserver.HttpHandler handle(Handler h) {
        return ex -> {
            try {
                h.run(ex);
            } catch (Exception e) {
                log(ex, "500 " + e);
                try {
                    ex.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                    // headers were already sent
                }
            } finally {
                ex.close();
            }
        };
    }

    static synchronized void log(HttpExchange ex, String what) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())
                + " -> " + what);
        System.out.flush();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- feed

    static void feed(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("GET")) {
            log(ex, "405");
            sendText(ex, 405, "GET only\n");
            return;
        }
        String rawPath = ex.getRequestURI().getRawPath();
        String rawParams = rawPath.startsWith("/widget/feed/") ? rawPath.substring("/widget/feed/".length()) : "";
        // Percent-decoded, URLEncoder style ('+' reads as a space; ConnectionFactory sends %20 anyway).
        String params;
        try {
            params = URLDecoder.decode(rawParams, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            params = null;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String about = "params=" + params + " authorization=" + auth;

        Path fail = workDir.resolve("fail");
        if (Files.exists(fail)) {
            int status = 503;
            try {
                status = Integer.parseInt(Files.readString(fail).trim());
            } catch (NumberFormatException ignored) {
                // keep 503
            }
            log(ex, status + " (fail file) " + about);
            sendText(ex, status, "failing on purpose: " + fail + " exists\n");
            return;
        }
        if (params == null || !Json.isValid(params)) {
            log(ex, "400 (path params are not JSON) " + about);
            sendText(ex, 400, "path params are not JSON\n");
            return;
        }
        for (Map.Entry<String, String> h : headers().entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body = Files.readAllBytes(dataDir.resolve("feed.xml"));
        log(ex, "200 " + about);
        send(ex, 200, "application/xml; charset=utf-8", body);
    }

    /** Reads "Name: value" lines; blank lines and lines starting with '#' are skipped. */
    static Map<String, String> headers() throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        Path file = dataDir.resolve("headers.txt");
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int colon = trimmed.indexOf(':');
            if (colon <= 0) {
                throw new IOException(file + ": not a 'Name: value' line: " + line);
            }
            headers.put(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
        }
        return headers;
    }

    // ---------------------------------------------------------------- images

    static void image(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.indexOf('/', 1) + 1);
        String type = contentType(name);
        Path file = dataDir.resolve(name);
        if (!ex.getRequestMethod().equals("GET") || name.isEmpty() || name.contains("/") || name.startsWith(".")
                || type == null || !Files.isRegularFile(file)) {
            log(ex, "404");
            sendText(ex, 404, "no such image\n");
            return;
        }
        log(ex, "200 " + name);
        send(ex, 200, type, Files.readAllBytes(file));
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return null;
    }

    // ---------------------------------------------------------------- metrics gateway

    static void metrics(HttpExchange ex) throws Exception {
        String rawJob = ex.getRequestURI().getRawPath().substring("/metrics/client/".length());
        String job = ex.getRequestURI().getPath().substring("/metrics/client/".length());
        if (job.isEmpty() || rawJob.contains("/")) {
            log(ex, "404");
            sendText(ex, 404, "expected /metrics/client/<job>\n");
            return;
        }
        switch (ex.getRequestMethod()) {
            case "POST": {
                String text;
                try (InputStream in = ex.getRequestBody()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                metrics.computeIfAbsent(job, k -> new StringBuilder());
                synchronized (metrics.get(job)) {
                    metrics.get(job).append(text);
                }
                log(ex, "202 job=" + job + ", " + text.length() + " chars:\n" + text);
                ex.sendResponseHeaders(202, -1);
                break;
            }
            case "GET": {
                StringBuilder sb = metrics.get(job);
                String text;
                if (sb == null) {
                    text = "";
                } else {
                    synchronized (sb) {
                        text = sb.toString();
                    }
                }
                log(ex, "200 job=" + job + ", " + text.length() + " chars");
                send(ex, 200, "text/plain; version=0.0.4; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "DELETE":
                metrics.remove(job);
                log(ex, "202 job=" + job + " cleared");
                ex.sendResponseHeaders(202, -1);
                break;
            default:
                log(ex, "405");
                sendText(ex, 405, "POST, GET or DELETE\n");
        }
    }

    /** Makes a fresh self-signed key and the matching trust store with keytool, then loads the key. */
    static SSLContext makeSslContext() throws Exception {
        Files.createDirectories(workDir);
        Path keyStore = workDir.resolve("server.p12");
        Path cert = workDir.resolve("server.crt");
        Path trustStore = workDir.resolve("truststore.p12");
        for (Path old : List.of(keyStore, cert, trustStore, workDir.resolve("fail"))) {
            Files.deleteIfExists(old);
        }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stub", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out.toString(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- JSON syntax check

    /** A recursive-descent JSON (RFC 8259) syntax checker: one value, optional surrounding whitespace. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static boolean isValid(String text) {
            Json p = new Json(text);
            try {
                p.ws();
                p.value(0);
                p.ws();
                return p.i == text.length();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private char peek() {
            if (i >= s.length()) throw error();
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw error();
            i++;
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private void value(int depth) {
            if (depth > 512) throw error();
            char c = peek();
            if (c == '{') object(depth);
            else if (c == '[') array(depth);
            else if (c == '"') string();
            else if (c == '-' || (c >= '0' && c <= '9')) number();
            else if (s.startsWith("true", i)) i += 4;
            else if (s.startsWith("false", i)) i += 5;
            else if (s.startsWith("null", i)) i += 4;
            else throw error();
        }

        private void object(int depth) {
            expect('{');
            ws();
            if (peek() == '}') {
                i++;
                return;
            }
            while (true) {
                ws();
                string();
                ws();
                expect(':');
                ws();
                value(depth + 1);
                ws();
                if (peek() == ',') {
                    i++;
                } else {
                    expect('}');
                    return;
                }
            }
        }

        private void array(int depth) {
            expect('[');
            ws();
            if (peek() == ']') {
                i++;
                return;
            }
            while (true) {
                ws();
                value(depth + 1);
                ws();
                if (peek() == ',') {
                    i++;
                } else {
                    expect(']');
                    return;
                }
            }
        }

        private void string() {
            expect('"');
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return;
                if (c < 0x20) throw error();
                if (c == '\\') {
                    char e = peek();
                    i++;
                    if (e == 'u') {
                        for (int k = 0; k < 4; k++) {
                            if (Character.digit(peek(), 16) < 0) throw error();
                            i++;
                        }
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw error();
                    }
                }
            }
        }

        private void number() {
            if (peek() == '-') i++;
            if (peek() == '0') {
                i++;
            } else {
                digits();
            }
            if (i < s.length() && s.charAt(i) == '.') {
                i++;
                digits();
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (peek() == '+' || peek() == '-') i++;
                digits();
            }
        }

        private void digits() {
            int start = i;
            while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
            if (i == start) throw error();
        }
    }
}
