/*
 * Adds a percentage double and an amount_type integer to SPONSOR_LOADED_FUNDS_PROMOTIONS, both not
 * null with default 0 and without existence checks.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddSponsorLoadedFundsPromotionAmountType extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN percentage double not null default 0");
        db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN amount_type integer not null default 0");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
    }

}
