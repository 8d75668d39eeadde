/*
 * Reads and writes the rows of the FEED table as FeedItem objects. Each public method opens the
 * database through DatabaseOpener and builds its SQL with the jOOQ DSLContext, with values
 * rendered inline. It runs that SQL with rawQuery or execSQL, then closes the cursor and the
 * database in finally, so nothing stays open between calls. loadAll and count read the table,
 * while deleteById and replaceAll change it. readItem maps one cursor row, and readAll repeats it
 * over the remaining rows.
 */
package ca.evtara.wt.android.tunesappswidget.feed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.a.a.Tables;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;

public class FeedItemDao {

    /**
     * Gives each public method a new database handle through openDatabase, and that method closes
     * the handle before it returns.
     */
    private final DatabaseOpener dbHelper;

    /**
     * Passed to openDatabase on every call. It is kept only for that purpose.
     */
    private final Context context;

    /**
     * Used only to render SQL text. Every statement actually runs through SQLiteDatabase, never
     * through this DSLContext.
     */
    private final DSLContext sql;

    /**
     * Creates a new instance of FeedItemDao
     *
     * @param context the context used to open the database.
     */
    public FeedItemDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseOpener();
        this.sql = DatabaseOpener.createSessionFactory();
    }

    /**
     * The cursor must already sit on a valid row, because the do-while reads before it advances.
     * For example, a cursor with three rows at position 0 reads rows 0, 1 and 2, and then
     * moveToNext returns false, giving three items.
     */
    private List<FeedItem> readAll(Cursor cursor) {
        List<FeedItem> result = new ArrayList<>();
        do {
            result.add(readItem(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    /**
     * Maps the cursor's current row without moving it. Columns are found by name through
     * getColumnIndex, so their order in the query does not matter. Only the id is read as an int,
     * and every other column is read as a string.
     */
    private FeedItem readItem(Cursor cursor) {
        FeedItem result = new FeedItem();
        result.setId(cursor.getInt(cursor.getColumnIndex(Tables.FEED.ID.getName())));
        result.setTitle(cursor.getString(cursor.getColumnIndex(Tables.FEED.TITLE.getName())));
        result.setDescription(cursor.getString(cursor.getColumnIndex(Tables.FEED.DESCRIPTION.getName())));
        result.setLogoLink(cursor.getString(cursor.getColumnIndex(Tables.FEED.LOGO_LINK.getName())));
        result.setImageLink(cursor.getString(cursor.getColumnIndex(Tables.FEED.IMAGE_LINK.getName())));
        result.setTabletImageLink(cursor.getString(cursor.getColumnIndex(Tables.FEED.TABLET_IMAGE_LINK.getName())));
        result.setContentType(cursor.getString(cursor.getColumnIndex(Tables.FEED.CONTENT_TYPE.getName())));
        result.setStartTime(cursor.getString(cursor.getColumnIndex(Tables.FEED.START_TIME.getName())));
        result.setEndTime(cursor.getString(cursor.getColumnIndex(Tables.FEED.END_TIME.getName())));
        result.setLink(cursor.getString(cursor.getColumnIndex(Tables.FEED.LINK.getName())));
        result.setLayout(cursor.getString(cursor.getColumnIndex(Tables.FEED.LAYOUT.getName())));
        result.setDeeplink(cursor.getString(cursor.getColumnIndex(Tables.FEED.DEEPLINK.getName())));
        result.setWifiConn(cursor.getString(cursor.getColumnIndex(Tables.FEED.WIFI_CONN.getName())));
        result.setCellConn(cursor.getString(cursor.getColumnIndex(Tables.FEED.CELL_CONN.getName())));
        result.setLogoAspectRatio(cursor.getString(cursor.getColumnIndex(Tables.FEED.LOGO_ASPECT_RATIO.getName())));
        result.setLogoBackgroundImage(cursor.getString(cursor.getColumnIndex(Tables.FEED.LOGO_BACKGROUND_IMAGE.getName())));
        result.setLogoBackgroundColor(cursor.getString(cursor.getColumnIndex(Tables.FEED.LOGO_BACKGROUND_COLOR.getName())));
        result.setLogoBackgroundOpacity(cursor.getString(cursor.getColumnIndex(Tables.FEED.LOGO_BACKGROUND_OPACITY.getName())));
        result.setPanelImageCrop(cursor.getString(cursor.getColumnIndex(Tables.FEED.PANEL_IMAGE_CROP.getName())));
        result.setPanelBackgroundImage(cursor.getString(cursor.getColumnIndex(Tables.FEED.PANEL_BACKGROUND_IMAGE.getName())));
        result.setPanelBackgroundColor(cursor.getString(cursor.getColumnIndex(Tables.FEED.PANEL_BACKGROUND_COLOR.getName())));
        result.setPanelBackgroundOpacity(cursor.getString(cursor.getColumnIndex(Tables.FEED.PANEL_BACKGROUND_OPACITY.getName())));
        result.setBannerHeight(cursor.getString(cursor.getColumnIndex(Tables.FEED.BANNER_HEIGHT.getName())));
        result.setBannerBackgroundImage(cursor.getString(cursor.getColumnIndex(Tables.FEED.BANNER_BACKGROUND_IMAGE.getName())));
        result.setBannerBackgroundColor(cursor.getString(cursor.getColumnIndex(Tables.FEED.BANNER_BACKGROUND_COLOR.getName())));
        result.setBannerBackgroundOpacity(cursor.getString(cursor.getColumnIndex(Tables.FEED.BANNER_BACKGROUND_OPACITY.getName())));
        result.setPlayIconEnabled(cursor.getString(cursor.getColumnIndex(Tables.FEED.PLAY_ICON_ENABLED.getName())));
        result.setPlayIconLink(cursor.getString(cursor.getColumnIndex(Tables.FEED.PLAY_ICON_LINK.getName())));
        result.setPlayIconOpacity(cursor.getString(cursor.getColumnIndex(Tables.FEED.PLAY_ICON_OPACITY.getName())));
        result.setNumberOfStrings(cursor.getString(cursor.getColumnIndex(Tables.FEED.NUMBER_OF_STRINGS.getName())));
        result.setWrapText(cursor.getString(cursor.getColumnIndex(Tables.FEED.WRAP_TEXT.getName())));
        result.setProvider(cursor.getString(cursor.getColumnIndex(Tables.FEED.PROVIDER.getName())));
        return result;
    }

    public List<FeedItem> loadAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // INLINED writes the values into the SQL string itself, which is why rawQuery is given
            // null selection arguments.
            String query = this.sql.selectFrom(Tables.FEED).getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            // moveToFirst returns false when there are no rows, and control then falls through to
            // the empty list after finally.
            if (cursor != null && cursor.moveToFirst()) {
                // finally still runs after this return and closes the cursor. This is harmless
                // because readAll has already copied every row into FeedItem objects.
                return readAll(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // The empty list from Collections.emptyList is immutable, so callers that add to the
        // result must copy it first.
        return Collections.emptyList();
    }

    public void deleteById(int feedItemId) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // The id is inlined into the WHERE clause. An id that matches no row deletes nothing
            // and raises no error.
            String query = this.sql.deleteFrom(Tables.FEED).where(Tables.FEED.ID.eq(feedItemId)).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    /**
     * Clears the table and then inserts one row per item in list order, so afterwards the table
     * holds exactly the given items. An empty list leaves the table empty. Each statement runs on
     * its own, so if an insert throws, the rows inserted before it stay and the cleared rows are
     * not restored.
     */
    public void replaceAll(List<FeedItem> feedItems) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // A delete without a WHERE clause removes every row. It runs before the loop, so a
            // null list still clears the table before the for-each throws.
            String deleteQuery = this.sql.deleteFrom(Tables.FEED).getSQL(ParamType.INLINED);
            db.execSQL(deleteQuery);
            for (FeedItem feedItem : feedItems) {
                // Columns and values are matched by position: 32 columns and 32 values, in the
                // order readItem uses. A new field must go in at the same place in both lists. An item
                // without an id gets a new one; the reminder item keeps its 5000001.
                String insertQuery = this.sql
                        .insertInto(Tables.FEED, Tables.FEED.ID,
                                Tables.FEED.TITLE, Tables.FEED.DESCRIPTION, Tables.FEED.LOGO_LINK,
                                Tables.FEED.IMAGE_LINK, Tables.FEED.TABLET_IMAGE_LINK, Tables.FEED.CONTENT_TYPE,
                                Tables.FEED.START_TIME, Tables.FEED.END_TIME, Tables.FEED.LINK,
                                Tables.FEED.LAYOUT, Tables.FEED.DEEPLINK, Tables.FEED.WIFI_CONN,
                                Tables.FEED.CELL_CONN, Tables.FEED.LOGO_ASPECT_RATIO, Tables.FEED.LOGO_BACKGROUND_IMAGE,
                                Tables.FEED.LOGO_BACKGROUND_COLOR, Tables.FEED.LOGO_BACKGROUND_OPACITY, Tables.FEED.PANEL_IMAGE_CROP,
                                Tables.FEED.PANEL_BACKGROUND_IMAGE, Tables.FEED.PANEL_BACKGROUND_COLOR, Tables.FEED.PANEL_BACKGROUND_OPACITY,
                                Tables.FEED.BANNER_HEIGHT, Tables.FEED.BANNER_BACKGROUND_IMAGE, Tables.FEED.BANNER_BACKGROUND_COLOR,
                                Tables.FEED.BANNER_BACKGROUND_OPACITY, Tables.FEED.PLAY_ICON_ENABLED, Tables.FEED.PLAY_ICON_LINK,
                                Tables.FEED.PLAY_ICON_OPACITY, Tables.FEED.NUMBER_OF_STRINGS, Tables.FEED.WRAP_TEXT, Tables.FEED.PROVIDER)
                        .values(feedItem.getId(), feedItem.getTitle(), feedItem.getDescription(), feedItem.getLogoLink(), feedItem.getImageLink(),
                                feedItem.getTabletImageLink(), feedItem.getContentType(), feedItem.getStartTime(), feedItem.getEndTime(),
                                feedItem.getLink(), feedItem.getLayout(), feedItem.getDeeplink(),
                                feedItem.getWifiConn(), feedItem.getCellConn(), feedItem.getLogoAspectRatio(), feedItem.getLogoBackgroundImage(),
                                feedItem.getLogoBackgroundColor(), feedItem.getLogoBackgroundOpacity(), feedItem.getPanelImageCrop(),
                                feedItem.getPanelBackgroundImage(), feedItem.getPanelBackgroundColor(),
                                feedItem.getPanelBackgroundOpacity(), feedItem.getBannerHeight(),
                                feedItem.getBannerBackgroundImage(), feedItem.getBannerBackgroundColor(),
                                feedItem.getBannerBackgroundOpacity(), feedItem.getPlayIconEnabled(),
                                feedItem.getPlayIconLink(), feedItem.getPlayIconOpacity(),
                                feedItem.getNumberOfStrings(), feedItem.getWrapText(), feedItem.getProvider())
                        .getSQL(ParamType.INLINED);
                // One execSQL call runs per item, each taking a fully rendered INSERT with all of
                // that item's values inlined.
                db.execSQL(insertQuery);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Counts the FEED rows with a single count query, without loading any items.
     */
    public int count() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // selectCount renders a count over the table, which yields a single row with a single
            // value, and CursorHelper.readCount reads that value.
            String query = this.sql.selectCount().from(Tables.FEED).getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return CursorHelper.readCount(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // Reached only when the cursor is null or has no first row, and in that case the method
        // reports zero rows.
        return 0;
    }
}
