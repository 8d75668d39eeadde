package ca.evtara.wt.android.tunesappswidget.feed2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.f;
import org.a.a.a.c;
import org.a.af;
import org.a.b.d;
import org.a.r;

/**
 * Each public method opens its own database handle and closes it in a finally block, so no
 * connection outlives a single call.
 */
public class FeedDao {

    private final DatabaseOpener opener;
    private final af sessionFactory;
    private final Context context;

    public FeedDao(final Context context) {
        this.context = context;
        opener = new DatabaseOpener();
        sessionFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Precondition: the cursor is already on its first row. The do-while reads the current row
     * before advancing, so callers only call this after moveToFirst returned true.
     */
    private List<f> readList(final Cursor cursor) {
        final List<f> entities = new ArrayList<f>();
        do {
            entities.add(readRow(cursor));
        } while (cursor.moveToNext());
        return entities;
    }

    /**
     * Only these three columns are read into the entity; any other column in the row is ignored.
     */
    private f readRow(final Cursor cursor) {
        final f entity = new f();

        entity.a(CursorHelper.readInt(cursor, c.f_3.b_5));
        entity.b(CursorHelper.readString(cursor, c.f_3.d));
        entity.a(CursorHelper.readString(cursor, c.f_3.c));

        return entity;
    }

    /**
     * Never returns null; an empty table gives an empty list.
     */
    public List<f> getAll() {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.a(c.f_3)
                    .a(d.INLINED), null);

            // moveToFirst is false for an empty result, which keeps readList from running on a
            // cursor with no rows.
            if (cursor != null && cursor.moveToFirst()) {
                return readList(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return Collections.<f>emptyList();
    }

    /**
     * Returns null when nothing matches. With several matching rows only the first is read.
     */
    public f findByKey(final String altid) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.a(c.f_3)
                    .a(new r[]{c.f_3.c.a(altid)})
                    .a(d.INLINED), null);

            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return null;
    }

    /**
     * Counts rows whose c.f_3.c column matches entity.a(); any count of one or more gives true.
     */
    public boolean containsEntry(final f entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.b()
                    .a(c.f_3)
                    .a(new r[]{c.f_3.c.a(entity.a())})
                    .a(d.INLINED), null);

            if (cursor != null && cursor.moveToFirst()) {
                return CursorHelper.readCount(cursor) > 0;
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return false;
    }

    /**
     * Writes only column d, on rows matched by column c. If no row matches, nothing changes and no
     * error is raised.
     */
    public void update(final f entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        try {
            db.execSQL(sessionFactory.b(c.f_3)
                    .a(c.f_3.d, entity.b())
                    .a(c.f_3.c.a(entity.a()))
                    .a(d.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Same count check as containsEntry, but it matches on column d instead of column c.
     */
    public boolean containsKey(final String label) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.b()
                    .a(c.f_3)
                    .a(new r[]{c.f_3.d.a(label)})
                    .a(d.INLINED), null);

            if (cursor != null && cursor.moveToFirst()) {
                return CursorHelper.readCount(cursor) > 0;
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return false;
    }

    /**
     * Deletes every row matching altid on column c; a missing key is not an error.
     */
    public void deleteByKey(final String altid) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            db.execSQL(sessionFactory.d(c.f_3)
                    .a(c.f_3.c.a(altid))
                    .a(d.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Writes only columns c and d; the value read from b_5 in readRow is never set here.
     */
    public void insert(final f entity) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            db.execSQL(sessionFactory.a(c.f_3,
                    c.f_3.c, c.f_3.d)
                    .a(entity.a(), entity.b())
                    .a(d.INLINED));
        } finally {
            db.close();
        }
    }

}
