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
     * Created on the first getInstance call and then kept in this static field.
     */
    private static DaoProvider instance;
    /**
     * One context is shared by all getters. Whichever getter last built a DAO sets it, and every
     * getter compares against it.
     */
    private Context context;

    private TokenDao albumDao;
    private KeyValueDao playlistDao;
    private FeedDao artistDao;
    private ItemDao itemDao;
    private ChannelDao genreDao;
    private FeedItemDao showDao;
    private CoverImageDao coverImageDao;

    public static DaoProvider getInstance() {
        if (instance == null) {
            instance = new DaoProvider();
        }
        return instance;
    }

    public CoverImageDao getCoverImageDao(Context context) {
        // This compares references, not equals. A call with another context drops only this DAO,
        // but once it is rebuilt the other getters see a changed context and rebuild theirs on
        // their next call.
        if (this.context != context) {
            coverImageDao = null;
        }
        if (coverImageDao == null) {
            coverImageDao = new CoverImageDao(context);
            // Recorded only when a DAO is rebuilt, so a cached DAO never updates it.
            this.context = context;
        }
        return coverImageDao;
    }

    public TokenDao getAlbumDao(Context context) {
        if (this.context != context) {
            albumDao = null;
        }
        if (albumDao == null) {
            albumDao = new TokenDao(context);
            this.context = context;
        }
        return albumDao;
    }

    public KeyValueDao getPlaylistDao(Context context) {
        if (this.context != context) {
            playlistDao = null;
        }
        if (playlistDao == null) {
            playlistDao = new KeyValueDao(context);
            this.context = context;
        }
        return playlistDao;
    }

    public FeedDao getArtistDao(Context context) {
        if (this.context != context) {
            artistDao = null;
        }
        if (artistDao == null) {
            artistDao = new FeedDao(context);
            this.context = context;
        }
        return artistDao;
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

    public ChannelDao getGenreDao(Context context) {
        if (this.context != context) {
            genreDao = null;
        }
        if (genreDao == null) {
            genreDao = new ChannelDao(context);
            this.context = context;
        }
        return genreDao;
    }

    public FeedItemDao getShowDao(Context context) {
        if (this.context != context) {
            showDao = null;
        }
        if (showDao == null) {
            showDao = new FeedItemDao(context);
            this.context = context;
        }
        return showDao;
    }
}
