package ca.evtara.wt.android.tunesappswidget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts stubs/server/StubServer.java (feed server, image hosts, metrics gateway) once per test JVM:
 * {@code java stubs/server/StubServer.java stubs/data 18089 target/stub}, run from the project root
 * (Maven's working directory). Call {@link #start()} before the code under test opens any HTTPS
 * connection: it points javax.net.ssl.trustStore at the stub's fresh trust store, and the JDK reads
 * that property only once. The server's output goes to target/stub/server.log.
 */
public final class StubServers {
    public static final int FEED_PORT = 18089;
    public static final String METRICS_HOST = "localhost:" + (FEED_PORT + 1);
    public static final File WORK_DIR = new File("target/stub").getAbsoluteFile();
    public static final File TRUST_STORE = new File(WORK_DIR, "truststore.p12");
    public static final String TRUST_STORE_PASSWORD = "changeit";

    // Robolectric may load this class once per sandbox class loader, so the "started" mark is kept
    // in a system property, which the whole JVM shares.
    private static final String STARTED = "ca.evtara.wt.stubservers.started";
    private static final long START_TIMEOUT_MILLIS = 60_000;

    private StubServers() {
    }

    /** Starts the stub servers unless this JVM already did; returns once they print READY. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        Files.createDirectories(WORK_DIR.toPath());
        File log = new File(WORK_DIR, "server.log");
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        final Process process = new ProcessBuilder(java, "stubs/server/StubServer.java", "stubs/data",
                String.valueOf(FEED_PORT), "target/stub")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(log)) // truncates an old log
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // the JVM is exiting anyway
            }
        }));

        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (!readLog(log).contains("READY")) {
            if (!process.isAlive()) {
                throw new IOException("stub server exited with " + process.exitValue() + ":\n" + readLog(log));
            }
            if (System.currentTimeMillis() > deadline) {
                process.destroy();
                throw new IOException("stub server not ready after " + START_TIMEOUT_MILLIS + " ms:\n" + readLog(log));
            }
            Thread.sleep(100);
        }
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(STARTED, "true");
    }

    /** All Prometheus text the gateway has received for the job since start (or the last clear). */
    public static String metricsReceived(String job) throws IOException {
        HttpURLConnection c = openMetrics(job, "GET");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Forgets what the gateway received for the job. */
    public static void clearMetrics(String job) throws IOException {
        HttpURLConnection c = openMetrics(job, "DELETE");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("DELETE metrics for " + job + ": " + c.getResponseCode());
            }
        } finally {
            c.disconnect();
        }
    }

    /** Makes GET /widget/feed/... answer the given status until {@link #restoreFeed()}. */
    public static void failFeed(int status) throws IOException {
        Files.write(new File(WORK_DIR, "fail").toPath(), String.valueOf(status).getBytes(StandardCharsets.UTF_8));
    }

    public static void restoreFeed() throws IOException {
        Files.deleteIfExists(new File(WORK_DIR, "fail").toPath());
    }

    // Uses its own SSL context over the trust store, so it works whatever the default one holds.
    private static HttpURLConnection openMetrics(String job, String method) throws IOException {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(TRUST_STORE)) {
                trust.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            URL url = new URL("https://" + METRICS_HOST + "/metrics/client/" + URLEncoder.encode(job, "UTF-8"));
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setSSLSocketFactory(ssl.getSocketFactory());
            c.setRequestMethod(method);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            return c;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot use " + TRUST_STORE, e);
        }
    }

    private static String readLog(File log) throws IOException {
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }
}
