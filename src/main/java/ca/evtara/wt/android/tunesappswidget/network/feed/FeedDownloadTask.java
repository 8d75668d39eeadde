/*
 * Downloads the widget feed on an AsyncTask worker thread and hands the filled-in FeedTaskState to
 * FeedWidgetUpdater on the main thread. The request goes to the feedURL string resource through
 * ConnectionFactory, using the state's source and the task's credentials. On HTTP 200 the response
 * headers are copied into WidgetSettings, each with a built-in fallback. The body is then parsed
 * by FeedParser. The outcome is recorded in status: SUCCESS for a non-empty feed, FAIL for an
 * empty feed or any other response code, and RETRY when an exception escapes.
 */
package ca.evtara.wt.android.tunesappswidget.network.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.download.ConnectionFactory;
import ca.evtara.wt.android.tunesappswidget.download.DownloadResult;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class FeedDownloadTask extends AsyncTask<FeedDownloadTask.FeedTaskState, Void, FeedDownloadTask.FeedTaskState> {

  /**
   * Carries the inputs (context, source) into the task and the results (status, feed,
   * imageResizerKey) back out, and runInBackground returns the same instance it was given. status
   * stays null until a handler sets it.
   */
  public static class FeedTaskState {
    public Context context;
    public String source;
    public DownloadResult status;
    public String imageResizerKey;
    public List<FeedItem> feed;

    public FeedTaskState(Context context, String source) {
      this.context = context;
      this.source = source;
    }
  }

  private FeedWidgetUpdater  updater;
  private final WidgetSettings               settings;
  private final ConnectionFactory            connector;
  private final FeedParser                   parser;
  private final String                       credentials;

  /**
   * Takes every collaborator from the caller; the public constructor below supplies default
   * WidgetSettings, ConnectionFactory and FeedParser instances.
   */
  FeedDownloadTask(FeedWidgetUpdater updater,
                   WidgetSettings settings,
                   ConnectionFactory connector,
                   FeedParser parser,
                   String credentials) {
    this.updater = updater;
    this.settings = settings;
    this.connector = connector;
    this.parser = parser;
    this.credentials = credentials;
  }

  public FeedDownloadTask(FeedWidgetUpdater updater, String credentials) {
    this(updater, new WidgetSettings(), new ConnectionFactory(), new FeedParser(), credentials);
  }

  private String getCarrier(HttpURLConnection connection) {
    String carrier = connection.getHeaderField("Bell-TV-Widget-Carrier");
    return carrier == null ? "Bell" : carrier;
  }

  /**
   * Any exception from fetchFeed ends up here through runInBackground, so RETRY marks failures
   * that were not an explicit server answer.
   */
  private void handleError(FeedTaskState state, Exception e) {
    Logger.logError(e.toString() + "\n" + Log.getStackTraceString(e));
    state.status = DownloadResult.RETRY;
  }

  /**
   * All headers are stored in settings before the body is parsed, so they are kept even when the
   * feed turns out empty. parseFeedBody sets FAIL for an empty feed; SUCCESS is set only when at
   * least one item was parsed.
   */
  private void handleOkResponse(FeedTaskState state, HttpURLConnection connection) throws IOException {
    String carrier = getCarrier(connection);
    String params = getImageResizerKey(connection);
    String options = getClientOptions(connection);
    String schedule = getClientSchedules(connection);
    String metricsUrl = getMetricsUrl(connection);
    String metricsPushSchedules = getMetricsPushSchedule(connection);
    String metricsPushAttempts = getMetricsPushWindow(connection);
    Logger.logDebug(String.format("200 OK: Carrier: %s, Scale params: %s, Options: %s, Schedules(Mobile&Wifi): %s, Metrics url: %s, Metrics push period: %s", 
                                  carrier, 
                                  params, 
                                  options, 
                                  schedule, 
                                  metricsUrl, 
                                  metricsPushSchedules));
    settings.setOperator(state.context, carrier);
    settings.setFeedUpdateWindow(state.context, options);
    settings.setFeedUpdateSchedule(state.context, schedule);
    settings.setMetricsUrl(state.context, metricsUrl);
    settings.setMetricsPushWindow(state.context, metricsPushAttempts);
    settings.setMetricsPushPeriod(state.context, metricsPushSchedules);

    // With this resource flag true, the items come from a bundled asset, but the headers above
    // still come from the live response, so a 200 from the server is needed either way.
    Boolean useLocal = state.context.getResources().getBoolean(R.bool.useLocalFeedItems);

    parseFeedBody(state, connection, params, useLocal);
    if (!state.feed.isEmpty()) {
      state.status = DownloadResult.SUCCESS;
    }
  }

  private void parseFeedBody(FeedTaskState state, HttpURLConnection connection, String params, Boolean useLocal)
      throws IOException {
    // parser.parse catches its own failures and returns an empty list, so feed is not null
    // afterwards. An IOException from opening the asset or the response stream still reaches
    // runInBackground and becomes RETRY.
    state.feed = parser.parse(useLocal ? state.context.getAssets().open("local_feed_items.xml") : connection.getInputStream());
    state.imageResizerKey = params;
    if (state.feed.isEmpty()) {
      state.status = DownloadResult.FAIL;
    }
  }

  private String getImageResizerKey(HttpURLConnection connection) {
    String params = connection.getHeaderField("Bell-TV-Widget-Image-Resizer-Key");
    return params == null ? "NoImageResize" : params;
  }

  /**
   * Only HTTP_OK counts as success; any other code, including other 2xx codes, becomes FAIL. The
   * finally block disconnects whether the response was handled or an exception escaped.
   */
  private void fetchFeed(FeedTaskState state) throws IOException {
    String path = state.context.getResources().getString(R.string.feedURL);
    HttpURLConnection connection = connector.openConnection(path, state.source, credentials);
    try {
      int responseCode = connection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        handleOkResponse(state, connection);
      } else {
        handleErrorResponse(state, connection);
      }
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void handleErrorResponse(FeedTaskState state, HttpURLConnection connection) throws IOException {
    // Calling getResponseCode again returns the code already read for this connection.
    Logger.logDebug("Response Code: " + connection.getResponseCode());
    state.status = DownloadResult.FAIL;
  }

  /**
   * Like the header readers below, returns the raw header string, or a built-in default when the
   * header is absent. The string goes to WidgetSettings without being parsed here.
   */
  private String getClientOptions(HttpURLConnection connection) {
    String options = connection.getHeaderField("Bell-TV-Widget-Client-Options");
    return options == null ? "feedUpdateRetryInterval=3&feedUpdateTime=5&feedUpdateWindow=2" : options;
  }

  private String getClientSchedules(HttpURLConnection connection) {
    String schedule = connection.getHeaderField("Bell-TV-Widget-Client-Schedules");
    return schedule == null ? "0 * 0/6 * * ?&0 * 0/3 * * ?" : schedule;
  }

  private String getMetricsUrl(HttpURLConnection connection) {
    String metricsUrl = connection.getHeaderField("Bell-TV-Widget-Client-Metrics-Url");
    return metricsUrl == null ? "" : metricsUrl;
  }

  private String getMetricsPushSchedule(HttpURLConnection connection) {
    String metricsPushSchedule = connection.getHeaderField("Bell-TV-Widget-Client-Metrics-Push-Schedule");
    return metricsPushSchedule == null ? "0 * 0/6 * * ?&0 * 0/1 * * ?" : metricsPushSchedule;
  }

  private String getMetricsPushWindow(HttpURLConnection connection) {
    String metricsPushWindow = connection.getHeaderField("Bell-TV-Widget-Client-Metrics-Push-Window");
    return metricsPushWindow == null ? "2" : metricsPushWindow;
  }

  /**
   * Uses only states[0]: extra states are ignored, and an empty array throws before the try. Every
   * exception from fetchFeed, checked or not, is turned into RETRY, so the state is still returned
   * for delivery.
   */
  protected FeedTaskState runInBackground(FeedTaskState... states) {
    FeedTaskState state = states[0];
    // Disable HTTP keep-alive so each feed request uses a fresh connection
    System.setProperty("http.keepAlive", "false");
    try {
      fetchFeed(state);
    } catch (Exception e) {
      handleError(state, e);
    }
    return state;
  }

  /**
   * Called from onPostExecute, so onFeedTaskResult runs on the main thread after the background
   * work.
   */
  protected void deliverResult(FeedTaskState result) {
    updater.onFeedTaskResult(result);
  }

  @Override
  protected FeedTaskState doInBackground(FeedTaskState... states) {
    return runInBackground(states);
  }

  @Override
  protected void onPostExecute(FeedTaskState result) {
    deliverResult(result);
  }

}
