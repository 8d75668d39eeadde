package ca.evtara.wt.android.tunesappswidget.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens the HTTP connections of the feed and image downloads; the caller reads and disconnects.
 */
public class ConnectionFactory {

    /**
     * A plain GET of the given url.
     */
    public HttpURLConnection openConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * The feed url with the URL-encoded path params JSON as its last path segment, sent with the
     * credentials as its Authorization header.
     */
    public HttpURLConnection openConnection(String feedUrl, String pathParams, String credentials) throws IOException {
        HttpURLConnection connection = openConnection(feedUrl + "/"
                + URLEncoder.encode(pathParams, "UTF-8").replace("+", "%20"));
        connection.setRequestProperty("Authorization", credentials);
        return connection;
    }
}
