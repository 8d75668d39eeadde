package ca.evtara.wt.android.tunesappswidget.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renbetix.model.ChannelLabel;
import org.a.a.Tables;
import org.jooq.conf.ParamType;
import org.jooq.DSLContext;

/**
 * Key/value rows stored in LOGO_BACKGROUND_IMAGE_LINK and LOGO_BACKGROUND_IMAGE_FILE_NAME. Each
 * public method opens and closes its own database connection.
 */
public class KeyValueDao {

    private final DatabaseOpener dbHelper;

    private final Context context;

    private final DSLContext sql;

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
    private List<ChannelLabel> readAll(Cursor cursor) {
        List<ChannelLabel> result = new ArrayList<>();
        do {
            result.add(readRow(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    private ChannelLabel readRow(Cursor cursor) {
        ChannelLabel result = new ChannelLabel();
        // The id goes to setId. The link column goes to setLabel and the file name column to
        // setValue. Insert and update write getLabel() to the link and getValue() to the file
        // name, so a row read here matches what was written.
        result.setId(Integer.valueOf(CursorHelper.readInt(cursor, Tables.LOGO_BACKGROUND_IMAGE.ID)));
        result.setValue(CursorHelper.readString(cursor, Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_FILE_NAME));
        result.setLabel(CursorHelper.readString(cursor, Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK));
        return result;
    }

    public List<ChannelLabel> getAll() {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.selectFrom(Tables.LOGO_BACKGROUND_IMAGE).getSQL(ParamType.INLINED);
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

    public ChannelLabel findByKey(String key) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // If several rows share the key, only the first is returned. If none match, the method
            // returns null.
            String query = this.sql.selectFrom(Tables.LOGO_BACKGROUND_IMAGE).where(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK.eq(key)).getSQL(ParamType.INLINED);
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

    public boolean exists(ChannelLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            // Matches the link column against item.getLabel(), the same column findByKey and
            // deleteByKey use. existsByName checks the file name column instead.
            String query = this.sql.selectCount().from(Tables.LOGO_BACKGROUND_IMAGE).where(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK.eq(item.getLabel())).getSQL(ParamType.INLINED);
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

    public void update(ChannelLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // Only the file name is written, and rows are chosen by the link, so the key never changes.
            // A row that is not present is not created; insert does that.
            String query = this.sql.update(Tables.LOGO_BACKGROUND_IMAGE).set(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_FILE_NAME, item.getValue())
                    .where(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK.eq(item.getLabel())).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public boolean existsByName(String name) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        Cursor cursor = null;

        try {
            String query = this.sql.selectCount().from(Tables.LOGO_BACKGROUND_IMAGE).where(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_FILE_NAME.eq(name)).getSQL(ParamType.INLINED);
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
            String query = this.sql.deleteFrom(Tables.LOGO_BACKGROUND_IMAGE).where(Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK.eq(key)).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    public void insert(ChannelLabel item) {
        SQLiteDatabase db = this.dbHelper.openDatabase(this.context);
        try {
            // The id column is left out. The link and file name columns receive item.getLabel() and
            // item.getValue() in that order. This method runs no check for an existing key; exists
            // reports whether one is present.
            String query = this.sql.insertInto(Tables.LOGO_BACKGROUND_IMAGE, Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_LINK, Tables.LOGO_BACKGROUND_IMAGE.LOGO_BACKGROUND_IMAGE_FILE_NAME)
                    .values(item.getLabel(), item.getValue()).getSQL(ParamType.INLINED);
            db.execSQL(query);
        } finally {
            db.close();
        }
    }
}
