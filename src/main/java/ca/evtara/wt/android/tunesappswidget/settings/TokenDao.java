package ca.evtara.wt.android.tunesappswidget.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.RegionLabel;
import org.a.a.Tables;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;

/**
 * Token rows stored in LOGO_LINK and LOGO_FILE_NAME. Every public method opens the database and
 * closes it in finally, so nothing stays open between calls.
 */
public class TokenDao {

    private final DatabaseOpener dbHelper;

    private final Context context;

    private final DSLContext sql;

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
    private List<RegionLabel> readAll(Cursor cursor) {
        List<RegionLabel> result = new ArrayList<>();
        do {
            result.add(readRow(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    private RegionLabel readRow(Cursor cursor) {
        RegionLabel result = new RegionLabel();
        // The id goes to setId. LOGO_LINK feeds setLabel and LOGO_FILE_NAME feeds setValue, which
        // matches how insert and update write getLabel() and getValue().
        result.setId(Integer.valueOf(CursorHelper.readInt(cursor, Tables.LOGO_ICON.ID)));
        result.setValue(CursorHelper.readString(cursor, Tables.LOGO_ICON.LOGO_FILE_NAME));
        result.setLabel(CursorHelper.readString(cursor, Tables.LOGO_ICON.LOGO_LINK));
        return result;
    }

    public List<RegionLabel> getAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.selectFrom(Tables.LOGO_ICON).getSQL(ParamType.INLINED);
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

    public RegionLabel findByKey(String key) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.selectFrom(Tables.LOGO_ICON).where(Tables.LOGO_ICON.LOGO_LINK.eq(key)).getSQL(ParamType.INLINED);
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

    public boolean exists(RegionLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // Counts rows whose LOGO_LINK matches item.getLabel(). existsByName matches
            // LOGO_FILE_NAME instead.
            String query = this.sql.selectCount().from(Tables.LOGO_ICON).where(Tables.LOGO_ICON.LOGO_LINK.eq(item.getLabel())).getSQL(ParamType.INLINED);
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

    public void update(RegionLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // Writes item.getValue() to LOGO_FILE_NAME for rows selected by LOGO_LINK. A key with no
            // row leaves the table unchanged.
            String query = this.sql.update(Tables.LOGO_ICON).set(Tables.LOGO_ICON.LOGO_FILE_NAME, item.getValue())
                    .where(Tables.LOGO_ICON.LOGO_LINK.eq(item.getLabel())).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public boolean existsByName(String name) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.selectCount().from(Tables.LOGO_ICON).where(Tables.LOGO_ICON.LOGO_FILE_NAME.eq(name)).getSQL(ParamType.INLINED);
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
            String query = this.sql.deleteFrom(Tables.LOGO_ICON).where(Tables.LOGO_ICON.LOGO_LINK.eq(key)).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public void insert(RegionLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // The id is not supplied here. LOGO_LINK and LOGO_FILE_NAME take item.getLabel() and
            // item.getValue() in that order. No existing-key check is made here; exists answers that.
            String query = this.sql.insertInto(Tables.LOGO_ICON, Tables.LOGO_ICON.LOGO_LINK, Tables.LOGO_ICON.LOGO_FILE_NAME)
                    .values(item.getLabel(), item.getValue()).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }
}
