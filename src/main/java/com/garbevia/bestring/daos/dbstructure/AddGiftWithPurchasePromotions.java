/*
 * Creates GIFT_WITH_PURCHASE_PROMOTIONS, adds two gift-with-purchase columns to MENU_TENDER_TYPES,
 * and rebuilds the delete_location_group trigger so that deleting a location group also removes
 * its promotions of this kind.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddGiftWithPurchasePromotions extends AndroidDatabaseUpgrade {

    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing table unchanged. Every promotion row must point at a
        // LOCATION_GROUP id, and minimum_spent_total is stored as text with default '0'.
        db.execSQL("CREATE TABLE IF NOT EXISTS GIFT_WITH_PURCHASE_PROMOTIONS (" +
                "id integer primary key, " +
                "name text not null, " +
                "status integer not null default 0, " +
                "location_group_id integer not null, " +
                "product_catalog_ids text not null, " +
                "trigger_type integer not null, " +
                "redemption_rule integer not null, " +
                "minimum_spent_total text not null default '0', " +
                "gift_product_id integer, " +
                "promotion_images text not null, " +
                "redemption_max_count integer not null, " +
                "FOREIGN KEY(location_group_id) REFERENCES LOCATION_GROUP(id)" +
                ");");
        // Each column is added only when absent, so rerunning does not fail. The defaults 0 and ''
        // fill existing rows to satisfy not null.
        if (!columnExists(db, "MENU_TENDER_TYPES", "gift_with_purchase_enabled")) {
            db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN gift_with_purchase_enabled integer not null default 0;");
        }
        if (!columnExists(db, "MENU_TENDER_TYPES", "allowed_gift_with_purchase_ids")) {
            db.execSQL("ALTER TABLE MENU_TENDER_TYPES ADD COLUMN allowed_gift_with_purchase_ids text not null default '';");
        }
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {
        // CREATE TRIGGER has no IF NOT EXISTS here, so the old trigger is dropped first. The new
        // body then replaces any earlier version completely.
        db.execSQL("DROP TRIGGER IF EXISTS delete_location_group;");
        // Before a LOCATION_GROUP row is deleted, rows with old.id as their location_group_id are
        // removed from nine dependent tables, including GIFT_WITH_PURCHASE_PROMOTIONS. This way no
        // child row is left pointing at the deleted group.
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
                " DELETE FROM GIFT_WITH_PURCHASE_PROMOTIONS WHERE location_group_id = old.id; " +
                "END;");
    }

}
