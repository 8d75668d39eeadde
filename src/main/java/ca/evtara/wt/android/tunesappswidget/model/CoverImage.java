/*
 * Stores a regular and a tablet image link and file name on ImageAsset, and picks one pair by
 * screen type: 1 means regular, any other value means tablet. File names get the screen type put
 * in front, so type 2 and "a.png" store "2a.png". Built from a FeedItem, both links are copied but
 * only the chosen file name is set, and the other is null.
 */
package ca.evtara.wt.android.tunesappswidget.model;

import org.renbetix.model.ImageAsset;

public class CoverImage extends ImageAsset {
    public CoverImage() {
        super();
    }

    public CoverImage(Integer id, String imageLink, String fileName, String tabletImageLink, String tabletFileName) {
        super(id, imageLink, fileName, tabletImageLink, tabletFileName);
    }

    // Screen type 1 uses the regular image and file name; any other type uses the tablet ones.
    public CoverImage(FeedItem item, String fileName, int screenType) {
        super();

        if (screenType == 1) {
            setImageLink(item.getImageLink());
            setFileName(screenType + fileName);

            setTabletImageLink(item.getTabletImageLink());
            setTabletFileName(null);
        } else {
            setImageLink(item.getImageLink());
            setFileName(null);

            setTabletImageLink(item.getTabletImageLink());
            setTabletFileName(screenType + fileName);
        }
    }

    /**
     * Sets only the chosen file name with the type in front and leaves the other as it was.
     */
    public void setFileName(String fileName, int screenType) {
        if (screenType == 1) {
            super.setFileName(screenType + fileName);
        } else {
            super.setTabletFileName(screenType + fileName);
        }
    }

    public String getImageLink(int screenType) {
        if (screenType == 1) {
            return super.getImageLink();
        } else {
            return super.getTabletImageLink();
        }
    }

    /**
     * Returns the stored name, which already has the type in front.
     */
    public String getFileName(int screenType) {
        if (screenType == 1) {
            return super.getFileName();
        } else {
            return super.getTabletFileName();
        }
    }

    /**
     * Prints all four fields, and a field never set shows as "null".
     */
    public String toString() {
        return "Image Link: " + super.getImageLink() + "\n" +
            "File Name: " + super.getFileName() + "\n" +
            "Tablet Image Link: " + super.getTabletImageLink() + "\n" +
            "Tablet File Name: " + super.getTabletFileName();
    }
}
