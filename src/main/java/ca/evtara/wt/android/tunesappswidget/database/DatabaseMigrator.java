/*
 * Brings the app's SQLite schema up to date by running SQL scripts stored under the db/migration
 * assets folder. migrate opens one handle, probes the schema, and for each step whose marker is
 * missing (the feed table, then the deeplink, wifi_conn and provider columns of feed) runs the
 * script whose file name begins with V1, V2, V3 or V4. Scripts are split into statements at lines
 * ending in a semicolon, and a failing statement is logged and skipped, so a script can end up
 * partly applied.
 */
package ca.evtara.wt.android.tunesappswidget.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseMigrator {

    private final DatabaseOpener opener;
    private final Context context;

    public DatabaseMigrator(final Context context) {
        this.context = context;
        opener = new DatabaseOpener();
    }

    /**
     * Returns a reader for the first listed asset whose name begins with the given prefix, such as
     * V2 matching a file named V2_something.sql; the caller closes it. When nothing matches, an
     * IOException is thrown, which runMigration logs.
     */
    private BufferedReader openMigrationFile(final String filename)
            throws IOException {
        InputStream stream = null;
        final AssetManager assetManager = context.getAssets();

        for (final String file : assetManager.list("db/migration")) {
            if (file.startsWith(filename)) {
                stream = assetManager.open("db/migration/" + file);
                return new BufferedReader(new InputStreamReader(stream));
            }
        }

        throw new IOException("Failed to find file, please verify migration version '" + filename + "' exists");
    }

    // Statements may span several lines; each one ends with a line ending in ';'
    private void runScript(SQLiteDatabase db, BufferedReader reader)
            throws IOException {
        String line;
        StringBuilder builder = new StringBuilder();

        // Lines accumulate with newline separators until one ends with ';'; that buffer then runs
        // as one statement and a fresh buffer starts, so text after the last semicolon is never
        // executed.
        while ((line = reader.readLine()) != null) {
            builder = builder.append(line).append("\n");
            if (line.endsWith(";")) {
                executeStatement(db, builder.toString());
                builder = new StringBuilder();
            }
        }
    }

    private void runMigration(SQLiteDatabase db, final String filename) {
        // An empty name skips the step without touching the database.
        if (TextUtils.isEmpty(filename)) {
            Logger.logWarning("Migration filename is empty, so cannot perform migration");
            return;
        }

        Logger.logDebug("Migration Script found. Executing...");
        BufferedReader reader = null;

        try {
            reader = openMigrationFile(filename);
            runScript(db, reader);
        } catch (IOException e) {
            Logger.logError("Failed load migration files because " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logError("Failed to close buffered reader " + e.getMessage());
                }
            }
        }
    }

    /**
     * The limit 0 query returns no rows, but the cursor still exposes the table's column names,
     * which is all getColumnIndex needs; -1 means the column is absent.
     */
    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + table + " limit 0", null);
            if (cursor != null && cursor.getColumnIndex(column) != -1) {
                Logger.logDebug("Table '" + table + "' contains column '" + column + "'");
                return true;
            } else {
                Logger.logDebug("Table '" + table + "' does not contain column '" + column + "'");
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    private void executeStatement(SQLiteDatabase db, final String sql) {
        try {
            Logger.logDebug("Executing sql statement: '" + sql + "'");
            // Catching the SQLException here lets the rest of the script carry on after one
            // statement fails.
            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.logError("Failed to apply migration '" + sql + "', continuing migration...");
        }
    }

    private boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = null;

        try {
            // The table name goes in as a bound argument, and any matching row in sqlite_master
            // means the table exists.
            cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
            if (cursor != null && cursor.getCount() > 0) {
                Logger.logDebug("Table '" + table + "' exists");
                return true;
            } else {
                Logger.logDebug("Table '" + table + "' does not exist");
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    public void migrate() {
        Logger.logDebug("Migrating database");
        SQLiteDatabase db = opener.openDatabase(context);

        if (!tableExists(db, "feed")) {
            Logger.logDebug("Applying V1 migration");
            runMigration(db, "V1");
        }

        // Each check runs after the scripts above have been applied, so it sees any columns they
        // added; a step is skipped whenever its column already exists, so once every marker is
        // present a call runs no scripts.
        if (!hasColumn(db, "feed", "deeplink")) {
            Logger.logDebug("Applying V2 migration");
            runMigration(db, "V2");
        }

        if (!hasColumn(db, "feed", "wifi_conn")) {
            Logger.logDebug("Applying V3 migration");
            runMigration(db, "V3");
        }
        
        if (!hasColumn(db, "feed", "provider")) {
            Logger.logDebug("Applying V4 migration");
            runMigration(db, "V4");
        }

        db.close();
        Logger.logDebug("Finishes migrating database");
    }

}
