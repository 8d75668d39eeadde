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

import org.a.af;
import org.a.b.d;

/**
 * Each public method opens its own database and closes the cursor and database in finally, so
 * nothing stays open between calls.
 */
public class CoverImageDao {

    private final Context context;
    private final DatabaseOpener dbHelper;
    private final af queryFactory;

    public CoverImageDao(Context context) {
        this.context = context;
        dbHelper = new DatabaseOpener();
        queryFactory = DatabaseOpener.createSessionFactory();
    }

    private List<CoverImage> readList(Cursor cursor) {
        List<CoverImage> images = new ArrayList<CoverImage>();
        do {
            CoverImage image = readCoverImage(cursor);
            images.add(image);
        } while (cursor.moveToNext());
        return images;
    }

    /**
     * Columns map to fields as c image link, d file name, e tablet link and f tablet file name.
     * The inserts, updates and lookups below rely on the same pairs.
     */
    private CoverImage readCoverImage(Cursor cursor) {
        CoverImage image = new CoverImage();
        image.setId(CursorHelper.readInt(cursor, org.a.a.c.b.b_5));
        image.setFileName(CursorHelper.readString(cursor, org.a.a.c.b.d));
        image.setImageLink(CursorHelper.readString(cursor, org.a.a.c.b.c));
        image.setTabletFileName(CursorHelper.readString(cursor, org.a.a.c.b.f));
        image.setTabletImageLink(CursorHelper.readString(cursor, org.a.a.c.b.e));
        return image;
    }

    /**
     * Returns null when no row has this image link. Only the first row is read if several match.
     */
    public CoverImage findByImageLink(String imageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.a(org.a.a.c.b).
                    a(org.a.a.c.b.c.a(imageLink)).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return readCoverImage(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public List<CoverImage> getAll() {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.a(org.a.a.c.b).a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readList(cursor);
            }
            // No rows gives an immutable empty list rather than null.
            return Collections.emptyList();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public void deleteByLinks(List<String> links) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Both conditions are built from the same list, one on the image link column c and one
            // on the tablet link column e.
            String statement = queryFactory.d(org.a.a.c.b).
                    a(org.a.a.c.b.c.a(links)).
                    a(org.a.a.c.b.e.a(links)).
                    a(d.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    public boolean exists(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            // Counts rows using both links of the given object as conditions. Any count above zero
            // means true.
            String query = queryFactory.b().a(org.a.a.c.b).
                    a(org.a.a.c.b.e.a(coverImage.getTabletImageLink())).
                    a(org.a.a.c.b.c.a(coverImage.getImageLink())).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Looks up by tablet link (column e) instead of image link. Returns null when nothing matches.
     */
    public CoverImage findByTabletImageLink(String imageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            String query = queryFactory.a(org.a.a.c.b).
                    a(org.a.a.c.b.e.a(imageLink)).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return readCoverImage(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    public void updateFileName(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Only the file name column changes, and every row with the same image link gets the
            // new name.
            String update = queryFactory.b(org.a.a.c.b).a(org.a.a.c.b.d, coverImage.getFileName()).
                    a(org.a.a.c.b.c.a(coverImage.getImageLink())).
                    a(d.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    public void updateTabletFileName(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Only the tablet file name changes, and the match is on the tablet link, not the
            // image link.
            String update = queryFactory.b(org.a.a.c.b).a(org.a.a.c.b.f, coverImage.getTabletFileName()).
                    a(org.a.a.c.b.e.a(coverImage.getTabletImageLink())).
                    a(d.INLINED);
            db.execSQL(update);
        } finally {
            db.close();
        }
    }

    public boolean existsByFileName(String fileName) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = null;
        try {
            // The same name is tested against both file-name columns, d and f.
            String query = queryFactory.b().a(org.a.a.c.b).
                    a(org.a.a.c.b.d.a(fileName)).
                    a(org.a.a.c.b.f.a(fileName)).
                    a(d.INLINED);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) return CursorHelper.readCount(cursor) > 0;
            return false;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Inserts a new row with both links and both file names.
    public void updateLinks(CoverImage coverImage) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Columns and values pair by position: c takes the image link, e the tablet link, d
            // the file name and f the tablet file name. Both lists must be reordered together or
            // fields land in the wrong columns.
            String statement = queryFactory.a(org.a.a.c.b,
                            org.a.a.c.b.c,
                            org.a.a.c.b.e,
                            org.a.a.c.b.d,
                            org.a.a.c.b.f).
                    a(coverImage.getImageLink(),
                            coverImage.getTabletImageLink(),
                            coverImage.getFileName(),
                            coverImage.getTabletFileName()).
                    a(d.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    public void deleteByImageLink(String oldImageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Deletes every row whose image link equals the value. Rows matched only by tablet
            // link are left alone.
            String statement = queryFactory.d(org.a.a.c.b).a(org.a.a.c.b.c.a(oldImageLink)).
                    a(d.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }

    public void deleteByTabletImageLink(String oldImageLink) {
        SQLiteDatabase db = dbHelper.openDatabase(context);
        try {
            // Deletes by the tablet link column e only. Image link matches are left alone.
            String statement = queryFactory.d(org.a.a.c.b).a(org.a.a.c.b.e.a(oldImageLink)).
                    a(d.INLINED);
            db.execSQL(statement);
        } finally {
            db.close();
        }
    }
}
