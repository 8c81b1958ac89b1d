/*
 * Adds a card_type_string text column to SPONSOR_LOADED_FUNDS_PROMOTIONS. The empty-string default
 * lets existing rows meet the not null rule, and the columnExists check skips the change when the
 * column is already present.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddCardTypeStringToSponsorLoadedFundsPromotion extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        if (!columnExists(db, "SPONSOR_LOADED_FUNDS_PROMOTIONS", "card_type_string")) {
            db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN card_type_string text not null default ''");
        }
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }
}
