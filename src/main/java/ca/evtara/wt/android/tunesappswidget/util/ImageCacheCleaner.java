/*
 * Deletes single cached images by category, resolving each name to a path through the shared
 * ImageCache. Every delete method logs the request, skips null names and missing files, and
 * catches any exception so that no failure reaches the caller. Only cover images go through
 * isStale: a cover file changed less than a minute ago is kept. One shared instance is created
 * lazily.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ImageCacheCleaner {

    /**
     * Taken from the ImageCache singleton once, when the single instance is built.
     */
    private final ImageCache imageCache;

    private static ImageCacheCleaner instance;

    private ImageCacheCleaner() {
        imageCache = ImageCache.getInstance();
    }

    public static ImageCacheCleaner getInstance() {
        if (instance == null) {
            instance = new ImageCacheCleaner();
        }
        return instance;
    }

    public void deleteCoverImage(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            // Starts as a failure prefix; it is replaced on deletion or extended with the reason.
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                // getCoverImageFile creates no directory. The other categories' file getters
                // create their folder before the existence check.
                File file = imageCache.getCoverImageFile(context, fileName);
                // A cover file that exists but is under a minute old also takes the else branch,
                // so the log reads "File not exists".
                if (file.exists() && isStale(file)) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            // Of all Logger levels only errors are enabled, so this stack trace is the one message
            // from this method that reaches the log.
            Logger.logError(Log.getStackTraceString(e));
        }
    }


    public boolean isStale(File coverImage) {
        // File.lastModified gives 0 for a missing file, which makes the age huge and the file
        // count as stale.
        Long fileLastModifiedAt = coverImage.lastModified();
        Long currentTime = new Date().getTime();
        // Example: a file written 30 s ago gives 30000 < 60000, so it is not stale; one written 2
        // minutes ago gives 120000 and is stale. A modification time in the future gives a
        // negative difference and also counts as fresh.
        if (currentTime - fileLastModifiedAt < TimeUnit.MINUTES.toMillis(1)) { // Potential race condition
            Logger.logDebug("Cover Image file " + coverImage.getName() + " is less than one minute old. Possible race condition.");
            return false;
        }

        return true;
    }

    /**
     * Unlike deleteCoverImage, this has no age check, and getLogoFile creates the Logos folder if
     * it is absent before the existence test.
     */
    public void deleteLogo(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                File file = imageCache.getLogoFile(context, fileName);
                if (file.exists()) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as deleteLogo for the LogoBackgroundImage folder, again without an age check.
     */
    public void deleteLogoBackgroundImage(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                File file = imageCache.getLogoBackgroundImageFile(context, fileName);
                if (file.exists()) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow for the PanelImage folder; the file is removed whatever its age.
     */
    public void deletePanelImage(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                File file = imageCache.getPanelImageFile(context, fileName);
                if (file.exists()) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow for the BannerImage folder; exceptions are caught and only logged.
     */
    public void deleteBannerImage(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                File file = imageCache.getBannerImageFile(context, fileName);
                if (file.exists()) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow for the PlayIcons folder, with no age check.
     */
    public void deletePlayIcon(Context context, String fileName) {
        Logger.logDebug("Deleting " + fileName);

        try {
            String debugMessage = "Can't delete a file: ";

            if (fileName != null) {
                File file = imageCache.getPlayIconFile(context, fileName);
                if (file.exists()) {
                    file.delete();
                    debugMessage = "Deleted " + fileName;
                } else {
                    debugMessage += "File not exists";
                }
            } else {
                debugMessage += "Name is null";
            }

            Logger.logDebug(debugMessage);
        } catch (Exception e) {
            Logger.logError(Log.getStackTraceString(e));
        }
    }

}
