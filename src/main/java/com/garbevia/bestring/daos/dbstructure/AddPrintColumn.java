/*
 * Adds nullable bar_printer_copies and kitchen_printer_copies integer columns to
 * MENU_RECEIPT_OPTIONS. Existing rows get NULL rather than a copy count.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddPrintColumn extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE MENU_RECEIPT_OPTIONS ADD COLUMN bar_printer_copies INTEGER;");
        db.execSQL("ALTER TABLE MENU_RECEIPT_OPTIONS ADD COLUMN kitchen_printer_copies INTEGER;");

    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
    }

}
