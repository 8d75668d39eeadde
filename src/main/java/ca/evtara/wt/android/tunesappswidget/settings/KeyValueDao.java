package ca.evtara.wt.android.tunesappswidget.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.d;
import org.a.af;

/**
 * Key/value rows stored in columns c and d. Each public method opens and closes its own database
 * connection.
 */
public class KeyValueDao {

    private final DatabaseOpener dbHelper;

    private final Context context;

    private final af sql;

    /**
     * Creates a new instance of KeyValueDao
     *
     * @param context the context used to open the database.
     */
    public KeyValueDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseOpener();
        this.sql = DatabaseOpener.createSessionFactory();
    }

    /**
     * The caller must have moved the cursor to its first row already. The loop reads before
     * advancing, so an empty cursor must not reach here.
     */
    private List<d> readAll(Cursor cursor) {
        List<d> result = new ArrayList<>();
        do {
            result.add(readRow(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    private d readRow(Cursor cursor) {
        d result = new d();
        // Integer.valueOf selects a different overload of a than the String call below. The value
        // from column c goes to a and the value from d goes to b. Insert and update write a() to c
        // and b() to d, so a row read here matches what was written.
        result.a(Integer.valueOf(CursorHelper.readInt(cursor, org.a.a.c.d_3.b_5)));
        result.b(CursorHelper.readString(cursor, org.a.a.c.d_3.d));
        result.a(CursorHelper.readString(cursor, org.a.a.c.d_3.c));
        return result;
    }

    public List<d> getAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.a(org.a.a.c.d_3).a(org.a.b.d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readAll(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // No rows gives an empty list rather than null.
        return Collections.emptyList();
    }

    public d findByKey(String key) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // If several rows share the key, only the first is returned. If none match, the method
            // returns null.
            String query = this.sql.a(org.a.a.c.d_3).a(org.a.a.c.d_3.c.a(key)).a(org.a.b.d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return null;
    }

    public boolean exists(d item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // Matches column c against item.a(), the same column findByKey and deleteByKey use.
            // existsByName checks column d instead.
            String query = this.sql.b().a(org.a.a.c.d_3).a(org.a.a.c.d_3.c.a(item.a())).a(org.a.b.d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = CursorHelper.readCount(cursor);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return false;
    }

    public void update(d item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // Only column d is written, and rows are chosen by column c, so the key never changes.
            // A row that is not present is not created; insert does that.
            String query = this.sql.b(org.a.a.c.d_3).a(org.a.a.c.d_3.d, item.b())
                    .a(org.a.a.c.d_3.c.a(item.a())).a(org.a.b.d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public boolean existsByName(String name) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.b().a(org.a.a.c.d_3).a(org.a.a.c.d_3.d.a(name)).a(org.a.b.d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = CursorHelper.readCount(cursor);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return false;
    }

    public void deleteByKey(String key) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            String query = this.sql.d(org.a.a.c.d_3).a(org.a.a.c.d_3.c.a(key)).a(org.a.b.d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public void insert(d item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // The id column is left out. Columns c and d receive item.a() and item.b() in that
            // order. This method runs no check for an existing key; exists reports whether one is
            // present.
            String query = this.sql.a(org.a.a.c.d_3, org.a.a.c.d_3.c, org.a.a.c.d_3.d)
                    .a(item.a(), item.b()).a(org.a.b.d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }
}
