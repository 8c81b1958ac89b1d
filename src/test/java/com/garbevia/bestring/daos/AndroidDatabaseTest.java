package com.garbevia.bestring.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garbevia.bestring.enums.FetchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs under Robolectric so AndroidDatabase opens a real SQLite database in the test application's
 * context.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDatabaseTest {

    /** Table, then the columns the dbstructure/* upgrades add to it (tables they create: by their DAO below). */
    private static final String[][] UPGRADE_COLUMNS = {
            {"ITEM_TOKEN_PROMOTIONS", "promotion_images", "message"}, {"CREDIT_CARD", "type"}, {"CASHLESS_TAG_OPEN_LOOP", "first_six"},
            {"SPONSOR_LOADED_FUNDS_PROMOTIONS", "percentage", "amount_type", "payment_type", "application_type", "card_type_string"},
            {"CUSTOM_FEE", "payment_type"}, {"MENU_RECEIPT_OPTIONS", "bar_printer_copies", "kitchen_printer_copies"},
            {"MENU_TENDER_TYPES", "rfid_reader_disabled", "credit_card_round_up_donation_enabled", "cashless_round_up_donation_enabled",
                    "cash_round_up_donation_enabled", "multi_product_discount_enabled", "allowed_multi_product_discount_ids",
                    "gift_with_purchase_enabled", "allowed_gift_with_purchase_ids"},
            {"LOCATION_GROUP", "cashless_screen_brand", "tip_screen_brand", "thank_you_screen_brand", "enable_banner_branding",
                    "round_up_donation_enabled", "round_up_donation_banner", "round_up_donation_display_name"},
            {"BATCHED_ORDER", "error_type", "error_message"}, {"VOIDED_ORDER", "error_type", "error_message"},
            {"HISTORICAL_ORDER", "error_type", "error_message"}, {"MENU", "clerk_lock_enabled", "clerk_lock_code"},
            {"EXO_STATION", "permanent_id", "tablet_id", "location_group_id", "menu_id", "user_id"},
            {"TAB", "multi_product_discount_promotions"}, {"TAB_PRODUCTS", "group_creation_timestamp"},
            {"MULTI_PRODUCT_DISCOUNT_PROMOTIONS", "amount_type", "payment_type", "application_type", "group_size"},
            {"GIFT_WITH_PURCHASE_PROMOTIONS", "gift_product_id", "minimum_spent_total", "gift_product_ids", "product_group_ids",
                    "qualifying_trigger_type", "minimum_quantity"},
    };

    /**
     * A new database is version 1 brought through every upgrade once: it has every table a DAO
     * uses, every statement a DAO writes with compiles against it, every column an upgrade adds is
     * there, and the location-group trigger left in force is the one that also clears the
     * gift-with-purchase promotions.
     */
    @Test
    public void freshDatabaseHasEveryTableAndMigrationColumn() {
        Context context = RuntimeEnvironment.getApplication();
        // One instance of every DAO, built only so the loop can read its table name and statement
        // strings; TenderTypeOptionsDao is the only one given a FetchType.
        List<BaseDao<?>> daos = Arrays.asList(new BatchedLogDao(context), new BatchedOrderDao(context),
                new CashlessTagDao(context), new CloudTabDao(context), new CompanyDao(context), new CouponPromotionDao(context),
                new CreditCardDao(context), new CustomFeeDao(context), new CustomFeeSettingsDao(context),
                new EXOStationDao(context), new GiftWithPurchasePromotionDao(context), new HistoricalOrderDao(context),
                new HistoricalOrderPaymentDao(context), new ItemTokenDao(context), new ItemTokenPromotionDao(context),
                new LastUpdatedDateDao(context), new LocationDao(context), new LocationGroupDao(context), new MenuDao(context),
                new MultiProductDiscountPromotionDao(context), new OpenLoopDao(context), new PatronLoadedFundsDao(context),
                new PromotionDao(context), new ReceiptOptionsDao(context), new SponsorLoadedFundsDao(context),
                new SponsorLoadedFundsPromotionDao(context), new TabDao(context), new TabProductDao(context),
                new TenderTypeOptionsDao(context, FetchType.LAZY), new UserDao(context), new VoidedOrderDao(context), new WristbandDao(context));

        // The first getWritableDatabase call creates and upgrades the file, so everything checked
        // below is the result of that one open.
        SQLiteDatabase db = new AndroidDatabase(context).getWritableDatabase();
        try {
            assertEquals(19, db.getVersion());
            Set<String> tables = names(db.rawQuery("select name from sqlite_master where type = 'table'", null));
            // Join tables have no DAO in the list, so their names are checked directly.
            assertTrue(tables.containsAll(Arrays.asList("COMPANIES_LOCATION_GROUPS", "LOCATION_GROUPS_LOCATIONS", "USERS_LOCATIONS")));
            for (BaseDao<?> dao : daos) {
                assertTrue(dao.getTableName(), tables.contains(dao.getTableName()));
                // compileStatement throws on an unknown table or column, so a DAO whose SQL names
                // a column missing from the schema fails here; each statement is closed right
                // away.
                db.compileStatement(dao.getInsertStatementString()).close();
                // DAOs without an update statement return null and are skipped.
                if (dao.getUpdateStatementString() != null) {
                    db.compileStatement(dao.getUpdateStatementString()).close();
                }
            }
            for (String[] table : UPGRADE_COLUMNS) {
                Set<String> columns = names(db.rawQuery("PRAGMA table_info(" + table[0] + ")", null));
                // Starts at 1 because index 0 holds the table name.
                for (int i = 1; i < table.length; i++) {
                    assertTrue(table[0] + "." + table[i], columns.contains(table[i]));
                }
            }

            // Inserts location group 10, then a promotion that points at it through
            // location_group_id.
            db.execSQL("insert into LOCATION_GROUP (id, name, type) values (?, ?, ?)", new Object[]{10, "Venue", 0});
            db.execSQL("insert into GIFT_WITH_PURCHASE_PROMOTIONS (id, name, location_group_id, product_catalog_ids, "
                            + "trigger_type, redemption_rule, promotion_images, redemption_max_count) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{1, "Gift", 10, "[]", 0, 0, "[]", 1});
            // The promotions table can only be empty after this delete if the trigger in force
            // removes that group's promotion rows.
            db.delete("LOCATION_GROUP", "id = ?", new String[]{"10"});
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "GIFT_WITH_PURCHASE_PROMOTIONS"));
        } finally {
            db.close();
        }
    }

    /**
     * Collects the name field of every row and closes the cursor; each caller passes a fresh
     * rawQuery result.
     */
    private static Set<String> names(Cursor cursor) {
        Set<String> names = new HashSet<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return names;
    }
}
