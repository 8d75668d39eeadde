package ca.evtara.wt.android.tunesappswidget.dao.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.a.af;
import org.a.b.d;

/**
 * Each public method opens its own database, runs one statement, and closes the cursor and
 * database before returning. No connection is held between calls.
 */
public class ItemDao {

    private final Context context;
    private final DatabaseOpener dbHelper;
    private final af queryFactory;

    public ItemDao(Context context) {
        this.context = context;
        dbHelper = new DatabaseOpener();
        queryFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * The cursor must already sit on its first row, because the do-while reads that row before
     * advancing. getAll calls this only after moveToFirst has succeeded, so an empty cursor never
     * reaches here.
     */
    private List<org.a.a.a.a.a> readList(Cursor cursor) {
        List<org.a.a.a.a.a> images = new ArrayList<org.a.a.a.a.a>();
        do {
            org.a.a.a.a.a image = readItem(cursor);
            images.add(image);
        } while (cursor.moveToNext());
        return images;
    }

    /**
     * Reads the current row without moving the cursor. a(int) and a(String) are separate overloads
     * chosen by argument type, so changing a value's type changes which one is called.
     */
    private org.a.a.a.a.a readItem(Cursor cursor) {
        org.a.a.a.a.a image = new org.a.a.a.a.a();
        image.a(CursorHelper.readInt(cursor, org.a.a.c.a.b_5));
        image.b(CursorHelper.readString(cursor, org.a.a.c.a.d));
        image.a(CursorHelper.readString(cursor, org.a.a.c.a.c));
        return image;
    }

    public List<org.a.a.a.a.a> getAll() {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.a(org.a.a.c.a).a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readList(cursor);
            }
            // No rows gives an immutable empty list, not null, so callers must not add to it.
            return Collections.emptyList();
        } finally {
            // The cursor is closed before the database, and this also runs when reading throws.
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public org.a.a.a.a.a findById(String label) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.a(org.a.a.c.a).
                    a(org.a.a.c.a.c.a(label)).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            // Returns null when nothing matches. If several rows match, only the first is read.
            if (cursor != null && cursor.moveToFirst()) return readItem(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public boolean exists(org.a.a.a.a.a image) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.b().a(org.a.a.c.a).
                    a(org.a.a.c.a.c.a(image.a())).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Reads the count from the first row, and any count above zero means true.
                return CursorHelper.readCount(cursor) > 0;
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public void updateValue(org.a.a.a.a.a image) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            String update = queryFactory.b(org.a.a.c.a).a(org.a.a.c.a.d, image.b()).
                    a(org.a.a.c.a.c.a(image.a())).
                    a(d.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    public boolean existsByName(String name) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.b().a(org.a.a.c.a).
                    a(org.a.a.c.a.d.a(name)).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Inserts a new row with the label and value.
    public void updateFields(org.a.a.a.a.a banner) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Columns and values pair by position: c gets a() and d gets b(). This is the same
            // pairing readItem uses, so reordering either list swaps the fields.
            String statement = queryFactory.a(org.a.a.c.a,
                            org.a.a.c.a.c,
                            org.a.a.c.a.d).
                    a(banner.a(),
                            banner.b()).
                    a(d.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }
}
