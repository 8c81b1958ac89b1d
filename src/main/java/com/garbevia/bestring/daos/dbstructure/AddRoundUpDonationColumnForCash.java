/*
 * Adds cash_round_up_donation_enabled to MENU_TENDER_TYPES as a not-null flag defaulting to 0,
 * without checking whether it already exists.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddRoundUpDonationColumnForCash extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN cash_round_up_donation_enabled integer not null default 0");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
