/*
 * Hands out one shared provider that lazily builds and caches one instance of each of seven DAO
 * types, each built from the Context passed to its getter. All seven getters compare against a
 * single remembered context. A getter drops its own cached DAO when its argument is not the same
 * object as that context, builds a new DAO, and records the new context. Callers get the provider
 * through getInstance and then ask it for DAOs.
 */
package ca.evtara.wt.android.tunesappswidget.dao;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.dao.cover.CoverImageDao;
import ca.evtara.wt.android.tunesappswidget.dao.item.ItemDao;
import ca.evtara.wt.android.tunesappswidget.settings.TokenDao;
import ca.evtara.wt.android.tunesappswidget.settings.KeyValueDao;
import ca.evtara.wt.android.tunesappswidget.feed2.FeedDao;
import ca.evtara.wt.android.tunesappswidget.channel.ChannelDao;
import ca.evtara.wt.android.tunesappswidget.feed.FeedItemDao;

// Each DAO is cached and recreated when a different context is passed in.
public class DaoProvider {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static DaoProvider instance;
    /**
     * Last context any getter built a DAO with. This one field serves all seven getters, so a
     * getter that rebuilds with a new context changes what the other getters compare against.
     */
    private Context context;

    private TokenDao logoIconDao;
    private KeyValueDao logoBackgroundImageDao;
    private FeedDao panelImageDao;
    private ItemDao itemDao;
    private ChannelDao playIconDao;
    private FeedItemDao feedItemDao;
    private CoverImageDao coverImageDao;

    public static DaoProvider getInstance() {
        if (instance == null) {
            instance = new DaoProvider();
        }
        return instance;
    }

    public CoverImageDao getCoverImageDao(Context context) {
        // Compared by reference, so a different Context object counts as a change even if it
        // stands for the same component. For example, getCoverImageDao(a) called twice returns one
        // DAO; a later getCoverImageDao(b) discards it, builds a new one and records b.
        if (this.context != context) {
            coverImageDao = null;
        }
        if (coverImageDao == null) {
            coverImageDao = new CoverImageDao(context);
            // Recorded only when a DAO is built, so a call that finds its cache valid leaves the
            // shared context as it was.
            this.context = context;
        }
        return coverImageDao;
    }

    public TokenDao getLogoIconDao(Context context) {
        if (this.context != context) {
            logoIconDao = null;
        }
        if (logoIconDao == null) {
            logoIconDao = new TokenDao(context);
            this.context = context;
        }
        return logoIconDao;
    }

    public KeyValueDao getLogoBackgroundImageDao(Context context) {
        if (this.context != context) {
            logoBackgroundImageDao = null;
        }
        if (logoBackgroundImageDao == null) {
            logoBackgroundImageDao = new KeyValueDao(context);
            this.context = context;
        }
        return logoBackgroundImageDao;
    }

    public FeedDao getPanelImageDao(Context context) {
        if (this.context != context) {
            panelImageDao = null;
        }
        if (panelImageDao == null) {
            panelImageDao = new FeedDao(context);
            this.context = context;
        }
        return panelImageDao;
    }

    public ItemDao getItemDao(Context context) {
        if (this.context != context) {
            itemDao = null;
        }
        if (itemDao == null) {
            itemDao = new ItemDao(context);
            this.context = context;
        }
        return itemDao;
    }

    public ChannelDao getPlayIconDao(Context context) {
        if (this.context != context) {
            playIconDao = null;
        }
        if (playIconDao == null) {
            playIconDao = new ChannelDao(context);
            this.context = context;
        }
        return playIconDao;
    }

    public FeedItemDao getFeedItemDao(Context context) {
        if (this.context != context) {
            feedItemDao = null;
        }
        if (feedItemDao == null) {
            feedItemDao = new FeedItemDao(context);
            this.context = context;
        }
        return feedItemDao;
    }
}
