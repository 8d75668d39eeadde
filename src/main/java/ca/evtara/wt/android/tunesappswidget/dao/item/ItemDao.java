/*
 * Stores LabelPair values in the banner image table, with the label kept in the link column and
 * the value in the file-name column. Each public method opens the database and renders its SQL
 * with jOOQ using inlined literals. It runs that SQL with rawQuery or execSQL and closes the
 * cursor and database in a finally block. Lookups, the existence check and the value update are
 * keyed on the label. existsByName searches the value column instead.
 */
package ca.evtara.wt.android.tunesappswidget.dao.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.a.a.Tables;
import org.renbetix.model.LabelPair;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;

public class ItemDao {

    private final Context context;
    private final DatabaseOpener dbHelper;
    /**
     * Only renders SQL text; the statements themselves run on the SQLiteDatabase opened per call.
     */
    private final DSLContext queryFactory;

    public ItemDao(Context context) {
        this.context = context;
        dbHelper = new DatabaseOpener();
        queryFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Reads the current row before advancing, so it expects a cursor already on its first row,
     * which getAll ensures with moveToFirst.
     */
    private List<LabelPair> readList(Cursor cursor) {
        List<LabelPair> images = new ArrayList<LabelPair>();
        do {
            LabelPair image = readItem(cursor);
            images.add(image);
        } while (cursor.moveToNext());
        return images;
    }

    /**
     * Reads the current row without moving the cursor. The id goes to setId, the file name to
     * setValue and the link to setLabel.
     */
    private LabelPair readItem(Cursor cursor) {
        LabelPair image = new LabelPair();
        image.setId(CursorHelper.readInt(cursor, Tables.BANNER_IMAGE.ID));
        image.setValue(CursorHelper.readString(cursor, Tables.BANNER_IMAGE.BANNER_IMAGE_FILE_NAME));
        image.setLabel(CursorHelper.readString(cursor, Tables.BANNER_IMAGE.BANNER_IMAGE_LINK));
        return image;
    }

    /**
     * Gives an immutable empty list for an empty table and a new ArrayList otherwise, so the
     * result is only safe to add to in the non-empty case.
     */
    public List<LabelPair> getAll() {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectFrom(Tables.BANNER_IMAGE).getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readList(cursor);
            }
            return Collections.emptyList();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * The key is the label, matched against BANNER_IMAGE_LINK. Returns the first matching row, or
     * null when none matches.
     */
    public LabelPair findByKey(String label) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectFrom(Tables.BANNER_IMAGE).
                    where(Tables.BANNER_IMAGE.BANNER_IMAGE_LINK.eq(label)).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            // Reads only the first row, so with duplicate labels any later rows are ignored.
            if (cursor != null && cursor.moveToFirst()) return readItem(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Only the label is compared, so a pair with the same label but a different value still counts
     * as existing.
     */
    public boolean exists(LabelPair image) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectCount().from(Tables.BANNER_IMAGE).
                    where(Tables.BANNER_IMAGE.BANNER_IMAGE_LINK.eq(image.getLabel())).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return CursorHelper.readCount(cursor) > 0;
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Writes the pair's value into the file-name column of every row whose link equals its label.
     * With no match nothing changes and no row is inserted.
     */
    public void updateValue(LabelPair image) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            String update = queryFactory.update(Tables.BANNER_IMAGE).set(Tables.BANNER_IMAGE.BANNER_IMAGE_FILE_NAME, image.getValue()).
                    where(Tables.BANNER_IMAGE.BANNER_IMAGE_LINK.eq(image.getLabel())).
                    getSQL(ParamType.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    /**
     * Searches the file-name column, the value side of the pair, not the label.
     */
    public boolean existsByName(String name) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectCount().from(Tables.BANNER_IMAGE).
                    where(Tables.BANNER_IMAGE.BANNER_IMAGE_FILE_NAME.eq(name)).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Inserts a new row with the label and value.
    public void insert(LabelPair banner) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Columns and values pair by position: BANNER_IMAGE_LINK gets getLabel() and
            // BANNER_IMAGE_FILE_NAME gets getValue(). This is the same
            // pairing readItem uses, so reordering either list swaps the fields.
            String statement = queryFactory.insertInto(Tables.BANNER_IMAGE,
                            Tables.BANNER_IMAGE.BANNER_IMAGE_LINK,
                            Tables.BANNER_IMAGE.BANNER_IMAGE_FILE_NAME).
                    values(banner.getLabel(),
                            banner.getValue()).
                    getSQL(ParamType.INLINED);
            // ID is not among the inserted columns, so its value comes from the table definition.
            // No existence check is made first, so calling this twice with one label stores two
            // rows unless the table itself rejects the second.
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }
}
