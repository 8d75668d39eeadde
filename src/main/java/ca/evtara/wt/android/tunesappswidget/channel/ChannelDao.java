/*
 * Maps rows of the PLAY_ICON table to SourceLabel objects and back, with the link column as the
 * lookup key and the file name column as the stored value. Each public method opens its own
 * database handle through DatabaseOpener, renders one statement to plain SQL text with jOOQ, runs
 * it through Android's SQLiteDatabase, and closes the cursor and handle in a finally block. No
 * handle or cursor outlives a call, so the methods can be called in any order.
 */
package ca.evtara.wt.android.tunesappswidget.channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.SourceLabel;
import org.a.a.Tables;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;
import org.jooq.Condition;

public class ChannelDao {

    private final DatabaseOpener opener;
    /**
     * Used only to build SQL strings; it holds no connection, and every statement actually runs on
     * the handle opened per call.
     */
    private final DSLContext sessionFactory;
    private final Context context;

    public ChannelDao(final Context context) {
        this.context = context;
        opener = new DatabaseOpener();
        sessionFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Requires the cursor to be on a valid row already; the do-while reads that row before
     * advancing, so three result rows give three readRow calls and the loop stops when moveToNext
     * returns false.
     */
    private List<SourceLabel> readList(final Cursor cursor) {
        final List<SourceLabel> entities = new ArrayList<SourceLabel>();
        do {
            entities.add(readRow(cursor));
        } while (cursor.moveToNext());
        return entities;
    }

    /**
     * Builds one SourceLabel from the cursor's current row: label takes the link column and value
     * takes the file name column, the same pairing that insert and update write back.
     */
    private SourceLabel readRow(final Cursor cursor) {
        final SourceLabel entity = new SourceLabel();

        entity.setId(CursorHelper.readInt(cursor, Tables.PLAY_ICON.ID));
        entity.setValue(CursorHelper.readString(cursor, Tables.PLAY_ICON.PLAY_ICON_FILE_NAME));
        entity.setLabel(CursorHelper.readString(cursor, Tables.PLAY_ICON.PLAY_ICON_LINK));

        return entity;
    }

    public List<SourceLabel> getAll() {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            // Values are inlined into the SQL text, so rawQuery gets no selection arguments.
            cursor = db.rawQuery(sessionFactory.selectFrom(Tables.PLAY_ICON)
                    .getSQL(ParamType.INLINED), null);

            // moveToFirst is false for an empty table, which skips readList (whose loop would
            // otherwise read a row that is not there) and falls through to the empty list.
            if (cursor != null && cursor.moveToFirst()) {
                // The list is fully built before this return, so closing the cursor in the finally
                // block afterwards loses nothing.
                return readList(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return Collections.<SourceLabel>emptyList();
    }

    /**
     * Returns only the first row whose link equals the argument, or null when none matches, so
     * callers must check for null.
     */
    public SourceLabel findByKey(final String link) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectFrom(Tables.PLAY_ICON)
                    .where(new Condition[]{Tables.PLAY_ICON.PLAY_ICON_LINK.eq(link)})
                    .getSQL(ParamType.INLINED), null);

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
     * Counts rows whose Tables.PLAY_ICON.PLAY_ICON_LINK column matches
     * entity.getLabel(); any count of one or more gives true.
     */
    public boolean containsEntry(final SourceLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectCount()
                    .from(Tables.PLAY_ICON)
                    .where(new Condition[]{Tables.PLAY_ICON.PLAY_ICON_LINK.eq(entity.getLabel())})
                    .getSQL(ParamType.INLINED), null);

            // A count query returns a single row; if the cursor has no row at all, the method
            // falls through to false.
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
     * Writes only PLAY_ICON_FILE_NAME, on rows matched by PLAY_ICON_LINK. If no row
     * matches, nothing changes and no error is raised.
     */
    public void update(final SourceLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        try {
            // execSQL returns nothing, so the caller cannot learn how many rows changed.
            db.execSQL(sessionFactory.update(Tables.PLAY_ICON)
                    .set(Tables.PLAY_ICON.PLAY_ICON_FILE_NAME, entity.getValue())
                    .where(Tables.PLAY_ICON.PLAY_ICON_LINK.eq(entity.getLabel()))
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Same count check as containsEntry, but it matches on PLAY_ICON_FILE_NAME instead of
     * PLAY_ICON_LINK.
     */
    public boolean containsKey(final String label) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectCount()
                    .from(Tables.PLAY_ICON)
                    .where(new Condition[]{Tables.PLAY_ICON.PLAY_ICON_FILE_NAME.eq(label)})
                    .getSQL(ParamType.INLINED), null);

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
     * Deletes every row matching link on PLAY_ICON_LINK; a missing key is not an error.
     */
    public void deleteByKey(final String link) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            db.execSQL(sessionFactory.deleteFrom(Tables.PLAY_ICON)
                    .where(Tables.PLAY_ICON.PLAY_ICON_LINK.eq(link))
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Writes only PLAY_ICON_LINK and PLAY_ICON_FILE_NAME; the ID read in readRow is never set here.
     */
    public void insert(final SourceLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            // Nothing here checks for an existing row with the same link, so repeated calls can
            // add rows sharing a link unless a table constraint rejects them.
            db.execSQL(sessionFactory.insertInto(Tables.PLAY_ICON,
                    Tables.PLAY_ICON.PLAY_ICON_LINK, Tables.PLAY_ICON.PLAY_ICON_FILE_NAME)
                    .values(entity.getLabel(), entity.getValue())
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

}
