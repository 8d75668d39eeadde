package ca.evtara.wt.android.tunesappswidget.download.cover;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ImageUrlResizer's size computation: widget size, server factor, screen size and density. */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlResizerTest {
    private static final String COVER = "http://localhost:18089/images/cover.png?w={width}&h={height}";
    private final Context c = RuntimeEnvironment.getApplication();

    private String resize(String qualifiers, int width, int height, String url, String params) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        new WidgetSettings().saveWidgetSize(c, width, height);
        return new ImageUrlResizer().resizeImageUrl(url, params, c);
    }

    @Test
    public void sizeFollowsWidgetServerFactorScreenAndDensity() {
        // mdpi phone (3.5 in): widget size times the server factor
        assertEquals("http://localhost:18089/images/cover.png?w=450&h=300", resize("w320dp-h470dp-mdpi", 300, 200, COVER, "secret,1.5"));
        // wider than 600: fitted to 600, keeping the aspect ratio
        assertEquals("http://localhost:18089/images/cover.png?w=600&h=300", resize("w320dp-h470dp-mdpi", 700, 350, COVER, "secret,1.5"));
        // 9.4 in tablet: screen factor 2.5
        assertEquals("http://localhost:18089/images/cover.png?w=500&h=250", resize("w1280dp-h800dp-mdpi", 200, 100, COVER, "secret"));
        // xxhdpi: density factor 3 - 0.5
        assertEquals("http://localhost:18089/images/cover.png?w=562&h=375", resize("w320dp-h470dp-xxhdpi", 150, 100, COVER, "secret;1.5"));
        // the resizer host gets a signed URL with the size
        assertTrue(resize("w320dp-h470dp-mdpi", 300, 200, "http://localhost:18089/resizer-widget.example/c.png", "secret,1.5")
                .startsWith("http://localhost:18089/resizer-widget.example/c.png?width=450&height=300&clientHash="));
        assertEquals(COVER, resize("w320dp-h470dp-mdpi", 300, 200, COVER, "NoImageResize"));
    }
}
