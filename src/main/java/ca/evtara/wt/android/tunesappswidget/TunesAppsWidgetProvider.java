/*
 * Receives the widget's system callbacks and hands the work to collaborators. A widget controller
 * handles each broadcast while a partial wake lock is held. Schedulers obtained from a factory
 * cancel, refresh and restart feed work, download covers and clear stored state. A settings helper
 * keeps the widget size that later sizes cover image URLs. On update, the database is migrated
 * first, the size refreshed, pending feed updates cancelled, and then either the initial view
 * shown or the feed refreshed with the schedulers restarted. The no-argument constructor wires
 * defaults; the protected one takes every collaborator from the caller.
 */
package ca.evtara.wt.android.tunesappswidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.metrics.MetricsReporter;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.SchedulerFactory;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetController;

import java.util.concurrent.TimeUnit;

/**
 * Main app widget provider.
 */
public class TunesAppsWidgetProvider extends AppWidgetProvider {

    private final WidgetController widgetReceiver;

    /**
     * Reads and writes the saved widget size and the data-cleared flag.
     */
    private final WidgetSettings sizeHelper;

    /**
     * Supplies schedulers and the database migrator; each callback asks it for a scheduler again
     * rather than keeping one.
     */
    private final SchedulerFactory feedManager;

    private final MetricsReporter metrics;

    /**
     * Wrapper used to look up system services such as the power manager.
     */
    private final DeviceInfo serviceLocator;


    public TunesAppsWidgetProvider() {
        // The metrics reporter is built first because the widget controller receives it.
        this.metrics = new MetricsReporter();
        this.widgetReceiver = new WidgetController(metrics);
        this.sizeHelper = new WidgetSettings();
        this.feedManager = SchedulerFactory.getInstance();
        this.serviceLocator = DeviceInfo.getInstance();
    }

    /**
     * Takes every collaborator from the caller instead of creating or looking up the defaults.
     */
    protected TunesAppsWidgetProvider(WidgetController widgetReceiver,
                                      WidgetSettings sizeHelper,
                                      SchedulerFactory feedManager,
                                      MetricsReporter metrics,
                                      DeviceInfo serviceLocator) {
        this.widgetReceiver = widgetReceiver;
        this.sizeHelper = sizeHelper;
        this.feedManager = feedManager;
        this.metrics = metrics;
        this.serviceLocator = serviceLocator;
    }

    /**
     * The lock is acquired with a 60-second timeout, so the system drops it by itself if release
     * is never reached.
     */
    private PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) serviceLocator.getSystemService(context, Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "app:widgetprovider");
        wakeLock.acquire(TimeUnit.SECONDS.toMillis(60L));
        return wakeLock;
    }

    /**
     * Uses the host's current options when they report a positive minimum width; otherwise it
     * reuses the saved size and saves it again unchanged. Example: options with min width 250 and
     * max height 180 store 250 x 180, while a missing bundle keeps the old size.
     */
    private void applyWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int minWidth;
        int maxHeight;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        // Fall back to the saved widget size when the options carry no width.
        if (options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            Point point = sizeHelper.getWidgetSize(context);
            minWidth = point.x;
            maxHeight = point.y;
        }

        Logger.logDebug("setWidgetSizeOnUpdate: minWidth: " + minWidth + ", maxHeight: " + maxHeight);
        sizeHelper.saveWidgetSize(context, minWidth, maxHeight);
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        wakeLock.release();
    }

    /**
     * Only switches the widget state to its initial view; no refresh or scheduler start happens on
     * this path.
     */
    private void forceFeedItemUpdates(FeedUpdateScheduler feedScheduler) {
        Logger.logDebug("forcing feed item updates");
        feedScheduler.getWidgetState().showInitialView();
    }

    /**
     * The content view is shown at once unless a cover download is in progress. The feed refresh
     * is then started before the expiry and content-update schedulers.
     */
    private void checkExpiredFeedItems(FeedUpdateScheduler feedScheduler, LocationHelper locationHelper) {
        Logger.logDebug("checking for expired feed items");
        if (!feedScheduler.isDownloadingCover()) {
            feedScheduler.getWidgetState().showContentView();
        }

        feedScheduler.refreshFeed(locationHelper);
        feedScheduler.startExpiredScheduler();
        feedScheduler.startContentUpdateScheduler();
    }

    /**
     * Any difference in width or height from the saved size counts as a change.
     */
    private boolean hasSizeChanged(Context context, int minWidth, int maxHeight) {
        Point point = sizeHelper.getWidgetSize(context);
        return point.x != minWidth || point.y != maxHeight;
    }

    /*************************************************************************
     *
     * Package-Scoped Methods
     *
     *************************************************************************/

    /* package */ void updateWidgets(Context context,
                                     AppWidgetManager appWidgetManager,
                                     int[] appWidgetIds,
                                     LocationHelper locationHelper) {

        // Shared body of onUpdate; the location helper comes from the caller.
        Logger.logDebug("TunesAppsWidgetProvider.onUpdate() called");

        // Migration runs on every update, before any scheduler is obtained.
        feedManager.createDatabaseMigrator(context).migrate();

        FeedUpdateScheduler feedScheduler = this.feedManager.createScheduler(context);

        // Only the first id is used to size the widget. An empty array throws
        // ArrayIndexOutOfBoundsException, and the other ids in the batch are not sized.
        int appWidgetId = appWidgetIds[0];
        this.applyWidgetSize(context, appWidgetManager, appWidgetId);
        // Pending feed updates are cancelled before the branch below decides what to show or
        // restart.
        feedScheduler.cancelFeedUpdates();

        // With no stored feed items the initial view is shown; otherwise only expired
        // items are handled and the schedulers restarted.
        if (!feedScheduler.hasFeedItems()) {
            forceFeedItemUpdates(feedScheduler);
        } else {
            checkExpiredFeedItems(feedScheduler, locationHelper);
        }
    }

    /* package */ void handleIntent(Context context,
                                    Intent intent,
                                    LocationHelper locationHelper) {

        Logger.logDebug("TunesAppsWidgetProvider.onReceive() called with action '"
            + intent.getAction() + "'");

        // The base class dispatches known widget actions to onUpdate, onDeleted and the other
        // callbacks before the controller sees the same intent.
        super.onReceive(context, intent);
        // The lock covers only the controller call. If that call throws, the release line is
        // skipped and the 60-second timeout frees the lock.
        PowerManager.WakeLock wakeLock = acquireWakeLock(context);
        this.widgetReceiver.handleIntent(context, intent, locationHelper);
        releaseWakeLock(wakeLock);
    }

    /*************************************************************************
     *
     * Protected / Public Methods
     *
     *************************************************************************/

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle options) {

        Logger.logDebug("TunesAppsWidgetProvider.onAppWidgetOptionsChanged() called");

        // Unlike applyWidgetSize, these values are used as given, even when they are zero.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        Logger.logDebug("minWidth: " + minWidth + ", " + "maxHeight: " + maxHeight);

        // A new cover download is scheduled only on a real size change, because cover URLs are
        // sized from the saved widget size.
        if (hasSizeChanged(context, minWidth, maxHeight)) {
            sizeHelper.saveWidgetSize(context, minWidth, maxHeight);
            feedManager.createScheduler(context).scheduleCoverDownload();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.logDebug("TunesAppsWidgetProvider.onDeleted() called");

        // Records the removal, then clears the retry count and the reminder times through two
        // schedulers obtained separately.
        this.metrics.trackEvent(context, "REMOVED");

        feedManager.createScheduler(context).clearRetryCount();

        feedManager.createScheduler(context).clearReminderTimes();
    }

    @Override
    public void onDisabled(Context context) {
        // An exception while cancelling jobs is logged and not propagated to the system.
        try {
            Logger.logDebug("TunesAppsWidgetProvider.onDisabled() called");
            feedManager.createScheduler(context).cancelRunningJobs();
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    @Override
    public void onEnabled(Context context) {
        Logger.logDebug("TunesAppsWidgetProvider.onEnabled() called");
        metrics.trackEvent(context, "ADDED");
        // Marks stored data as not cleared when the first widget instance is added.
        sizeHelper.markDataNotCleared(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new LocationHelper is built for each broadcast and passed to the package-scoped
        // handler.
        this.handleIntent(context, intent, new LocationHelper(context));
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // A new LocationHelper is built for each update and passed to the package-scoped handler.
        this.updateWidgets(context, appWidgetManager, appWidgetIds, new LocationHelper(context));
    }
}
