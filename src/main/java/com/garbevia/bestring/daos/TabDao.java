/*
 * Writes Tab objects to one row each and reads them back, with the items handled through
 * TabProductDao. Insert and update share bind for their first sixteen placeholders. getObject
 * reverses bind, turning ordinals back into TabStatus and DiningPreference and Gson JSON back into
 * EMV payment, card info and promotion objects. Whether a tab carries its item list decides
 * whether the stored grand total and item count are rewritten, so getObject leaves the list null
 * and loadChildren fills it. getDisplayTabs and getTabsCount query the table directly for the tab
 * list instead of going through getObject.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Local tabs in TAB, their items in TAB_PRODUCTS (loaded with FetchType.EAGER, deleted with the tab
 * by trigger delete_tab). The row also keeps the tab's grand total and item count, taken from the
 * items whenever they are loaded, so the tab list is read without loading any items.
 */
public class TabDao extends BaseDao<Tab> {
    private static final String NAME_COLUMN = "name";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String STATUS_COLUMN = "status";
    private static final String TIPS_COLUMN = "tips";
    private static final String SERVICE_FEE_RATE_COLUMN = "service_fee_rate";
    private static final String SERVICE_FEE_TAX_RATE_COLUMN = "service_fee_tax_rate";
    private static final String OPEN_TIMESTAMP_COLUMN = "open_timestamp";
    private static final String CLOSE_TIMESTAMP_COLUMN = "close_timestamp";
    private static final String DINING_PREFERENCE_COLUMN = "dining_preference";
    private static final String ORDER_NOTE_COLUMN = "order_note";
    private static final String EMV_PAYMENT_COLUMN = "emv_payment";
    private static final String CREDIT_CARD_INFO_COLUMN = "credit_card_info";
    private static final String MULTI_PRODUCT_DISCOUNT_PROMOTIONS_COLUMN = "multi_product_discount_promotions";
    private static final String GRAND_TOTAL_COLUMN = "grand_total";
    private static final String TOTAL_ITEMS_COUNT_COLUMN = "total_items_count";

    public TabDao(Context context) {
        super(context);
    }

    public TabDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "TAB";
    }

    @Override
    protected String getInsertStatementString() {
        // No id column is listed, so SQLite assigns the id on insert and a new tab never replaces
        // a stored one.
        return "INSERT INTO " + getTableName() + " (" + NAME_COLUMN + "," + MENU_ID_COLUMN + "," + LOCATION_ID_COLUMN + ","
                + STATUS_COLUMN + "," + TIPS_COLUMN + "," + SERVICE_FEE_RATE_COLUMN + "," + SERVICE_FEE_TAX_RATE_COLUMN + ","
                + OPEN_TIMESTAMP_COLUMN + "," + CLOSE_TIMESTAMP_COLUMN + "," + DINING_PREFERENCE_COLUMN + ","
                + ORDER_NOTE_COLUMN + "," + EMV_PAYMENT_COLUMN + "," + CREDIT_CARD_INFO_COLUMN + ","
                + MULTI_PRODUCT_DISCOUNT_PROMOTIONS_COLUMN + "," + GRAND_TOTAL_COLUMN + "," + TOTAL_ITEMS_COUNT_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Tab object, SQLiteStatement statement) {
        bind(statement, object);
        if (object.getTabProducts() == null) {
            // A tab saved without items has none.
            statement.bindString(15, "0");
            // Binding "0" and 0 here keeps both columns non-null, which getDisplayTabs needs
            // because it parses grand_total with new BigDecimal.
            statement.bindLong(16, 0);
        }
    }

    /**
     * Grand total and item count are rewritten only when the tab carries its items (loaded with
     * FetchType.EAGER); otherwise the stored ones stay.
     */
    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + MENU_ID_COLUMN + " = ?, "
                + LOCATION_ID_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " + TIPS_COLUMN + " = ?, "
                + SERVICE_FEE_RATE_COLUMN + " = ?, " + SERVICE_FEE_TAX_RATE_COLUMN + " = ?, " + OPEN_TIMESTAMP_COLUMN + " = ?, "
                + CLOSE_TIMESTAMP_COLUMN + " = ?, " + DINING_PREFERENCE_COLUMN + " = ?, " + ORDER_NOTE_COLUMN + " = ?, "
                + EMV_PAYMENT_COLUMN + " = ?, " + CREDIT_CARD_INFO_COLUMN + " = ?, " + MULTI_PRODUCT_DISCOUNT_PROMOTIONS_COLUMN + " = ?, "
                + GRAND_TOTAL_COLUMN + " = coalesce(?, " + GRAND_TOTAL_COLUMN + "), "
                + TOTAL_ITEMS_COUNT_COLUMN + " = coalesce(?, " + TOTAL_ITEMS_COUNT_COLUMN + ") WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Tab object, SQLiteStatement statement) {
        bind(statement, object);
        // The id is the seventeenth placeholder, right after the sixteen that bind fills.
        statement.bindLong(17, object.getId());
    }

    /**
     * Binds the sixteen columns shared by insert and update, in their order. Missing items leave
     * 15 and 16 unbound, which is NULL.
     */
    private void bind(SQLiteStatement statement, Tab object) {
        // One Gson instance serializes the three JSON columns; getObject uses its own instance to
        // read them.
        Gson gson = new Gson();
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindLong(2, object.getMenuId());
        statement.bindLong(3, object.getLocationId());
        if (object.getStatus() != null) {
            // The status is stored as the enum's ordinal and read back through TabStatus.values(),
            // so a stored 2 always becomes values()[2]. Reordering or inserting constants
            // therefore changes what stored rows mean.
            statement.bindLong(4, object.getStatus().ordinal());
        } else {
            statement.bindNull(4);
        }
        // Tips are stored as BigDecimal text, with null as "0", so getObject can always parse
        // them.
        statement.bindString(5, object.getTips() == null ? "0" : object.getTips().toString());
        statement.bindLong(6, object.getServiceFeeRate());
        statement.bindDouble(7, object.getServiceFeeTaxRate());
        statement.bindLong(8, object.getOpenTimestamp());
        statement.bindLong(9, object.getCloseTimestamp());
        // Like the status, the dining preference is stored by ordinal, or as NULL when unset so
        // that getObject leaves it null.
        bindNullableLong(statement, 10, object.getDiningPreference() == null ? null : (long) object.getDiningPreference().ordinal());
        bindNullableString(statement, 11, object.getOrderNote());
        // EMV payment and card info are stored as JSON, or as NULL when absent so that getObject
        // skips them.
        bindNullableString(statement, 12, object.getEmvPayment() == null ? null : gson.toJson(object.getEmvPayment()));
        bindNullableString(statement, 13, object.getCreditCardInfo() == null ? null : gson.toJson(object.getCreditCardInfo()));
        // An absent promotion list is written as an empty JSON array, so the column always holds a
        // list.
        statement.bindString(14, gson.toJson(object.getDisplayMultiProductDiscountPromotions() == null
                ? new ArrayList<DisplayMultiProductDiscountPromotion>() : object.getDisplayMultiProductDiscountPromotions()));
        if (object.getTabProducts() != null) {
            // The item count sums quantities, not rows: products with quantities 3 and 1 give 4.
            // The grand total is taken from the tab as given, not computed from the items here.
            int itemsCount = 0;
            for (TabProduct product : object.getTabProducts()) {
                itemsCount += product.getQuantity();
            }
            BigDecimal grandTotal = object.getGrandTotal();
            statement.bindString(15, grandTotal == null ? "0" : grandTotal.toString());
            statement.bindLong(16, itemsCount);
        }
    }

    /**
     * Binds NULL for a null value instead of unboxing it into bindLong.
     */
    private static void bindNullableLong(SQLiteStatement statement, int index, Long value) {
        if (value != null) {
            statement.bindLong(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    /**
     * Binds NULL for a null value, which bindString does not accept.
     */
    private static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    protected Tab getObject(Cursor cursor) {
        Gson gson = new Gson();
        Tab object = new Tab();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        // Null until loadChildren fills them, so an update of a tab read without its items keeps
        // the stored totals.
        object.setTabProducts(null);
        // Every row read here is marked local, so getQueryRestrictions adds no always-false
        // condition when this tab is used as an example again.
        object.setLocal(true);
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        object.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        object.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        int index = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
        if (!cursor.isNull(index)) {
            // A NULL status leaves the status unset; any other value is looked up by ordinal.
            object.setStatus(TabStatus.values()[cursor.getInt(index)]);
        }
        // Tips are always text here because bind writes "0" for null.
        object.setTips(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(TIPS_COLUMN))));
        object.setServiceFeeRate(cursor.getInt(cursor.getColumnIndexOrThrow(SERVICE_FEE_RATE_COLUMN)));
        object.setServiceFeeTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(SERVICE_FEE_TAX_RATE_COLUMN)));
        object.setOpenTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(OPEN_TIMESTAMP_COLUMN)));
        object.setCloseTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(CLOSE_TIMESTAMP_COLUMN)));
        index = cursor.getColumnIndexOrThrow(DINING_PREFERENCE_COLUMN);
        if (!cursor.isNull(index)) {
            object.setDiningPreference(DiningPreference.values()[cursor.getInt(index)]);
        }
        object.setOrderNote(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_NOTE_COLUMN)));
        String json = cursor.getString(cursor.getColumnIndexOrThrow(EMV_PAYMENT_COLUMN));
        if (json != null) {
            object.setEmvPayment(gson.fromJson(json, EmvSwipeData.class));
        }
        json = cursor.getString(cursor.getColumnIndexOrThrow(CREDIT_CARD_INFO_COLUMN));
        if (json != null) {
            object.setCreditCardInfo(gson.fromJson(json, CreditCardInfo.class));
        }
        // Gson yields null when the column is NULL, hence the empty-list fallback.
        List<DisplayMultiProductDiscountPromotion> promotions = gson.fromJson(
                cursor.getString(cursor.getColumnIndexOrThrow(MULTI_PRODUCT_DISCOUNT_PROMOTIONS_COLUMN)),
                new TypeToken<ArrayList<DisplayMultiProductDiscountPromotion>>() {
                }.getType());
        object.setDisplayMultiProductDiscountPromotions(promotions == null ? new ArrayList<>() : promotions);
        return object;
    }

    /**
     * Matches on id, menu and location, each when above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Tab example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // A local example with id, menu and location all at 0 adds no condition, so the WHERE
        // clause is null and every tab matches. Name and status never restrict the query.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        }
        if (example.getLocationId() > 0) {
            restrictions.addRestriction(LOCATION_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationId()));
        }
        if (!example.isLocal()) {
            // Cloud tabs live on the server, never in TAB: one matches no row here, so a cloud tab
            // in the cart can't find or delete a local tab that happens to share its id.
            restrictions.addRestriction("0");
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(Tab tab) {
        TabProduct example = new TabProduct();
        example.setTabId(tab.getId());
        // Items are found by tab id through TabProductDao. Once the tab holds this list, a later
        // update rewrites grand total and item count from it.
        tab.setTabProducts(new TabProductDao(getContext()).findByExample(example));
    }

    /**
     * Inserts the tab's items under its id. Items already stored are updated by their callers
     * through TabProductDao.
     */
    @Override
    protected void saveChildren(Tab tab, SQLiteDatabase db) throws SQLiteException {
        if (tab.getTabProducts() == null || tab.getTabProducts().isEmpty()) {
            return;
        }
        TabProductDao tabProductDao = new TabProductDao(getContext());
        // One insert statement, compiled from TabProductDao's own SQL on this db, is reused for
        // every item, so the items are written through the same handle as the tab.
        SQLiteStatement statement = db.compileStatement(tabProductDao.getInsertStatementString());
        for (TabProduct product : tab.getTabProducts()) {
            // Items take the tab's id here, overwriting any tab id they carried, so the tab must
            // already have its id when this runs.
            product.setTabId(tab.getId());
            tabProductDao.save(statement, product, db);
        }
    }

    /**
     * The local tabs of a menu at a location for the tab list, by name, without their items.
     */
    public List<DisplayTab> getDisplayTabs(long menuId, long locationId) {
        List<DisplayTab> tabs = new ArrayList<>();
        // Reads rows directly instead of through getObject, so no JSON is parsed and no items are
        // loaded; grand total and count come from the stored columns. Unlike getQueryRestrictions,
        // a menu or location of 0 is matched literally, not ignored.
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + MENU_ID_COLUMN + " = ? and "
                            + LOCATION_ID_COLUMN + " = ? order by " + NAME_COLUMN,
                    new String[]{String.valueOf(menuId), String.valueOf(locationId)});
            while (cursor.moveToNext()) {
                DisplayTab tab = new DisplayTab();
                tab.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                tab.setLocal(true);
                tab.setTabName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
                int statusIndex = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
                if (!cursor.isNull(statusIndex)) {
                    tab.setStatus(TabStatus.values()[cursor.getInt(statusIndex)]);
                }
                // grand_total holds the text that bind or the insert wrote, such as "0" for a tab
                // saved without items.
                tab.setGrandTotal(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(GRAND_TOTAL_COLUMN))));
                tab.setTotalItemsCount(cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_ITEMS_COUNT_COLUMN)));
                tabs.add(tab);
            }
            cursor.close();
        } finally {
            // The database is closed even when the query throws.
            db.close();
        }
        return tabs;
    }

    public long getTabsCount(long menuId, long locationId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Counts with the same condition as getDisplayTabs, so the result equals the size of
            // that list for the same menu and location.
            return DatabaseUtils.queryNumEntries(db, getTableName(), MENU_ID_COLUMN + " = ? and " + LOCATION_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(menuId), String.valueOf(locationId)});
        } finally {
            db.close();
        }
    }
}
