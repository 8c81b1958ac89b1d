/*
 * Adds three nullable text brand columns for the cashless, tip and thank-you screens to
 * LOCATION_GROUP, plus an enable_banner_branding flag.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddScreenBrandColumn extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN cashless_screen_brand TEXT;");
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN tip_screen_brand TEXT;");
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN thank_you_screen_brand TEXT;");
        // SQLite has no separate boolean storage, so BOOLEAN gets numeric affinity and existing
        // rows store 0.
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN enable_banner_branding BOOLEAN DEFAULT 0;");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
    }

}
