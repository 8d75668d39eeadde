/*
 * Keeps play icons, stored as SourceLabel records, in step between a channel DAO and the shared
 * image cache. A feed item's play icon link is the key for lookup and delete, and saves update or
 * insert depending on containsEntry. The unused query starts from the cached play icon names and
 * removes each name the DAO holds, so what remains are files without a record.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.channel.ChannelDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import org.renbetix.model.SourceLabel;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class PlayIconRepository {
  private final ChannelDao dao;
  private final ImageCache cacheManager;

  public PlayIconRepository(ChannelDao dao) {
    this.dao = dao;
    this.cacheManager = ImageCache.getInstance();
  }

  public List<SourceLabel> getAllPlayIcons() {
    Logger.logInfo("Getting all play icons");
    return dao.getAll();
  }

  public List<String> getUnusedPlayIcons(Context context) {
    Logger.logInfo("Getting list of unused play icons");

    List<String> images = cacheManager.listPlayIconNames(context);
    // Removal goes through the iterator so the list can shrink while it is walked.
    for (Iterator<String> im = images.iterator(); im.hasNext(); ) {
      String image = im.next();
      if (dao.containsKey(image)) {
        im.remove();
      }
    }

    return images;
  }

  public void deletePlayIcon(FeedItem item) {
    dao.deleteByKey(item.getPlayIconLink());
  }

  public void savePlayIcon(SourceLabel data) {
    if (dao.containsEntry(data)) {
      Logger.logInfo("Updating play icon");
      dao.update(data);
    } else {
      Logger.logInfo("Inserting play icon");
      dao.insert(data);
    }
  }

  public SourceLabel getPlayIcon(FeedItem item) {
    Logger.logInfo("Getting play icon: " + item.getPlayIconLink());
    return dao.findByKey(item.getPlayIconLink());
  }
}
