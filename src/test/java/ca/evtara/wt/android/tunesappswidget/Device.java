package ca.evtara.wt.android.tunesappswidget;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ca.evtara.wt.android.tunesappswidget.dao.DaoProvider;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the screen and geofence tests start from, as Android sets it up for the app.
 */
public final class Device {
    public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
    public static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Device() {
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
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        newProcess();
        List<Runnable> tasks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /**
     * Static fields as a new app process has them. Robolectric carries them from test to test while
     * each test gets a new app and data folder; call this after each test too, so the next starts
     * clean.
     */
    public static void newProcess() {
        forgetLastRefresh();
        // Both keep the Context of the last DAO built, whose data folder a later test no longer has.
        ReflectionHelpers.setStaticField(RepositoryFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(DaoProvider.class, "instance", null);
    }

    /** refreshFeed drops calls within 10 s of the last one accepted. */
    public static void forgetLastRefresh() {
        ReflectionHelpers.setStaticField(FeedUpdateScheduler.class, "lastRefreshTime", -1L);
    }
}
