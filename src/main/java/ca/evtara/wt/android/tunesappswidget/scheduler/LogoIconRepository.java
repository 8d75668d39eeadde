/*
 * Keeps logo icons, stored as RegionLabel records, in step between a token DAO and the shared
 * image cache. A feed item's logo link serves as the key for lookup and delete. Saves update an
 * existing record or insert a new one, based on the DAO's exists check. The unused query lists the
 * cached logo file names and keeps only those with no matching record.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.settings.TokenDao;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.ImageCacheCleaner;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import org.renbetix.model.RegionLabel;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class LogoIconRepository {
    private final TokenDao dao;
    private final ImageCache cacheManager;
    private final ImageCacheCleaner cacheCleaner;

    public LogoIconRepository(TokenDao dao) {
        this.dao = dao;
        this.cacheManager = ImageCache.getInstance();
        this.cacheCleaner = ImageCacheCleaner.getInstance();
    }

    public List<RegionLabel> getAllLogoIcons() {
        Logger.logInfo("Getting all logo icons");
        return dao.getAll();
    }

    public List<String> getUnusedLogoIcons(Context context) {
        Logger.logInfo("Getting list of unused logo icons");

        List<String> images = cacheManager.listLogoNames(context);
        // Names known to the DAO are removed through the iterator, so the loop stays valid as the
        // list shrinks; an empty cache list is returned as it is.
        for (Iterator<String> im = images.iterator(); im.hasNext();) {
            String image = im.next();
            if (dao.existsByName(image)) {
                im.remove();
            }
        }

        return images;
    }

    public void deleteLogoIcon(FeedItem item) {
        dao.deleteByKey(item.getLogoLink());
    }

    public void saveLogoIcon(RegionLabel data) {
        if (dao.exists(data)) {
            Logger.logInfo("Updating logo icon");
            dao.update(data);
        } else {
            Logger.logInfo("Inserting logo icon");
            dao.insert(data);
        }
    }

    public RegionLabel getLogoIcon(FeedItem item) {
        Logger.logInfo("Getting logo icon: " + item.getLogoLink());
        return dao.findByKey(item.getLogoLink());
    }
}
