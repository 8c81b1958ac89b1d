/*
 * Adds four columns to GIFT_WITH_PURCHASE_PROMOTIONS. Each column is added only when columnExists
 * does not report it, so rerunning adds just the missing ones.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddGiftProductIdsColumn extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // The JSON-style empty-array default '[]' and the integer default 0 fill existing rows so
        // they meet the not null rules.
        if (!columnExists(db, "GIFT_WITH_PURCHASE_PROMOTIONS", "gift_product_ids")) {
            db.execSQL("ALTER TABLE GIFT_WITH_PURCHASE_PROMOTIONS ADD COLUMN gift_product_ids text not null default '[]';");
        }
        if (!columnExists(db, "GIFT_WITH_PURCHASE_PROMOTIONS", "product_group_ids")) {
            db.execSQL("ALTER TABLE GIFT_WITH_PURCHASE_PROMOTIONS ADD COLUMN product_group_ids text not null default '[]';");
        }
        if (!columnExists(db, "GIFT_WITH_PURCHASE_PROMOTIONS", "qualifying_trigger_type")) {
            db.execSQL("ALTER TABLE GIFT_WITH_PURCHASE_PROMOTIONS ADD COLUMN qualifying_trigger_type integer not null default 0;");
        }
        if (!columnExists(db, "GIFT_WITH_PURCHASE_PROMOTIONS", "minimum_quantity")) {
            db.execSQL("ALTER TABLE GIFT_WITH_PURCHASE_PROMOTIONS ADD COLUMN minimum_quantity integer not null default 0;");
        }
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }

}
