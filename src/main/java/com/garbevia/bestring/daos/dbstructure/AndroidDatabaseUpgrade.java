/*
 * Subclasses supply the table and trigger changes of one step. upgrade runs them in that order, so
 * the triggers can use the tables and columns the same step adds. columnExists lets a step check
 * for a column before adding it.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the schema after its first version. The open helper runs each step once, tables
 * first and then triggers, in the order of its list.
 */
public abstract class AndroidDatabaseUpgrade {

    public void upgrade(SQLiteDatabase db) {
        upgradeTables(db);
        upgradeTriggers(db);
    }

    protected abstract void upgradeTables(SQLiteDatabase db);

    protected abstract void upgradeTriggers(SQLiteDatabase db);

    protected boolean columnExists(SQLiteDatabase db, String table, String column) {
        // PRAGMA takes no bound values; the table name is one of the schema's own constants.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                // Names are compared without case, as SQLite treats column names.
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
