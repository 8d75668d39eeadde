/*
 * Serialises access to a feed-item DAO behind one static lock, so loads, counts, deletes and
 * full-list saves from any instance run one at a time. saveFeedItems takes the lock and hands the
 * list to saveFeedItem, which replaces everything stored and turns an SQLException into false.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import ca.evtara.wt.android.tunesappswidget.feed.FeedItemDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import android.database.SQLException;

import java.util.List;

@SuppressWarnings("unused")
public class FeedItemRepository {
  /**
   * Static, so it also covers other repository instances, such as those the factory builds for a
   * new Context.
   */
  private final static Object lock = new Object();
  private final FeedItemDao dao;

  public FeedItemRepository(FeedItemDao dao) {
    this.dao = dao;
  }

  public List<FeedItem> getAllFeedItems() {
    Logger.logInfo("Getting all feed items");
    synchronized (lock) {
      return dao.loadAll();
    }
  }

  public void deleteFeedItem(FeedItem item) {
    Logger.logInfo("Deleting a feed item");
    synchronized (lock) {
      // The id is unboxed, so an item with a null id throws NullPointerException.
      dao.deleteById(item.getId().intValue());
    }
  }

  /**
   * Returns false when replaceAll throws SQLException. The error is logged and not rethrown.
   */
  public boolean saveFeedItems(List<FeedItem> item) {
    Logger.logInfo("Saving new feed items list");
    synchronized (lock) {
      if (saveFeedItem(item)) {
        return true;
      }
    }
    return false;
  }

  public int getFeedItemCount() {
    Logger.logInfo("Getting count of feed items");
    synchronized (lock) {
      return dao.count();
    }
  }

  boolean saveFeedItem(List<FeedItem> item) {
    Logger.logInfo("Saving a feed item");
    try {
      dao.replaceAll(item);
      return true;
    } catch (SQLException e) {
      Logger.logError("Failed to save the feed item");
    }
    return false;
  }
}
