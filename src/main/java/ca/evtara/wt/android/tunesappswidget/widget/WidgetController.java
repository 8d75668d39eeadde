/*
 * Routes an action-bearing intent from handleIntent to one private handler per action string.
 * Handlers refresh the feed, redraw covers, drop expired content, flip pages, open a clicked item
 * or open the permission screens. The refresh, cover and expiry handlers first run a
 * DatabaseMigrator and then act through a FeedUpdateScheduler, both taken new from the factory on
 * each call, so this class keeps no scheduler between intents. Feed refresh and network handling
 * act only when AppWidgetManager reports at least one placed widget. Page flips and item clicks
 * also record events through the MetricsReporter given to the constructor.
 */
package ca.evtara.wt.android.tunesappswidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsAcknowledgementActivity;
import ca.evtara.wt.android.tunesappswidget.activites.PermissionsStepActivity;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.metrics.MetricsReporter;
import ca.evtara.wt.android.tunesappswidget.metrics.service.MetricsBroadcastReceiver;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.SchedulerFactory;
import ca.evtara.wt.android.tunesappswidget.util.DeepLinkResolver;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

/**
 * Turns widget broadcast actions into scheduler, view and activity calls. Each handler gets a new
 * scheduler from schedulerFactory instead of keeping one in a field.
 */
public class WidgetController {

    // Instance Variables
    private final MetricsReporter metrics;
    /**
     * Used only as an intent factory here, through createClassIntent for the permission screens
     * and createEmptyIntent for the metrics broadcast.
     */
    private final DeviceInfo appUtils;
    /**
     * Shared instance from SchedulerFactory.getInstance(); besides schedulers it supplies the
     * DatabaseMigrator that the refresh, cover and expiry handlers run first.
     */
    private final SchedulerFactory schedulerFactory;
    /**
     * Built in the constructor around appUtils; turns a clicked item's link and deep link into the
     * Intent that handleImageClick launches.
     */
    private final DeepLinkResolver deepLinkResolver;

    // Private Methods
    private void onNetworkStateChanged(Context context) {
        // With no placed widget nothing happens, so a network change neither restarts content
        // updates nor schedules a metrics push.
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        if(hasWidgetInstances(scheduler)) {
            scheduler.startContentUpdateScheduler();
            sendMetricPushBroadcast(context);
        }
    }

    /**
     * The default of -1 that handleIntent uses when the extra is missing, like any negative index,
     * re-downloads every cover. An index such as 3 downloads only downloadCoverImage(3).
     */
    private void updateFeedImage(Context context, int feedIndex) {
        DatabaseMigrator migrator = schedulerFactory.createDatabaseMigrator(context);
        // The database is migrated before any covers are redrawn.
        migrator.migrate();
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        if(feedIndex < 0) {
            scheduler.downloadCoverImages();
        } else {
            scheduler.downloadCoverImage(feedIndex);
        }
    }

    /**
     * addFlags keeps any flags the resolver already put on the intent, whereas the permission
     * openers use setFlags and replace them.
     */
    private void startActivityInNewTask(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Migrates first, then, only when widgets are placed, may arm a permission reminder before
     * starting the expiry scheduler, refreshing the feed with the given location and starting
     * content updates, in that order.
     */
    private void forceWidgetUpdate(Context context, String action, LocationHelper locationHelper) {

        // Migration runs before the instance check, so it happens even when no widget is placed.
        DatabaseMigrator migrator = schedulerFactory.createDatabaseMigrator(context);
        migrator.migrate();

        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        if (hasWidgetInstances(scheduler)) {

            Logger.logInfo(action);

            // A reminder start time above zero means a reminder has been set before.
            boolean reminderSetBefore = scheduler.getReminderStartTime() > 0;

            // The reminder times are cleared and a reminder scheduled only on first use without
            // permissions. A later load that lacks permissions skips this.
            if (!scheduler.hasRequiredPermissions() && !reminderSetBefore) {
                scheduler.clearReminderTimes();
                scheduler.schedulePermissionReminder();
            }
            // These three steps run whether or not permissions are granted; only the reminder
            // setup above depends on them.
            scheduler.startExpiredScheduler();
            scheduler.refreshFeed(locationHelper);
            scheduler.startContentUpdateScheduler();
        }
    }

	/**
	 * True when at least one instance of the scheduler's component is on a host.
	 */
	private boolean hasWidgetInstances(FeedUpdateScheduler scheduler) {
		return getWidgetIds(scheduler).length > 0;
	}

	/**
	 * setFlags leaves NEW_TASK as the only flag on the intent from createClassIntent.
	 */
	private void openPermissionsAcknowledgement(Context context) {
		Intent intent = appUtils.createClassIntent(context, PermissionsAcknowledgementActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Ids of every placed instance of the scheduler's component; an empty array when none is
	 * placed, which makes hasWidgetInstances false.
	 */
	private int[] getWidgetIds(FeedUpdateScheduler scheduler) {
		AppWidgetManager widgetManager = scheduler.getAppWidgetManager();
		ComponentName widget = scheduler.getComponentName();
		return widgetManager.getAppWidgetIds(widget);
	}

	private void openPermissionsSteps(Context context) {
		Intent intent = appUtils.createClassIntent(context, PermissionsStepActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The intent starts empty from appUtils and gets only an action and a target class, with no
	 * extras.
	 */
	private void sendMetricPushBroadcast(Context context) {
		Intent updatedIntent = appUtils.createEmptyIntent();

		updatedIntent.setAction("ca.evtara.wt.SCHEDULE_METRIC_PUSH");
		// The explicit class means only this app's metrics receiver gets the broadcast.
		updatedIntent.setClass(context, MetricsBroadcastReceiver.class);
		context.sendBroadcast(updatedIntent);
	}


    /**
     * Logs the five click values, resolves the Intent before the try block, then records a CLICKED
     * event with all five values and launches the activity. Any exception from tracking or
     * launching is caught and logged here, so it never reaches handleIntent.
     */
    private void handleImageClick(Context context,
								  String title,
								  String link,
								  String deepLink,
								  String provider,
								  String brand) {

		Logger.logDebug("title: " + title);
		Logger.logDebug("link: " + link);
		Logger.logDebug("deeplink: " + deepLink);
		Logger.logDebug("provider: " + provider);
		Logger.logDebug("brand: " + brand);

		Intent intent = deepLinkResolver.getIntentForUrl(context, link, deepLink);

		// Tracking comes before the launch in the same try block. An exception from metrics skips
		// the launch, and a failed launch happens after the click is already recorded.
		try {
			metrics.trackEventDetailed(
					context,
					"CLICKED",
					title,
					link,
					deepLink,
					provider,
					brand);

			startActivityInNewTask(context, intent);
		} catch (Exception e) {
			// The resolved intent is printed with toString unless the resolver returned null.
			Logger.logError("Failed to handle onclick for " + (intent == null ? "null": intent.toString()));
			Logger.logError(Log.getStackTraceString(e));
		}
    }

    /**
     * Unlike forceWidgetUpdate, this runs without checking for placed widgets.
     */
    private void onContentExpired(Context context) {
        DatabaseMigrator migrator = schedulerFactory.createDatabaseMigrator(context);
        migrator.migrate();

        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        scheduler.removeExpiredContent();
    }

    /**
     * rebuildViews gives a fresh RemoteViews, so the pushed update carries only the showPrevious
     * action on content_flipper, sent to every placed id, before the PREVIOUS event is recorded.
     */
    private void showPreviousPage(Context context) {
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        WidgetView widgetView = scheduler.getWidgetState();
        RemoteViews remoteViews = widgetView.rebuildViews();
        remoteViews.showPrevious(R.id.content_flipper);
        AppWidgetManager widgetManager = scheduler.getAppWidgetManager();
        widgetManager.updateAppWidget(getWidgetIds(scheduler), remoteViews);
        metrics.trackEvent(context, "PREVIOUS");
    }

    /**
     * Same steps as showPreviousPage, with showNext and a NEXT event.
     */
    private void showNextPage(Context context) {
        FeedUpdateScheduler scheduler = schedulerFactory.createScheduler(context);
        WidgetView widgetView = scheduler.getWidgetState();
        RemoteViews remoteViews = widgetView.rebuildViews();
        remoteViews.showNext(R.id.content_flipper);
        AppWidgetManager widgetManager = scheduler.getAppWidgetManager();
        widgetManager.updateAppWidget(getWidgetIds(scheduler), remoteViews);
        metrics.trackEvent(context, "NEXT");
    }

    /**
     * Only the metrics reporter comes from the caller; the device info and scheduler factory are
     * shared instances.
     */
    public WidgetController(MetricsReporter metricsReporter) {
        appUtils = DeviceInfo.getInstance();
        schedulerFactory = SchedulerFactory.getInstance();
        // appUtils must be set before this line because the resolver is built with it.
        deepLinkResolver = new DeepLinkResolver(appUtils);
        metrics = metricsReporter;
    }


    // App Entry Point
    public void handleIntent(Context context, Intent intent, LocationHelper locationHelper) {
        String action = intent.getAction();
        Logger.logDebug("Handle Intent Action: " + action);
        switch(action) {
            case "ca.evtara.FORCE_WIDGET_UPDATE":
                forceWidgetUpdate(context, action, locationHelper);
                break;
            case "ca.evtara.CONTENT_EXPIRED":
                onContentExpired(context);
                break;
            case "ca.evtara.NAV_PREV":
                showPreviousPage(context);
                break;
            case "ca.evtara.NAV_NEXT":
                showNextPage(context);
                break;
            case "ca.evtara.FORCE_COVER_IMAGE_UPDATE": //has extra
                // A missing extra yields -1, which updateFeedImage treats as a request for all
                // covers.
                int feedIndex = intent.getIntExtra("feedIndex",-1);
                updateFeedImage(context, feedIndex);
                break;
            case "ca.evtara.IMAGE_CLICKED": // triggered via click. Has extras
                // The flag defaults to false, so a click without it is handled as an item click;
                // any missing string extra arrives as null.
                boolean fromExtraRequest = intent.getBooleanExtra("extraImageClickedExtraPermissionRequest", false);
                if(!fromExtraRequest) {
                    handleImageClick(context,
                            intent.getStringExtra("extraImageClickedExtraTitle"),
                            intent.getStringExtra("extraImageClickedExtraLink"),
                            intent.getStringExtra("extraImageClickedExtraDeepLink"),
                            intent.getStringExtra("extraImageClickedExtraProvider"),
                            intent.getStringExtra("extraImageClickedExtraBrand"));
                } else {
                    // A click made to request permissions opens the permission steps
                    openPermissionsSteps(context);
                }
                break;

            // Both wifi actions fall through to the same handler.
            case "android.net.wifi.WIFI_STATE_CHANGED":
            case "android.net.wifi.STATE_CHANGE":
                onNetworkStateChanged(context);
                break;
            case "ca.evtara.REQUEST_PERMISSIONS_ACKNOWLEDGEMENT":
                openPermissionsAcknowledgement(context);
                break;
            case "ca.evtara.REQUEST_PERMISSIONS_STEPS":
                openPermissionsSteps(context);
                break;
            default:
                Logger.logWarning("Action was not handled but is declared in manifest: " + action);
        }
    }

}
