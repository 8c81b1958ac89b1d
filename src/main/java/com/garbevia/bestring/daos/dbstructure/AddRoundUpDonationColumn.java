/*
 * Adds round-up donation settings: an enable flag plus nullable banner and display-name text on
 * LOCATION_GROUP, and credit-card and cashless enable flags on MENU_TENDER_TYPES.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddRoundUpDonationColumn extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // Every flag is not null with default 0, so existing rows start with the feature off. None
        // of the five statements checks whether its column already exists.
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN round_up_donation_enabled integer not null default 0");
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN round_up_donation_banner text");
        db.execSQL("ALTER TABLE LOCATION_GROUP ADD COLUMN round_up_donation_display_name text");
        db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN credit_card_round_up_donation_enabled integer not null default 0");
        db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN cashless_round_up_donation_enabled integer not null default 0");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
