/*
 * Checks the static resize-URL builder. The expected URL is rebuilt here with an HMAC-SHA256
 * client hash from hmacHex, and each invalid input tested yields an empty string instead of a URL.
 */
package ca.evtara.wt.android.tunesappswidget;

import com.welvavio.signing.ImageUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

/**
 * The signed resizer URL the cover download asks for (ImageUrlResizer through LibraryBridge).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlBuilderTest {

    private static final String URL = "http://localhost:18089/resizer-widget.example/a.png";

    /** HMAC-SHA256 of the text under the key, in upper-case hex. */
    public static String hmacHex(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two upper-case hex digits, so the 32-byte SHA-256 result gives 64
        // characters.
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Parameters follow the existing query in the order width, height, clientHash, scalingMode.
     * The hash covers the mode's URL form followed by width and height, here "aspectFit300200".
     */
    @Test
    public void signsModeWidthAndHeightWithTheShiftedSecret() throws Exception {
        // Each character of "Key 1" moves 5 down in printable ASCII, the space wrapping round to 'z'.
        assertEquals(URL + "?v=2&width=300&height=200&clientHash=" + hmacHex("F`tz,", "aspectFit300200")
                        + "&scalingMode=aspectFit",
                ImageUrlBuilder.buildResizeUrl(URL + "?v=2", 300, 200, "ASPECT_FIT", "Key 1"));
    }

    /**
     * The mode must be the upper-case name; "aspectFit", the form used in the URL, is rejected
     * just like a zero width or height.
     */
    @Test
    public void rejectsAnEmptyUrlAnUnknownScaleModeAndAZeroSize() {
        assertEquals("", ImageUrlBuilder.buildResizeUrl("", 300, 200, "ASPECT_FIT", "Key 1"));
        assertEquals("", ImageUrlBuilder.buildResizeUrl(URL, 300, 200, "aspectFit", "Key 1"));
        assertEquals("", ImageUrlBuilder.buildResizeUrl(URL, 0, 200, "ASPECT_FIT", "Key 1"));
        assertEquals("", ImageUrlBuilder.buildResizeUrl(URL, 300, 0, "ASPECT_FIT", "Key 1"));
    }

    @Test
    public void rejectsANullSecret() {
        // A null secret also yields the empty string rather than an exception.
        assertEquals("", ImageUrlBuilder.buildResizeUrl(URL, 300, 200, "ASPECT_FIT", null));
    }
}
