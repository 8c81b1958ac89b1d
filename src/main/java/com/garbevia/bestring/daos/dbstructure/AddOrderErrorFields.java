/*
 * Adds nullable error_type and error_message text columns to BATCHED_ORDER, VOIDED_ORDER and
 * HISTORICAL_ORDER. VoidedOrderDao reads and writes these columns for voided orders.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddOrderErrorFields extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // Add error fields to orders
        String[] orderTableNames = new String[] { "BATCHED_ORDER", "VOIDED_ORDER", "HISTORICAL_ORDER"};
        // Each of the three tables gets both columns. There is no existence check, so any table
        // that already has one of them makes the upgrade fail at that statement.
        for (String orderTableName : orderTableNames) {
            db.execSQL("ALTER TABLE " + orderTableName + " ADD COLUMN error_type" + " TEXT");
            db.execSQL("ALTER TABLE " + orderTableName + " ADD COLUMN error_message" + " TEXT");
        }
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
