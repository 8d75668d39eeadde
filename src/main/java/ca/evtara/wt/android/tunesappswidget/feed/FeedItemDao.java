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

import org.a.af;
import org.a.b.d;

/**
 * Reads and writes feed items. Every public method opens the database, runs its statements and
 * closes it before returning, so no connection is held between calls.
 */
public class FeedItemDao {

    private final DatabaseOpener dbHelper;

    private final Context context;

    private final af sql;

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
     * The cursor must already be on its first row. The do-while reads the current row before
     * moving, so an empty cursor has to be filtered out by the caller, as loadAll does with
     * moveToFirst.
     */
    private List<FeedItem> readAll(Cursor cursor) {
        List<FeedItem> result = new ArrayList<>();
        do {
            result.add(readItem(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    private FeedItem readItem(Cursor cursor) {
        FeedItem result = new FeedItem();
        // Every column read here must be in the query result, because getColumnIndex gives -1 for
        // a name it does not find. The id is read as an int and every other field as a string.
        result.setId(cursor.getInt(cursor.getColumnIndex(org.a.a.c.c_3.b_5.e_())));
        result.setTitle(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.c.e_())));
        result.setDescription(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.d.e_())));
        // The logo link comes from column k, not the next letter in sequence. The insert in
        // replaceAll pairs that same column with getLogoLink.
        result.setLogoLink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.k.e_())));
        result.setImageLink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.e.e_())));
        result.setTabletImageLink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.f.e_())));
        result.setContentType(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.g.e_())));
        result.setStartTime(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.h.e_())));
        result.setEndTime(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.i.e_())));
        result.setLink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.j.e_())));
        result.setLayout(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.l.e_())));
        result.setDeeplink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.m.e_())));
        result.setWifiConn(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.n.e_())));
        result.setCellConn(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.o.e_())));
        result.setLogoAspectRatio(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.p.e_())));
        result.setLogoBackgroundImage(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.q.e_())));
        result.setLogoBackgroundColor(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.r.e_())));
        result.setLogoBackgroundOpacity(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.s.e_())));
        result.setPanelImageCrop(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.t.e_())));
        result.setPanelBackgroundImage(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.u.e_())));
        result.setPanelBackgroundColor(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.v.e_())));
        result.setPanelBackgroundOpacity(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.w.e_())));
        result.setBannerHeight(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.x.e_())));
        result.setBannerBackgroundImage(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.y.e_())));
        result.setBannerBackgroundColor(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.z.e_())));
        result.setBannerBackgroundOpacity(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.A.e_())));
        result.setPlayIconEnabled(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.B.e_())));
        result.setPlayIconLink(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.C.e_())));
        result.setPlayIconOpacity(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.D.e_())));
        result.setNumberOfStrings(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.E.e_())));
        result.setWrapText(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.F.e_())));
        result.setProvider(cursor.getString(cursor.getColumnIndex(org.a.a.c.c_3.G.e_())));
        return result;
    }

    public List<FeedItem> loadAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.a(org.a.a.c.c_3).a(d.INLINED);
            cursor = db.rawQuery(query, null);
            // readAll runs before the finally block, so the whole list is built while the cursor
            // is still open.
            if (cursor != null && cursor.moveToFirst()) {
                return readAll(cursor);
            }
        } finally {
            // The cursor is closed before the database on every path, including the early return
            // above.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // A table with no rows gives an empty list, never null.
        return Collections.emptyList();
    }

    public void deleteById(int feedItemId) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            String query = this.sql.d(org.a.a.c.c_3).a(org.a.a.c.c_3.b_5.a(feedItemId)).a(d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public void replaceAll(List<FeedItem> feedItems) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // All existing rows are removed before any insert, and each statement runs on its own.
            // If an insert throws, the table keeps only the items inserted before it. An empty
            // list leaves the table empty.
            String deleteQuery = this.sql.d(org.a.a.c.c_3).a(d.INLINED);
            db.execSQL(deleteQuery);
            for (FeedItem feedItem : feedItems) {
                // Columns and values are matched by position: 31 columns and 31 values, in the
                // order readItem uses (title to c, description to d, logo link to k, image link to
                // e, and so on). A new field must go in at the same place in both lists. The id
                // column is not listed, so ids on the given items are not written.
                String insertQuery = this.sql
                        .a(org.a.a.c.c_3,
                                org.a.a.c.c_3.c, org.a.a.c.c_3.d, org.a.a.c.c_3.k,
                                org.a.a.c.c_3.e, org.a.a.c.c_3.f, org.a.a.c.c_3.g,
                                org.a.a.c.c_3.h, org.a.a.c.c_3.i, org.a.a.c.c_3.j,
                                org.a.a.c.c_3.l, org.a.a.c.c_3.m, org.a.a.c.c_3.n,
                                org.a.a.c.c_3.o, org.a.a.c.c_3.p, org.a.a.c.c_3.q,
                                org.a.a.c.c_3.r, org.a.a.c.c_3.s, org.a.a.c.c_3.t,
                                org.a.a.c.c_3.u, org.a.a.c.c_3.v, org.a.a.c.c_3.w,
                                org.a.a.c.c_3.x, org.a.a.c.c_3.y, org.a.a.c.c_3.z,
                                org.a.a.c.c_3.A, org.a.a.c.c_3.B, org.a.a.c.c_3.C,
                                org.a.a.c.c_3.D, org.a.a.c.c_3.E, org.a.a.c.c_3.F, org.a.a.c.c_3.G)
                        .a(feedItem.getTitle(), feedItem.getDescription(), feedItem.getLogoLink(), feedItem.getImageLink(),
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
                        .a(d.INLINED);
                // No bind arguments are passed, so every value is already part of the statement
                // text.
                db.execSQL(insertQuery);
            }
        } finally {
            db.close();
        }
    }

    public int count() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.b().a(org.a.a.c.c_3).a(d.INLINED);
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
        // Returns 0 when the query yields no row.
        return 0;
    }
}
