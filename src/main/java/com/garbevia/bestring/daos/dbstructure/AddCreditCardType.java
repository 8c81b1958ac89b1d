/*
 * Adds a nullable type text column to CREDIT_CARD and a nullable first_six text column to
 * CASHLESS_TAG_OPEN_LOOP. Existing rows get NULL, and there is no existence check.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddCreditCardType extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CREDIT_CARD ADD COLUMN type text default null");
        db.execSQL("ALTER TABLE CASHLESS_TAG_OPEN_LOOP ADD COLUMN first_six text default null");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
