/*
 * Forwards resize URL requests unchanged, passing the URL, width, height, scale mode and shared
 * secret straight to the library's static builder.
 */
package ca.evtara.wt.android.tunesappswidget.platform;

import com.welvavio.signing.ImageUrlBuilder;

/**
 * Instance wrapper around the static ImageUrlBuilder.
 */
public class LibraryBridge
{
    public String buildResizeUrl(String url, int width, int height, String scaleMode, String imageResizerSharedSecret)
    {
        return ImageUrlBuilder.buildResizeUrl(url, width, height, scaleMode, imageResizerSharedSecret);
    }
}
