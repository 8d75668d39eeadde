/*
 * Turns a finished feed download into widget state. For SUCCESS and INVALID, the feed is filtered
 * by the active connection type, may gain a permissions reminder item, and is saved through
 * FeedItemRepository. After a successful save, removeOutdatedCoverImages runs on the saved list,
 * cover, logo, panel, banner and play-icon downloads are queued through FeedUpdateScheduler, and
 * the content and expiry schedulers start. For RETRY and FAIL, only the view is refreshed and a
 * retry scheduled. Cover lookups pair CoverImageRepository with the widget's widgetResource
 * preference, since a cover counts as cached only when it has a file for that resource.
 */
package ca.evtara.wt.android.tunesappswidget.network.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.scheduler.BannerRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.CoverImageRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedItemRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.LogoBackgroundRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.LogoIconRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.PanelImageRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.PlayIconRepository;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;
import ca.evtara.wt.android.tunesappswidget.image.download.ImageDownloadTask.ImageType;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetView;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reacts to a finished FeedDownloadTask. It filters and saves the feed, adds the permissions
 * reminder panel when it is due, queues image downloads and re-arms the schedules.
 */
public class FeedWidgetUpdater {

  private final WidgetView                  widget;
  private final FeedItemRepository          feedStore;
  private final CoverImageRepository        imageCache;
  private final LogoIconRepository          logoCache;
  private final LogoBackgroundRepository    backgroundCache;
  private final PanelImageRepository        panelImageCache;
  private final BannerRepository            bannerCache;
  private final PlayIconRepository          playIconCache;
  private final FeedUpdateScheduler         scheduler;
  private final Context                     context;
  private final WidgetSettings              feedSettings;
  private final ImageCache                  cachePaths;

  /**
   * Holds every collaborator; create below forwards the same arguments unchanged.
   */
  public FeedWidgetUpdater(WidgetView widget,
                           FeedItemRepository feedStore,
                           CoverImageRepository imageCache,
                           LogoIconRepository logoCache,
                           LogoBackgroundRepository backgroundCache,
                           PanelImageRepository panelImageCache,
                           BannerRepository bannerCache,
                           PlayIconRepository playIconCache,
                           FeedUpdateScheduler scheduler,
                           Context context,
                           WidgetSettings feedSettings,
                           ImageCache cachePaths) {
    this.widget = widget;
    this.feedStore = feedStore;
    this.imageCache = imageCache;
    this.logoCache = logoCache;
    this.backgroundCache = backgroundCache;
    this.panelImageCache = panelImageCache;
    this.bannerCache = bannerCache;
    this.playIconCache = playIconCache;
    this.scheduler = scheduler;
    this.context = context;
    this.feedSettings = feedSettings;
    this.cachePaths = cachePaths;
  }

  /**
   * Determines if the user is currently using cellular or wifi.
   *
   * @return ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE or -1 when not connected
   */
  private int getNetworkType(Context context) {
    // A connected network of any other type, such as ethernet, also yields -1, the same as no
    // active network or no ConnectivityManager.
    ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      if (networkInfo != null) {
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          Logger.logDebug("Connected to WIFI");
          return ConnectivityManager.TYPE_WIFI;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          Logger.logDebug("Connected to Mobile");
          return ConnectivityManager.TYPE_MOBILE;
        }
      }
    }
    Logger.logDebug("Not connected");
    return -1;
  }

  /**
   * Static factory for {@link FeedWidgetUpdater}.
   */
  public static FeedWidgetUpdater create(WidgetView widget,
                                         FeedItemRepository feedStore,
                                         CoverImageRepository imageCache,
                                         LogoIconRepository logoCache,
                                         LogoBackgroundRepository backgroundCache,
                                         PanelImageRepository panelImageCache,
                                         BannerRepository bannerCache,
                                         PlayIconRepository playIconCache,
                                         FeedUpdateScheduler scheduler,
                                         Context context,
                                         WidgetSettings feedSettings,
                                         ImageCache cachePaths) {
    return new FeedWidgetUpdater(widget,
                                 feedStore,
                                 imageCache,
                                 logoCache,
                                 backgroundCache,
                                 panelImageCache,
                                 bannerCache,
                                 playIconCache,
                                 scheduler,
                                 context,
                                 feedSettings,
                                 cachePaths);
  }

  /**
   * Walks backwards so remove(i) does not shift indexes still to visit, and changes the given list
   * in place. An item is dropped only when its flags demand exactly one type (wifi "true" with
   * cell "false", or the reverse), the device is not on that type, and no cover file exists for
   * this widget resource. Example: wifi "true", cell "false", device on mobile and no cover file
   * means removed; the same item with a cached file is kept. Items built by FeedParser carry
   * "true" for both flags and match neither branch.
   */
  private List<FeedItem> filterFeedItems(List<FeedItem> feed, Context context) {
    // Cover files are looked up per widget resource, so every cache check here uses the id stored
    // in this widget's preferences.
    int widgetResource = widget.getWidgetPrefs().getInt("widgetResource");
    int networkType = getNetworkType(context);

    // drop items that need a connection type that is not active and have no cached image
    for (int i = feed.size() - 1; i >= 0; i--) {
      if ((feed.get(i).getWifiConn() != null && feed.get(i).getWifiConn().equals("true") && feed.get(i).getCellConn().equals("false") && networkType != ConnectivityManager.TYPE_WIFI)
          && !hasCachedImage(imageCache.getCoverImage(feed.get(i), widgetResource), widgetResource)) {
        Logger.logDebug("Filtering feed item, item requires WIFI, not connected to WIFI and image not available");
        feed.remove(i);
      } else if ((feed.get(i).getWifiConn() != null && feed.get(i).getWifiConn().equals("false") && feed.get(i).getCellConn().equals("true") && networkType != ConnectivityManager.TYPE_MOBILE)
          && !hasCachedImage(imageCache.getCoverImage(feed.get(i), widgetResource), widgetResource)) {
        Logger.logDebug("Filtering feed item, item requires CELL, not connected to CELL and image not available");
        feed.remove(i);
      }
    }
    return feed;
  }

  /**
   * Leaves the stored feed untouched. It shows that feed when the scheduler has items, shows the
   * network error view otherwise, and schedules a retry in both cases.
   */
  private void refreshWidgetState() {
    if (scheduler.hasFeedItems()) {
      widget.showContentView();
    } else {
      widget.showNetworkErrorView();
    }
    scheduler.scheduleRetry(context);
  }

  /**
   * countMissingImages skips cached covers and the reminder item, and setFeedIndex is called
   * before downloadImages queues anything. With nothing to fetch, the content view is shown at
   * once. Exceptions are logged and swallowed, so saveFeed still starts the schedulers afterwards.
   */
  private void startImageDownloads(List<FeedItem> feed) {
    try {
      int widgetResource = widget.getWidgetPrefs().getInt("widgetResource");
      int numberOfImages = countMissingImages(feed, widgetResource);

      // Let the widget know how many images are still to be downloaded
      widget.setFeedIndex(numberOfImages);
      Logger.logInfo(numberOfImages + " images to be downloaded");

      if (numberOfImages > 0) {
        downloadImages(feed, widgetResource);
      } else {
        widget.showContentView();
      }
    } catch (Exception e) {
      Logger.logError(Log.getStackTraceString(e));
    }
  }

  /**
   * Each request carries the item's list index. No cover record asks for a new download. A record
   * with no file for this resource, or any record while hasWidgetSizeChanged is true, is
   * downloaded again. Otherwise the cached file is used.
   */
  private void downloadImages(List<FeedItem> feed, int widgetResource) {
    Logger.logDebug("OnUpdateDownloadImage: feed.size: " + feed.size());

    for (int i = 0; i < feed.size(); i++) {
      // The permissions reminder item has no cover, and countMissingImages leaves it out too.
      if (Integer.valueOf(5000001).equals(feed.get(i).getId())) {
        continue;
      }
      // Look up the cached cover image of this item
      CoverImage image = imageCache.getCoverImage(feed.get(i), widgetResource);

      if (image == null) {
        Logger.logDebug("OnUpdateDownloadImage: downloadNewCoverImage[" + i + "]" + feed.get(i).getTitle());
        scheduler.downloadNewCoverImage(feed.get(i), i, widgetResource);
      } else if (image.getFileName(widgetResource) == null || feedSettings.hasWidgetSizeChanged(context)) {
        Logger.logDebug("OnUpdateDownloadImage: downloadExistingCoverImage[" + i + "]" + feed.get(i).getTitle());
        scheduler.downloadExistingCoverImage(image, i, widgetResource);
      } else {
        Logger.logDebug("OnUpdateDownloadImage: Using Cached Image[ " + i + "]: "
            + feed.get(i).getTitle());
      }
    }
  }

  /**
   * The order matters: filtering, then the reminder, then saving. The cache, download and
   * scheduler steps run only after a successful save. A failed save shows the network error view
   * and starts none of them.
   */
  private void saveFeed(List<FeedItem> feed, String imageResizerKey) {
    List<FeedItem> filteredFeed = filterFeedItems(feed, context);

    long currentTime = feedSettings.getCurrentTimeMillis();
    long startTime = feedSettings.getReminderStartTime(context);
    long endTime = feedSettings.getReminderEndTime(context);
    // Both bounds are inclusive. Example with start 1000 and end 2000: now 1000 or 2000 adds the
    // reminder, now 999 only logs the wait, and now 2001 clears the stored times.
    boolean afterCurrentStart = currentTime >= startTime;
    boolean beforeCurrentEnd = currentTime <= endTime;

    // Add optional permission reminder
    if (!scheduler.hasRequiredPermissions()) {
      Logger.logVerbose("Currently missing full permissions");

      // 0 and 0 means no reminder is stored. The checks below then use the values this call
      // stores.
      if (startTime == 0 && endTime == 0) {
        Logger.logVerbose("Currently missing full permissions but no reminder exists. re-adding permissions reminder.");
        feedSettings.schedulePermissionReminder(context);
        startTime = feedSettings.getReminderStartTime(context);
        endTime = feedSettings.getReminderEndTime(context);
        afterCurrentStart = currentTime >= startTime;
        beforeCurrentEnd = currentTime <= endTime;
      }

      if (!afterCurrentStart) {
        Logger.logVerbose("Currently the time is before the next reminder panel time. next reminder in approximately "
            + (startTime - currentTime)
            / 1000 + "s");
      }

      if (afterCurrentStart && beforeCurrentEnd) {
        Logger.logVerbose("Currently Adding a permissions reminder panel");
        // Added after filtering, so the connection filter never removes it, and before saving, so
        // it is stored with the other items.
        filteredFeed.add(createPermissionRequestItem());
        scheduler.refreshWidgetData();
      } else if (!beforeCurrentEnd) {
        Logger.logVerbose("Currently Removing permissions reminder");
        scheduler.clearReminderTimes();
      }
    }

    if (feedStore.saveFeedItems(filteredFeed)) {
      Logger.logVerbose("saving new feed was successful");
      scheduler.refreshWidgetData();
      // The key is the resizer header value, or its fallback, passed on from FeedDownloadTask.
      scheduler.setScaleFactorParams(imageResizerKey);
      imageCache.removeOutdatedCoverImages(filteredFeed);
      queueLogoDownloads(filteredFeed);
      startImageDownloads(filteredFeed);

      // Both schedulers are started again on every successful save, not only the first.
      scheduler.startContentUpdateScheduler();
      scheduler.startExpiredScheduler();
    } else {
      Logger.logVerbose("saving new feed failed");
      widget.showNetworkErrorView();
    }
  }

  /**
   * A record without a file name for this resource does not count, so such an item is still
   * counted as missing and has its cover downloaded again.
   */
  private boolean hasCachedImage(CoverImage i, int widgetResource) {
    return i != null && i.getFileName(widgetResource) != null;
  }

  /**
   * Example: an item with a cover file for this resource, one with a record but no file, and the
   * reminder item give a count of 1. An id that cannot be read, caught as NullPointerException,
   * leaves feedId at -1, so that item is counted like any other.
   */
  private int countMissingImages(List<FeedItem> feed, int widgetResource) {
    int result = 0;
    for (FeedItem feedItem : feed) {
      CoverImage image = imageCache.getCoverImage(feedItem, widgetResource);
      int feedId = -1;
      try {
        feedId = feedItem.getId();
      } catch (NullPointerException npe) {

      }
      // 5000001 is the id of the permissions reminder item, which has no image
      if (!hasCachedImage(image, widgetResource) && feedId != 5000001) {
        result++;
      }
    }
    return result;
  }

  /**
   * Its id must stay equal to the 5000001 checked in countMissingImages and downloadImages, or the
   * panel can be counted as a missing image and have a cover requested. Its end time is the
   * reminder end time as a string.
   */
  private FeedItem createPermissionRequestItem() {
    // Feed item that shows the permissions reminder panel
    FeedItem permissionRequest = new FeedItem();
    permissionRequest.setId(5000001);
    permissionRequest.setTitle("permissionRequest");
    permissionRequest.setLayout("WL-5");
    permissionRequest.setContentType("LIVE");
    // The end time is the stored reminder end in milliseconds, written as a decimal string.
    permissionRequest.setEndTime(String.valueOf(feedSettings.getReminderEndTime(context)));
    return permissionRequest;
  }

  /**
   * Builds one map per item, holding only the images whose link is set and that the matching
   * repository does not yet have. An item with nothing missing queues nothing.
   */
  private void queueLogoDownloads(List<FeedItem> feed) {
    for (int i = 0; i < feed.size(); i++) {
      Map<ImageType, String> logosToDownload = new EnumMap<ImageType, String>(ImageType.class);
      // Presence is checked per item only, without the widget resource used for covers, and a null
      // link never queues a download.
      if (feed.get(i).getLogoLink() != null
          && logoCache.getLogoIcon(feed.get(i)) == null) {
        logosToDownload.put(ImageType.LogoIcon, feed.get(i).getLogoLink());
      }

      if (feed.get(i).getPanelBackgroundImage() != null
          && panelImageCache.getPanelImage(feed.get(i)) == null) {
        logosToDownload.put(ImageType.PanelImage, feed.get(i)
            .getPanelBackgroundImage());
      }

      if (feed.get(i).getLogoBackgroundImage() != null
          && backgroundCache.getLogoBackgroundImage(feed.get(i)) == null) {
        logosToDownload.put(ImageType.LogoBackground, feed.get(i)
            .getLogoBackgroundImage());
      }

      if (feed.get(i).getBannerBackgroundImage() != null
          && bannerCache.getBannerImage(feed.get(i)) == null) {
        logosToDownload.put(ImageType.BannerImage, feed.get(i)
            .getBannerBackgroundImage());
      }

      if (feed.get(i).getPlayIconLink() != null
          && playIconCache.getPlayIcon(feed.get(i)) == null) {
        logosToDownload.put(ImageType.PlayIcon, feed.get(i)
            .getPlayIconLink());
      }

      if (!logosToDownload.isEmpty()) {
        scheduler.queueImageDownloads(logosToDownload);
      }

    }
  }

  /**
   * hideLoadingIndicator is called first for every status. INVALID takes the same path as SUCCESS,
   * while RETRY and FAIL leave the saved feed untouched.
   */
  public void onFeedTaskResult(FeedDownloadTask.FeedTaskState result) {
    widget.hideLoadingIndicator();
    switch (result.status) {
      case INVALID:
      case SUCCESS:
        // The state's feed list is passed on as is, so filtering and the reminder item change that
        // same list.
        saveFeed(result.feed, result.imageResizerKey);
        break;

      case RETRY:
      case FAIL:
        refreshWidgetState();
        break;
    }
  }

}
