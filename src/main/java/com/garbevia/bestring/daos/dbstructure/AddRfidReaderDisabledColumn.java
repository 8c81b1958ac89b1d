/*
 * Adds rfid_reader_disabled to MENU_TENDER_TYPES as a required integer flag. Existing rows default
 * to 0, and there is no existence check.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddRfidReaderDisabledColumn extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN rfid_reader_disabled integer not null default 0");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
