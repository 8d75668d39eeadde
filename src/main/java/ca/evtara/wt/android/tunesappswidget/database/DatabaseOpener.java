/*
 * Supplies a jOOQ SQLite-dialect context used only to render SQL, and opens, creating it if
 * absent, the app-private database file; callers close each handle.
 */
package ca.evtara.wt.android.tunesappswidget.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.jooq.SQLDialect;

public class DatabaseOpener {

    public static DSLContext createSessionFactory() {
        return DSL.using(SQLDialect.SQLITE);
    }

    public SQLiteDatabase openDatabase(final Context context) {
        return context.openOrCreateDatabase("bellTvWidget.db", Context.MODE_PRIVATE, null);
    }

}
