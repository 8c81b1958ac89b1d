/*
 * Creates and migrates the on-device SQLite database. The constructor registers the file name and
 * a version derived from the length of UPGRADES; when the database is first opened,
 * SQLiteOpenHelper calls onCreate for a new file or onUpgrade for an older one, and both paths end
 * in the same loop over UPGRADES. The triggers stand in for foreign keys: no table declares one,
 * so deletes cascade only through them, and deleting a location group removes its cashless tags,
 * which fires delete_cashless_tag for their child rows. The only state is the two static arrays,
 * which are never changed.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbevia.bestring.daos.dbstructure.AddCardTypeStringToSponsorLoadedFundsPromotion;
import com.garbevia.bestring.daos.dbstructure.AddClerkLockColumns;
import com.garbevia.bestring.daos.dbstructure.AddCreditCardType;
import com.garbevia.bestring.daos.dbstructure.AddEXOStationTable;
import com.garbevia.bestring.daos.dbstructure.AddGiftProductIdsColumn;
import com.garbevia.bestring.daos.dbstructure.AddGiftWithPurchasePromotions;
import com.garbevia.bestring.daos.dbstructure.AddItemTokenPromotionImages;
import com.garbevia.bestring.daos.dbstructure.AddItemTokenPromotionMessage;
import com.garbevia.bestring.daos.dbstructure.AddMultiProductDiscountPromotions;
import com.garbevia.bestring.daos.dbstructure.AddOrderErrorFields;
import com.garbevia.bestring.daos.dbstructure.AddPaymentTypeColumn;
import com.garbevia.bestring.daos.dbstructure.AddPrintColumn;
import com.garbevia.bestring.daos.dbstructure.AddRfidReaderDisabledColumn;
import com.garbevia.bestring.daos.dbstructure.AddRoundUpDonationColumn;
import com.garbevia.bestring.daos.dbstructure.AddRoundUpDonationColumnForCash;
import com.garbevia.bestring.daos.dbstructure.AddScreenBrandColumn;
import com.garbevia.bestring.daos.dbstructure.AddSponsorLoadedFundsPromotionAmountType;
import com.garbevia.bestring.daos.dbstructure.AddSponsorLoadedFundsPromotionPaymentType;
import com.garbevia.bestring.daos.dbstructure.AndroidDatabaseUpgrade;

/**
 * Open helper of the app's database. Version 1 is the schema below; every later version is one
 * step of UPGRADES, so a new database is built as version 1 and brought up through all of them,
 * and an older one runs only the steps it lacks. Columns added by a step are not in version 1.
 */
public class AndroidDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens this name in the app's database directory; a different name would
     * start an empty database and leave the old file unused.
     */
    public static final String DATABASE_NAME = "bestring.db";

    /**
     * Step i brings the schema to version i + 2. The order is forced where steps touch the same
     * things: the amount-type columns come before the payment-type step, which adds them only if
     * absent and then adds its own unguarded; the gift-with-purchase step comes after the
     * multi-product-discount step, so that its delete_location_group trigger, which also clears
     * GIFT_WITH_PURCHASE_PROMOTIONS, is the one that stays; the gift product ids need the gift
     * table. The rest keep the order in which their features came. Every step runs exactly once,
     * because several of them add columns without checking.
     */
    private static final AndroidDatabaseUpgrade[] UPGRADES = {
            new AddItemTokenPromotionImages(),
            new AddItemTokenPromotionMessage(),
            new AddCreditCardType(),
            new AddSponsorLoadedFundsPromotionAmountType(),
            new AddSponsorLoadedFundsPromotionPaymentType(),
            new AddCardTypeStringToSponsorLoadedFundsPromotion(),
            new AddPaymentTypeColumn(),
            new AddRfidReaderDisabledColumn(),
            new AddPrintColumn(),
            new AddScreenBrandColumn(),
            new AddRoundUpDonationColumn(),
            new AddRoundUpDonationColumnForCash(),
            new AddOrderErrorFields(),
            new AddEXOStationTable(),
            new AddClerkLockColumns(),
            new AddMultiProductDiscountPromotions(),
            new AddGiftWithPurchasePromotions(),
            new AddGiftProductIdsColumn(),
    };

    /**
     * With eighteen steps this is 19. Appending a step raises it to 20, and SQLiteOpenHelper then
     * sees a stored version below the new one and calls onUpgrade, so no second number needs
     * editing. Steps have to be appended at the end: inserting one earlier would give every later
     * step a new version, so a database already past the insertion point would skip the new step
     * and run the next one a second time.
     */
    public static final int DATABASE_VERSION = 1 + UPGRADES.length;

    /**
     * Each entry is one statement for execSQL. Flags are integer columns defaulting to 0; money
     * values such as balances, order totals and tab tips are text, while CLOUD_TAB's grand_total
     * is real. Serialized values live in text columns, some defaulting to '[]' or ''. Join tables
     * use composite primary keys, so a duplicate pair is rejected, as is a second CREDIT_CARD row
     * with the same five key values. HISTORICAL_ORDER_PAYMENT refers to HISTORICAL_ORDER through
     * the text order_id, not the row id, and delete_historical_order matches on that.
     */
    private static final String[] VERSION_1 = {
            "CREATE TABLE COMPANY (id integer primary key, name text not null)",
            "CREATE TABLE COMPANIES_LOCATION_GROUPS (company_id integer not null, location_group_id integer not null, "
                    + "primary key (company_id, location_group_id))",
            "CREATE TABLE LOCATION_GROUP (id integer primary key, name text not null, type integer not null, logo text, "
                    + "reverse_uid_enabled integer not null default 0, user_creation_enabled integer not null default 0, "
                    + "active integer not null default 0, surcharge_display_name_enabled integer not null default 0, "
                    + "surcharge_display_name text, cash_discount_display_name_enabled integer not null default 0, "
                    + "cash_discount_display_name text, fixed_tip_enabled integer not null default 0, "
                    + "fixed_tip_percentage real not null default 0, force_disable_signature integer not null default 0, "
                    + "generate_qrc_enabled integer not null default 0)",
            "CREATE TABLE LOCATION (id integer primary key, name text not null, company_id integer not null)",
            "CREATE TABLE LOCATION_GROUPS_LOCATIONS (location_group_id integer not null, location_id integer not null, "
                    + "primary key (location_group_id, location_id))",
            "CREATE TABLE USER (id integer primary key, username text not null, company_id integer not null)",
            "CREATE TABLE USERS_LOCATIONS (user_id integer not null, location_id integer not null, "
                    + "primary key (user_id, location_id))",
            "CREATE TABLE LAST_UPDATED_DATE (id integer primary key autoincrement, company_id integer not null, "
                    + "location_group_id integer not null, users_date text)",
            "CREATE TABLE MENU (id integer primary key, name text not null, archived integer not null default 0, "
                    + "admin_code text, cashless_admin_code text, manager_code text, "
                    + "past_orders_manager_code_required integer not null default 0, order_sending_type integer, "
                    + "open_cash_drawer_tenders text not null default '[]', tip_settings text, "
                    + "tab_enabled integer not null default 0, cloud_tab_enabled integer not null default 0, "
                    + "service_fee_enabled integer not null default 0, service_fee_tax_rate real not null default 0, "
                    + "employee_discount_percentage real not null default 0, menu_tax_type integer, currency integer, "
                    + "standalone_enabled integer not null default 0, "
                    + "dining_preference_selection_enabled integer not null default 0, "
                    + "order_note_enabled integer not null default 0, button_color_enabled integer not null default 0, "
                    + "product_image_enabled integer not null default 0, categories text not null default '[]')",
            "CREATE TABLE MENU_RECEIPT_OPTIONS (menu_id integer primary key, enabled integer not null default 0, "
                    + "address1 text, address2 text, header text, footer text, logo text, default_receipt_type integer not null, "
                    + "printable_payment_type text, customer_copies integer not null default 1, "
                    + "merchant_copies integer not null default 1)",
            "CREATE TABLE MENU_TENDER_TYPES (location_id integer not null, menu_id integer not null, "
                    + "cash_enabled integer not null default 0, fast_cash_enabled integer not null default 0, "
                    + "cash_calculator_display_type integer not null default 0, cash_coin_rounding_enabled integer not null default 0, "
                    + "cash_coin_rounding_type integer not null default 0, cash_coin_rounding_mode integer not null default 0, "
                    + "cash_discount_enabled integer not null default 0, cash_discount_percentage real not null default 0, "
                    + "credit_manual_enabled integer not null default 0, credit_manual_signature_enabled integer not null default 0, "
                    + "credit_swipe_enabled integer not null default 0, credit_swipe_signature_enabled integer not null default 0, "
                    + "credit_chip_enabled integer not null default 0, credit_chip_validation_method integer not null default 0, "
                    + "credit_surcharge_enabled integer not null default 0, credit_surcharge_percentage real not null default 0, "
                    + "open_loop_enabled integer not null default 0, open_loop_signature_enabled integer not null default 0, "
                    + "open_loop_surcharge_enabled integer not null default 0, open_loop_surcharge_percentage real not null default 0, "
                    + "sponsor_loaded_funds_enabled integer not null default 0, allowed_sponsor_ids text not null default '', "
                    + "patron_loaded_funds_enabled integer not null default 0, item_token_enabled integer not null default 0, "
                    + "allowed_item_token_promo_ids text not null default '', coupon_enabled integer not null default 0, "
                    + "allowed_coupon_ids text not null default '', update_checkpoint integer not null default 0, "
                    + "primary key (location_id, menu_id))",
            "CREATE TABLE MENU_CUSTOM_FEE_SETTINGS (location_id integer not null, menu_id integer not null, "
                    + "custom_fee_id integer not null, enabled integer not null default 0, "
                    + "primary key (location_id, menu_id, custom_fee_id))",
            "CREATE TABLE CUSTOM_FEE (id integer primary key, name text not null, type integer not null, "
                    + "applies_to integer not null, value text not null, taxable integer not null default 0, "
                    + "enabled integer not null default 0, deleted integer not null default 0, location_group_id integer not null)",
            "CREATE TABLE LOADED_FUNDS_SPONSOR (id integer primary key, name text not null, location_group_id integer not null)",
            "CREATE TABLE PROMOTION_COUPON_CONFIG (id integer primary key, name text not null, amount text not null, "
                    + "location_group_id integer not null)",
            "CREATE TABLE ITEM_TOKEN_PROMOTIONS (id integer primary key, name text not null, status integer not null default 0, "
                    + "redemption_rule integer not null default 0, product_catalog_ids text not null, "
                    + "location_group_id integer not null)",
            "CREATE TABLE SPONSOR_LOADED_FUNDS_PROMOTIONS (id integer primary key, name text not null, "
                    + "status integer not null default 0, location_group_id integer not null, product_catalog_ids text not null, "
                    + "trigger_type integer not null default 0, redemption_rule integer not null default 0, "
                    + "card_type integer not null default -1, minimum_spent_total text, amount text, "
                    + "promotion_bins text, promotion_images text not null, redemption_max_count integer not null default 0)",
            "CREATE TABLE CASHLESS_TAG (id integer primary key, uid text not null, pin text, status integer, "
                    + "location_group_id integer not null, patron_id integer, patron_email text)",
            "CREATE TABLE CASHLESS_TAG_OPEN_LOOP (cashless_tag_id integer primary key, status integer not null, "
                    + "credit_card_type integer, patron_payment_profile_id integer)",
            "CREATE TABLE CASHLESS_TAG_ITEM_TOKEN (id integer primary key, cashless_tag_id integer not null, "
                    + "promotion_id integer not null, quantity integer not null)",
            "CREATE TABLE CASHLESS_TAG_SPONSOR_LOADED_FUNDS (id integer primary key, cashless_tag_id integer not null, "
                    + "sponsor_id integer not null, balance text not null, email text)",
            "CREATE TABLE CASHLESS_TAG_PATRON_LOADED_FUNDS (id integer primary key, cashless_tag_id integer not null, "
                    + "balance text not null)",
            "CREATE TABLE CREDIT_CARD (location_group_id integer not null, first_six text not null, last_four text not null, "
                    + "expiry_month text not null, expiry_year text not null, email text, status integer not null, "
                    + "primary key (location_group_id, first_six, last_four, expiry_month, expiry_year))",
            "CREATE TABLE WRISTBAND (id integer primary key, tag_uid text not null, location_id integer, email text, "
                    + "status integer not null, timestamp integer)",
            "CREATE TABLE TAB (id integer primary key autoincrement, name text not null, menu_id integer not null, "
                    + "location_id integer not null, status integer, tips text not null default '0', "
                    + "service_fee_rate integer not null default 0, service_fee_tax_rate real not null default 0, "
                    + "open_timestamp integer not null default 0, close_timestamp integer not null default 0, "
                    + "dining_preference integer, order_note text, "
                    + "emv_payment text, credit_card_info text, grand_total text not null default '0', "
                    + "total_items_count integer not null default 0)",
            "CREATE TABLE TAB_PRODUCTS (id integer primary key autoincrement, tab_id integer not null, product_id integer, "
                    + "product_display_name text, product_price text, product_tax_rate real, counter integer not null, "
                    + "unit_price text not null, status integer not null, discounts text, "
                    + "discount_percentage real not null default 0, product_json text, sub_products_json text, "
                    + "modifiers_json text, adding_timestamps text)",
            "CREATE INDEX TAB_PRODUCTS_TAB_ID ON TAB_PRODUCTS (tab_id)",
            "CREATE TABLE CLOUD_TAB (id integer primary key, order_id integer, name text not null, icon integer, "
                    + "grand_total real not null default 0, location_group_id integer not null, menu_id integer not null, "
                    + "locked integer not null default 0, status integer, total_items_count integer not null default 0)",
            "CREATE TABLE BATCHED_ORDER (id integer primary key autoincrement, order_id text not null, "
                    + "order_json text not null, menu_id integer, location_id integer)",
            "CREATE TABLE VOIDED_ORDER (id integer primary key autoincrement, order_id text not null, "
                    + "order_json text not null, menu_id integer, location_id integer, void_reason integer not null)",
            "CREATE TABLE HISTORICAL_ORDER (id integer primary key autoincrement, order_id text not null, "
                    + "order_json text not null, menu_id integer, location_id integer, status integer not null, "
                    + "timestamp integer not null, total text not null, type integer not null)",
            "CREATE INDEX HISTORICAL_ORDER_MENU_LOCATION ON HISTORICAL_ORDER (menu_id, location_id, timestamp)",
            "CREATE TABLE HISTORICAL_ORDER_PAYMENT (id integer primary key autoincrement, historical_order_id text not null, "
                    + "type integer not null, amount text, email text, signature text, credit_card_name text, "
                    + "credit_card_last_four text, uid text, sponsor_id integer, sponsor_name text)",
            "CREATE INDEX HISTORICAL_ORDER_PAYMENT_ORDER_ID ON HISTORICAL_ORDER_PAYMENT (historical_order_id)",
            "CREATE TABLE BATCHED_LOG (id integer primary key autoincrement, json text not null)",

            // Rows that hang off a deleted row go with it. The steps rebuild delete_location_group
            // with the promotion tables they add.
            "CREATE TRIGGER delete_location_group BEFORE DELETE ON LOCATION_GROUP BEGIN "
                    + " DELETE FROM CASHLESS_TAG WHERE location_group_id = old.id; "
                    + " DELETE FROM CLOUD_TAB WHERE location_group_id = old.id; "
                    + " DELETE FROM LOADED_FUNDS_SPONSOR WHERE location_group_id = old.id; "
                    + " DELETE FROM PROMOTION_COUPON_CONFIG WHERE location_group_id = old.id; "
                    + " DELETE FROM ITEM_TOKEN_PROMOTIONS WHERE location_group_id = old.id; "
                    + " DELETE FROM CUSTOM_FEE WHERE location_group_id = old.id; "
                    + " DELETE FROM SPONSOR_LOADED_FUNDS_PROMOTIONS WHERE location_group_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_company BEFORE DELETE ON COMPANY BEGIN "
                    + " DELETE FROM COMPANIES_LOCATION_GROUPS WHERE company_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_user BEFORE DELETE ON USER BEGIN "
                    + " DELETE FROM USERS_LOCATIONS WHERE user_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_menu BEFORE DELETE ON MENU BEGIN "
                    + " DELETE FROM MENU_RECEIPT_OPTIONS WHERE menu_id = old.id; "
                    + " DELETE FROM MENU_TENDER_TYPES WHERE menu_id = old.id; "
                    + " DELETE FROM MENU_CUSTOM_FEE_SETTINGS WHERE menu_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_cashless_tag BEFORE DELETE ON CASHLESS_TAG BEGIN "
                    + " DELETE FROM CASHLESS_TAG_OPEN_LOOP WHERE cashless_tag_id = old.id; "
                    + " DELETE FROM CASHLESS_TAG_ITEM_TOKEN WHERE cashless_tag_id = old.id; "
                    + " DELETE FROM CASHLESS_TAG_SPONSOR_LOADED_FUNDS WHERE cashless_tag_id = old.id; "
                    + " DELETE FROM CASHLESS_TAG_PATRON_LOADED_FUNDS WHERE cashless_tag_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_tab BEFORE DELETE ON TAB BEGIN "
                    + " DELETE FROM TAB_PRODUCTS WHERE tab_id = old.id; "
                    + "END",
            "CREATE TRIGGER delete_historical_order BEFORE DELETE ON HISTORICAL_ORDER BEGIN "
                    + " DELETE FROM HISTORICAL_ORDER_PAYMENT WHERE historical_order_id = old.order_id; "
                    + "END",
    };

    /**
     * Creating the helper does not touch the file; SQLiteOpenHelper opens it, and runs onCreate or
     * onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
     */
    public AndroidDatabase(Context context) {
        // A null factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called once, for a database whose stored version is 0. SQLiteOpenHelper runs it inside its
     * transaction and then stores DATABASE_VERSION, so a throwing statement rolls everything back
     * and the next open tries again from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The array order is the execution order: each CREATE INDEX follows its table, and the
        // triggers come last, after the tables they are declared on.
        for (String statement : VERSION_1) {
            // execSQL runs a single statement per call, which is why every table, index and
            // trigger is its own entry; a trigger's BEGIN…END body counts as part of its one
            // CREATE TRIGGER statement.
            db.execSQL(statement);
        }
        // A fresh database is built as version 1 and then goes through the same eighteen steps as
        // an installed one, UPGRADES[0] to UPGRADES[17], so both end with the same schema; a
        // step's table or column put straight into VERSION_1 would make that step run against a
        // schema that already has it.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * oldVersion is the stored version and newVersion is DATABASE_VERSION. A stored 5 runs
     * versions 6 to 19: the fourteen steps from AddSponsorLoadedFundsPromotionPaymentType to
     * AddGiftProductIdsColumn. All of them share SQLiteOpenHelper's transaction, so a failing step
     * undoes the earlier ones and the stored version stays at 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The bound is inclusive, so the step for newVersion itself runs; with equal versions the
        // loop body never runs. A stored version above DATABASE_VERSION goes to SQLiteOpenHelper's
        // onDowngrade instead, so the loop never starts above its end.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            // version - 2 turns version 2 into index 0 (AddItemTokenPromotionImages) and version
            // 19 into index 17 (AddGiftProductIdsColumn); each step receives the same open db.
            UPGRADES[version - 2].upgrade(db);
        }
    }
}
