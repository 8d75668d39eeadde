/*
 * Rewrites a cover image URL so the server returns an image sized for this widget. The scale
 * parameters hold a server factor and an optional second factor. The saved widget size is
 * multiplied by that second factor and a screen-diagonal factor, and also by a density factor when
 * density is above 1.5, or is capped at the configured width limit when too wide. The size fills
 * {width} and {height} placeholders, or, for resizer-host URLs, goes to LibraryBridge with the
 * server factor. A null parameter string, the literal NoImageResize or any exception returns the
 * URL unchanged.
 */
package ca.evtara.wt.android.tunesappswidget.download.cover;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.platform.LibraryBridge;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import java.util.Locale;

/**
 * Resizes image URLs depending on server parameters, current screen available space and screen density.
 */
class ImageUrlResizer {

    private final WidgetSettings displayLimits;

    private final DeviceInfo services;

    private final LibraryBridge resizer;

    public ImageUrlResizer() {
        this.displayLimits = new WidgetSettings();
        this.services = DeviceInfo.getInstance();
        this.resizer = new LibraryBridge();
    }


    private float hypot(float a, float b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    /**
     * Computes the screen size resizing factor.
     */
    private float screenResizeFactor(DisplayMetrics displayMetrics) {
        // The diagonal in inches comes from pixels over dpi on each axis. Example: 1080x1920 at
        // 420 dpi gives about 2.57 by 4.57 inches, a 5.2-inch diagonal and factor 1.0, while a
        // 10-inch diagonal gets 2.5.
        float wi = (float) displayMetrics.widthPixels / (float) displayMetrics.xdpi;
        float hi = (float) displayMetrics.heightPixels / (float) displayMetrics.ydpi;
        float screenSize = this.hypot(wi, hi);

        float screenResizeFactor = 1.0F;
        // Large is tested first because any size above 9 also passes the medium test above 7. A
        // size of exactly 7 or 9 falls to the lower factor.
        if (this.isLargeScreen(screenSize)) {
            screenResizeFactor = 2.5F;
        } else if (this.isMediumScreen(screenSize)) {
            screenResizeFactor = 2.0F;
        }

        return screenResizeFactor;
    }

    /**
     * Computes the image size depending on original size, screen size and density and server defined resizing factor.
     */
    private Point computeResizedSize(Context context,
                                     String serverResizeFactor,
                                     Point resizeLimits) {

        DisplayMetrics displayMetrics = this.services.getDisplayMetrics(context);

        // The factor parsed here is the second value from the parameter string, which
        // resizeImageUrl passes in.
        float serverResizeFactorFloat = this.parseServerFactor(serverResizeFactor);

        float screenResizeFactor = this.screenResizeFactor(displayMetrics);

        Point resizedPoint;
        String infoMsg;
        // Only screens denser than 1.5 use the density-aware scaling; both branches log the same
        // format.
        if (displayMetrics.density > 1.5) {
            resizedPoint = scaleByDensityFactors(resizeLimits, displayMetrics.density, serverResizeFactorFloat,
                screenResizeFactor);

            infoMsg = String.format(
                Locale.CANADA,
                "DensityOriginal: %dX%d, Density: %f serverResizeFactor: %f screenResizeFactor: %f "
                    + "=> Resized: %dX%d",
                resizeLimits.x,
                resizeLimits.y,
                displayMetrics.density,
                serverResizeFactorFloat,
                screenResizeFactor,
                resizedPoint.x,
                resizedPoint.y);
        } else {
            resizedPoint = scaleByFactors(resizeLimits, serverResizeFactorFloat, screenResizeFactor);

            infoMsg = String.format(
                Locale.CANADA,
                "DensityOriginal: %dX%d, Density: %f serverResizeFactor: %f screenResizeFactor: %f "
                    + "=> Resized: %dX%d",
                resizeLimits.x,
                resizeLimits.y,
                displayMetrics.density,
                serverResizeFactorFloat,
                screenResizeFactor,
                resizedPoint.x,
                resizedPoint.y);
        }

        Logger.logDebug(infoMsg);

        return this.services.createPoint(resizedPoint.x, resizedPoint.y);
    }

    private Point fitToWidthLimit(Point origin) {
        // The width becomes the configured limit and the height keeps the aspect ratio through
        // integer division. Example: a limit of 600 and a size of 800x400 give 600x300.
        int boundedWidth = this.displayLimits.getDefaultInterval();
        int boundedHeight = origin.y * boundedWidth / origin.x;
        return this.services.createPoint(boundedWidth, boundedHeight);
    }

    private Point scaleByFactors(Point imageSize, float serverResizeFactorFloat, float screenResizeFactor) {
        if (imageSize.x > this.displayLimits.getDefaultInterval()) {
            // fit to width limit if too wide
            return this.fitToWidthLimit(imageSize);
        } else {
            // Example: 300x200 with factors 1.0 and 2.0 gives 600x400. The casts truncate toward
            // zero.
            int scaledWidth = (int) (imageSize.x * serverResizeFactorFloat * screenResizeFactor);
            int scaledHeight = (int) (imageSize.y * serverResizeFactorFloat * screenResizeFactor);
            return this.services.createPoint(scaledWidth, scaledHeight);
        }
    }

    private Point scaleByDensityFactors(Point imageSize, float density, float serverResizeFactorFloat, float screenResizeFactor) {
        // The limit is compared with the density-scaled width, but fitToWidthLimit then works from
        // the unscaled size.
        if (imageSize.x * density > this.displayLimits.getDefaultInterval()) {
            // fit to width limit if too wide
            return this.fitToWidthLimit(imageSize);
        } else {
            float scaledWidth = imageSize.x * serverResizeFactorFloat;
            // Example: 200x150 at density 3.0 with both factors 1.0 gives a density factor of 2.5
            // and 500x375, as long as 200 x 3 = 600 does not exceed the limit.
            float densityFactor = (density - 0.5f);
            int scaledHeight = (int) (imageSize.y * serverResizeFactorFloat * densityFactor * screenResizeFactor);
            int resizedWidth = (int) (scaledWidth * densityFactor * screenResizeFactor);

            return this.services.createPoint(resizedWidth, scaledHeight);
        }
    }

    private String replaceSizePlaceholders(String fullCoverImageUrl, Point imageSize) {
        // replaceAll takes a regex, so the braces are escaped; every occurrence of each
        // placeholder is replaced.
        return fullCoverImageUrl
            .replaceAll("\\{width\\}", Integer.toString(imageSize.x))
            .replaceAll("\\{height\\}", Integer.toString(imageSize.y));
    }

    private String resizeUrl(String fullCoverImageUrl, Point imageSize, String resizeFactor) {
        // Check if the image url should be resized via url generated by the image resizer
        if (this.isResizerUrl(fullCoverImageUrl)) {
            return this.resizer.buildResizeUrl(fullCoverImageUrl, imageSize.x, imageSize.y, "ASPECT_FIT",
                resizeFactor);
        } else {
            // substitutes the values of {width} and {height} with the calculated width and height.
            return this.replaceSizePlaceholders(fullCoverImageUrl, imageSize);
        }
    }

    private String[] splitScaleParams(String scaleFactorParams) {
        // Split serverResizeFactor and smallDeviceResizeFactor
        String[] splitted = scaleFactorParams.split("[,]+");
        if (splitted.length == 1) {
            splitted = scaleFactorParams.split("[;]+");
        }

        return splitted;
    }

    private float parseServerFactor(String serverResizeFactor) {
        float defaultScaleFactor = 1.0f;
        if (serverResizeFactor == null) {
            return defaultScaleFactor;
        }

        // Null and non-positive values fall back to 1.0. Text that is not a number throws
        // NumberFormatException, which resizeImageUrl catches.
        float serverResizeFactorFloat = Float.parseFloat(serverResizeFactor);

        // Use default value if serverResizeFactor is invalid
        return serverResizeFactorFloat <= 0.0f ? defaultScaleFactor : serverResizeFactorFloat;
    }


    private boolean isLargeScreen(float screenSize) {
        return screenSize > 9.0F;
    }

    private boolean isMediumScreen(float screenSize) {
        return screenSize > 7.0F;
    }

    private boolean isResizerUrl(String fullCoverImageUrl) {
        if (fullCoverImageUrl == null) {
            return false;
        } else {
            // The host is matched as a substring anywhere in the URL.
            return fullCoverImageUrl.contains("resizer-widget.example");
        }
    }


    /*************************************************************************
     *
     * Public Methods
     *
     *************************************************************************/

    /**
     * Get minimum required dimension for image and adjust.
     */
    public String resizeImageUrl(String origFullCoverImageUrl, String scaleFactorParams, Context context) {

        if (scaleFactorParams != null) {
            try {
                Logger.logDebug("scaleFactorParams: " + scaleFactorParams);

                if (scaleFactorParams.equals("NoImageResize")) {
                    Logger.logDebug("No Resize: " + origFullCoverImageUrl);
                    return origFullCoverImageUrl;
                }

                String[] splitted = this.splitScaleParams(scaleFactorParams);

                // The first element goes to the URL builder as the server factor. The second,
                // defaulting to "1", scales the computed pixel size.
                String serverResizeFactor = splitted[0];
                String smallDeviceResizeFactor = "1"; //default

                if (splitted.length > 1) {
                    smallDeviceResizeFactor = splitted[1];
                }

                // Starts from the saved widget size, so the result follows sizes stored by the
                // provider's options callback.
                Point widgetSize = this.displayLimits.getWidgetSize(context);
                Point resizedImageSize = this.computeResizedSize(context, smallDeviceResizeFactor, widgetSize);

                String coverImageUrl = this.resizeUrl(origFullCoverImageUrl, resizedImageSize, serverResizeFactor);
                Logger.logDebug("Resized URL: " + coverImageUrl);
                return coverImageUrl;
            } catch (Exception ex) {
                Logger.logError(Log.getStackTraceString(ex));
                return origFullCoverImageUrl;
            }
        } else {
            return origFullCoverImageUrl;
        }
    }
}
