/*
 * Keeps banner images, stored as LabelPair records, in step between an item DAO and the shared
 * image cache. Lookups pass straight to the DAO, with a feed item's banner background image as the
 * key. Saves pick update or insert by first asking the DAO whether the pair exists. The unused
 * query starts from the cached banner file names and keeps only those the DAO has no record for.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.dao.item.ItemDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import org.renbetix.model.LabelPair;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class BannerRepository {
  private final ItemDao dao;
  private final ImageCache cacheManager;

  public BannerRepository(ItemDao dao) {
    this.dao = dao;
    this.cacheManager = ImageCache.getInstance();
  }

  public List<LabelPair> getBannerImages() {
    Logger.logInfo("Getting all banner images");
    return dao.getAll();
  }

  public List<String> getUnusedBannerImages(Context context) {
    Logger.logInfo("Getting list of unused banner images");

    List<String> images = cacheManager.listBannerImageNames(context);
    // Removing through the iterator lets the list shrink while it is walked; the list the cache
    // returned is edited in place and returned.
    for (Iterator<String> im = images.iterator(); im.hasNext(); ) {
      String image = im.next();
      if (dao.existsByName(image)) {
        im.remove();
      }
    }

    return images;
  }

  public LabelPair getBannerImage(FeedItem item) {
    Logger.logInfo("Getting banner image: " + item.getBannerBackgroundImage());
    return dao.findByKey(item.getBannerBackgroundImage());
  }

  public void saveBannerImage(LabelPair data) {
    if (dao.exists(data)) {
      Logger.logInfo("Updating banner image");
      dao.updateValue(data);
    } else {
      Logger.logInfo("Inserting banner image");
      dao.insert(data);
    }
  }
}
