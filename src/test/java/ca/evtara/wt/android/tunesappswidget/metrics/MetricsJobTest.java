/*
 * Robolectric tests that run the metrics pipeline end to end. Reporter events travel as broadcasts
 * to MetricsBroadcastReceiver, become labelled BAWEvent_total samples in the MetricsStore
 * singleton, and go to the stub gateway when the PUSH_METRICS alarm fires. setUp resets the shared
 * state each test touches: the gateway's record for the job, the reporter's pending queue and the
 * store. Without that reset, counts from one test would leak into the next. The receiver works on
 * pool threads, so tests poll through await instead of asserting right after a call. The alarm
 * tests compare trigger times with Quartz's evaluation of the same cron expressions the settings
 * hold.
 */
package ca.evtara.wt.android.tunesappswidget.metrics;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ca.evtara.wt.android.tunesappswidget.Device;
import ca.evtara.wt.android.tunesappswidget.StubServers;
import ca.evtara.wt.android.tunesappswidget.metrics.event.MetricsIntentFactory;
import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;
import ca.evtara.wt.android.tunesappswidget.metrics.store.MetricsStore;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import io.prometheus.client.Collector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.CronExpression;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The metrics job as the app joins it: MetricsReporter broadcasts each tracked event to the real
 * MetricsBroadcastReceiver, whose MetricsScheduler records it in MetricsStore, sets the push alarm
 * from the settings the feed download stores, and on PUSH_METRICS posts the counts to the stub
 * gateway (StubServers).
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsJobTest {
    /**
     * Job name the gateway files pushed samples under; clearMetrics and metricsReceived both key
     * on it, so they must agree.
     */
    private static final String JOB = "BAWMetrics";
    /**
     * Quartz cron fields are seconds, minutes, hours, day of month, month, day of week: this fires
     * daily at 03:00:00.
     */
    private static final String CELLULAR = "0 0 3 * * ?";
    /**
     * Fires daily at 15:30:00, so a Wi-Fi alarm is never confused with the cellular one.
     */
    private static final String WIFI = "0 30 15 * * ?";

    private Context context;
    /**
     * Shadow of the application's AlarmManager; it lets tests peek at and fire the push alarm
     * without waiting for real time.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // Clears what earlier tests posted, so metricsReceived reflects only this test's pushes.
        StubServers.clearMetrics(JOB);
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        MetricsReporter.clearPending();
        // The store is a process-wide singleton; without clearing it, recorded() could find events
        // tracked by an earlier test.
        MetricsStore.getInstance().clear();
        // A device with a phone number: the handset id label is its last ten digits.
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("+15145550123");
    }

    private void grantPermissions() {
        // Grants phone-number and location permissions; the permission test shows events are held
        // back without these.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Stores the metrics settings as FeedDownloadTask does with the feed server's headers. */
    private void storeFeedSettings(String metricsUrl, String pushWindow) {
        WidgetSettings settings = new WidgetSettings();
        settings.setMetricsUrl(context, metricsUrl);
        settings.setMetricsPushWindow(context, pushWindow);
        // The cellular and Wi-Fi crons are stored as one value joined by "&", cellular first; the
        // two alarm tests rely on that order.
        settings.setMetricsPushPeriod(context, CELLULAR + "&" + WIFI);
    }

    /** Delivers pending broadcasts until the receiver's pool threads have done what is awaited. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 20,000 ms, so a pipeline that never finishes fails the test instead of
        // hanging it.
        Device.await(what, 20_000, done);
    }

    private ShadowAlarmManager.ScheduledAlarm awaitPushAlarm() throws InterruptedException {
        // peekNextScheduledAlarm does not remove the alarm, so the second call returns the same
        // one that ended the wait.
        await("the push alarm", () -> alarms.peekNextScheduledAlarm() != null);
        return alarms.peekNextScheduledAlarm();
    }

    /** The labels the store counts the event under, or null when it holds none for it. */
    private static Map<String, String> recorded(String event) {
        // Scans every sample of every family in the registry and returns the labels of the first
        // BAWEvent_total sample whose event label matches.
        for (Collector.MetricFamilySamples family : Collections.list(MetricsStore.getInstance().getRegistry().metricFamilySamples())) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                Map<String, String> labels = new HashMap<>();
                // labelNames and labelValues are parallel lists; index i of one names index i of
                // the other.
                for (int i = 0; i < sample.labelNames.size(); i++) {
                    labels.put(sample.labelNames.get(i), sample.labelValues.get(i));
                }
                // The "_total" suffix is how the Prometheus client names a counter's sample, so
                // other families and samples are skipped.
                if (sample.name.equals("BAWEvent_total") && event.equals(labels.get("event"))) {
                    return labels;
                }
            }
        }
        return null;
    }

    private static long nextTime(String cron) throws Exception {
        // Next firing strictly after now; at 10:00, CELLULAR gives 03:00 the next day.
        return new CronExpression(cron).getNextValidTimeAfter(new Date()).getTime();
    }

    @Test
    public void trackedEventsReachTheStoreAndTheAlarmPushesThemToTheGateway() throws Exception {
        grantPermissions();
        // A window of "0" hours makes the alarm fall exactly on the cron time, with no random
        // delay.
        storeFeedSettings(StubServers.METRICS_HOST, "0");
        MetricsReporter reporter = new MetricsReporter();
        reporter.trackEventDetailed(context, "CLICKED", "Title", "http://h/a.png", "app://a", "Prov", "Bell");
        reporter.trackEvent(context, "NEXT");

        await("both events in the store", () -> recorded("CLICKED") != null && recorded("NEXT") != null);
        Map<String, String> clicked = recorded("CLICKED");
        // "+15145550123" loses its leading "+1", giving the ten digits "5145550123".
        assertEquals("5145550123", clicked.get("handsetId"));
        assertEquals("Title", clicked.get("imageTitle"));
        assertEquals("http://h/a.png", clicked.get("imageLink"));
        assertEquals("app://a", clicked.get("imageDeepLink"));
        assertEquals("Prov", clicked.get("imageProvider"));
        assertEquals("Bell", clicked.get("imageBrand"));
        // A plain trackEvent still records the image labels, as empty strings.
        assertEquals("", recorded("NEXT").get("imageTitle"));

        // Firing the alarm delivers its PUSH_METRICS intent to the receiver, which posts the
        // counts.
        alarms.fireAlarm(awaitPushAlarm());
        // A successful push empties the store and clears its dirty flag; the wait is needed
        // because the push runs off the test thread.
        await("the store cleared by the push", () -> !MetricsStore.getInstance().isDirty());
        String received = StubServers.metricsReceived(JOB);
        assertTrue(received, received.contains("imageTitle=\"Title\"") && received.contains("event=\"CLICKED\"")
                && received.contains("event=\"NEXT\""));
        // After the push, the registry holds no CLICKED sample, so the same counts are not sent
        // twice.
        assertNull(recorded("CLICKED"));
    }

    @Test
    public void failedPushKeepsTheCounts() throws Exception {
        grantPermissions();
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket frees it, so nothing listens
        // there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        storeFeedSettings(StubServers.METRICS_HOST, "0");
        new MetricsReporter().trackEvent(context, "ADDED");
        await("the event in the store", () -> recorded("ADDED") != null);

        // An unreachable gateway, then the gateway answering 404 (a path it does not serve).
        for (String url : new String[] {"localhost:" + closedPort, StubServers.METRICS_HOST + "/elsewhere"}) {
            // Each pass points the stored metrics URL at a different failing target before the
            // push reads it.
            new WidgetSettings().setMetricsUrl(context, url);
            // Clears the log so the failure line from the previous pass cannot satisfy this pass's
            // wait.
            ShadowLog.clear();
            // Sends PUSH_METRICS directly instead of firing the alarm, so each pass pushes once,
            // right away.
            context.sendBroadcast(new Intent("ca.evtara.wt.PUSH_METRICS").setClass(context, MetricsBroadcastReceiver.class));
            await("the failed push to " + url, () -> ShadowLog.getLogsForTag("BellTVWidget").stream()
                    .anyMatch(log -> log.msg.contains("problem when trying to push")));
            // After a failed push, the store stays dirty and the ADDED count is kept for the next
            // attempt.
            assertTrue(MetricsStore.getInstance().isDirty());
            assertNotNull(recorded("ADDED"));
        }
        // Neither failing target reached the gateway's job, so its record stays empty.
        assertEquals("", StubServers.metricsReceived(JOB));
    }

    @Test
    public void eventsTrackedWithoutPermissionWaitForTheNextPermittedOne() throws Exception {
        // Run in the calling thread, so the permission is checked at each track call.
        MetricsReporter reporter = new MetricsReporter(new MetricsIntentFactory(), Runnable::run);
        reporter.trackEvent(context, "ADDED");
        // With the permission missing, the first call sends no broadcast at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        grantPermissions();
        reporter.trackEvent(context, "NEXT");
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getStringExtra("ca.evtara.wt.METRIC_EVENT"));
        }
        // The held-back ADDED goes out on the first permitted call, ahead of NEXT, in the order
        // tracked.
        assertEquals(List.of("ADDED", "NEXT"), sent);
        await("both events in the store", () -> recorded("ADDED") != null && recorded("NEXT") != null);
    }

    @Test
    public void cellularPushIsAtTheCellularPeriodWithAZeroWindow() throws Exception {
        // Computed before the settings are stored, because storing them schedules the alarm.
        long next = nextTime(CELLULAR);
        storeFeedSettings(StubServers.METRICS_HOST, "0");
        long at = awaitPushAlarm().getTriggerAtMs();
        // Accepts either value: if a 03:00 boundary passes between the first nextTime and the
        // scheduling, the alarm lands on the following day's 03:00.
        assertTrue(new Date(at).toString(), at == next || at == nextTime(CELLULAR));
    }

    @Test
    public void wifiPushFallsInTheTwoHourWindowAfterTheWifiPeriod() throws Exception {
        // Makes the active network a connected Wi-Fi one, so the scheduler picks the WIFI cron
        // instead of CELLULAR.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long next = nextTime(WIFI);
        // A two-hour window: the alarm falls at a random offset within 7,200,000 ms after the cron
        // time.
        storeFeedSettings(StubServers.METRICS_HOST, "2");
        long at = awaitPushAlarm().getTriggerAtMs();
        // Strictly after: the random delay is 0 with odds of 1 in 7,200,000.
        assertTrue(new Date(at).toString(), at > next && at < next + TimeUnit.HOURS.toMillis(2));
    }

    @Test
    public void phoneFieldsFollowThePhonePermissions() throws Exception {
        // Granted, on a SIM that gives no line number: the subscriber is read, the handset is "n/a".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Device.PHONE);
        grantPermissions();
        storeFeedSettings(StubServers.METRICS_HOST, "0");
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // A subscriber id but no line number, so handsetId takes its "n/a" fallback.
        shadowOf(telephony).setSubscriberId("302610123456789");
        shadowOf(telephony).setLine1Number(null);
        new MetricsReporter().trackEvent(context, "ADDED");
        await("the event in the store", () -> recorded("ADDED") != null);
        assertEquals("302610123456789", recorded("ADDED").get("subscriberId"));
        assertEquals("n/a", recorded("ADDED").get("handsetId"));

        // Not granted: neither is read, which Android refuses.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Device.PHONE);
        // With the shadow's read-phone-state flag off, reads of phone fields are refused.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // Builds the intent directly, checking the extras without going through the receiver and
        // store.
        Intent intent = new MetricsIntentFactory().buildIntent(context, "NEXT", "", "", "", "", "");
        // The subscriber id falls back to an empty string, while the handset id falls back to
        // "n/a".
        assertEquals("", intent.getStringExtra("ca.evtara.wt.METRIC_SUBSCRIBER_ID"));
        assertEquals("n/a", intent.getStringExtra("ca.evtara.wt.METRIC_HANDSET_ID"));
    }

    @Test
    public void recordsKeepThePushAlarmAndShareOnePool() throws Exception {
        grantPermissions();
        storeFeedSettings(StubServers.METRICS_HOST, "2");
        awaitPushAlarm();
        Thread.sleep(300); // each stored setting reschedules the push once
        // The trigger time after the settings reschedules have settled, kept to compare after the
        // events.
        long at = Device.alarm("ca.evtara.wt.PUSH_METRICS").getTriggerAtMs();
        // Baseline count, so only threads created by the five reporters are measured.
        long threads = poolThreads();
        // Each widget broadcast makes a provider, and with it a reporter; each record one receiver.
        String[] events = {"ADDED", "NEXT", "PREVIOUS", "CLICKED", "REMOVED"};
        for (String event : events) {
            new MetricsReporter().trackEvent(context, event);
        }
        await("the events in the store", () -> Arrays.stream(events).allMatch(event -> recorded(event) != null));
        Thread.sleep(300);
        // Recording events leaves the push alarm untouched; with a two-hour window, a reschedule
        // would almost surely move it.
        assertEquals(at, Device.alarm("ca.evtara.wt.PUSH_METRICS").getTriggerAtMs());
        // Five reporters add at most three pool threads, which shows they do not each start their
        // own executor.
        assertTrue(poolThreads() - threads <= 3);
    }

    private static long poolThreads() {
        // Counts live threads named like those of Executors' default thread factory
        // ("pool-N-thread-M").
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }
}
