/*
 * A PromoContent that can pick its regular or tablet image link by screen type (1 regular,
 * anything else tablet) and prints a short summary of its fields.
 */
package ca.evtara.wt.android.tunesappswidget.model;

import org.renbetix.model.PromoContent;

public class FeedItem extends PromoContent {
    /**
     * Screen type 1 gives the regular link; 0, 2 or any other value gives the tablet link.
     */
    public String getImageLink(int screenType) {
        if( screenType == 1) {
            return getImageLink();
        } else {
            return getTabletImageLink();
        }
    }
    public String toString() {
        return "Feed{" +
                "id=" + getId() +
                ", title='" + getTitle() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", imageLink='" + getImageLink() + '\'' +
                ", contentType='" + getContentType() + '\'' +
                ", wifiConn='" + getWifiConn() + '\'' +
                ", cellConn='" + getCellConn() + '\'' +
                ", logoBackgroundImage='" + getLogoBackgroundImage() + '\'' +
                ", logoLink='" + getLogoLink() + '\'' +
                '}';
    }
}
