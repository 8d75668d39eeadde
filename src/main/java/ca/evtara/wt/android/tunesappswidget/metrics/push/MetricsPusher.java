/*
 * Sends a Prometheus registry's samples over HTTPS to a path built from a host and a job name, in
 * text format 0.0.4. push hands off to sendRequest, which opens the connection, writes the body
 * for any method other than DELETE, checks the reply code and disconnects. Only push is routed
 * through this path.
 */
package ca.evtara.wt.android.tunesappswidget.metrics.push;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.PushGateway;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MetricsPusher extends PushGateway {
    private final String host;

    public MetricsPusher(String host) {
        super(host);
        this.host = host;
    }

    private HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Every request is sent as UTF-8 plain text, including bodies written by TextFormat.write004.
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        // DELETE carries no body, so output is turned on only for other methods; writeMetrics
        // needs it on to get the output stream.
        if (!method.equals("DELETE")) {
            connection.setDoOutput(true);
        }
        connection.setRequestMethod(method);
        // Connecting and reading each give up after 10 seconds, and the IOException reaches the
        // caller.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.connect();
        return connection;
    }

    private void sendRequest(CollectorRegistry registry, String job, String method) throws IOException {
        String url = "https://" + this.host + "/metrics/client/" + URLEncoder.encode(job, "UTF-8");

        HttpURLConnection connection = openConnection(url, method);
        try {
            if (!method.equals("DELETE")) {
                writeMetrics(registry, connection);
            }
            int response = connection.getResponseCode();
            // Only 202 counts as success; any other code, 200 included, becomes an IOException
            // naming the URL and the code.
            if (response != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("Response code from " + url + " was " + response);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void writeMetrics(CollectorRegistry registry, HttpURLConnection connection) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        TextFormat.write004(writer, registry.metricFamilySamples());
        writer.flush();
        // Closing the writer ends the request body before getResponseCode waits for the reply.
        writer.close();
    }

    /**
     * Sends a POST, so the library's own push request is not used.
     */
    @Override
    public void push(CollectorRegistry registry, String job) throws IOException {
        sendRequest(registry, job, "POST");
    }
}
