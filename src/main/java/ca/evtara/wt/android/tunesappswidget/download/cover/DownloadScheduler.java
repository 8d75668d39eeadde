/*
 * Tracks outstanding cover image downloads for one widget, using the widget's feed index as the
 * pending counter. Each success or failure lowers it by one, never below zero, and once it is zero
 * or less the widget shows its content view. Retries run as new tasks after a one-second delay
 * through DeviceInfo.postDelayed.
 */
package ca.evtara.wt.android.tunesappswidget.download.cover;

import ca.evtara.wt.android.tunesappswidget.download.DownloadFactory;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetView;

/**
 * Download manager.
 */
public class DownloadScheduler  {

    private final WidgetView widget;

    private final DownloadFactory downloadFactory;

    private final DeviceInfo services;

    DownloadScheduler(WidgetView widget, DownloadFactory downloadFactory, DeviceInfo services) {
        this.widget = widget;
        this.downloadFactory = downloadFactory;
        this.services = services;
    }

    public static DownloadScheduler create(WidgetView widget, DownloadFactory downloadFactory) {
        return new DownloadScheduler(widget, downloadFactory, DeviceInfo.getInstance());
    }

    private void decrementPending(WidgetView appWidget) {
        int feedIndex = appWidget.getFeedIndex();
        // Example: 3 becomes 2 and 0 stays 0, so extra callbacks cannot push the count negative.
        appWidget.setFeedIndex(feedIndex > 0 ? feedIndex - 1 : feedIndex);
        Logger.logDebug("# of images waiting for being downloaded: "
            + appWidget.getFeedIndex());
    }

    private boolean allImagesFinished() {
        return widget.getFeedIndex() <= 0;
    }

    public void onImageReady() {
        decrementPending(widget);

        if (allImagesFinished()) {
            widget.showContentView();
        }
    }

    public void enqueue(final CoverImageDownloadTask.Payload payload) {
        // Captured because inside the anonymous Runnable, this would refer to the Runnable.
        final DownloadScheduler scheduler = this;

        services.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh task is built because an AsyncTask instance can be executed only once.
                downloadFactory.createTask(scheduler).execute(payload);
            }
        }, 1000L);
    }

    public void onImageFailed() {
        decrementPending(widget);

        if (allImagesFinished()) {
            widget.showContentView();
        }
    }
}
