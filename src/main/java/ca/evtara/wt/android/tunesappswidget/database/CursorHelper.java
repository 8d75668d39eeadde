/*
 * Static helpers that read a column of the cursor's current row by name, finding the index from a
 * jOOQ field's name or from the literal count(*) label.
 */
package ca.evtara.wt.android.tunesappswidget.database;

import android.database.Cursor;

import org.jooq.TableField;

public class CursorHelper {

    public static int readCount(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("count(*)"));
    }

	public static String readString(Cursor cursor, TableField column){
		return cursor.getString(cursor.getColumnIndex(column.getName()));
	}
	
	public static int readInt(Cursor cursor, TableField column) {
		return cursor.getInt(cursor.getColumnIndex(column.getName()));
	}

	
}
