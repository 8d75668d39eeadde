/*
 * Checks the feed parser on small RSS documents built in memory. It covers which live items are
 * dropped by end time, how the extra tag attributes are read, and that one bad item empties the
 * whole result. Each item is built from a title and raw attribute text, and end times are offsets
 * from a clock reading taken once.
 */
package ca.evtara.wt.android.tunesappswidget;

import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.network.feed.FeedParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * Read once when the class loads, so the past end falls a minute before it and the future end
     * an hour after.
     */
    private static final long NOW = System.currentTimeMillis();

    private static List<FeedItem> parse(String items) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Feed</title>" + items
                + "</channel></rss>";
        return new FeedParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The link is the example site plus the title length, so every built item has a non-empty
     * link.
     */
    private static String item(String title, String attributes) {
        return "<item " + attributes + "><title>" + title + "</title><link>https://www.example.com/" + title.length()
                + "</link></item>";
    }

    private static List<String> titles(List<FeedItem> feed) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : feed) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void dropsOnlyLiveItemsWhoseEndTimeHasPassed() {
        // Of six items, only "Ended live" goes: it is LIVE with an end one minute past. A VOD item
        // with the same end stays, and so do a LIVE item with no end, one with a non-numeric end
        // and an item with no type.
        List<FeedItem> feed = parse(item("Ended live", "contentType='LIVE' endTime='" + (NOW - 60_000) + "'")
                + item("Running live", "contentType='live' endTime='" + (NOW + 3_600_000) + "'")
                + item("Ended show", "contentType='VOD' endTime='" + (NOW - 60_000) + "'")
                + item("Live, no end", "contentType='LIVE'")
                + item("End as text", "contentType='LIVE' endTime='tonight'")
                + item("Ended, no type", "endTime='" + (NOW - 60_000) + "'"));

        assertEquals(Arrays.asList("Running live", "Ended show", "Live, no end", "End as text", "Ended, no type"), titles(feed));
        // Index 2 is "Live, no end", whose missing endTime attribute leaves the field null.
        assertNull(feed.get(2).getEndTime());
    }

    @Test
    public void readsTheAttributesOfLogoPanelBannerAndPlayIconTags() {
        FeedItem item = parse("<item><link>https://www.example.com/</link><logo aspectRatio='2:1'></logo>"
                + "<panel imageCrop='fitCenter'></panel><banner height='tall'></banner><playIcon isEnabled='true'></playIcon></item>").get(0);
        assertEquals(Arrays.asList("2:1", "fitCenter", "tall", "true"),
                Arrays.asList(item.getLogoAspectRatio(), item.getPanelImageCrop(), item.getBannerHeight(), item.getPlayIconEnabled()));
    }

    @Test
    public void aMalformedItemDropsTheWholeFeed() {
        String good = item("Good", "contentType='VOD'");
        // An empty link, or markup inside a title, makes parse return an empty list even though
        // the good item comes first.
        assertEquals(0, parse(good + "<item contentType='VOD'><title>No link</title><link></link></item>").size());
        assertEquals(0, parse(good + "<item contentType='VOD'><title>A <b>bold</b> one</title></item>").size());
    }
}
