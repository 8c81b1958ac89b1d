/*
 * Adds a nullable payment_type text column to CUSTOM_FEE, leaving existing rows NULL and doing no
 * existence check.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddPaymentTypeColumn extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CUSTOM_FEE ADD COLUMN payment_type TEXT;");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
    }

}
