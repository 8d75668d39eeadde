/*
 * Keeps logo background images, stored as ChannelLabel records, in step between a key-value DAO
 * and the shared image cache. A feed item's logo background image value is the key for lookup and
 * delete. Saves choose update or insert by asking the DAO whether the record exists. The unused
 * query starts from the cached logo background file names and drops each one the DAO has a record
 * for, leaving the files that nothing refers to.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.settings.KeyValueDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.ImageCacheCleaner;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import org.renbetix.model.ChannelLabel;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class LogoBackgroundRepository {
  private final KeyValueDao dao;
  private final ImageCache cacheManager;
  private final ImageCacheCleaner cacheCleaner;

  public LogoBackgroundRepository(KeyValueDao dao) {
    this.dao = dao;
    this.cacheManager = ImageCache.getInstance();
    this.cacheCleaner = ImageCacheCleaner.getInstance();
  }

  public List<ChannelLabel> getAllLogoBackgroundImages() {
    Logger.logInfo("Getting all logo background images");
    return dao.getAll();
  }

  public List<String> getUnusedLogoBackgroundImages(Context context) {
    Logger.logInfo("Getting list of unused logo background images");

    List<String> images = cacheManager.listLogoBackgroundImageNames(context);
    // Removes through the iterator so the list can shrink mid-walk; the list the cache returned is
    // edited in place and returned.
    for (Iterator<String> im = images.iterator(); im.hasNext(); ) {
      String image = im.next();
      if (dao.existsByName(image)) {
        im.remove();
      }
    }

    return images;
  }

  public void deleteLogoBackgroundImage(FeedItem item) {
    dao.deleteByKey(item.getLogoBackgroundImage());
  }

  public void saveLogoBackgroundImage(ChannelLabel data) {
    if (dao.exists(data)) {
      Logger.logInfo("Updating logo background image");
      dao.update(data);
    } else {
      Logger.logInfo("Inserting logo background image");
      dao.insert(data);
    }
  }

  public ChannelLabel getLogoBackgroundImage(FeedItem item) {
    Logger.logInfo("Getting logo background image: " + item.getLogoBackgroundImage());
    return dao.findByKey(item.getLogoBackgroundImage());
  }
}
