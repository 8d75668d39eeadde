/*
 * Downloads one cover image on a background thread, saves it in the cover image directory and
 * reports back to its DownloadScheduler. The URL is sized for the widget, 301 and 302 redirects
 * are followed, and a 200 or 301 response is saved; the outcome goes into the payload's result
 * field. A first failed save or a network outage gives RETRY, which re-enqueues the same payload
 * so the next attempt writes raw bytes instead of decoding. A second failure becomes FAIL. On
 * success the image is stored in the cover repository before the scheduler is told.
 */
package ca.evtara.wt.android.tunesappswidget.download.cover;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.download.ConnectionFactory;
import ca.evtara.wt.android.tunesappswidget.download.DownloadResult;
import ca.evtara.wt.android.tunesappswidget.download.ImageSaver;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.scheduler.CoverImageRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.widget.WidgetView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.jooq.tools.StringUtils;

/**
 * Async task to load feed cover image.
 */
public class CoverImageDownloadTask extends AsyncTask<CoverImageDownloadTask.Payload, Integer, CoverImageDownloadTask.Payload> {

    private final DownloadScheduler scheduler;

    private final ImageUrlResizer urlResizer;

    private final ImageSaver imageSaver;

    private final ConnectionFactory connectionFactory;

    private final ImageCache cachePaths;

    /**
     * Not final: the public constructor leaves it null and ensureCache looks it up on the
     * background thread at first use.
     */
    private CoverImageRepository coverImageCache;


    /**
     * This class is just a simple wrapper for passing all of the necessary information for processing each request.
     */
    public static class Payload {
        public Payload(Context context, CoverImage coverImage, WidgetView widget, String url) {
            this.context = context;
            this.image = coverImage;
            this.widget = widget;
            this.url = url;
        }

        /**
         * Null before the first attempt. RETRY here means the payload has already been retried
         * once, which both the saving mode and the next failure outcome depend on.
         */
        public DownloadResult result;
        public Context context;
        public CoverImage image;
        public WidgetView widget;
        public String url;

    }

    /**
     * Passes null for the repository so it is fetched from RepositoryFactory when the task first
     * runs.
     */
    public CoverImageDownloadTask(DownloadScheduler scheduler) {
        this(scheduler,
            new ImageSaver(),
            null,
            new ConnectionFactory(),
            ImageCache.getInstance(),
            new ImageUrlResizer());
    }

    protected CoverImageDownloadTask(DownloadScheduler scheduler,
                                     ImageSaver imageSaver,
                                     CoverImageRepository coverImageCache,
                                     ConnectionFactory connectionFactory,
                                     ImageCache cachePaths,
                                     ImageUrlResizer urlResizer) {
        this.scheduler = scheduler;
        this.imageSaver = imageSaver;
        this.coverImageCache = coverImageCache;
        this.connectionFactory = connectionFactory;
        this.cachePaths = cachePaths;
        this.urlResizer = urlResizer;
    }

    /**
     * The path is the cover directory plus the image's file name for this layout. A false save or
     * any exception counts as retryable, unless this payload has already been retried.
     */
    private DownloadResult saveResponse(Payload payload, HttpURLConnection response, int widgetResource) {
        try {
            String appImageDirectory = this.cachePaths.getCoverImageDir(payload.context);
            String filepath = appImageDirectory + payload.image.getFileName(widgetResource);
            Logger.logDebug("filepath: " + filepath);

            boolean success = saveStream(response, filepath, payload);
            if (success) {
                Logger.logDebug("200 OK, Decode OK");
                return DownloadResult.SUCCESS;
            }

            Logger.logError("200 OK, Decode Fail");
            return nextRetryResult(payload.result);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
            return nextRetryResult(payload.result);
        }
    }

    /**
     * Allows a single retry; a failed retry becomes a failure.
     */
    private DownloadResult nextRetryResult(DownloadResult prev) {
        // Example: a first failure with a null result gives RETRY. When the re-enqueued payload
        // fails again while holding RETRY, the result is FAIL.
        if (prev == DownloadResult.RETRY) {
            return DownloadResult.FAIL;
        } else {
            return DownloadResult.RETRY;
        }
    }

    /**
     * The link is chosen per layout resource; the payload's url field is passed as the scale
     * parameters, not as the image address.
     */
    private String buildUrl(Payload payload, int widgetResource) {
        return this.urlResizer.resizeImageUrl(payload.image.getImageLink(widgetResource), payload.url, payload.context);
    }

    private void ensureCache(Context context) {
        if (this.coverImageCache == null) {
            RepositoryFactory factory = RepositoryFactory.getInstance();
            this.coverImageCache = factory.getCoverImageRepository(context);
        }
    }

    private void applyDownloadedImage(CoverImage image) {
        Logger.logInfo("Cover image download was successful");
        // The image is saved before the scheduler may switch the widget to its content view.
        this.coverImageCache.saveCoverImage(image);
        this.scheduler.onImageReady();
    }

    private boolean isNetworkError(Exception e) {
        // if the UnknownHostException is not the direct cause for the initial exception e, loop into the "cause" until
        // UnknownHostException is found
        Throwable throwable = e;
        boolean unknownHost = false;

        while (throwable != null && !unknownHost) {
            if (throwable instanceof UnknownHostException) {
                unknownHost = true;
            } else {
                throwable = throwable.getCause();
            }
        }

        return unknownHost;
    }

    private boolean isRedirect(HttpURLConnection response) throws IOException {
        return response.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
            || response.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM;
    }

    private boolean shouldFollowRedirect(HttpURLConnection response, String imageUrl) throws IOException {
        // The header test comes first because isSameLocation calls equals on the header value. A
        // Location equal to the current URL ends the loop, so a self-redirect is not followed.
        return this.hasLocationHeader(response)
            && this.isRedirect(response)
            && !this.isSameLocation(response, imageUrl);
    }

    private boolean saveStream(HttpURLConnection response, String filepath, Payload payload) throws IOException {
        // A retried payload writes the bytes as received, while a first attempt decodes and
        // compresses them again.
        if (payload.result == DownloadResult.RETRY) {
            // if response code is more than 400, response.getInputStream() will throw a FileNotFoundException
            return imageSaver.writeStream(response.getInputStream(), filepath);
        } else {
            return imageSaver.decodeAndSave(response.getInputStream(), filepath);
        }
    }

    private void download(Payload payload) throws IOException {
        // Checked before any connection is opened; a missing link fails at once without a retry.
        if (payload.image.getImageLink() == null) {
            Logger.logError("payload.coverImage.getImageLink() is null, likely due to permissions panel, which doesn't have a image to download.");
            payload.result = DownloadResult.FAIL;
            return;
        }

        Bundle widgetPrefs = payload.widget.getWidgetPrefs();
        // Selects both the image link and the file name; Bundle.getInt gives 0 when the key is
        // absent.
        int widgetResource = widgetPrefs.getInt("widgetResource");

        String imageUrl = buildUrl(payload, widgetResource);

        HttpURLConnection response = this.connectionFactory.openConnection(imageUrl);
        try {
            // Follows 301 and 302 while a Location header exists and differs from imageUrl. Each
            // hop disconnects the connection it leaves and opens a new one.
            while (shouldFollowRedirect(response, imageUrl)) {
                // imageUrl becomes the URL of the connection being left, and the next loop test
                // compares the new Location against it.
                imageUrl = response.getURL().toString();

                Logger.logDebug("Redirecting request to " + imageUrl);
                // open HTTP connection
                String location = response.getHeaderField("Location");
                response.disconnect();
                response = this.connectionFactory.openConnection(location);
            }

            DownloadResult result = null;
            // A 301 that ends the loop, with no usable Location or one equal to the current URL,
            // is saved like a 200. Every other code, including a 302 that ends the loop, is a FAIL
            // with no retry.
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Logger.logInfo("Cover image download http connection is OK (200)");
                result = saveResponse(payload, response, widgetResource);
            } else if (response.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                Logger.logInfo("Cover image download http connection is moved (301)");
                result = saveResponse(payload, response, widgetResource);
            } else {
                Logger.logError("Response Code: '" + response.getResponseCode() + "', url: '"
                    + response.getURL() + "'");
                result = DownloadResult.FAIL;
            }

            payload.result = result;
        } finally {
            // The last connection opened is disconnected even when an exception leaves this
            // method.
            if (response != null) {
                response.disconnect();
            }
        }
    }

    private boolean hasLocationHeader(HttpURLConnection response) {
        return !StringUtils.isEmpty(response.getHeaderField("Location"));
    }

    private boolean isSameLocation(HttpURLConnection response, String imageUrl) {
        return response.getHeaderField("Location").equals(imageUrl);
    }

    private void onRetry(Payload payload) {
        Logger.logInfo("Cover image download resulted in retry request");
        // The payload keeps its RETRY result, so another failure on the next run becomes FAIL.
        this.scheduler.enqueue(payload);
    }

    private void onFailure(Payload payload) {
        Logger.logInfo("Cover image download failed");
        Logger.logInfo("URL:" + this.cachePaths.getCoverImageDir(payload.context));
        // The scheduler decrements its pending count and may show the content view.
        this.scheduler.onImageFailed();
    }

    @Override
    protected Payload doInBackground(Payload... params) {
        // Only the first payload is processed; the scheduler gives each payload its own task.
        Payload payload = params[0];
        this.ensureCache(payload.context);

        // Turns off HTTP keep-alive for the whole process before connecting.
        System.setProperty("http.keepAlive", "false");

        try {
            download(payload);
        } catch (Exception e) {
            e.printStackTrace();
            DownloadResult result = null;
            // This typically happens when the device is not attached to any accessible network.
            if (isNetworkError(e)) {
                Logger.logError("Network unavailable so cannot download cover image, will attempt to retry download");
                // A network outage gets the same single retry as a failed save; any other
                // exception is a final FAIL.
                result = nextRetryResult(payload.result);
            } else {
                Logger.logError(Log.getStackTraceString(e));
                result = DownloadResult.FAIL;
            }
            payload.result = result;
        }

        return payload;
    } // end doInBackground

    @Override
    protected void onPostExecute(Payload payload) {
        if (payload == null) {
            onFailure(payload);
        }

        // Only apply image if successful
        switch (payload.result) {
            case SUCCESS:
                applyDownloadedImage(payload.image);

                break;
            case RETRY:
                onRetry(payload);
                break;
            // FAIL, INVALID and any value other than SUCCESS or RETRY are reported as failures.
            default:
                onFailure(payload);
        }
    } // end onPostExecute
}
