/*
 * Stores GenreLabel objects in the PANEL_IMAGE table, keyed by the link column with the file name
 * column as the value. Every public method is self-contained: it opens a fresh handle from
 * DatabaseOpener, renders one jOOQ statement as literal SQL, executes it through SQLiteDatabase,
 * and closes the cursor and handle in finally even when an exception escapes. Because nothing
 * stays open between calls, no call order is required.
 */
package ca.evtara.wt.android.tunesappswidget.feed2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.GenreLabel;
import org.a.a.Tables;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;
import org.jooq.Condition;

public class FeedDao {

    private final DatabaseOpener opener;
    /**
     * Has no connection of its own; it only turns jOOQ queries into SQL text for the per-call
     * handle.
     */
    private final DSLContext sessionFactory;
    private final Context context;

    public FeedDao(final Context context) {
        this.context = context;
        opener = new DatabaseOpener();
        sessionFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Assumes the caller has already moved to a first row, which is why the loop is a do-while;
     * with two rows it adds the first, advances, adds the second, and ends when moveToNext reports
     * no more rows.
     */
    private List<GenreLabel> readList(final Cursor cursor) {
        final List<GenreLabel> entities = new ArrayList<GenreLabel>();
        do {
            entities.add(readRow(cursor));
        } while (cursor.moveToNext());
        return entities;
    }

    /**
     * Reads the current row into a new GenreLabel, putting the link in label and the file name in
     * value; insert and update use the same pairing in reverse.
     */
    private GenreLabel readRow(final Cursor cursor) {
        final GenreLabel entity = new GenreLabel();

        entity.setId(CursorHelper.readInt(cursor, Tables.PANEL_IMAGE.ID));
        entity.setValue(CursorHelper.readString(cursor, Tables.PANEL_IMAGE.PANEL_IMAGE_FILE_NAME));
        entity.setLabel(CursorHelper.readString(cursor, Tables.PANEL_IMAGE.PANEL_IMAGE_LINK));

        return entity;
    }

    public List<GenreLabel> getAll() {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            // rawQuery gets null selection arguments because every value is already written into
            // the SQL text.
            cursor = db.rawQuery(sessionFactory.selectFrom(Tables.PANEL_IMAGE)
                    .getSQL(ParamType.INLINED), null);

            // On an empty table moveToFirst fails and the method returns an empty list rather than
            // calling readList on a cursor with no row.
            if (cursor != null && cursor.moveToFirst()) {
                return readList(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        // Collections.emptyList is immutable, so callers must not add to the result on this path,
        // while the non-empty path returns a modifiable ArrayList.
        return Collections.<GenreLabel>emptyList();
    }

    /**
     * Looks up by link and maps only the first match; several rows with the same link still yield
     * one object, and no match yields null.
     */
    public GenreLabel findByKey(final String link) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectFrom(Tables.PANEL_IMAGE)
                    .where(new Condition[]{Tables.PANEL_IMAGE.PANEL_IMAGE_LINK.eq(link)})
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
     * Counts rows whose Tables.PANEL_IMAGE.PANEL_IMAGE_LINK column matches
     * entity.getLabel(); any count of one or more gives true.
     */
    public boolean containsEntry(final GenreLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectCount()
                    .from(Tables.PANEL_IMAGE)
                    .where(new Condition[]{Tables.PANEL_IMAGE.PANEL_IMAGE_LINK.eq(entity.getLabel())})
                    .getSQL(ParamType.INLINED), null);

            // The count arrives as the single row of the result; reaching the false below means
            // the cursor had no row at all.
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
     * Writes only PANEL_IMAGE_FILE_NAME, on rows matched by PANEL_IMAGE_LINK. If no row
     * matches, nothing changes and no error is raised.
     */
    public void update(final GenreLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);
        try {
            // The update reports nothing back, so a caller that needs to know whether a row was
            // touched must check containsEntry first.
            db.execSQL(sessionFactory.update(Tables.PANEL_IMAGE)
                    .set(Tables.PANEL_IMAGE.PANEL_IMAGE_FILE_NAME, entity.getValue())
                    .where(Tables.PANEL_IMAGE.PANEL_IMAGE_LINK.eq(entity.getLabel()))
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Same count check as containsEntry, but it matches on PANEL_IMAGE_FILE_NAME instead of
     * PANEL_IMAGE_LINK.
     */
    public boolean containsKey(final String label) {
        final SQLiteDatabase db = opener.openDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sessionFactory.selectCount()
                    .from(Tables.PANEL_IMAGE)
                    .where(new Condition[]{Tables.PANEL_IMAGE.PANEL_IMAGE_FILE_NAME.eq(label)})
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
     * Deletes every row matching link on PANEL_IMAGE_LINK; a missing key is not an error.
     */
    public void deleteByKey(final String link) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            db.execSQL(sessionFactory.deleteFrom(Tables.PANEL_IMAGE)
                    .where(Tables.PANEL_IMAGE.PANEL_IMAGE_LINK.eq(link))
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

    /**
     * Writes only PANEL_IMAGE_LINK and PANEL_IMAGE_FILE_NAME; the ID read in readRow is never set here.
     */
    public void insert(final GenreLabel entity) {
        final SQLiteDatabase db = opener.openDatabase(context);

        try {
            // No uniqueness check precedes the insert, so two calls with the same link can leave
            // two rows unless the table itself forbids it; findByKey would then return just one of
            // them.
            db.execSQL(sessionFactory.insertInto(Tables.PANEL_IMAGE,
                    Tables.PANEL_IMAGE.PANEL_IMAGE_LINK, Tables.PANEL_IMAGE.PANEL_IMAGE_FILE_NAME)
                    .values(entity.getLabel(), entity.getValue())
                    .getSQL(ParamType.INLINED));
        } finally {
            db.close();
        }
    }

}
