/*
 * Runs the metrics cycle for three broadcast actions. A record action turns intent extras into a
 * payload, counts it in the shared MetricsStore and makes sure a push alarm exists. A push action
 * sends the store's registry if it is dirty, clears it only on success and then always sets the
 * next alarm. Scheduling picks a period setting by network type, turns it into a time with a
 * random offset or an override, and sets an RTC_WAKEUP alarm that sends PUSH_METRICS back to
 * MetricsBroadcastReceiver. The receiver makes a new scheduler per broadcast, so the alarm fields
 * start null each time.
 */
package ca.evtara.wt.android.tunesappswidget.metrics.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import ca.evtara.wt.android.tunesappswidget.ExpiryConstants;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.metrics.event.MetricsPayload;
import ca.evtara.wt.android.tunesappswidget.metrics.push.MetricsPusher;
import ca.evtara.wt.android.tunesappswidget.metrics.store.MetricsStore;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.util.DateUtils;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MetricsScheduler {
    private final Context context;
    /**
     * Holds only the alarm this instance set; cancelAlarm can cancel nothing else.
     */
    private PendingIntent alarmIntent = null;
    private AlarmManager.AlarmClockInfo alarmClockInfo = null;
    private final MetricsStore metricsStore = MetricsStore.getInstance();
    private final DeviceInfo serviceProvider = DeviceInfo.getInstance();
    private final WidgetSettings settings = new WidgetSettings();

    public MetricsScheduler(Context context) {
        this.context = context;
    }

    /**
     * Any exception while working out the time falls back to one hour from now. This covers a bad
     * period string and a window that is not a number or is negative.
     */
    private long getNextPushTime(String metricsPushPeriod) {
        long nextPushTime;
        try {
            nextPushTime = computePushTime(metricsPushPeriod);
            Logger.logDebug("Setting next push time to " + new Date(nextPushTime));
        } catch (Exception e) {
            nextPushTime = new Date().getTime() + TimeUnit.HOURS.toMillis(1);
            Logger.logDebug("Failed to get next push time from cron expression " + metricsPushPeriod + " Will push at " + new Date(nextPushTime));
        }
        return nextPushTime;
    }

    private void ensureScheduled() {
        // A push alarm that an earlier broadcast set is kept, so records do not postpone it.
        Intent intent = serviceProvider.createActionIntent("ca.evtara.wt.PUSH_METRICS");
        intent.setClass(context, MetricsBroadcastReceiver.class);
        // With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent exists, so a
        // new alarm is set only when none was made before.
        if (alarmClockInfo == null && serviceProvider.getBroadcastIntent(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            scheduleNextPush();
        }
    }

    private void scheduleAlarm(long nextPushTime) {
        Intent intent = serviceProvider.createActionIntent("ca.evtara.wt.PUSH_METRICS");
        intent.setClass(context, MetricsBroadcastReceiver.class);
        // Request code 0 and the same action and class as in ensureScheduled, so that lookup finds
        // this PendingIntent. AlarmManager.set replaces an alarm already set for an equal
        // PendingIntent.
        alarmIntent = serviceProvider.getBroadcastIntent(context, 0, intent, 0);
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, nextPushTime, alarmIntent);
        updateAlarmClockInfo(nextPushTime);
    }

    private void publishMetrics(MetricsPusher pusher) {
        try {
            Logger.logDebug("Metrics store was dirty, so publishing metrics to the server.");
            // The store is cleared only after a push succeeds, so a failed push keeps the counts
            // for the next attempt. Records wait for the push and the clear, so none is lost.
            synchronized (metricsStore) {
                pusher.push(metricsStore.getRegistry(), "BAWMetrics");
                metricsStore.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(String.format("There was a problem when trying to push metrics to the server: '%s'", e.getMessage()));
        }
    }

    private long computePushTime(String pushPeriod) throws ParseException {
        long pushTime;
        long delay = 0;
        // A positive override means a push that many milliseconds from now, and the period setting
        // is ignored. Otherwise the period is parsed by DateUtils into a base time and randomDelay
        // is added, so a window of "2" adds 0 to 7,199,999 ms.
        if (ExpiryConstants.METRICS_PUSH_PERIOD_OVERRIDE > 0) {
            Logger.logVerbose("default metricsPushPeriod:" + pushPeriod + " changed to " + ExpiryConstants.METRICS_PUSH_PERIOD_OVERRIDE);
            pushTime = System.currentTimeMillis();
            delay = ExpiryConstants.METRICS_PUSH_PERIOD_OVERRIDE;
        } else {
            pushTime = DateUtils.parseDate(pushPeriod).getTime();
            delay = randomDelay();
        }

        return pushTime + delay;
    }

    private void logNextPush() {
        // AlarmClockInfo exists only from API 21, so the log is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && alarmClockInfo != null) {
            Logger.logVerbose("Next metrics push scheduled for " + new Date(alarmClockInfo.getTriggerTime()));
        }
    }

    private void updateAlarmClockInfo(long nextPushTime) {
        // Below API 21 alarmClockInfo stays null, and ensureScheduled then relies on the
        // PendingIntent lookup alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmClockInfo = new AlarmManager.AlarmClockInfo(nextPushTime, alarmIntent);
        }
    }

    private void recordMetrics(Intent intent) {
        MetricsPayload payload = buildMetricEvent(intent);
        // The count is stored before the alarm check, so any recorded event has a push pending for
        // it.
        metricsStore.record(payload);
        ensureScheduled();
        logNextPush();
        FeedUpdateScheduler.logNextUpdate();
    }

    /**
     * Each field is read from the intent's extras by its key, so the intent must carry extras, and
     * a missing key leaves that field null.
     */
    private MetricsPayload buildMetricEvent(Intent intent) {
        return new MetricsPayload()
                .setSubscriberId(intent.getExtras().getString("ca.evtara.wt.METRIC_SUBSCRIBER_ID"))
                .setHandsetId(intent.getExtras().getString("ca.evtara.wt.METRIC_HANDSET_ID"))
                .setHandsetModel(intent.getExtras().getString("ca.evtara.wt.METRIC_HANDSET_MODEL"))
                .setOsVersion(intent.getExtras().getString("ca.evtara.wt.METRIC_OS_VERSION"))
                .setConnectionType(intent.getExtras().getString("ca.evtara.wt.METRIC_CONNECTION_TYPE"))
                .setImageTitle(intent.getExtras().getString("ca.evtara.wt.METRIC_IMAGE_TITLE"))
                .setImageLink(intent.getExtras().getString("ca.evtara.wt.METRIC_IMAGE_LINK"))
                .setImageDeeplink(intent.getExtras().getString("ca.evtara.wt.METRIC_IMAGE_DEEPLINK"))
                .setImageProvider(intent.getExtras().getString("ca.evtara.wt.METRIC_IMAGE_PROVIDER"))
                .setImageBrand(intent.getExtras().getString("ca.evtara.wt.METRIC_IMAGE_BRAND"))
                .setEvent(intent.getExtras().getString("ca.evtara.wt.METRIC_EVENT"));
    }

    private void pushMetrics() {
        String apiEndpoint = settings.getMetricsUrl(context);
        MetricsPusher pusher = new MetricsPusher(apiEndpoint);
        Logger.logDebug("Checking if metrics store is dirty.");
        if (metricsStore.isDirty()) {
            publishMetrics(pusher);
        } else {
            Logger.logDebug("Metrics store was clean, not pushing any metrics");
        }
        // Runs whether the store was clean or dirty and whether the push failed, so the cycle
        // keeps going.
        scheduleNextPush();
    }

    private void scheduleNextPush() {
        // Cancelling first removes this instance's alarm before a new time is computed and set.
        cancelAlarm();
        long nextTime = getNextPushTime(getPushPeriod());
        scheduleAlarm(nextTime);
    }

    private void cancelAlarm() {
        if (alarmIntent != null) {
            getAlarmManager().cancel(alarmIntent);
            alarmIntent = null;
            alarmClockInfo = null;
        }
    }

    private String getPushPeriod() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DeviceInfo.getInstance().getSystemService(this.context, Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        String pushPeriod;
        // Only an active Wi-Fi network uses the Wi-Fi period; any other type, or no active
        // network, uses the cellular one.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            pushPeriod = settings.getStringValue(this.context, "metricsPushPeriodWifi");
        } else {
            pushPeriod = settings.getStringValue(this.context, "metricsPushPeriodCellular");
        }
        return pushPeriod;
    }

    private long randomDelay() {
        String metricsPushWindow = settings.getMetricsPushWindow(context);
        // The window is a whole number of hours. A value that won't parse, or a negative one,
        // throws, and getNextPushTime falls back to one hour.
        int windowHours = Integer.parseInt(metricsPushWindow);
        if (windowHours == 0) {
            return 0;
        } else {
            Random random = new Random();
            return random.nextInt((int) TimeUnit.HOURS.toMillis(windowHours));
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) serviceProvider.getSystemService(context, Context.ALARM_SERVICE);
    }


    /**
     * The action must not be null, since switching on a null String throws NullPointerException.
     * Unknown actions are ignored.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "ca.evtara.wt.SCHEDULE_METRIC_PUSH":
                Logger.logDebug("Dealing with SCHEDULE_NEXT_METRIC_PUSH_ACTION");
                scheduleNextPush();
                break;
            case "ca.evtara.wt.PUSH_METRICS":
                Logger.logDebug("Dealing with PUSH_ACTION");
                pushMetrics();
                break;
            case "ca.evtara.wt.RECORD_METRICS_ACTION":
                Logger.logDebug("Dealing with RECORD_METRICS_ACTION");
                recordMetrics(intent);
                break;
            default:
                break;
        }
    }
}
