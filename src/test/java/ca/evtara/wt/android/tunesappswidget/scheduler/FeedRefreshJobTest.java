/*
 * Robolectric tests that run a forced feed refresh end to end against the stub feed server. Each
 * test sends FORCE_WIDGET_UPDATE to the widget provider and lets Device.settle finish the
 * background work. It then checks the server's request log, the repositories, WidgetSettings, the
 * image cache, the widget's visible section and the scheduled alarms. Each test begins after
 * Device.newProcess with a widget bound and permissions granted. Teardown restores the global
 * proxy selector and the stub feed, so a test that changes them leaves the others unaffected.
 * Failures are produced by routing connections to a closed port or by making the stub answer with
 * an error status.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import ca.evtara.wt.android.tunesappswidget.Device;
import ca.evtara.wt.android.tunesappswidget.ImageUrlBuilderTest;
import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.StubServers;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.CronExpression;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed refresh job as the app joins it: a FORCE_WIDGET_UPDATE broadcast to the provider,
 * WidgetController, FeedUpdateScheduler.refreshFeed, the path params, FeedDownloadTask against the
 * stub feed server (stubs/server, stubs/data), FeedWidgetUpdater and the image downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.HomeScreen.class)
public class FeedRefreshJobTest {

    /**
     * The id bound to the provider in setup; widgetView reads the rendered views for this id.
     */
    private static final int WIDGET_ID = 7;
    /**
     * One hour in milliseconds; used for the retry delay and the CONTENT_EXPIRED interval.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Both the broadcast action that starts a refresh and the action of the alarm that schedules
     * the next one.
     */
    private static final String FORCE_UPDATE = "ca.evtara.FORCE_WIDGET_UPDATE";

    /**
     * Captured when the test instance is built, before any test replaces the JVM-wide selector, so
     * restore can put it back.
     */
    private final ProxySelector defaultProxySelector = ProxySelector.getDefault();
    private Application app;
    private RepositoryFactory repositories;

    @BeforeClass
    public static void startStubServers() throws Exception {
        // Started once per class; the servers keep their ports across tests, which is why the
        // refusal test uses a proxy.
        StubServers.start();
    }

    @Before
    public void placeWidgetOnAPhoneWithPermissions() {
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        repositories = RepositoryFactory.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric's network is cellular; the phone reports 5G to the listener DeviceInfo registers.
        Device.phone();
        // Binding the id to the provider's component is what lets its broadcasts render into this
        // widget.
        shadowOf(AppWidgetManager.getInstance(app))
                .bindAppWidgetId(WIDGET_ID, new ComponentName(app, TunesAppsWidgetProvider.class));
        Device.runTasks();
    }

    @After
    public void restore() throws IOException {
        Device.newProcess();
        // The selector is global to the JVM; if it were left refusing, every later test's
        // connections would fail.
        ProxySelector.setDefault(defaultProxySelector);
        StubServers.restoreFeed();
    }

    @Test
    public void forcedUpdateStoresTheFeedItsSettingsAndImagesAndShowsIt() throws Exception {
        // setClass makes the broadcast explicit, so it reaches the provider directly.
        app.sendBroadcast(new Intent(FORCE_UPDATE).setClass(app, TunesAppsWidgetProvider.class));
        Device.settle();

        String log = serverLog();
        // The device details the request carried, as JSON fields in the server's log; the
        // connection type comes from the 5G report set up by Device.phone.
        for (String param : new String[]{"\"connectionType\":\"CELLULAR5G\"", "\"geofenceLat\":\"45.5\"",
                "\"geofenceLong\":\"-73.6\"", "\"operator\":\"StubMobile\""}) {
            assertTrue(param + " in\n" + log, log.contains(param));
        }

        // The LIVE item that has ended is not stored.
        List<FeedItem> feed = repositories.getFeedItemRepository(app).getAllFeedItems();
        // Four titles, in stored order.
        assertEquals(Arrays.asList("Northern Lights", "Hockey Night Live", "News & Weather", "Spring Promo"),
                titles(feed));

        WidgetSettings settings = new WidgetSettings();
        // The settings the feed response carried are stored by the download and read back here.
        assertEquals("Virgin", settings.getOperator(app));
        assertEquals("0", settings.lookupFeedUpdateWindow(app, "feedUpdateWindow"));
        // Every six hours on cellular; 405 expects the next content update on this schedule, since
        // the network is cellular.
        assertEquals("0 0 0/6 * * ?", settings.getPreferenceValue(app, "feedUpdateScheduleCellular"));
        assertEquals("0 0 0/2 * * ?", settings.getPreferenceValue(app, "feedUpdateScheduleWifi"));
        // The metrics URL the feed server hands out, which the metrics job later pushes to.
        assertEquals("localhost:18090", settings.getMetricsUrl(app));
        assertEquals("0 0 0/12 * * ?", settings.getStringValue(app, "metricsPushPeriodCellular"));
        assertEquals("0 0 0/4 * * ?", settings.getStringValue(app, "metricsPushPeriodWifi"));
        assertEquals("0", settings.getMetricsPushWindow(app));
        // Stored as the resizer key, a comma, then the scale factor, which sets the cover sizes
        // below.
        assertEquals("stub-resizer-secret,1.5", settings.getScaleFactorParams(app));

        // The WL-4 item's images, each in its cache folder under the name its table records.
        FeedItem promo = feed.get(3);
        // The cache singleton maps each stored file name to its folder, so lookups match where the
        // downloads wrote.
        ImageCache cache = ImageCache.getInstance();
        assertFile(cache.getLogoFile(app, repositories.getLogoIconRepository(app).getLogoIcon(promo).getValue()));
        assertFile(cache.getPanelImageFile(app,
                repositories.getPanelImageRepository(app).getPanelImage(promo).getValue()));
        assertFile(cache.getLogoBackgroundImageFile(app,
                repositories.getLogoBackgroundRepository(app).getLogoBackgroundImage(promo).getValue()));
        assertFile(cache.getBannerImageFile(app, repositories.getBannerRepository(app).getBannerImage(promo).getValue()));
        assertFile(cache.getPlayIconFile(app, repositories.getPlayIconRepository(app).getPlayIcon(promo).getValue()));

        // Covers are asked at the default 576x384 widget size times the key's factor 1.5 (a small
        // screen at density 1 adds nothing); the resizer host's one through the signed URL.
        String signature = ImageUrlBuilderTest.hmacHex("nop](m`ndu`m(n`^m`o", "aspectFit864576");
        // The four covers take four URL forms: signed resizer, w/h query, no size and width/height
        // query; each must have been served with 200.
        for (String request : new String[]{
                "GET /resizer-widget.example/cover-wl1.png?width=864&height=576&clientHash=" + signature
                        + "&scalingMode=aspectFit -> 200",
                "GET /images/cover-wl2.png?w=864&h=576 -> 200", "GET /images/cover-wl3.png -> 200",
                "GET /images/cover-wl4.png?width=864&height=576 -> 200"}) {
            assertTrue(request + " in\n" + log, log.contains(request));
        }
        for (FeedItem item : feed) {
            // Every stored item has a non-empty cover file under the name its repository row
            // gives.
            CoverImage cover = repositories.getCoverImageRepository(app).getCoverImage(item, 1);
            assertFile(cache.getCoverImageFile(app, cover.getFileName(1)));
        }

        // assertShown requires widget_main visible and the other four sections gone.
        assertShown(R.id.widget_main);
        assertEquals(new CronExpression("0 0 0/6 * * ?").getNextValidTimeAfter(new Date()).getTime(),
                alarm(FORCE_UPDATE).getTriggerAtMs());
        // The content expiry alarm repeats hourly instead of firing once.
        assertEquals(HOUR, alarm("ca.evtara.CONTENT_EXPIRED").getIntervalMs());
    }

    @Test
    public void unreachableServerShowsTheNetworkErrorAndRetriesInAnHour() throws Exception {
        // A stored schedule far ahead tells the content update alarm from the retry.
        new WidgetSettings().setFeedUpdateSchedule(app, "0 0 0 1 1 ? 2099&0 0 0 1 1 ? 2099");
        // The stub keeps its port for the other tests: connections go to a proxy port nothing
        // listens on, so they are refused as if the server were down.
        ProxySelector.setDefault(refusingProxySelector());
        // Lower bound for the retry time; the upper bound is taken after settle, so scheduling
        // delay cannot fail the check.
        long sent = System.currentTimeMillis();
        app.sendBroadcast(new Intent(FORCE_UPDATE).setClass(app, TunesAppsWidgetProvider.class));
        Device.settle();

        assertShown(R.id.widget_notification);
        assertEquals(app.getString(R.string.network_error),
                ((TextView) widgetView().findViewById(R.id.message)).getText().toString());
        List<Long> updates = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keeps only alarms holding a PendingIntent whose saved intent is FORCE_UPDATE;
            // listener alarms have a null operation and are skipped.
            if (alarm.operation != null && FORCE_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) updates.add(alarm.getTriggerAtMs());
        }
        // Sorted ascending, so the hour-away retry comes first and the 2099 schedule second.
        Collections.sort(updates);
        assertEquals(2, updates.size()); // the retry keeps the content update alarm
        long retry = updates.get(0);
        // For example, sent at 12:00:00.000 and checked at 12:00:02, the retry must fall between
        // 13:00:00.000 and 13:00:02.
        assertTrue("retry at " + new Date(retry), retry >= sent + HOUR && retry <= System.currentTimeMillis() + HOUR);
        assertTrue(updates.get(1) >= new CronExpression("0 0 0 1 1 ? 2099").getNextValidTimeAfter(new Date()).getTime());
    }

    @Test
    public void errorAnswerKeepsTheStoredFeed() throws Exception {
        // The tables must exist before the repository is written directly, outside a refresh.
        SchedulerFactory.getInstance().createDatabaseMigrator(app).migrate();
        FeedItem stored = new FeedItem();
        stored.setTitle("Stored");
        stored.setContentType("VOD");
        // An empty end time, so nothing marks the stored item as ended.
        stored.setEndTime("");
        stored.setLink("https://www.example.com/stored");
        assertTrue(repositories.getFeedItemRepository(app).saveFeedItems(Collections.singletonList(stored)));
        // From here on, the stub answers feed requests with status 503.
        StubServers.failFeed(503);
        app.sendBroadcast(new Intent(FORCE_UPDATE).setClass(app, TunesAppsWidgetProvider.class));
        Device.settle();

        String log = serverLog();
        // The stub's log line showing it sent the failure status.
        assertTrue(log, log.contains("-> 503 (fail file)"));
        assertEquals(Collections.singletonList("Stored"),
                titles(repositories.getFeedItemRepository(app).getAllFeedItems()));
        // The main section stays shown, since the stored feed is still there.
        assertShown(R.id.widget_main);
    }

    @Test
    public void networkChangesAfterTheRefreshStartNoFeedDownload() throws Exception {
        app.sendBroadcast(new Intent(FORCE_UPDATE).setClass(app, TunesAppsWidgetProvider.class));
        Device.settle();
        // The phone moves to LTE and back to 5G. Robolectric calls a listener back before it records
        // it, so one that drops itself on answering is dropped at the move to LTE; the move back must
        // reach no listener.
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // One feed-request count per network move; equal counts mean the move back to 5G started
        // no download.
        List<Integer> feedRequests = new ArrayList<>();
        for (int override : new int[]{TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA}) {
            shadowOf(phone).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                    TelephonyManager.NETWORK_TYPE_LTE, override));
            Device.settle();
            // split with limit -1 keeps trailing empty strings, so the piece count is always
            // occurrences + 1; for example, two requests give 3.
            feedRequests.add(serverLog().split("GET /widget/feed/", -1).length);
        }
        assertEquals(feedRequests.get(0), feedRequests.get(1));
    }

    private static ProxySelector refusingProxySelector() throws IOException {
        int closedPort;
        // The socket is closed as soon as the port is read, so the proxy address refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // An HTTP proxy on the loopback address at the closed port; HTTP connections go to it
        // instead of the server.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Returns the same proxy for every URI, so no request can bypass it.
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    private View widgetView() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID);
    }

    private void assertShown(int section) {
        // Exactly one of the five sections may be visible; the failure message names the section's
        // resource entry.
        for (int id : new int[]{R.id.init_view, R.id.permission_denied_view, R.id.widget_main,
                R.id.widget_notification, R.id.loading_animation}) {
            assertEquals(app.getResources().getResourceEntryName(id), id == section ? View.VISIBLE : View.GONE,
                    widgetView().findViewById(id).getVisibility());
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Device.alarm may give null; turning that into an AssertionError names the missing action
        // instead of failing with a NullPointerException later.
        ShadowAlarmManager.ScheduledAlarm alarm = Device.alarm(action);
        if (alarm == null) {
            throw new AssertionError("no alarm for " + action);
        }
        return alarm;
    }

    private static void assertFile(File file) {
        // Both existence and a non-zero length are required, so an empty file from a failed
        // download fails the check.
        assertTrue(file.toString(), file.isFile() && file.length() > 0);
    }

    private static List<String> titles(List<FeedItem> feed) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : feed) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static String serverLog() throws IOException {
        // The stub server writes its request log to server.log in WORK_DIR; it is reread in full
        // at each call, so it includes every request so far.
        return new String(Files.readAllBytes(new File(StubServers.WORK_DIR, "server.log").toPath()),
                StandardCharsets.UTF_8);
    }
}
