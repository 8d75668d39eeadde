package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import ca.evtara.wt.android.tunesappswidget.dao.DaoProvider;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests and the widget host start from, as Android sets it up for the app.
 */
public final class Device {
    public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
    public static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private static final AtomicInteger tasksRunning = new AtomicInteger();
    private static ExecutorService taskThreads;

    private Device() {
    }

    /**
     * The home screen's part of updateAppWidget(provider, views), which WidgetView calls: every
     * placed widget of the provider shows the views. Robolectric's shadow handles updates by id only.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            if (views != null) {
                updateAppWidget(getAppWidgetIds(provider), views);
            }
        }
    }

    /**
     * The install-time permissions granted, as Android grants them without asking, and Wi-Fi up.
     * Returns the AsyncTasks the code starts from now on, kept unrun: a feed refresh ends by
     * starting the feed download (FeedUpdateScheduler.onResult), the only task on these paths.
     */
    public static List<Runnable> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        network(ConnectivityManager.TYPE_WIFI);
        newProcess();
        List<Runnable> tasks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /** Sets the active network (Robolectric's default, cellular, tells its kind only to a listener). */
    public static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * A phone in Montreal with a number, on StubMobile's 5G network: its last known location,
     * operator, number and the display info it reports to the listener DeviceInfo registers.
     */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("StubMobile");
        shadowOf(phone).setLine1Number("+15145550123");
        shadowOf(phone).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_NR, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
    }

    /**
     * Static fields as a new app process has them. Robolectric carries them from test to test while
     * each test gets a new app and data folder; call this after each test too, so the next starts
     * clean.
     */
    public static void newProcess() {
        if (taskThreads != null) {
            taskThreads.shutdownNow();
            taskThreads = null;
        }
        forgetLastRefresh();
        ReflectionHelpers.setStaticField(FeedUpdateScheduler.class, "nextAlarmInfo", null);
        // Both keep the Context of the last DAO built, whose data folder a later test no longer has.
        ReflectionHelpers.setStaticField(RepositoryFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(DaoProvider.class, "instance", null);
    }

    /** refreshFeed drops calls within 10 s of the last one accepted. */
    public static void forgetLastRefresh() {
        ReflectionHelpers.setStaticField(FeedUpdateScheduler.class, "lastRefreshTime", -1L);
    }

    /** AsyncTasks run from now on, on counted threads, so settle() knows when the downloads are over. */
    public static void runTasks() {
        ExecutorService threads = Executors.newCachedThreadPool();
        taskThreads = threads;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksRunning.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until no AsyncTask is running and nothing is left to deliver. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).idle();
            if (tasksRunning.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the job did not settle in 30 s");
    }

    /**
     * Runs the main looper until the other threads have done what is awaited, for at most the given
     * milliseconds.
     */
    public static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The scheduled alarm that broadcasts the action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
