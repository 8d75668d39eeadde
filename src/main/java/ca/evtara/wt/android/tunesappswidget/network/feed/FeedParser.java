/*
 * Turns an RSS-style XML stream into a list of FeedItem objects and drops LIVE items whose end
 * time has passed. parseFeed walks the pull-parser events: an item start tag creates an item from
 * its attributes, later child tags fill it through parseItemElement, and the item end tag adds it
 * to the list. The closing channel tag stops the walk. Any exception during the walk, such as an
 * empty link, yields an empty list rather than a partial one. parse then removes expired items
 * from the result in place.
 */
package ca.evtara.wt.android.tunesappswidget.network.feed;

import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser {

  /**
   * Source of the XmlPullParser instances, taken from the DeviceInfo singleton when the parser is
   * constructed.
   */
  private final DeviceInfo parserFactory;

  public FeedParser() {
    this.parserFactory = DeviceInfo.getInstance();
  }

  private long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Each attribute missing from the item tag becomes null. Logo, panel and banner read the same
   * backgroundImage, backgroundColor and backgroundOpacity attributes, so all three start with the
   * item tag's values until a logo, panel or banner child tag overwrites them. The wifi and cell
   * flags are never read from the XML.
   */
  private FeedItem parseItem(XmlPullParser xmlParser) {
    FeedItem item = new FeedItem();
    item.setLogoLink(readAttribute(xmlParser, "logo"));
    item.setImageLink(readAttribute(xmlParser, "imageFileMobile"));
    item.setTabletImageLink(readAttribute(xmlParser, "imageFileTablet"));
    item.setContentType(readAttribute(xmlParser, "contentType"));
    item.setStartTime(readAttribute(xmlParser, "startTime"));
    item.setEndTime(readAttribute(xmlParser, "endTime"));
    item.setLayout(readAttribute(xmlParser, "layout"));
    item.setWifiConn("true"); // both connection types are allowed by default
    item.setCellConn("true");
    item.setLogoAspectRatio(readAttribute(xmlParser, "aspectRatio"));
    item.setLogoBackgroundImage(readAttribute(xmlParser, "backgroundImage"));
    item.setLogoBackgroundColor(readAttribute(xmlParser, "backgroundColor"));
    item.setLogoBackgroundOpacity(readAttribute(xmlParser, "backgroundOpacity"));
    item.setPanelImageCrop(readAttribute(xmlParser, "imageCrop"));
    item.setPanelBackgroundImage(readAttribute(xmlParser, "backgroundImage"));
    item.setPanelBackgroundColor(readAttribute(xmlParser, "backgroundColor"));
    item.setPanelBackgroundOpacity(readAttribute(xmlParser, "backgroundOpacity"));
    item.setBannerHeight(readAttribute(xmlParser, "height"));
    item.setBannerBackgroundImage(readAttribute(xmlParser, "backgroundImage"));
    item.setBannerBackgroundColor(readAttribute(xmlParser, "backgroundColor"));
    item.setBannerBackgroundOpacity(readAttribute(xmlParser, "backgroundOpacity"));
    item.setPlayIconEnabled(readAttribute(xmlParser, "isEnabled"));
    item.setPlayIconLink(readAttribute(xmlParser, "iconImage"));
    item.setPlayIconOpacity(readAttribute(xmlParser, "iconOpacity"));
    item.setNumberOfStrings(readAttribute(xmlParser, "numberOfStrings"));
    item.setWrapText(readAttribute(xmlParser, "wrapText"));
    item.setProvider(readAttribute(xmlParser, "provider"));
    return item;
  }

  /**
   * Removes all whitespace from the given text.
   */
  private String stripWhitespace(String input) {
    // Removes inner whitespace too, so " a b\n" becomes "ab". A null input throws
    // NullPointerException, which readAttribute relies on.
    return input.replaceAll("\\s+", "");
  }

  /**
   * Reads an attribute without whitespace, or null when it is missing.
   */
  private String readAttribute(XmlPullParser parser, String attrib) {
    try {
      // getAttributeValue returns null for an absent attribute, and the NullPointerException that
      // stripWhitespace then throws is caught below and logged as a warning.
      return stripWhitespace(parser.getAttributeValue(null, attrib));
    } catch (NullPointerException npe) {
      Logger.logWarning(String.format("Failed to extract attribute '%s' from xml, returning null instead", attrib));
    }
    return null;
  }

  /**
   * A null value throws NullPointerException instead of the message below; either exception ends
   * parseFeed's loop and empties the feed.
   */
  private void requireNonEmpty(String elementName, String value) throws Exception {
    Logger.logDebug(String.format("%s: %s", elementName, value));
    if (value.isEmpty()) {
      throw new Exception(String.format("Mandatory element '%s' is missing", elementName));
    }
  }

  /**
   * Only builds log text. It is called only for items that isExpired reported as expired, whose
   * end time already parsed as a long, so parseLong here does not throw.
   */
  private void appendExpiredItem(StringBuilder sb, FeedItem item) {
    sb.append("Feed(");
    sb.append(item.getTitle());
    sb.append(" to be deleted: ");
    sb.append(" EndTime: ");
    sb.append(Long.parseLong(item.getEndTime()));
    sb.append(" System Time: ");
    sb.append(currentTime());
    sb.append("\n");
    sb.append("ImgLink to be deleted: ");
    sb.append(item.getImageLink());
    sb.append("\n");
    sb.append("Feed Id: ");
    sb.append(item.getId());
    sb.append("\n");
  }

  /**
   * Removes through the iterator, so the list must allow removal. parseFeed's ArrayList does, and
   * the empty list from a failed parse has nothing to remove.
   */
  private void removeExpiredItems(List<FeedItem> feed) {
    StringBuilder sb = new StringBuilder(" ");
    Iterator<FeedItem> itr = feed.iterator();
    while (itr.hasNext()) {
      FeedItem item = itr.next();
      if (isExpired(item)) {
        appendExpiredItem(sb, item);
        itr.remove();
      }
    }
    Logger.logDebug("Removed expired feed items: " + sb.toString());
  }

  private void parseItemElement(XmlPullParser relayParser, FeedItem currentItem, String name) throws Exception {
    // Read for every other child tag of an item, known or not. nextText throws if the element
    // holds child elements, and that also empties the whole feed. It moves to the end tag, so the
    // logo, panel, banner and playIcon tags, whose values are attributes, are not read as text.
    String text = name.matches("(?i)logo|panel|banner|playIcon") ? null : relayParser.nextText();
    // Tag names match case-insensitively, and unlisted tags are read as text and dropped. link is
    // the only mandatory child. link and deeplink have all whitespace stripped, while title,
    // description and the last three keep theirs.
    if (name.equalsIgnoreCase("link")) {
      requireNonEmpty(name, text);
      currentItem.setLink(stripWhitespace(text));
    } else if (name.equalsIgnoreCase("title")) {
      currentItem.setTitle(text);
    } else if (name.equalsIgnoreCase("description")) {
      currentItem.setDescription(text);
    } else if (name.equalsIgnoreCase("deeplink")) {
      currentItem.setDeeplink(stripWhitespace(text));
    } else if (name.equalsIgnoreCase("logo")) {
      // These child-tag attributes overwrite what parseItem copied from the item tag, with null
      // when an attribute is absent here.
      currentItem.setLogoAspectRatio(readAttribute(relayParser, "aspectRatio"));
      currentItem.setLogoBackgroundImage(readAttribute(relayParser, "backgroundImage"));
      currentItem.setLogoBackgroundColor(readAttribute(relayParser, "backgroundColor"));
      currentItem.setLogoBackgroundOpacity(readAttribute(relayParser, "backgroundOpacity"));
    } else if (name.equalsIgnoreCase("panel")) {
      currentItem.setPanelImageCrop(readAttribute(relayParser, "imageCrop"));
      currentItem.setPanelBackgroundImage(readAttribute(relayParser, "backgroundImage"));
      currentItem.setPanelBackgroundColor(readAttribute(relayParser, "backgroundColor"));
      currentItem.setPanelBackgroundOpacity(readAttribute(relayParser, "backgroundOpacity"));
    } else if (name.equalsIgnoreCase("banner")) {
      currentItem.setBannerHeight(readAttribute(relayParser, "height"));
      currentItem.setBannerBackgroundImage(readAttribute(relayParser, "backgroundImage"));
      currentItem.setBannerBackgroundColor(readAttribute(relayParser, "backgroundColor"));
      currentItem.setBannerBackgroundOpacity(readAttribute(relayParser, "backgroundOpacity"));
    } else if (name.equalsIgnoreCase("playIcon")) {
      currentItem.setPlayIconEnabled(readAttribute(relayParser, "isEnabled"));
      currentItem.setPlayIconLink(readAttribute(relayParser, "iconImage"));
      currentItem.setPlayIconOpacity(readAttribute(relayParser, "iconOpacity"));
    } else if (name.equalsIgnoreCase("numberOfStrings")) {
      currentItem.setNumberOfStrings(text);
    } else if (name.equalsIgnoreCase("wrapText")) {
      currentItem.setWrapText(text);
    } else if (name.equalsIgnoreCase("provider")) {
      currentItem.setProvider(text);
    }
  }

  private boolean isExpired(FeedItem item) {
    // An item with no end time never expires. Only LIVE items (any case) expire, and only when the
    // end time, in epoch milliseconds, is strictly earlier than now. A non-numeric end time counts
    // as none, so one such item does not empty the whole feed.
    if (item.getEndTime() == null || item.getEndTime().isEmpty()) {
      return false;
    }
    try {
      // Example: a LIVE item with endTime "1000" stays when now is 1000 and is removed when now is
      // 1001.
      if ("LIVE".equalsIgnoreCase(item.getContentType()) && Long.parseLong(item.getEndTime()) < currentTime()) {
        return true;
      }
    } catch (NumberFormatException e) {
      return false;
    }
    return false;
  }

  private List<FeedItem> parseFeed(InputStream relayStream) throws XmlPullParserException {
    // setInput is outside the try, so its XmlPullParserException reaches parse, which also returns
    // an empty list. The UTF-8 argument sets the encoding used to read the stream.
    XmlPullParser relayParser = parserFactory.createXmlPullParser();
    relayParser.setInput(relayStream, "UTF-8");

    try {
      List<FeedItem> feed = new ArrayList<FeedItem>();
      FeedItem currentItem = null;
      int eventType = relayParser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String name = relayParser.getName();
          // A new item start tag replaces currentItem, so an item that never reaches its end tag
          // is not added. Child tags seen before the first item are skipped because currentItem is
          // still null.
          if (name.equalsIgnoreCase("item")) {
            currentItem = parseItem(relayParser);
          } else if (currentItem != null) {
            parseItemElement(relayParser, currentItem, name);
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          String name = relayParser.getName();
          if (isChannelTag(name)) {
            break;
          } else if (name.equalsIgnoreCase("item") && currentItem != null) {
            feed.add(currentItem);
          }
        }
        eventType = relayParser.next();
      }
      return feed;
    } catch (Exception e) {
      Logger.logError("Failed to parse feed because: \n" + Log.getStackTraceString(e));
      return Collections.emptyList();
    }
  }

  private boolean isChannelTag(String tag) {
    return tag.equalsIgnoreCase("channel");
  }

  /**
   * Parses the xml of the rss feed and drops expired live items.
   *
   * @param in the feed content
   */
  public List<FeedItem> parse(InputStream in) {
    // Never returns null: any failure gives an empty list. The verbose log is written before
    // expired items are removed, so it shows the feed as received.
    List<FeedItem> items = Collections.emptyList();
    try {
      items = parseFeed(in);
      Logger.logVerbose("Feed received from server:" + items.toString());

      removeExpiredItems(items);
    } catch (Exception e) {
      e.printStackTrace();
      items = Collections.emptyList();
    }
    return items;
  }
}
