/*
 * Adds payment_type and application_type to SPONSOR_LOADED_FUNDS_PROMOTIONS, and adds percentage
 * and amount_type first if they are still missing.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddSponsorLoadedFundsPromotionPaymentType extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // These guards skip percentage and amount_type when
        // AddSponsorLoadedFundsPromotionAmountType has already added them, so those two statements
        // do not fail on a duplicate column.
        if (!columnExists(db, "SPONSOR_LOADED_FUNDS_PROMOTIONS", "percentage")) {
            db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN percentage double not null default 0");
        }
        if (!columnExists(db, "SPONSOR_LOADED_FUNDS_PROMOTIONS", "amount_type")) {
            db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN amount_type integer not null default 0");
        }
        // These two columns are added without a check, so a second run of this upgrade fails here.
        db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN payment_type text not null default ''");
        db.execSQL("ALTER TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS ADD COLUMN application_type integer not null default 0");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
    }

}
