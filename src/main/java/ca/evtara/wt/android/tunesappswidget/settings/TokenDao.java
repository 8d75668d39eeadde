package ca.evtara.wt.android.tunesappswidget.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.e;
import org.a.af;
import org.a.b.d;

/**
 * Token rows stored in columns c and d. Every public method opens the database and closes it in
 * finally, so nothing stays open between calls.
 */
public class TokenDao {

    private final DatabaseOpener dbHelper;

    private final Context context;

    private final af sql;

    /**
     * Creates a new instance of TokenDao
     *
     * @param context the context used to open the database.
     */
    public TokenDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseOpener();
        this.sql = DatabaseOpener.createSessionFactory();
    }

    /**
     * The do-while reads the current row before advancing, so callers must first confirm
     * moveToFirst succeeded.
     */
    private List<e> readAll(Cursor cursor) {
        List<e> result = new ArrayList<>();
        do {
            result.add(readRow(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    private e readRow(Cursor cursor) {
        e result = new e();
        // The Integer.valueOf call picks the overload of a taking the id, distinct from the String
        // overload below. Column c feeds a and column d feeds b, which matches how insert and
        // update write a() and b().
        result.a(Integer.valueOf(CursorHelper.readInt(cursor, org.a.a.c.e_3.b_5)));
        result.b(CursorHelper.readString(cursor, org.a.a.c.e_3.d));
        result.a(CursorHelper.readString(cursor, org.a.a.c.e_3.c));
        return result;
    }

    public List<e> getAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.a(org.a.a.c.e_3).a(d.INLINED);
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
        // An empty table yields an empty list, never null.
        return Collections.emptyList();
    }

    public e findByKey(String key) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.a(org.a.a.c.e_3).a(org.a.a.c.e_3.c.a(key)).a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read. If there is no match, null is returned
                // after the finally block closes the cursor and database.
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

    public boolean exists(e item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // Counts rows whose column c matches item.a(). existsByName matches column d instead.
            String query = this.sql.b().a(org.a.a.c.e_3).a(org.a.a.c.e_3.c.a(item.a())).a(d.INLINED);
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

    public void update(e item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // Writes item.b() to column d for rows selected by column c. A key with no row leaves
            // the table unchanged.
            String query = this.sql.b(org.a.a.c.e_3).a(org.a.a.c.e_3.d, item.b())
                    .a(org.a.a.c.e_3.c.a(item.a())).a(d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public boolean existsByName(String name) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.b().a(org.a.a.c.e_3).a(org.a.a.c.e_3.d.a(name)).a(d.INLINED);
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
            String query = this.sql.d(org.a.a.c.e_3).a(org.a.a.c.e_3.c.a(key)).a(d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public void insert(e item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // The id is not supplied here. Columns c and d take item.a() and item.b() in that
            // order. No existing-key check is made here; exists answers that.
            String query = this.sql.a(org.a.a.c.e_3, org.a.a.c.e_3.c, org.a.a.c.e_3.d)
                    .a(item.a(), item.b()).a(d.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }
}
