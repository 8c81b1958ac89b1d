/*
 * Adds clerk_lock_enabled, defaulting to 0 for existing rows, and a nullable clerk_lock_code to
 * MENU. There is no existence check, so a second run fails on the duplicate column.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddClerkLockColumns extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE MENU ADD COLUMN clerk_lock_enabled integer not null default 0");
        db.execSQL("ALTER TABLE MENU ADD COLUMN clerk_lock_code text");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }
}
