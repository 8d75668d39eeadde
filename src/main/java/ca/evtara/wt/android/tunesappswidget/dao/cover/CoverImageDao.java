/*
 * Reads and writes rows of the cover image table, where each row holds an image link and file name
 * plus a tablet image link and file name. Every public method opens the database through
 * DatabaseOpener and renders its SQL with the jOOQ DSLContext, with values inlined as literals. It
 * runs that SQL with rawQuery or execSQL, then closes the cursor and database in a finally block.
 * Lookups go by either link column and existence checks use a COUNT query. Each update method
 * changes one file name, keyed on the matching link column.
 */
package ca.evtara.wt.android.tunesappswidget.dao.cover;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.evtara.wt.android.tunesappswidget.database.CursorHelper;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseOpener;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.a.a.Tables;
import org.jooq.DSLContext;
import org.jooq.conf.ParamType;

public class CoverImageDao {

    private final Context context;
    /**
     * Used only to open a database handle per call, so no handle stays open between methods.
     */
    private final DatabaseOpener dbHelper;
    private final DSLContext queryFactory;

    public CoverImageDao(Context context) {
        this.context = context;
        dbHelper = new DatabaseOpener();
        // The DSLContext here only renders SQL strings; the Android SQLiteDatabase runs them, not
        // jOOQ.
        queryFactory = DatabaseOpener.createSessionFactory();
    }

    /**
     * Reads the current row before advancing, so the cursor must already sit on its first row.
     * getAll ensures this with moveToFirst before calling in.
     */
    private List<CoverImage> readList(Cursor cursor) {
        List<CoverImage> images = new ArrayList<CoverImage>();
        do {
            CoverImage image = readCoverImage(cursor);
            images.add(image);
        } while (cursor.moveToNext());
        return images;
    }

    /**
     * Each column maps to the field of the same name, e.g. TABLET_FILE_NAME to tabletFileName.
     * The inserts, updates and lookups below rely on the same pairs.
     */
    private CoverImage readCoverImage(Cursor cursor) {
        CoverImage image = new CoverImage();
        image.setId(CursorHelper.readInt(cursor, Tables.COVER_IMAGE.ID));
        image.setFileName(CursorHelper.readString(cursor, Tables.COVER_IMAGE.FILE_NAME));
        image.setImageLink(CursorHelper.readString(cursor, Tables.COVER_IMAGE.IMAGE_LINK));
        image.setTabletFileName(CursorHelper.readString(cursor, Tables.COVER_IMAGE.TABLET_FILE_NAME));
        image.setTabletImageLink(CursorHelper.readString(cursor, Tables.COVER_IMAGE.TABLET_IMAGE_LINK));
        return image;
    }

    /**
     * Returns the first row whose IMAGE_LINK equals the argument, or null. If several rows share
     * the link, only the first one the query yields is read.
     */
    public CoverImage findByImageLink(String imageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            // ParamType.INLINED writes the link into the SQL text as a literal, which is why
            // rawQuery gets no bind arguments.
            String query = queryFactory.selectFrom(Tables.COVER_IMAGE).
                    where(Tables.COVER_IMAGE.IMAGE_LINK.eq(imageLink)).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return readCoverImage(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Returns an immutable empty list when the table has no rows, but a new ArrayList otherwise.
     * Callers can only add to the result in the non-empty case.
     */
    public List<CoverImage> getAll() {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectFrom(Tables.COVER_IMAGE).getSQL(ParamType.INLINED);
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
     * Keeps rows whose image link or tablet image link appears in links and deletes the rest. With
     * links [x], a row (x, y) stays because IMAGE_LINK is in the list, while a row (p, q) is
     * deleted because neither column matches.
     */
    public void deleteByLinks(List<String> links) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Both conditions are built from the same list, one on IMAGE_LINK and one on
            // TABLET_IMAGE_LINK.
            String statement = queryFactory.deleteFrom(Tables.COVER_IMAGE).
                    where(Tables.COVER_IMAGE.IMAGE_LINK.notIn(links)).
                    and(Tables.COVER_IMAGE.TABLET_IMAGE_LINK.notIn(links)).
                    getSQL(ParamType.INLINED);
            // Under SQL rules, a NULL in either link column makes that row's condition NULL or
            // false, so such a row is not deleted.
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    /**
     * True only when a single row matches both links of the given image together; a row matching
     * just one of them does not count.
     */
    public boolean exists(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectCount().from(Tables.COVER_IMAGE).
                    where(Tables.COVER_IMAGE.TABLET_IMAGE_LINK.eq(coverImage.getTabletImageLink())).
                    and(Tables.COVER_IMAGE.IMAGE_LINK.eq(coverImage.getImageLink())).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            // The count query yields one row, and readCount reads its value; any count above zero
            // means the image is present.
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Looks up by TABLET_IMAGE_LINK instead of IMAGE_LINK. Returns null when nothing matches.
     */
    public CoverImage findByTabletImageLink(String imageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.selectFrom(Tables.COVER_IMAGE).
                    where(Tables.COVER_IMAGE.TABLET_IMAGE_LINK.eq(imageLink)).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return readCoverImage(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Sets FILE_NAME on every row whose IMAGE_LINK equals the image's link, leaving the id and
     * tablet columns unchanged. When no row matches, nothing changes and no row is added.
     */
    public void updateFileName(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            String update = queryFactory.update(Tables.COVER_IMAGE).set(Tables.COVER_IMAGE.FILE_NAME, coverImage.getFileName()).
                    where(Tables.COVER_IMAGE.IMAGE_LINK.eq(coverImage.getImageLink())).
                    getSQL(ParamType.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    /**
     * Counterpart of updateFileName for the tablet columns: it sets TABLET_FILE_NAME on rows keyed
     * by TABLET_IMAGE_LINK and touches neither IMAGE_LINK nor FILE_NAME.
     */
    public void updateTabletFileName(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            String update = queryFactory.update(Tables.COVER_IMAGE).set(Tables.COVER_IMAGE.TABLET_FILE_NAME, coverImage.getTabletFileName()).
                    where(Tables.COVER_IMAGE.TABLET_IMAGE_LINK.eq(coverImage.getTabletImageLink())).
                    getSQL(ParamType.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    /**
     * True when the name is in use by any row in either file-name column. This lets one check
     * cover both kinds of stored file.
     */
    public boolean existsByFileName(String fileName) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            // The same name is tested against both file-name columns, FILE_NAME or
            // TABLET_FILE_NAME.
            String query = queryFactory.selectCount().from(Tables.COVER_IMAGE).
                    where(Tables.COVER_IMAGE.FILE_NAME.eq(fileName)).
                    or(Tables.COVER_IMAGE.TABLET_FILE_NAME.eq(fileName)).
                    getSQL(ParamType.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Inserts a new row with both links and both file names.
    public void insert(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Columns and values pair by position, each column taking the field of the same name.
            // Both lists must be reordered together or fields land in the wrong columns.
            String statement = queryFactory.insertInto(Tables.COVER_IMAGE,
                            Tables.COVER_IMAGE.IMAGE_LINK,
                            Tables.COVER_IMAGE.TABLET_IMAGE_LINK,
                            Tables.COVER_IMAGE.FILE_NAME,
                            Tables.COVER_IMAGE.TABLET_FILE_NAME).
                    values(coverImage.getImageLink(),
                            coverImage.getTabletImageLink(),
                            coverImage.getFileName(),
                            coverImage.getTabletFileName()).
                    getSQL(ParamType.INLINED);
            // ID is not among the inserted columns, so its value comes from the table definition.
            // The method does not check for an existing row with the same links.
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    /**
     * Removes every row with that image link, whatever its tablet link.
     */
    public void deleteByImageLink(String oldImageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            String statement = queryFactory.deleteFrom(Tables.COVER_IMAGE).where(Tables.COVER_IMAGE.IMAGE_LINK.eq(oldImageLink)).
                    getSQL(ParamType.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    public void deleteByTabletImageLink(String oldImageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Deletes by TABLET_IMAGE_LINK only. Image link matches are left alone.
            String statement = queryFactory.deleteFrom(Tables.COVER_IMAGE).where(Tables.COVER_IMAGE.TABLET_IMAGE_LINK.eq(oldImageLink)).
                    getSQL(ParamType.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }
}
