/*
 * Keeps panel images, stored as GenreLabel records, in step between a feed DAO and the shared
 * image cache. The feed item's panel background image is the key for lookup and delete. Saves use
 * containsEntry to choose update over insert. The unused query lists the cached panel image names
 * and drops every one whose key the DAO contains.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.feed2.FeedDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import org.renbetix.model.GenreLabel;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class PanelImageRepository {
    private final FeedDao dao;
    private final ImageCache cacheManager;

    public PanelImageRepository(FeedDao dao) {
        this.dao = dao;
        this.cacheManager = ImageCache.getInstance();
    }

    public List<GenreLabel> getAllPanelImages() {
        Logger.logInfo("Getting all panel images");
        return dao.getAll();
    }

    public List<String> getUnusedPanelImages(Context context) {
        Logger.logInfo("Getting list of unused panel images");

        List<String> images = cacheManager.listPanelImageNames(context);
        // Iterator removal keeps the walk valid; for example, cached names a, b and c with only b
        // stored return a and c.
        for (Iterator<String> im = images.iterator(); im.hasNext(); ) {
            String image = im.next();
            if (dao.containsKey(image)) {
                im.remove();
            }
        }

        return images;
    }

    public void deletePanelImage(FeedItem item) {
        dao.deleteByKey(item.getPanelBackgroundImage());
    }

    public void savePanelImage(GenreLabel data) {
        if (dao.containsEntry(data)) {
            Logger.logInfo("Updating panel image");
            dao.update(data);
        } else {
            Logger.logInfo("Inserting panel image");
            dao.insert(data);
        }
    }

    public GenreLabel getPanelImage(FeedItem item) {
        Logger.logInfo("Getting panel image: " + item.getPanelBackgroundImage());
        return dao.findByKey(item.getPanelBackgroundImage());
    }
}
