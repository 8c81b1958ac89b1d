/*
 * Creates MULTI_PRODUCT_DISCOUNT_PROMOTIONS, adds related columns to MENU_TENDER_TYPES, TAB and
 * TAB_PRODUCTS, and rebuilds the delete_location_group trigger to cover the new table. The added
 * columns are guarded by columnExists checks so they are not added twice, and the table uses IF
 * NOT EXISTS.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddMultiProductDiscountPromotions extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // Each promotion must reference a LOCATION_GROUP id. amount is text with default 0,
        // percentage is real, and group_size and redemption_max_count have no default, so every
        // insert must supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS MULTI_PRODUCT_DISCOUNT_PROMOTIONS (" +
                "id integer primary key, " +
                "name text not null, " +
                "status integer not null default 0, " +
                "location_group_id integer not null, " +
                "product_catalog_ids text not null, " +
                "trigger_type integer not null, " +
                "redemption_rule integer not null, " +
                "amount text not null default 0, " +
                "percentage real not null default 0, " +
                "amount_type integer not null, " +
                "payment_type text not null, " +
                "application_type integer not null, " +
                "promotion_images text not null, " +
                "redemption_max_count integer not null, " +
                "group_size integer not null, " +
                "FOREIGN KEY(location_group_id) REFERENCES LOCATION_GROUP(id)" +
                ");");
        // Enable flags default to 0 and allowed-id lists default to an empty string. Existing
        // MENU_TENDER_TYPES rows therefore satisfy not null.
        if (!columnExists(db, "MENU_TENDER_TYPES", "multi_product_discount_enabled")) {
            db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN multi_product_discount_enabled integer not null default 0;");
        }
        if (!columnExists(db, "MENU_TENDER_TYPES", "allowed_multi_product_discount_ids")) {
            db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN allowed_multi_product_discount_ids text not null default '';");
        }
        // Existing tabs get an empty JSON-style array '[]' for their multi-product discount
        // promotions.
        if (!columnExists(db, "TAB", "multi_product_discount_promotions")) {
            db.execSQL("ALTER TABLE TAB ADD COLUMN multi_product_discount_promotions text not null default '[]'");
        }
        // Existing tab products get NULL for group_creation_timestamp, because the default is null
        // and the column allows it.
        if (!columnExists(db, "TAB_PRODUCTS", "group_creation_timestamp")) {
            db.execSQL("ALTER TABLE TAB_PRODUCTS ADD COLUMN group_creation_timestamp integer default null");
        }
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
        // Drop-and-create means the trigger body from whichever upgrade runs last is the one left
        // in place. This body lists eight child tables and does not include
        // GIFT_WITH_PURCHASE_PROMOTIONS.
        db.execSQL("DROP TRIGGER IF EXISTS delete_location_group;");
        db.execSQL("CREATE TRIGGER delete_location_group " +
                "BEFORE DELETE ON LOCATION_GROUP " +
                "BEGIN " +
                " DELETE FROM CASHLESS_TAG WHERE location_group_id = old.id; " +
                " DELETE FROM CLOUD_TAB WHERE location_group_id = old.id; " +
                " DELETE FROM LOADED_FUNDS_SPONSOR WHERE location_group_id = old.id; " +
                " DELETE FROM PROMOTION_COUPON_CONFIG WHERE location_group_id = old.id; " +
                " DELETE FROM ITEM_TOKEN_PROMOTIONS WHERE location_group_id = old.id; " +
                " DELETE FROM CUSTOM_FEE WHERE location_group_id = old.id; " +
                " DELETE FROM SPONSOR_LOADED_FUNDS_PROMOTIONS WHERE location_group_id = old.id; " +
                " DELETE FROM MULTI_PRODUCT_DISCOUNT_PROMOTIONS WHERE location_group_id = old.id; " +
                "END;");
    }

}
