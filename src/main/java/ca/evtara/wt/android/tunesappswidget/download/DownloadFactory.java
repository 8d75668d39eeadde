/*
 * Lazily created singleton that builds download tasks: cover image tasks bound to a scheduler,
 * feed download tasks given an updater and credentials, and plain image download tasks. Each
 * create method returns a new object on every call.
 */
package ca.evtara.wt.android.tunesappswidget.download;

import ca.evtara.wt.android.tunesappswidget.download.cover.CoverImageDownloadTask;
import ca.evtara.wt.android.tunesappswidget.download.cover.DownloadScheduler;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedDownloadTask;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedWidgetUpdater;
import ca.evtara.wt.android.tunesappswidget.image.download.ImageDownloadTask;

/**
 * Central factory for all download components.
 */
public class DownloadFactory {

    private static DownloadFactory instance;

    /**
     * Protected so subclasses can extend the factory; other callers go through getInstance.
     */
    protected DownloadFactory() {
    }

    public static DownloadFactory getInstance() {
        // The instance is made on the first call and returned unchanged on every later one.
        if (instance == null) {
            instance = new DownloadFactory();
        }

        return instance;
    }

    public CoverImageDownloadTask createTask(DownloadScheduler scheduler) {
        return new CoverImageDownloadTask(scheduler);
    }

    public FeedDownloadTask createLoader(FeedWidgetUpdater updater, String credentials) {
        return new FeedDownloadTask(updater, credentials);
    }

    public ImageDownloadTask createImageDownloadTask() {
        return new ImageDownloadTask();
    }
}
