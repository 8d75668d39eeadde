/*
 * Tracks cover images, each with a standard and a tablet version, between a cover-image DAO and
 * the shared image cache. Lookups pick the standard or the tablet link by a resolution number.
 * Saves insert new records or update only the file-name columns that are set. The unused query
 * keeps the cached file names that no record refers to, and removals work either by one item's
 * links or by the links of a whole item list.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.dao.cover.CoverImageDao;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.ImageCacheCleaner;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class CoverImageRepository {
  private final CoverImageDao dao;
  private final ImageCache cacheManager;
  private final ImageCacheCleaner cacheCleaner;

  public CoverImageRepository(CoverImageDao dao) {
    this.dao = dao;
    this.cacheManager = ImageCache.getInstance();
    this.cacheCleaner = ImageCacheCleaner.getInstance();
  }

  /**
   * Collects each item's standard and tablet links into one list, skipping nulls, so each item
   * adds zero, one or two entries; two items, one without a tablet link, give three links.
   */
  private List<String> toImageLinks(List<FeedItem> data) {
    List<String> links = new ArrayList<>();

    for (FeedItem item : data) {
      if (item.getImageLink() != null) {
        links.add(item.getImageLink());
      }
      if (item.getTabletImageLink() != null) {
        links.add(item.getTabletImageLink());
      }
    }

    return links;
  }

  /**
   * Writes only the file names that are set, so a record with just a tablet file name leaves the
   * stored standard one alone, and a record with neither writes nothing.
   */
  private void updateCoverImage(CoverImage data) {
    if (hasStandardFileName(data)) {
      Logger.logInfo("Updating standard cover image");
      dao.updateFileName(data);
    }

    if (hasTabletFileName(data)) {
      Logger.logInfo("Updating tablet cover image");
      dao.updateTabletFileName(data);
    }
  }

  private boolean hasStandardFileName(CoverImage data) {
    return data.getFileName() != null;
  }

  private boolean hasTabletFileName(CoverImage data) {
    return data.getTabletFileName() != null;
  }

  /**
   * Only resolution 1 means standard; any other value, such as 0 or 2, looks up the tablet link.
   */
  public CoverImage getCoverImage(FeedItem item, int resolution) {
    if (resolution == 1) {
      Logger.logInfo("Getting standard resolution cover image: " + item.getImageLink());
      return dao.findByImageLink(item.getImageLink());
    } else {
      Logger.logInfo("Getting tablet resolution cover image: " + item.getTabletImageLink());
      return dao.findByTabletImageLink(item.getTabletImageLink());
    }
  }

  public List<CoverImage> getAllCoverImages() {
    Logger.logInfo("Getting all cover images");
    return dao.getAll();
  }

  public List<String> getUnusedCoverImages(Context context) {
    Logger.logInfo("Getting list of unused cover images");

    List<String> images = cacheManager.listCoverImageNames(context);
    Logger.logInfo("Cached images: " + images);
    // Iterator removal keeps the walk valid while names that have a matching file-name record are
    // dropped.
    for (Iterator<String> im = images.iterator(); im.hasNext(); ) {
      String image = im.next();
      if (dao.existsByFileName(image)) {
        im.remove();
      }
    }

    return images;
  }

  public void saveCoverImage(CoverImage coverImage) {
    if (dao.exists(coverImage)) {
      Logger.logInfo("Updating cover image");
      updateCoverImage(coverImage);
    } else {
      Logger.logInfo("Inserting cover image");
      dao.insert(coverImage);
    }
  }

  public void deleteCoverImages(FeedItem item) {
    dao.deleteByImageLink(item.getImageLink());
    dao.deleteByTabletImageLink(item.getTabletImageLink());
  }

  public void removeOutdatedCoverImages(List<FeedItem> items) {
    Logger.logInfo("Removing outdated cover images");
    dao.deleteByLinks(toImageLinks(items));
  }
}
