/*
 * Runs the app's data layer against a Robolectric database. The first test migrates a fresh
 * database, stores feed items, cover images and the five label kinds through the repositories, and
 * checks which cached files count as unused. The second builds the first schema step by hand from
 * its asset script, then checks that migration adds the later columns while keeping existing rows.
 * Both tests share the Context and the RepositoryFactory singleton taken in setUp. Each repository
 * expects migrate to have run first, and the unused-file checks depend on rows stored earlier in
 * the same test.
 */
package ca.evtara.wt.android.tunesappswidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.scheduler.CoverImageRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedItemRepository;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbetix.model.ChannelLabel;
import org.renbetix.model.GenreLabel;
import org.renbetix.model.LabelPair;
import org.renbetix.model.RegionLabel;
import org.renbetix.model.SourceLabel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data job as the app joins it: DatabaseMigrator, then the repositories of RepositoryFactory
 * over the jOOQ-rendered DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobTest {

    private Context context;
    private RepositoryFactory repositories;

    @Before
    public void setUp() {
        // The application whose data folder holds the database and the image cache files the tests
        // create.
        context = RuntimeEnvironment.getApplication();
        repositories = RepositoryFactory.getInstance();
    }

    /**
     * Builds an unsaved feed item with every column the migrations add filled in. The logo link is
     * the one the logo icon lookup later matches, and the apostrophe in the provider checks that
     * the value comes back through SQL unchanged.
     */
    private static FeedItem item(String title, String image, String tablet) {
        FeedItem item = new FeedItem();
        item.setTitle(title);
        item.setImageLink(image);
        item.setTabletImageLink(tablet);
        item.setContentType("VOD");
        item.setEndTime("");
        item.setLayout("WL-4");
        item.setLogoLink("http://h/logo.png");
        item.setDeeplink("app://x");
        item.setWifiConn("true");
        item.setCellConn("true");
        item.setProvider("o'Provider");
        return item;
    }

    /**
     * Makes the parent folders first, then the empty file; the assertion fails if the file already
     * exists, so each name can be touched only once per test.
     */
    private void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }

    @Test
    public void freshDatabaseStoresFeedCoversAndLabels() throws Exception {
        // Brings the empty database to the latest schema; the repositories below assume its tables
        // exist.
        new DatabaseMigrator(context).migrate();

        FeedItemRepository feed = repositories.getFeedItemRepository(context);
        // saveFeedItems reports success as a boolean, and the items read back keep their insertion
        // order, so index 0 is "One".
        assertTrue(feed.saveFeedItems(Arrays.asList(item("One", "http://h/a.png", "http://h/ta.png"),
                item("Two", "http://h/b.png", "http://h/tb.png"))));
        List<FeedItem> stored = feed.getAllFeedItems();
        assertEquals(2, feed.getFeedItemCount());
        assertEquals("One", stored.get(0).getTitle());
        assertEquals("http://h/ta.png", stored.get(0).getTabletImageLink());
        assertEquals("o'Provider", stored.get(1).getProvider());
        assertEquals("app://x", stored.get(1).getDeeplink());
        assertEquals("true", stored.get(1).getWifiConn());

        CoverImageRepository covers = repositories.getCoverImageRepository(context);
        // Saving type 1 and then type 2 for the same item fills one row. The file name is the type
        // digit put before the given name, so "100" becomes "1100" for the phone and "2100" for
        // the tablet, and both lookups return the same id.
        covers.saveCoverImage(new CoverImage(stored.get(0), "100", 1));
        covers.saveCoverImage(new CoverImage(stored.get(0), "100", 2));
        CoverImage phone = covers.getCoverImage(stored.get(0), 1);
        assertEquals("1100", phone.getFileName());
        assertEquals("2100", phone.getTabletFileName());
        assertEquals(phone.getId(), covers.getCoverImage(stored.get(0), 2).getId());
        assertEquals(1, covers.getAllCoverImages().size());

        // A cover file is in use when either its phone or its tablet name is stored.
        touch(ImageCache.getInstance().getCoverImageFile(context, "1100"));
        touch(ImageCache.getInstance().getCoverImageFile(context, "2100"));
        touch(ImageCache.getInstance().getCoverImageFile(context, "old"));
        // Of the three files created, "1100" and "2100" match stored names, which leaves only
        // "old" unused.
        assertEquals(Collections.singletonList("old"), covers.getUnusedCoverImages(context));

        // Covers whose links are no longer in the feed are removed; the others stay.
        covers.saveCoverImage(new CoverImage(stored.get(1), "200", 1));
        // Only item One is passed as current, so Two's cover, saved just before, is dropped and
        // One's survives.
        covers.removeOutdatedCoverImages(Collections.singletonList(stored.get(0)));
        assertNull(covers.getCoverImage(stored.get(1), 1));
        assertNotNull(covers.getCoverImage(stored.get(0), 1));

        // Saving a second file name for the same link replaces the first instead of adding a row;
        // the lookup for item One goes through its logo link.
        repositories.getLogoIconRepository(context).saveLogoIcon(new RegionLabel(null, "http://h/logo.png", "logo.png"));
        repositories.getLogoIconRepository(context).saveLogoIcon(new RegionLabel(null, "http://h/logo.png", "logo2.png"));
        assertEquals("logo2.png", repositories.getLogoIconRepository(context).getLogoIcon(stored.get(0)).getValue());
        assertEquals(1, repositories.getLogoIconRepository(context).getAllLogoIcons().size());
        // Only "stale.png", whose name is not stored, counts as unused.
        touch(ImageCache.getInstance().getLogoFile(context, "logo2.png"));
        touch(ImageCache.getInstance().getLogoFile(context, "stale.png"));
        assertEquals(Collections.singletonList("stale.png"), repositories.getLogoIconRepository(context).getUnusedLogoIcons(context));

        // These links are set on the in-memory item only; the lookups below match labels by the
        // item's link fields, and there is no feed save in between.
        stored.get(0).setLogoBackgroundImage("http://h/lb.png");
        stored.get(0).setPanelBackgroundImage("http://h/pb.png");
        stored.get(0).setBannerBackgroundImage("http://h/bb.png");
        stored.get(0).setPlayIconLink("http://h/pi.png");
        repositories.getLogoBackgroundRepository(context).saveLogoBackgroundImage(new ChannelLabel(null, "http://h/lb.png", "lb.png"));
        repositories.getPanelImageRepository(context).savePanelImage(new GenreLabel(null, "http://h/pb.png", "pb.png"));
        repositories.getBannerRepository(context).saveBannerImage(new LabelPair(null, "http://h/bb.png", "bb.png"));
        repositories.getPlayIconRepository(context).savePlayIcon(new SourceLabel(null, "http://h/pi.png", "pi.png"));
        assertEquals("lb.png", repositories.getLogoBackgroundRepository(context).getLogoBackgroundImage(stored.get(0)).getValue());
        assertEquals("pb.png", repositories.getPanelImageRepository(context).getPanelImage(stored.get(0)).getValue());
        assertEquals("bb.png", repositories.getBannerRepository(context).getBannerImage(stored.get(0)).getValue());
        assertEquals("pi.png", repositories.getPlayIconRepository(context).getPlayIcon(stored.get(0)).getValue());

        // For each of the four kinds, one touched file is stored and one is not, and only the
        // unstored one comes back.
        touch(ImageCache.getInstance().getLogoBackgroundImageFile(context, "lb.png"));
        touch(ImageCache.getInstance().getLogoBackgroundImageFile(context, "x.png"));
        touch(ImageCache.getInstance().getPanelImageFile(context, "pb.png"));
        touch(ImageCache.getInstance().getPanelImageFile(context, "y.png"));
        touch(ImageCache.getInstance().getBannerImageFile(context, "bb.png"));
        touch(ImageCache.getInstance().getBannerImageFile(context, "z.png"));
        touch(ImageCache.getInstance().getPlayIconFile(context, "pi.png"));
        touch(ImageCache.getInstance().getPlayIconFile(context, "w.png"));
        assertEquals(Collections.singletonList("x.png"), repositories.getLogoBackgroundRepository(context).getUnusedLogoBackgroundImages(context));
        assertEquals(Collections.singletonList("y.png"), repositories.getPanelImageRepository(context).getUnusedPanelImages(context));
        assertEquals(Collections.singletonList("z.png"), repositories.getBannerRepository(context).getUnusedBannerImages(context));
        assertEquals(Collections.singletonList("w.png"), repositories.getPlayIconRepository(context).getUnusedPlayIcons(context));

        // Deleting a feed item by its id leaves the other one.
        feed.deleteFeedItem(stored.get(0));
        // deleteFeedItem removes by the id the item got when it was stored, so Two remains and the
        // count drops to one.
        assertEquals("Two", feed.getAllFeedItems().get(0).getTitle());
        assertEquals(1, feed.getFeedItemCount());
    }

    @Test
    public void olderDatabaseIsUpgradedStepByStep() throws Exception {
        // Opens the raw database without migrating, so the first migration script alone builds the
        // schema.
        SQLiteDatabase db = new DatabaseOpener().openDatabase(context);
        String v1;
        try (java.io.InputStream in = context.getAssets().open("db/migration/" + firstAsset("V1"))) {
            v1 = new String(in.readAllBytes(), "UTF-8");
        }
        // Splits the script on semicolons and skips blank pieces, because execSQL runs one
        // statement per call.
        for (String statement : v1.split(";")) {
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
        // A row written under the old schema, which the later steps must keep.
        db.execSQL("insert into feed (title, layout) values (?, ?)", new Object[] {"Kept", "WL-1"});
        db.close();

        // Applies the remaining steps on top of the hand-built first one.
        new DatabaseMigrator(context).migrate();

        db = new DatabaseOpener().openDatabase(context);
        try (Cursor cursor = db.rawQuery("select * from feed", null)) {
            // These columns must exist after migration, although the row inserted above set none
            // of them.
            for (String column : new String[]{"deeplink", "wifi_conn", "cell_conn", "provider"}) {
                assertTrue(column, cursor.getColumnIndex(column) >= 0);
            }
        }
        db.close();
        FeedItem kept = repositories.getFeedItemRepository(context).getAllFeedItems().get(0);
        assertEquals("Kept", kept.getTitle());
        // The kept row's provider is null because no value was given for it.
        assertNull(kept.getProvider());
    }

    /**
     * Returns the first name under db/migration, in the listing's order, that starts with the
     * prefix; with no match the test fails with an AssertionError naming the prefix.
     */
    private String firstAsset(String prefix) throws Exception {
        for (String name : context.getAssets().list("db/migration")) {
            if (name.startsWith(prefix)) return name;
        }
        throw new AssertionError(prefix);
    }
}
