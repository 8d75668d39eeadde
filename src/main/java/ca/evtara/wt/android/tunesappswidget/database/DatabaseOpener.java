package ca.evtara.wt.android.tunesappswidget.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.a.af;
import org.a.d.am;
import org.a.fk;

public class DatabaseOpener {

    /**
     * Returns a new object on every call, so each DAO holds its own.
     */
    public static af createSessionFactory() {
        return am.a(fk.SQLITE);
    }

    /**
     * Creates the file on first use. Each call returns a separate handle that the caller closes.
     */
    public SQLiteDatabase openDatabase(final Context context) {
        return context.openOrCreateDatabase("bellTvWidget.db", Context.MODE_PRIVATE, null);
    }

}
