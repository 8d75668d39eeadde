/*
 * Keeps the widget's feed content current. refreshFeed throttles requests, then asks
 * FeedUrlPathFactory for path parameters and passes this object as the callback; onResult runs a
 * feed download task that reports to FeedWidgetUpdater. The scheduling methods post
 * FORCE_WIDGET_UPDATE, CONTENT_EXPIRED and FORCE_COVER_IMAGE_UPDATE broadcasts to
 * TunesAppsWidgetProvider through AlarmManager. Cover image passes are gated by the widget view's
 * feed index and by whether a non-stale cached cover file exists. removeExpiredContent deletes
 * expired LIVE items and their images from every repository, sweeps unused image files, and
 * switches the widget between its content and initial views.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import ca.evtara.wt.android.tunesappswidget.ExpiryConstants;
import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.callback.ResultCallback;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.image.bannerimage.BannerImageLoader;
import ca.evtara.wt.android.tunesappswidget.download.cover.CoverImageDownloadTask;
import ca.evtara.wt.android.tunesappswidget.download.cover.DownloadScheduler;
import ca.evtara.wt.android.tunesappswidget.image.download.ImageDownloadTask;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedDownloadTask;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedWidgetUpdater;
import ca.evtara.wt.android.tunesappswidget.image.logobackground.LogoBackgroundLoader;
import ca.evtara.wt.android.tunesappswidget.image.logoicon.LogoIconLoader;
import ca.evtara.wt.android.tunesappswidget.image.panelimage.PanelImageLoader;
import ca.evtara.wt.android.tunesappswidget.download.config.DownloadConfig;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.DateUtils;
import ca.evtara.wt.android.tunesappswidget.util.FeedUrlPathFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.ImageCacheCleaner;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Schedules feed refreshes, retries, expiry checks and cover image downloads through AlarmManager,
 * and receives feed path parameters through onResult. The PendingIntent fields belong to this
 * instance; only cancelRunningJobs also cancels the alarms other instances set. lastRefreshTime
 * and nextAlarmInfo are static and shared by every instance.
 */
public class FeedUpdateScheduler implements ResultCallback {

    /**
     * Each intent stays null until its schedule method runs, and goes back to null when cancelled;
     * the cancel helpers check for null, so calling them twice is harmless.
     */
    PendingIntent contentUpdateIntent = null;
    PendingIntent retryIntent = null;
    PendingIntent expiredIntent = null;
    PendingIntent coverImageIntent = null;
    /**
     * Holds the feed download that onResult started most recently; onResult and cancelFeedDownload
     * cancel it before it is replaced or dropped.
     */
    FeedDownloadTask feedDownloadTask = null;
    private final ComponentName componentName;
    private final AppWidgetManager appWidgetManager;
    private final Context appContext;
    private final PanelImageLoader panelImageLoader;
    private final BannerImageLoader bannerImageLoader;
    private final DownloadConfig playIconLoader;
    private final LogoBackgroundLoader logoBackgroundLoader;
    private final LogoIconLoader logoIconLoader;
    private final FeedWidgetUpdater feedUpdater;
    private final WidgetSettings preferences;
    private final DownloadScheduler coverDownloadScheduler;
    private final FeedUrlPathFactory feedFetcher;
    private final WidgetView widgetState;
    private final CoverImageRepository coverImageStore;
    private final LogoIconRepository logoIconStore;
    private final LogoBackgroundRepository logoBackgroundStore;
    private final PanelImageRepository panelImageStore;
    private final BannerRepository bannerImageStore;
    private final PlayIconRepository playIconStore;
    private final ImageCacheCleaner imageCleaner;
    private final ImageCache cacheLocator;
    private final FeedItemRepository feedStore;
    private final DeviceInfo systemHelper;
    private final DownloadFactory taskRunner;
    /**
     * Starting at -1 means the first refreshFeed call in the process always passes the throttle,
     * because currentTime minus -1 far exceeds minRefreshInterval.
     */
    private static long lastRefreshTime = -1;
    private static AlarmManager.AlarmClockInfo nextAlarmInfo;

    /**
     * Minimum gap in milliseconds between refreshFeed runs, shared by every instance; 10000 means
     * calls closer together than ten seconds are dropped.
     */
    protected static long minRefreshInterval = 10000;

    /**
     * Private, so instances come from create. widgetState is built before coverDownloadScheduler
     * and feedUpdater because both take it, and every repository must exist before feedUpdater is
     * created.
     */
    private FeedUpdateScheduler(Context context, ComponentName widgetProvider,
                                AppWidgetManager appWidgetManager) {
        this.appContext = context;
        componentName = widgetProvider;
        this.appWidgetManager = appWidgetManager;
        this.widgetState = new WidgetView(context, widgetProvider, appWidgetManager);
        this.feedFetcher = new FeedUrlPathFactory(context);
        this.preferences = new WidgetSettings();
        RepositoryFactory storeFactory = RepositoryFactory.getInstance();
        this.coverImageStore = storeFactory.getCoverImageRepository(context);
        this.logoIconStore = storeFactory.getLogoIconRepository(context);
        this.logoBackgroundStore = storeFactory.getLogoBackgroundRepository(context);
        this.panelImageStore = storeFactory.getPanelImageRepository(context);
        this.bannerImageStore = storeFactory.getBannerRepository(context);
        this.playIconStore = storeFactory.getPlayIconRepository(context);
        this.feedStore = storeFactory.getFeedItemRepository(context);
        this.taskRunner = DownloadFactory.getInstance();
        this.systemHelper = DeviceInfo.getInstance();
        this.coverDownloadScheduler = DownloadScheduler.create(widgetState, taskRunner);
        this.logoBackgroundLoader = LogoBackgroundLoader.create(taskRunner);
        this.logoIconLoader = LogoIconLoader.create(taskRunner);
        this.panelImageLoader = PanelImageLoader.create(taskRunner);
        this.playIconLoader = DownloadConfig.create(taskRunner);
        this.bannerImageLoader = BannerImageLoader.create(taskRunner);
        imageCleaner = ImageCacheCleaner.getInstance();
        this.cacheLocator = ImageCache.getInstance();
        // Passing this instance gives feedUpdater a way to call back into the scheduler, for
        // example for retries or image queuing, with the same shared preferences and cache
        // locator.
        this.feedUpdater = FeedWidgetUpdater.create(widgetState, feedStore, coverImageStore,
                logoIconStore, logoBackgroundStore, panelImageStore, bannerImageStore, playIconStore,
                FeedUpdateScheduler.this,context,preferences,cacheLocator);

    }


    /**
     * cancel(true) may interrupt the running task; the field is cleared so a later onResult or
     * isDownloading-style check never sees a finished task.
     */
    private void cancelFeedDownload() {
        if(feedDownloadTask != null) {

            feedDownloadTask.cancel(true);
            feedDownloadTask = null;
        }
    }

    /**
     * Unlike cancelContentAlarm, this also clears the static nextAlarmInfo, so isAlarmPending
     * reports false until startContentUpdateScheduler records a new time.
     */
    private void cancelContentUpdate() {
        if (contentUpdateIntent != null) {
            getAlarmManager().cancel(contentUpdateIntent);
            Logger.logDebug("Cancel previous contentUpdateIntent");
            contentUpdateIntent = null;
            nextAlarmInfo = null;
        }
    }

    /**
     * The held intents are cancelled first and set to null. The loop then rebuilds intents with
     * the same action, class and request codes, so AlarmManager treats them as equal and drops
     * alarms that were set through other objects.
     */
    private void cancelAllAlarms() {
        AlarmManager alarmManager = getAlarmManager();
        cancelContentAlarm(alarmManager);
        cancelRetryAlarm(alarmManager);
        cancelExpiredAlarm(alarmManager);
        cancelCoverAlarm(alarmManager);
        // Alarms set by other instances are matched by their broadcast (action, class, request code 0,
        // or 1 for the retry).
        for (String action : new String[]{"ca.evtara.FORCE_WIDGET_UPDATE", "ca.evtara.CONTENT_EXPIRED", "ca.evtara.FORCE_COVER_IMAGE_UPDATE"}) {
            Intent event = systemHelper.createEmptyIntent();
            event.setAction(action);
            event.setClass(appContext, TunesAppsWidgetProvider.class);
            alarmManager.cancel(systemHelper.getBroadcastIntent(appContext, 0, event, 0));
            alarmManager.cancel(systemHelper.getBroadcastIntent(appContext, 1, event, 0));
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) systemHelper.getSystemService(appContext, Context.ALARM_SERVICE);
    }

    /**
     * Returns true as soon as one cover image file is not stale, and false for an empty cache.
     * Callers treat true as a reason to skip a download pass.
     */
    private boolean hasRecentCacheFile() {
        boolean hasRecentFile = false;
        List<File> allCacheFiles = cacheLocator.listCoverImageFiles(appContext);
        for ( File cacheFile : allCacheFiles ) {
            if ( !imageCleaner.isStale(cacheFile) ) {
                hasRecentFile = true;
                break;
            }
        }
        return hasRecentFile;
    }

    /**
     * Builds the component for TunesAppsWidgetProvider and the platform AppWidgetManager, so each
     * call yields a fresh instance with its own intent fields.
     */
    public static FeedUpdateScheduler create(Context context) {
        final ComponentName provider =
                new ComponentName(context, TunesAppsWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return new FeedUpdateScheduler(context, provider, appWidgetManager);
    }


    private void forceDownloadImages(int widgetVersion, List<FeedItem> feedItems) {
        // The feed index is set to the item count before any task starts, so isDownloadingCover
        // returns true for the whole pass when there is at least one item. An empty list leaves it
        // at 0, and a later pass is not blocked.
        widgetState.setFeedIndex(feedItems.size());
        Logger.logDebug("ForceUpdateDownloadImage: feedItems.size: " + feedItems.size());
        for (int j = 0; j < feedItems.size(); j++) {
            FeedItem feedItem = feedItems.get(j);
            // Skips the permissions reminder item, the one removeReminderItem deletes.
            if(feedItem.getId() != 5000001) {
                // A cover stored for this item and widget version is reused through
                // downloadExistingCoverImage. Otherwise a new CoverImage record is created, and
                // the loop index j goes to either path.
                CoverImage existingImage = coverImageStore.getCoverImage(feedItem, widgetVersion);
                if ( existingImage == null ) {
                    Logger.logDebug("ForceUpdateDownloadImage: downloadNewCoverImage[" + j + "]: " + feedItem.getTitle());
                    downloadNewCoverImage(feedItem, j, widgetVersion);
                } else {
                    Logger.logDebug("ForceUpdateDownloadImage: downloadExistingCoverImage[" + j + "]" + feedItem.getTitle());
                    downloadExistingCoverImage(existingImage, j, widgetVersion);
                }
            }
        }
    }

    /**
     * AlarmClockInfo exists only from Lollipop on, so older devices never record a next alarm, and
     * isAlarmPending there stays false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void recordNextAlarm(long contentUpdateTime) {
        if(systemHelper.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            nextAlarmInfo = new AlarmManager.AlarmClockInfo(contentUpdateTime, contentUpdateIntent);
        }
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and can wake the device, so callers pass an
     * absolute time such as now() plus an offset, not a delay.
     */
    private void scheduleAlarm(long startInterval, PendingIntent alarmIntent) {
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, startInterval, alarmIntent);
    }

    /**
     * Cancels only the alarm this instance scheduled and leaves nextAlarmInfo untouched;
     * cancelContentUpdate is the variant that also clears it.
     */
    private void cancelContentAlarm(AlarmManager alarmManager) {
        if (contentUpdateIntent != null) {
            alarmManager.cancel(contentUpdateIntent);
            contentUpdateIntent = null;
        }
    }

    private void appendFeedLog(StringBuilder expiredFeeds, FeedItem feedItem) {
        expiredFeeds.append("Feed(");
        expiredFeeds.append(feedItem.getTitle());
        expiredFeeds.append(" to be deleted: ");
        expiredFeeds.append(" EndTime: ");
        // Only called after isExpired returned true, which already parsed this end time, so this
        // parse does not throw here.
        expiredFeeds.append(Long.parseLong(feedItem.getEndTime()));
        expiredFeeds.append(" System Time: ");
        expiredFeeds.append(now());
        expiredFeeds.append("\n");
        expiredFeeds.append("ImgLink to be deleted: ");
        expiredFeeds.append(feedItem.getImageLink());
        expiredFeeds.append("\n");
        expiredFeeds.append("Feed Id: ");
        expiredFeeds.append(feedItem.getId());
        expiredFeeds.append("\n");
    }

    /**
     * Removes each expired item from the passed list itself, so the caller's later size check sees
     * only the remaining items.
     */
    private void removeExpiredFeeds(List<FeedItem> feeds) {
        // An empty list returns before the log line, so nothing is logged in that case.
        if (feeds.isEmpty()) {
            return;
        }
        StringBuilder expiredLog = new StringBuilder(" ");
        Iterator<FeedItem> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            FeedItem feed = iterator.next();
            if (isExpired(feed)) {
                appendFeedLog(expiredLog, feed);
                feedStore.deleteFeedItem(feed);
                coverImageStore.deleteCoverImages(feed);
                logoIconStore.deleteLogoIcon(feed);
                logoBackgroundStore.deleteLogoBackgroundImage(feed);
                panelImageStore.deletePanelImage(feed);
                playIconStore.deletePlayIcon(feed);
                // Removal goes through the iterator, because removing through the list inside this
                // loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        Logger.logDebug("Expired feeds: " + expiredLog.toString());
    }

    /**
     * Only LIVE items with an end time can expire; a null, empty or non-numeric end time never
     * expires. The end time is compared with now() in milliseconds: an end time of 1000 with now()
     * at 2000 counts as expired.
     */
    private boolean isExpired(FeedItem feed) {
        try {
            return feed.getEndTime() != null && !feed.getEndTime().isEmpty()
                    && "LIVE".equalsIgnoreCase(feed.getContentType())
                    && Long.parseLong(feed.getEndTime()) < now();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private long hoursFromNow(int interval) {
        // The long literal makes the product long before the addition, so large hour counts cannot
        // overflow int; hoursFromNow(1) gives now() + 3,600,000.
        return now() + (interval * (60*60*1000L));
    }

    private void cancelRetryAlarm(AlarmManager alarmManager) {
        if (retryIntent != null) {
            alarmManager.cancel(retryIntent);
            retryIntent = null;
        }
    }

    /**
     * Static, so it logs whichever content update any instance recorded last; it logs nothing
     * before Lollipop or when no alarm is recorded.
     */
    public static void logNextUpdate() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if (nextAlarmInfo != null) {
                Logger.logVerbose("Next content update scheduled for "
                        + new Date(nextAlarmInfo.getTriggerTime()));
            }
        }
    }

    private void cancelExpiredAlarm(AlarmManager alarmManager) {
        if (expiredIntent != null) {
            alarmManager.cancel(expiredIntent);
            expiredIntent = null;
        }
    }

    private void cancelCoverAlarm(AlarmManager alarmManager) {
        if (coverImageIntent != null) {
            alarmManager.cancel(coverImageIntent);
            coverImageIntent = null;
        }
    }

    public long getReminderStartTime() {
        return preferences.getReminderStartTime(appContext);
    }

    public void schedulePermissionReminder() {
        preferences.schedulePermissionReminder(appContext);
    }

    public void clearReminderTimes() {
        preferences.clearReminderTimes(appContext);
    }

    /**
     * The checks short-circuit left to right, so a missing INTERNET permission skips the phone and
     * location checks and their log lines.
     */
    public boolean hasRequiredPermissions() {
        Logger.logInfo("Check permissions");
        return systemHelper.hasPermission(appContext, Manifest.permission.INTERNET)
                && systemHelper.hasPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE)
                && systemHelper.hasPermission(appContext, Manifest.permission.WAKE_LOCK)
                && hasPhonePermission() && hasLocationPermission();
    }

    public boolean hasPhonePermission() {
        Logger.logInfo("Check Phone permission");
        String phonePermission = Manifest.permission.READ_PHONE_STATE;
        // From Android 10 (Q) the check uses READ_PHONE_NUMBERS instead of READ_PHONE_STATE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            phonePermission = Manifest.permission.READ_PHONE_NUMBERS;

        return systemHelper.hasPermission(appContext, phonePermission);
    }

    /**
     * Both coarse and fine location must be granted; either one alone returns false.
     */
    public boolean hasLocationPermission() {
        Logger.logInfo("Check Location permission");
        return systemHelper.hasPermission(appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                && systemHelper.hasPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * With no stored feed items the collection views are left alone, so the widget keeps whatever
     * view it currently shows.
     */
    public void refreshWidgetData() {
        if (!hasFeedItems()) {
            return;
        }

        // Marks the content_flipper collection data as changed for every widget id of the
        // provider, so the widget host reloads it from its adapter.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(widgetState.
                        getComponentName()),
                R.id.content_flipper);
    }

    /**
     * Downloads one new cover for item j, gated like downloadCoverImages. j must be a valid index
     * into getAllFeedItems, or List.get throws IndexOutOfBoundsException.
     */
    public void downloadCoverImage(int j) {
        if(!isDownloadingCover() && !hasRecentCacheFile()) {
            Logger.logDebug("Attempting to download cover image for feed item at " + j);
            // Raising the feed index before the task starts makes isDownloadingCover return true,
            // so an overlapping request is ignored.
            widgetState.setFeedIndex(widgetState.getFeedIndex() + 1);
            Bundle widgetPreferences = widgetState.getWidgetPrefs();
            // The widget version is read from the "widgetResource" entry of the widget's
            // preference bundle, as in downloadCoverImages.
            int widgetVersion = widgetPreferences.getInt("widgetResource");
            downloadNewCoverImage(feedStore.getAllFeedItems().get(j), j, widgetVersion);

        }
    }

    /**
     * Deletes the permissions reminder item (id 5000001, the one forceDownloadImages skips) and
     * then asks for a feed refresh, which refreshFeed may still drop because of its throttle or an
     * app version change.
     */
    public void removeReminderItem(LocationHelper locationHelper) {
        FeedItem placeholderItem = new FeedItem();
        placeholderItem.setId(5000001);
        // The placeholder carries only the reminder id; deleteFeedItem receives no title or other
        // item data.
        feedStore.deleteFeedItem(placeholderItem);
        refreshFeed(locationHelper);
    }

    /**
     * Reuses an existing stored cover record; only the current scale factor string and the shared
     * widget view go into the payload.
     */
    public void downloadExistingCoverImage(CoverImage storedImage, int j, int widgetVersion) {
        Logger.logInfo("Appending New Image (Type " + widgetVersion + "): Feed Item " + j);
        CoverImageDownloadTask.Payload st = new CoverImageDownloadTask.Payload(
                appContext, storedImage, widgetState, getScaleFactorParams());
        taskRunner.createTask(coverDownloadScheduler).execute(st);
    }

    /**
     * Creates a new CoverImage record for the item and starts a download task for it with the
     * current scale factor parameters.
     */
    public void downloadNewCoverImage(FeedItem feedItem, int j, int widgetVersion) {
        Logger.logInfo("Adding New Image (Type " + widgetVersion + "): Feed Item " + j);
        // The file name is now() plus j as a decimal string; with now() at 5000 and j at 3 the
        // name is "5003".
        long fileNameBase = now();
        CoverImage storedImage = new CoverImage(feedItem,
                String.valueOf(fileNameBase + j), widgetVersion);

        CoverImageDownloadTask.Payload st = new CoverImageDownloadTask.Payload(
                appContext, storedImage, widgetState, getScaleFactorParams());

        taskRunner.createTask(coverDownloadScheduler).execute(st);
    }

    /**
     * Callback target of feedFetcher.requestPathParams, reached after refreshFeed. It replaces any
     * running feed download with one for the new path parameters.
     */
    @Override
    public void onResult(String pathParams) {

        Logger.logDebug("PathParams: " + pathParams);

        // Only one feed download is kept per instance; the earlier one is cancelled so two
        // downloads do not both update the widget.
        if(feedDownloadTask != null) {
            Logger.logDebug("Cancelling previous feedDownloadTask");
            feedDownloadTask.cancel(true);
            feedDownloadTask = null;
        }

        // The permission reminder starts only on the first config load, and only when a permission
        // is missing; later results skip this check.
        if ( !preferences.hasConfigLoadedBefore(appContext) ) {
            if(!hasRequiredPermissions()) {
                preferences.startPermissionReminder(appContext);
            }
        }

        // Set after the first-load check, so that check sees the value from before this call.
        preferences.setConfigLoaded(appContext, true);

        // The loader reports through feedUpdater, which was given this scheduler in the
        // constructor.
        feedDownloadTask = taskRunner.createLoader(feedUpdater,
                "Basic API_CREDENTIALS_PLACEHOLDER");
        feedDownloadTask.execute(new FeedDownloadTask
                .FeedTaskState(appContext, pathParams));
    }

    /**
     * Builds one batch from a map of image type to URL. Blank URLs are skipped, and each kept URL
     * is stored under its sanitized form as the file name.
     */
    public void queueImageDownloads(Map<ImageDownloadTask.ImageType,
            String> urlSet) {
        List<ImageDownloadTask.ImageTarget> targets = new ArrayList<>();
        for (Map.Entry<ImageDownloadTask.ImageType,
                String> entry : urlSet.entrySet()) {
            if ( !org.jooq.tools.StringUtils.isBlank(entry.getValue()) ) {
                ImageDownloadTask.ImageTarget target = new ImageDownloadTask.ImageTarget(entry.getValue(),
                        sanitizeFileName(entry.getValue()), entry.getKey());
                targets.add(target);
            }
        }
        // When every URL is blank or the map is empty, no task is created.
        if (!targets.isEmpty()) {
            ImageDownloadTask.ImageBatch payload = new ImageDownloadTask.ImageBatch(appContext, targets);
            taskRunner.createImageDownloadTask()
                    .execute(payload);
        }
    }

    public boolean hasFeedItems() {
        int feedCount = feedStore.getFeedItemCount();
        return feedCount != 0;
    }

    /**
     * Lowercases the name, then removes every character outside letters, digits and a few
     * punctuation marks; "Cover Art?.PNG" becomes "coverart.png".
     */
    public String sanitizeFileName(String name) {
        return name.toLowerCase().replaceAll("[^a-zA-Z0-9-_\\\\.]", "");
    }

    /**
     * Replaces this instance's content update alarm with one at the computed time, or at now()
     * plus the override when the override is positive, and records that time for isAlarmPending.
     */
    public void startContentUpdateScheduler() {
        Logger.logDebug("Starting content update scheduler");
        // Cancelling first keeps this instance to a single content alarm and clears the recorded
        // next alarm until the new one is set.
        cancelContentUpdate();
        Intent contentUpdateEvent =
                systemHelper.createEmptyIntent();
        contentUpdateEvent.setAction("ca.evtara.FORCE_WIDGET_UPDATE");
        contentUpdateEvent.setClass(appContext, TunesAppsWidgetProvider.class);
        contentUpdateIntent =
                systemHelper.getBroadcastIntent(appContext, 0, contentUpdateEvent, 0);

        // Computed before the override check, so the schedule preferences are still read, and a
        // random offset drawn, even when the override replaces the result.
        long contentUpdateTime = computeNextFeedUpdateTime();
        if(ExpiryConstants.FEED_UPDATE_INTERVAL_OVERRIDE > 0)
            contentUpdateTime = now() + ExpiryConstants.FEED_UPDATE_INTERVAL_OVERRIDE;

        Logger.logInfo("Schedule next feed update at: " + new Date(contentUpdateTime));
        scheduleAlarm(contentUpdateTime, contentUpdateIntent);
        // Must run after contentUpdateIntent is assigned, because the AlarmClockInfo stores that
        // intent.
        recordNextAlarm(contentUpdateTime);
    }

    /**
     * Reads the schedule expression for Wi-Fi or for any other network state, parses it into a
     * time, and adds a random delay inside the configured window.
     */
    private long computeNextFeedUpdateTime() {

        ConnectivityManager connManager =
                (ConnectivityManager) systemHelper.getSystemService(appContext, Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        String scheduleTimeExpression;
        // No active network, or any non-Wi-Fi type, falls through to the cellular schedule.
        if ( info != null && info.getType() == ConnectivityManager.TYPE_WIFI ) {
            scheduleTimeExpression = preferences.getPreferenceValue(appContext, "feedUpdateScheduleWifi");
        } else {
            scheduleTimeExpression = preferences.getPreferenceValue(appContext, "feedUpdateScheduleCellular");
        }

        Date feedUpdateTime;
        try {
            feedUpdateTime = DateUtils.parseDate(scheduleTimeExpression);
        } catch ( ParseException ex) {
            // Try again in 1 hour
            Logger.logWarning("Unable to parse cron expression " + scheduleTimeExpression
                    + " to set next feed refresh. Setting next update time to 24hrs from now.");
            // An unparseable expression gives now plus one hour; the random window offset below is
            // still added.
            feedUpdateTime = new Date(new Date().getTime() + TimeUnit.HOURS.toMillis(1));
        }

        int feedUpdateWindow;
        try {
            String feedUpdateWindowPref = preferences.lookupFeedUpdateWindow(appContext, "feedUpdateWindow");
            feedUpdateWindow = Integer.parseInt(feedUpdateWindowPref);
            // Accepted windows are 0 to 23 hours; anything outside that range, or any text that
            // does not parse, becomes 2 hours.
            if ( feedUpdateWindow < 0 || feedUpdateWindow > 23 ) {
                feedUpdateWindow = Integer.parseInt("2");
            }
        } catch ( NumberFormatException ex ) {
            feedUpdateWindow = Integer.parseInt("2");
        }

        long offset = 0L;
        if ( feedUpdateWindow > 0 ) {
            Random numberGenerator = new Random();
            // The offset is uniform in [0, window hours) in milliseconds; a 2-hour window draws
            // from nextInt(7,200,000). At most 23 hours is 82,800,000, which fits in int.
            offset = (long) numberGenerator.nextInt((int) TimeUnit.HOURS.toMillis(feedUpdateWindow));
        }

        // With a window of 0 the offset stays 0, so the update lands exactly on the parsed time.
        return feedUpdateTime.getTime() + offset;
    }

    /**
     * Replaces any pending retry with a single alarm one hour from now. It fires the same
     * FORCE_WIDGET_UPDATE broadcast as the content update, under request code 1, so that alarm
     * stays.
     */
    public void scheduleRetry(Context context) {
        Logger.logDebug("Scheduling content download retry");
        AlarmManager mgr = getAlarmManager();
        if (retryIntent != null) {
            mgr.cancel(retryIntent);
            Logger.logDebug("Cancelling previous retryContentUpdateIntent");
            retryIntent = null;
        }
        Logger.logDebug("Set Retry Interval: 1 hour");
        Intent contentUpdateEvent =
                systemHelper.createEmptyIntent();
        contentUpdateEvent.setAction("ca.evtara.FORCE_WIDGET_UPDATE");
        // The class and the broadcast use the passed context, while the alarm manager comes from
        // appContext.
        contentUpdateEvent.setClass(context, TunesAppsWidgetProvider.class);
        retryIntent =
                systemHelper.getBroadcastIntent(context, 1, contentUpdateEvent,
                        0);
        long startInterval = hoursFromNow(1);
        mgr.set(AlarmManager.RTC_WAKEUP, startInterval, retryIntent);
    }

    /**
     * Starts a feed refresh unless one ran under minRefreshInterval ago or the app version just
     * changed; the result arrives later in onResult.
     */
    public void refreshFeed(LocationHelper locUtil) {

        Logger.logDebug("RemoteService.refreshFeed() called");
        long currentTime = System.currentTimeMillis();
        // With lastRefreshTime at 100000 and currentTime at 105000 the gap is 5000, below 10000,
        // so the call returns at once.
        if((currentTime - lastRefreshTime) < minRefreshInterval) {
            return;
        }

        // The time is recorded before the app version check, so a call stopped by that check still
        // blocks refreshes for the next interval.
        lastRefreshTime = currentTime;


        if(preferences.hasAppVersionChanged(appContext)) {
            Logger.logDebug("RemoteService.refreshFeed() - No feed update - App just Updated");
            return;
        }
        // The loading view is shown before the path parameter request, which completes through
        // onResult.
        widgetState.showLoadingView();

        String carrierName = systemHelper.getCarrierName(appContext);

        feedFetcher.requestPathParams(FeedUpdateScheduler.this, locUtil, carrierName);
    }

    public void setScaleFactorParams(String scaleFactorParams) {
        preferences.setScaleFactorParams(appContext, scaleFactorParams);
    }

    /**
     * Cancels only this instance's retry alarm; the content update and expiry alarms stay
     * scheduled.
     */
    public void cancelFeedUpdates() {
        Logger.logDebug("Cancelling feed updates");
        if (retryIntent != null) {
            getAlarmManager().cancel(retryIntent);
            retryIntent = null;
        }
    }

    /**
     * Sets a repeating expiry alarm for this instance, replacing its earlier one. It first fires
     * after 15 minutes (900,000 ms), then every hour (3,600,000 ms), unless the override values
     * apply.
     */
    public void startExpiredScheduler() {
        Logger.logDebug("Starting expired content scheduler");
        AlarmManager mgr = getAlarmManager();
        cancelExpiredAlarm(mgr);
        Intent expiredEvent = systemHelper.createEmptyIntent();
        expiredEvent.setAction("ca.evtara.CONTENT_EXPIRED");
        expiredEvent.setClass(appContext, TunesAppsWidgetProvider.class);
        expiredIntent = systemHelper.getBroadcastIntent(appContext, 0, expiredEvent, 0);

        long startInterval = now() + (15*60*1000); // fifteen minutes from now
        long repeatInterval = 60*60*1000; // one hour

        if(ExpiryConstants.FEED_UPDATE_INTERVAL_OVERRIDE > 0) {
            startInterval = now() + ExpiryConstants.EXPIRY_CHECK_INTERVAL_OVERRIDE;
            repeatInterval = ExpiryConstants.EXPIRY_CHECK_INTERVAL_OVERRIDE;
        }

        // Request code 0 with the CONTENT_EXPIRED action matches what cancelAllAlarms rebuilds, so
        // that alarm can be cancelled from any instance.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, startInterval, repeatInterval,
                expiredIntent);
    }

    // Removes expired feed items and related images.
    public void removeExpiredContent() {
        Logger.logDebug("Removing expired content");
        List<FeedItem> feeds = feedStore.getAllFeedItems();
        Logger.logDebug("Feed size: " + feeds.size());
        // Expired items go first, so the unused-image sweeps that follow can include files that
        // only those items used.
        removeExpiredFeeds(feeds);
        deleteUnusedImages();
        deleteUnusedLogoIcons();
        deleteUnusedLogoBackgrounds();
        deleteUnusedPanelImages();
        deleteUnusedBannerImages();
        deleteUnusedPlayIcons();


        // feeds has already had expired items removed, so the count reflects what remains.
        if (feeds.size() > 0) {
            widgetState.showContentView();
        } else {
            widgetState.showInitialView();
        }
    }

    /**
     * Deletes each file name the cover repository reports as unused; an empty list deletes
     * nothing. The sweeps below follow the same pattern for the other image kinds.
     */
    public void deleteUnusedImages() {
        List<String> unusedFileNames;
        unusedFileNames = coverImageStore.getUnusedCoverImages(appContext);
        Logger.logDebug("Number of unused images: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deleteCoverImage(appContext, name);
        }
    }

    public void deleteUnusedLogoIcons() {
        List<String> unusedFileNames;
        unusedFileNames = logoIconStore.getUnusedLogoIcons(appContext);
        Logger.logDebug("Number of unused images: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deleteLogo(appContext, name);
        }
    }


    public void deleteUnusedLogoBackgrounds() {
        List<String> unusedFileNames = logoBackgroundStore
                .getUnusedLogoBackgroundImages(appContext);
        Logger.logDebug("Number of unused logo background images: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deleteLogoBackgroundImage(appContext, name);
        }
    }

    public void deleteUnusedPanelImages() {
        List<String> unusedFileNames = panelImageStore.getUnusedPanelImages(appContext);
        Logger.logDebug("Number of unused panel images: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deletePanelImage(appContext, name);
        }
    }

    public void deleteUnusedBannerImages() {
        List<String> unusedFileNames = bannerImageStore.getUnusedBannerImages(appContext);
        Logger.logDebug("Number of unused banner images: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deleteBannerImage(appContext, name);
        }
    }

    public void deleteUnusedPlayIcons() {
        List<String> unusedFileNames = playIconStore.getUnusedPlayIcons(appContext);
        Logger.logDebug("Number of unused play icons: " + unusedFileNames.size());
        for (String name : unusedFileNames) {
            imageCleaner.deletePlayIcon(appContext, name);
        }
    }


    /**
     * Replaces this instance's cover alarm with a one-shot FORCE_COVER_IMAGE_UPDATE broadcast
     * about two seconds later.
     */
    public void scheduleCoverDownload() {
        Logger.logInfo("Scheduling cover image download");

        AlarmManager mgr = getAlarmManager();


        cancelCoverAlarm(mgr);

        Intent coverUpdateEvent = systemHelper.createEmptyIntent();
        coverUpdateEvent.setAction("ca.evtara.FORCE_COVER_IMAGE_UPDATE");
        coverUpdateEvent.setClass(appContext, TunesAppsWidgetProvider.class);
        coverImageIntent = systemHelper.getBroadcastIntent(appContext, 0, coverUpdateEvent, 0);

        // 2000 ms after now(), in wall-clock time, matching the RTC_WAKEUP type.
        long startInterval = now() + 2000L;
        mgr.set(AlarmManager.RTC_WAKEUP, startInterval, coverImageIntent);
    }

    /**
     * Starts a full pass only when no pass is running and hasRecentCacheFile() returns false;
     * otherwise it just logs.
     */
    public void downloadCoverImages() {
        // Both guards run in order, so an ongoing pass stops the request before the cache files
        // are listed.
        if(!isDownloadingCover() && !hasRecentCacheFile()) {
            Logger.logInfo("Attempting to download cover images");
            Bundle widgetPreferences = widgetState.getWidgetPrefs();
            int widgetVersion = widgetPreferences.getInt("widgetResource");
            List<FeedItem> feedItems = feedStore.getAllFeedItems();
            forceDownloadImages(widgetVersion, feedItems);
        } else {
            Logger.logInfo("Already downloading cover image so ignoring request");
        }
    }

    /**
     * Cancels the feed download this instance holds and the alarms of every instance.
     */
    public void cancelRunningJobs() {
        Logger.logInfo("Cancelling running jobs");
        cancelFeedDownload();
        cancelAllAlarms();
    }

    /**
     * All scheduling times and expiry checks in this class go through this method, except
     * refreshFeed and isAlarmPending, which read the clock directly.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Treats a positive feed index as a download pass in progress, and zero or negative as idle.
     */
    public boolean isDownloadingCover() {
        if(widgetState.getFeedIndex() <= 0) {
            return false;
        } else {
            Logger.logInfo("Already downloading cover image so ignoring request");
            return true;
        }
    }

    public WidgetView getWidgetState() {
        return widgetState;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    public String getScaleFactorParams() {
        return preferences.getScaleFactorParams(appContext);
    }

    /**
     * True only when a next alarm is recorded and its trigger time is at or after now; with a
     * trigger at 5000 and now at 4000 it is pending, with now at 6000 it is not.
     */
    public boolean isAlarmPending() {
        boolean isAlarmPending = false;
        if(nextAlarmInfo == null) {
            isAlarmPending = false;
        } else {
            long alarmTime = nextAlarmInfo.getTriggerTime();
            long currentTime = System.currentTimeMillis();
            if(alarmTime >= currentTime)
                isAlarmPending = true;
        }

        return isAlarmPending;
    }

    /**
     * The value is static, so it reflects the last content update recorded by any instance, or
     * null after cancelContentUpdate.
     */
    public AlarmManager.AlarmClockInfo getNextAlarmInfo() {
        return nextAlarmInfo;
    }

    public void incrementPermissionRequests() {
        preferences.incrementPermissionRequests(appContext);
    }

    /**
     * Reads the stored permission request count, the same counter that incrementPermissionRequests
     * raises and clearRetryCount resets.
     */
    public int getRetryCount() {
        return preferences.getPermissionRequestCount(appContext);
    }

    public void clearRetryCount() {
        preferences.resetPermissionRequestCount(appContext);
    }
}
