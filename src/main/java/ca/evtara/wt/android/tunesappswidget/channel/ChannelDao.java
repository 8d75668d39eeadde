package ca.evtara.wt.android.tunesappswidget.channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.g;
import org.a.a.a.c;
import org.a.af;
import org.a.b.d;
import org.a.r;

/**
 * Each public method opens its own database handle and closes it in a finally block, so no
 * connection outlives a single call.
 */
public class ChannelDao {

    private final DatabaseOpener opener;
    private final af sessionFactory;
    private final Context context;

    public ChannelDao(final Context context) {
        this.context = context;
        opener = new DatabaseOpener();
        sessionFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Precondition: the cursor is already positioned on its first row. The do-while reads before
     * it advances, so callers check moveToFirst first.
     */
    private List<g> readList(final Cursor cursor) {
        final List<g> entities = new ArrayList<g>();
        do {
            entities.add(readRow(cursor));
        } while (cursor.moveToNext());
        return entities;
    }

    /**
     * Only these three columns are read into the entity; any other column in the row is ignored.
     */
    private g readRow(final Cursor cursor) {
        final g entity = new g();

        entity.a(CursorHelper.readInt(cursor, c.g_3.b_5));
        entity.b(CursorHelper.readString(cursor, c.g_3.d));
        entity.a(CursorHelper.readString(cursor, c.g_3.c));

        return entity;
    }

    /**
     * Never returns null; an empty table gives an empty list.
     */
    public List<g> getAll() {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.a(c.g_3)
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

        return Collections.<g>emptyList();
    }

    /**
     * Returns null when nothing matches. With several matching rows only the first is read.
     */
    public g findByKey(final String altid) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.a(c.g_3)
                    .a(new r[]{c.g_3.c.a(altid)})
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
     * Counts rows whose c.g_3.c column matches entity.a(); any count of one or more gives true.
     */
    public boolean containsEntry(final g entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.b()
                    .a(c.g_3)
                    .a(new r[]{c.g_3.c.a(entity.a())})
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
    public void update(final g entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        try {
            db.execSQL(sessionFactory.b(c.g_3)
                    .a(c.g_3.d, entity.b())
                    .a(c.g_3.c.a(entity.a()))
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
                    .a(c.g_3)
                    .a(new r[]{c.g_3.d.a(label)})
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
            db.execSQL(sessionFactory.d(c.g_3)
                    .a(c.g_3.c.a(altid))
                    .a(d.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Writes only columns c and d; the value read from b_5 in readRow is never set here.
     */
    public void insert(final g entity) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            db.execSQL(sessionFactory.a(c.g_3,
                    c.g_3.c, c.g_3.d)
                    .a(entity.a(), entity.b())
                    .a(d.INLINED));
        } finally {
            db.close();
        }
    }

}
