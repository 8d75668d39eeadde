/*
 * Downloads a batch of images on a background thread and stores each one under a cache directory
 * chosen by its type. For each target, it opens an HTTP connection, follows 301 and 302 redirects,
 * requires a 200 response, buffers the whole body and writes it through ImageSaver, first decoded
 * and compressed, then raw if that fails. Only targets whose file was written are recorded, with
 * URL and file name, in the repository for their type. An exception from any download ends the
 * batch, so later targets in the list are not attempted.
 */
package ca.evtara.wt.android.tunesappswidget.image.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.download.ConnectionFactory;
import ca.evtara.wt.android.tunesappswidget.download.ImageSaver;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.jooq.tools.StringUtils;
import org.renbetix.model.ChannelLabel;
import org.renbetix.model.GenreLabel;
import org.renbetix.model.LabelPair;
import org.renbetix.model.RegionLabel;
import org.renbetix.model.SourceLabel;

/**
 * Takes one ImageBatch, publishes no progress in this code, and returns nothing.
 */
public class ImageDownloadTask extends AsyncTask<ImageDownloadTask.ImageBatch, Integer, Void>{
    /**
     * Downloads batches of images into the local cache directories. Each image that is written successfully is
     * then recorded in the repository for its image type.
     */

    private final ImageSaver imageWriter;
    /**
     * connectionFactory opens each HTTP connection, including redirect hops; cachePaths supplies
     * the per-type directory strings.
     */
    private final ConnectionFactory connectionFactory;
    private final ImageCache cachePaths;

    /**
     * The type selects both the directory in buildFilePath and the repository in saveToCache.
     */
    public enum ImageType {
        LogoIcon,LogoBackground, PanelImage, BannerImage, PlayIcon
    }

    /**
     * url is what gets downloaded and recorded; fileName is appended to the type's directory to
     * form the file path.
     */
    public static class ImageTarget {
        public String url;
        public String fileName;
        public ImageType type;

        public ImageTarget(String url, String fileName, ImageType type) {
            this.url = url;
            this.fileName = fileName;
            this.type = type;
        }
    }

    /**
     * context is passed through to the cache directory lookups and the repository lookups.
     */
    public static class ImageBatch {
        public Context context;
        public List<ImageTarget> targets;

        public ImageBatch(Context context, List<ImageTarget> targets) {
            this.context = context;
            this.targets = targets;
        }
    }

    public ImageDownloadTask() {
        this(new ImageSaver(), new ConnectionFactory(), ImageCache.getInstance());
    }

    /**
     * Protected constructor so the writer, connection source and cache paths can be supplied
     * instead of the defaults.
     */
    protected ImageDownloadTask(ImageSaver imageWriter, ConnectionFactory connectionFactory, ImageCache cacheHelper) {
        this.imageWriter = imageWriter;
        this.connectionFactory = connectionFactory;
        this.cachePaths = cacheHelper;
    }

    /**
     * Returns true only when the image file was written; IOException from the network propagates
     * to downloadBatch and stops the batch.
     */
    private boolean downloadImage(Context context, ImageTarget target) throws IOException {
        HttpURLConnection connection = connectionFactory.openConnection(target.url);
        String previousUrl = target.url;
        try {
            // Follows a redirect while the code is 302 or 301, Location is non-empty and differs
            // from previousUrl. Example: A redirects to B and B back to A; previousUrl is A when
            // B's response is checked, so the loop stops and the 302 then fails the 200 check.
            while ((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
                    && !StringUtils.isEmpty(connection.getHeaderField("Location"))
                    /* Bail on infinite loops, redirects to self */
                    && !connection.getHeaderField("Location").equals(previousUrl)) {
                Logger.logDebug("Redirecting request to " + connection.getURL());
                previousUrl = connection.getURL().toString();
                String locationheader = connection.getHeaderField("Location");
                connection.disconnect();
                connection = connectionFactory.openConnection(locationheader);
            }

            /* Only continue if the response code is 200 */
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logError("Response Code: " + connection.getResponseCode());
                return false;
            }

            Logger.logInfo("Image download http connection is OK (200)");
            // The destination comes from the target's type, and the body is written there.
            String fullPath = buildFilePath(context, target);
            return writeImage(fullPath, connection);
        } finally {
            // The loop disconnects each connection it leaves; the one held at the end is
            // disconnected here.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the downloaded image to disk, first with compression and, failing that, as-is.
     *
     * @param filename the full file path where the image will be written to on disk
     * @param connection a connection with the image data on it
     * @return true if the image was written, false otherwise
     */
    private boolean writeImage(String filename, HttpURLConnection connection) throws IOException {
        try {
            // The whole body is buffered in memory, so the same bytes can be offered again to the
            // uncompressed write if compression fails.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            org.apache.commons.io.IOUtils.copy(connection.getInputStream(), os);
            byte[] bytes = os.toByteArray();

            // Save a compressed version of the image
            if (writeCompressed(filename, bytes)){
                Logger.logInfo("Wrote image successfully with compression: " + filename);
                return true;
            }

            // Otherwise save the file as-is
            if (writeUncompressed(filename, bytes)){
                Logger.logInfo("Wrote image successfully without compression: " + filename);
                return true;
            }

            Logger.logInfo("Failed to write image: " + filename);
            return false;
        } catch (Exception e) {
            Logger.logError("Exception writing image: " + filename + ", Error " + Log.getStackTraceString(e));
            return false;
        } finally {
            if (connection.getInputStream() != null){
                connection.getInputStream().close();
            }
        }
    }

    /**
     * False when decodeAndSave returns false or throws, which lets writeImage fall back to the raw
     * write.
     */
    private boolean writeCompressed(String fullPath, byte[] bytes){
        try {
            return imageWriter.decodeAndSave(new ByteArrayInputStream(bytes), fullPath);
        } catch (Exception e){
            Logger.logError("Exception writing image with compression: " + fullPath + ", Error " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The path is the type's directory string followed directly by fileName; no separator is
     * inserted here.
     */
    private String buildFilePath(Context context, ImageTarget target){
        String fullPath = null;
        switch (target.type){
            case LogoIcon:
                fullPath = cachePaths.getLogoDir(context) + target.fileName;
                break;
            case LogoBackground:
                fullPath = cachePaths.getLogoBackgroundImageDir(context) + target.fileName;
                break;
            case PanelImage:
                fullPath = cachePaths.getPanelImageDir(context) + target.fileName;
                break;
            case BannerImage:
                fullPath = cachePaths.getBannerImageDir(context) + target.fileName;
                break;
            case PlayIcon:
                fullPath = cachePaths.getPlayIconDir(context) + target.fileName;
                break;
        }
        return fullPath;
    }

    private boolean writeUncompressed(String fullPath, byte[] bytes){
        try {
            return imageWriter.writeStream(new ByteArrayInputStream(bytes), fullPath);
        } catch (Exception e){
            Logger.logError("Exception writing image without compression: " + fullPath + ", Error " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Each type is saved to its own repository as a model object built from null, the URL and the
     * file name.
     */
    private void saveToCache(Context context, ImageTarget target){
        switch (target.type){
            case LogoIcon:
                RepositoryFactory.getInstance().getLogoIconRepository(context).saveLogoIcon(new RegionLabel(null,
                        target.url, target.fileName));
                break;
            case LogoBackground:
                RepositoryFactory.getInstance().getLogoBackgroundRepository(context).saveLogoBackgroundImage(new ChannelLabel(null,
                        target.url, target.fileName));
                break;
            case PanelImage:
                RepositoryFactory.getInstance().getPanelImageRepository(context).savePanelImage(new GenreLabel(null,
                        target.url, target.fileName));
                break;
            case BannerImage:
                RepositoryFactory.getInstance().getBannerRepository(context).saveBannerImage(new LabelPair(null,
                        target.url, target.fileName));
                break;
            case PlayIcon:
                RepositoryFactory.getInstance().getPlayIconRepository(context).savePlayIcon(new SourceLabel(null,
                        target.url, target.fileName));
                break;
        }
    }

    /**
     * Only the first batch is read; an empty argument array throws ArrayIndexOutOfBoundsException.
     */
    protected Void downloadBatch(ImageBatch... imageBatches) {
        ImageBatch batch = imageBatches[0];
        // This sets a process-wide system property, so HTTP keep-alive is off for the rest of the
        // process, not just this task.
        System.setProperty("http.keepAlive", "false");

        try {
            // Targets are handled one at a time in list order; a target is recorded only after its
            // file was written.
            for (int j = 0; j < batch.targets.size(); j++) {
                ImageTarget target = batch.targets.get(j);
                if (downloadImage(batch.context, target)) {
                    saveToCache(batch.context, target);
                }
            }
        } catch (Exception e) {
            Logger.logError("Network unavailable so cannot download panel image, will attempt to retry download");
        }

        return null;
    }

    /**
     * Delegates, so downloadBatch can also be called directly on the caller's thread.
     */
    protected Void doInBackground(ImageBatch... params) {
        return downloadBatch(params);
    }
}
