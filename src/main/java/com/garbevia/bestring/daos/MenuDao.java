/*
 * Turns Menu settings into one MENU row and back, and rebuilds the catalog from its stored JSON
 * when children are loaded. One COLUMNS array drives both SQL strings, and the shared bind method
 * fills the same parameter indexes for insert and update. Adding a column therefore means adding
 * it to COLUMNS, bind and getObject at the same position. getObject reads only the settings.
 * loadChildren queries the categories column separately, parses it with Gson, fills in null lists,
 * indexes the products and then loads the receipt options, while saveChildren writes those options
 * on the caller's database handle.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Page;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.TipSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Menus in MENU, keyed by the server's id. Settings are columns; the catalog (categories, their
 * pages and the display products on them) is one JSON column, read only with FetchType.EAGER,
 * which also builds the product map and loads the receipt options (MENU_RECEIPT_OPTIONS).
 * Deleting a menu deletes its receipt options, tender types and custom fee settings (trigger
 * delete_menu). Tender types are not part of the menu row; TenderTypeOptionsDao keeps them.
 */
public class MenuDao extends BaseDao<Menu> {
    private static final String NAME_COLUMN = "name";
    private static final String ARCHIVED_COLUMN = "archived";
    private static final String ADMIN_CODE_COLUMN = "admin_code";
    private static final String CASHLESS_ADMIN_CODE_COLUMN = "cashless_admin_code";
    private static final String MANAGER_CODE_COLUMN = "manager_code";
    private static final String PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN = "past_orders_manager_code_required";
    private static final String ORDER_SENDING_TYPE_COLUMN = "order_sending_type";
    private static final String OPEN_CASH_DRAWER_TENDERS_COLUMN = "open_cash_drawer_tenders";
    private static final String TIP_SETTINGS_COLUMN = "tip_settings";
    private static final String TAB_ENABLED_COLUMN = "tab_enabled";
    private static final String CLOUD_TAB_ENABLED_COLUMN = "cloud_tab_enabled";
    private static final String SERVICE_FEE_ENABLED_COLUMN = "service_fee_enabled";
    private static final String SERVICE_FEE_TAX_RATE_COLUMN = "service_fee_tax_rate";
    private static final String EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN = "employee_discount_percentage";
    private static final String MENU_TAX_TYPE_COLUMN = "menu_tax_type";
    private static final String CURRENCY_COLUMN = "currency";
    private static final String STANDALONE_ENABLED_COLUMN = "standalone_enabled";
    private static final String DINING_PREFERENCE_SELECTION_ENABLED_COLUMN = "dining_preference_selection_enabled";
    private static final String ORDER_NOTE_ENABLED_COLUMN = "order_note_enabled";
    private static final String BUTTON_COLOR_ENABLED_COLUMN = "button_color_enabled";
    private static final String PRODUCT_IMAGE_ENABLED_COLUMN = "product_image_enabled";
    private static final String CLERK_LOCK_ENABLED_COLUMN = "clerk_lock_enabled";
    private static final String CLERK_LOCK_CODE_COLUMN = "clerk_lock_code";
    private static final String CATEGORIES_COLUMN = "categories";

    /**
     * This order is the binding order: entry i is parameter i+1. Categories must stay last,
     * because fillInInsertStatement binds "[]" at index COLUMNS.length and the update wraps only
     * the last entry in coalesce. With 24 entries, the id is parameter 25.
     */
    private static final String[] COLUMNS = {NAME_COLUMN, ARCHIVED_COLUMN, ADMIN_CODE_COLUMN, CASHLESS_ADMIN_CODE_COLUMN,
            MANAGER_CODE_COLUMN, PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN, ORDER_SENDING_TYPE_COLUMN,
            OPEN_CASH_DRAWER_TENDERS_COLUMN, TIP_SETTINGS_COLUMN, TAB_ENABLED_COLUMN, CLOUD_TAB_ENABLED_COLUMN,
            SERVICE_FEE_ENABLED_COLUMN, SERVICE_FEE_TAX_RATE_COLUMN, EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN,
            MENU_TAX_TYPE_COLUMN, CURRENCY_COLUMN, STANDALONE_ENABLED_COLUMN, DINING_PREFERENCE_SELECTION_ENABLED_COLUMN,
            ORDER_NOTE_ENABLED_COLUMN, BUTTON_COLOR_ENABLED_COLUMN, PRODUCT_IMAGE_ENABLED_COLUMN,
            CLERK_LOCK_ENABLED_COLUMN, CLERK_LOCK_CODE_COLUMN, CATEGORIES_COLUMN};

    public MenuDao(Context context) {
        super(context);
    }

    public MenuDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "MENU";
    }

    /**
     * The 24 setting columns in COLUMNS order, then id. Saving a stored menu replaces its row.
     */
    @Override
    protected String getInsertStatementString() {
        // This builds INSERT OR REPLACE INTO MENU (name,archived,...,categories,id) VALUES (?,...)
        // with one ? per column plus one for the id, 25 in all.
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO " + getTableName() + " (");
        for (String column : COLUMNS) {
            sql.append(column).append(',');
        }
        sql.append("id) VALUES (?");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(",?");
        }
        return sql.append(')').toString();
    }

    @Override
    protected void fillInInsertStatement(Menu object, SQLiteStatement statement) {
        bind(statement, object);
        // For null categories, bind left parameter 24 unbound. An insert has no stored catalog to
        // keep, so an empty JSON array is written, and loadChildren later yields an empty category
        // list.
        if (object.getCategories() == null) {
            statement.bindString(COLUMNS.length, "[]");
        }
    }

    /**
     * A menu read without its catalog (categories null) keeps the stored one.
     */
    @Override
    protected String getUpdateStatementString() {
        StringBuilder sql = new StringBuilder("UPDATE " + getTableName() + " SET ");
        // The loop stops before the last entry so that categories can be written with coalesce.
        // For 24 columns it emits 23 "column = ?, " pairs, which makes categories parameter 24 and
        // id parameter 25, the same indexes as the insert.
        for (int i = 0; i < COLUMNS.length - 1; i++) {
            sql.append(COLUMNS[i]).append(" = ?, ");
        }
        // coalesce(?, categories) takes the bound JSON when there is one and the stored JSON when
        // the parameter is NULL.
        return sql.append(CATEGORIES_COLUMN).append(" = coalesce(?, ").append(CATEGORIES_COLUMN).append(") WHERE id = ?")
                .toString();
    }

    @Override
    protected void fillInUpdateStatement(Menu object, SQLiteStatement statement) {
        // The binding is the same as for insert, so the categories index lines up with the
        // coalesce placeholder.
        bind(statement, object);
    }

    /**
     * Binds the columns in COLUMNS order from 1 and the id after them. Null enums and codes are
     * stored as NULL; null categories are left unbound (NULL).
     */
    private void bind(SQLiteStatement statement, Menu object) {
        // A new Gson is created per call; tenders, tip settings and categories are stored as its
        // JSON.
        Gson gson = new Gson();
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        // Booleans are stored as 1 or 0, and getObject reads any non-zero value as true.
        statement.bindLong(2, object.isArchived() ? 1 : 0);
        bindNullable(statement, 3, object.getAdminCode());
        bindNullable(statement, 4, object.getCashlessAdminCode());
        bindNullable(statement, 5, object.getManagerCode());
        statement.bindLong(6, object.isPastOrdersManagerCodeRequired() ? 1 : 0);
        // Enums are stored by ordinal, so reordering or inserting constants in OrderSendingType,
        // TaxType or MenuCurrency changes what stored rows mean. getObject indexes values() with
        // the stored number and throws if that number is not below the constant count.
        bindOrdinal(statement, 7, object.getOrderSendingType());
        // A null tender list is stored as "[]", so this column is never NULL and reads back as an
        // empty list.
        statement.bindString(8, gson.toJson(object.getOpenCashDrawerTenders() == null
                ? new ArrayList<TenderType>() : object.getOpenCashDrawerTenders()));
        bindNullable(statement, 9, object.getTipSettings() == null ? null : gson.toJson(object.getTipSettings()));
        statement.bindLong(10, object.isTabEnabled() ? 1 : 0);
        statement.bindLong(11, object.isCloudTabEnabled() ? 1 : 0);
        statement.bindLong(12, object.isServiceFeeEnabled() ? 1 : 0);
        // The rate and the percentage are bound as doubles and read back with getDouble.
        statement.bindDouble(13, object.getServiceFeeTaxRate());
        statement.bindDouble(14, object.getEmployeeDiscountPercentage());
        bindOrdinal(statement, 15, object.getMenuTaxType());
        bindOrdinal(statement, 16, object.getCurrency());
        statement.bindLong(17, object.isStandaloneEnabled() ? 1 : 0);
        statement.bindLong(18, object.isDiningPreferenceSelectionEnabled() ? 1 : 0);
        statement.bindLong(19, object.isOrderNoteEnabled() ? 1 : 0);
        statement.bindLong(20, object.isButtonColorEnabled() ? 1 : 0);
        statement.bindLong(21, object.isProductImageEnabled() ? 1 : 0);
        statement.bindLong(22, object.isClerkLockEnabled() ? 1 : 0);
        bindNullable(statement, 23, object.getClerkLockCode());
        if (object.getCategories() != null) {
            statement.bindString(24, gson.toJson(object.getCategories()));
        }
        // The id is the last parameter: the added id column on insert and the WHERE placeholder on
        // update.
        statement.bindLong(COLUMNS.length + 1, object.getId());
    }

    private static void bindNullable(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    /**
     * Example: the constant at position 2 is stored as 2. A null value stays NULL, so getObject
     * can leave the field unset.
     */
    private static void bindOrdinal(SQLiteStatement statement, int index, Enum<?> value) {
        if (value != null) {
            statement.bindLong(index, value.ordinal());
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    protected Menu getObject(Cursor cursor) {
        Gson gson = new Gson();
        Menu object = new Menu();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        object.setArchived(cursor.getInt(cursor.getColumnIndexOrThrow(ARCHIVED_COLUMN)) != 0);
        object.setAdminCode(cursor.getString(cursor.getColumnIndexOrThrow(ADMIN_CODE_COLUMN)));
        object.setCashlessAdminCode(cursor.getString(cursor.getColumnIndexOrThrow(CASHLESS_ADMIN_CODE_COLUMN)));
        object.setManagerCode(cursor.getString(cursor.getColumnIndexOrThrow(MANAGER_CODE_COLUMN)));
        object.setPastOrdersManagerCodeRequired(cursor.getInt(cursor.getColumnIndexOrThrow(PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN)) != 0);
        // Enum columns are checked for NULL first. Because getInt on NULL gives 0, reading without
        // this check would turn a missing value into the first constant.
        int index = cursor.getColumnIndexOrThrow(ORDER_SENDING_TYPE_COLUMN);
        if (!cursor.isNull(index)) {
            object.setOrderSendingType(OrderSendingType.values()[cursor.getInt(index)]);
        }
        // The TypeToken gives Gson the element type, so the list holds TenderType values rather
        // than untyped maps.
        object.setOpenCashDrawerTenders(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(OPEN_CASH_DRAWER_TENDERS_COLUMN)),
                new TypeToken<ArrayList<TenderType>>() {
                }.getType()));
        // Tip settings are parsed only when stored; NULL leaves them unset.
        String tipSettings = cursor.getString(cursor.getColumnIndexOrThrow(TIP_SETTINGS_COLUMN));
        if (tipSettings != null) {
            object.setTipSettings(gson.fromJson(tipSettings, TipSettings.class));
        }
        object.setTabEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(TAB_ENABLED_COLUMN)) != 0);
        object.setCloudTabEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CLOUD_TAB_ENABLED_COLUMN)) != 0);
        object.setServiceFeeEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(SERVICE_FEE_ENABLED_COLUMN)) != 0);
        object.setServiceFeeTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(SERVICE_FEE_TAX_RATE_COLUMN)));
        object.setEmployeeDiscountPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN)));
        index = cursor.getColumnIndexOrThrow(MENU_TAX_TYPE_COLUMN);
        if (!cursor.isNull(index)) {
            object.setMenuTaxType(TaxType.values()[cursor.getInt(index)]);
        }
        index = cursor.getColumnIndexOrThrow(CURRENCY_COLUMN);
        if (!cursor.isNull(index)) {
            object.setCurrency(MenuCurrency.values()[cursor.getInt(index)]);
        }
        object.setStandaloneEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(STANDALONE_ENABLED_COLUMN)) != 0);
        object.setDiningPreferenceSelectionEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(DINING_PREFERENCE_SELECTION_ENABLED_COLUMN)) != 0);
        object.setOrderNoteEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ORDER_NOTE_ENABLED_COLUMN)) != 0);
        object.setButtonColorEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(BUTTON_COLOR_ENABLED_COLUMN)) != 0);
        object.setProductImageEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_IMAGE_ENABLED_COLUMN)) != 0);
        object.setClerkLockEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CLERK_LOCK_ENABLED_COLUMN)) != 0);
        // Categories are not read here; they stay unset until loadChildren runs.
        object.setClerkLockCode(cursor.getString(cursor.getColumnIndexOrThrow(CLERK_LOCK_CODE_COLUMN)));
        return object;
    }

    /**
     * Reads the catalog: categories with their pages and display products. The product map holds
     * each product shown on a page under its id, from the first page it appears on; the product
     * group map holds a group's cell under the id of each product in the group. The receipt
     * options are loaded as well.
     */
    @Override
    protected void loadChildren(Menu menu) {
        // This opens its own readable database and closes it before ReceiptOptionsDao runs its own
        // query.
        SQLiteDatabase db = getReadableDatabase();
        String categoriesJson;
        try {
            Cursor cursor = db.rawQuery("select " + CATEGORIES_COLUMN + " from " + getTableName() + " where id = ?",
                    new String[]{String.valueOf(menu.getId())});
            // If no row exists for the id, the result is null, which becomes an empty category
            // list below.
            categoriesJson = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
        } finally {
            db.close();
        }
        // A stored "[]" parses to an empty list. The JSON text null also yields null, which is
        // replaced with an empty list on the next line.
        List<Category> categories = categoriesJson == null ? null
                : new Gson().<List<Category>>fromJson(categoriesJson, new TypeToken<ArrayList<Category>>() {
                }.getType());
        menu.setCategories(categories == null ? new ArrayList<>() : categories);

        Map<Long, DisplayProduct> productMap = new LinkedHashMap<>();
        Map<Long, DisplayProduct> productGroupMap = new LinkedHashMap<>();
        for (Category category : menu.getCategories()) {
            // Null page and display-product lists are replaced with empty lists, so the catalog
            // can be iterated without null checks.
            if (category.getPages() == null) {
                category.setPages(new ArrayList<>());
            }
            for (Page page : category.getPages()) {
                if (page.getDisplayProducts() == null) {
                    page.setDisplayProducts(new ArrayList<>());
                }
                for (DisplayProduct displayProduct : page.getDisplayProducts()) {
                    // Example: if product 7 is on page A and again on page B, containsKey keeps
                    // page A's cell. A cell without a product adds nothing.
                    if (displayProduct.getProduct() != null && !productMap.containsKey(displayProduct.getProduct().getId())) {
                        productMap.put(displayProduct.getProduct().getId(), displayProduct);
                    }
                    // A group cell is filed under each member product's id. putIfAbsent keeps the
                    // first group a product appears in, and groups without a product list are
                    // skipped.
                    if (displayProduct.getProductGroup() != null && displayProduct.getProductGroup().getProducts() != null) {
                        for (Product product : displayProduct.getProductGroup().getProducts()) {
                            productGroupMap.putIfAbsent(product.getId(), displayProduct);
                        }
                    }
                }
            }
        }
        // The LinkedHashMap keeps catalog order: categories, then their pages, then the cells on
        // each page.
        menu.setProductMap(productMap);
        menu.setProductGroupMap(productGroupMap);

        // An example with only the menu id set is used to find this menu's receipt options.
        ReceiptOptions receiptOptions = new ReceiptOptions();
        receiptOptions.setMenuId(menu.getId());
        menu.setReceiptOptions(new ReceiptOptionsDao(getContext()).findOneByExample(receiptOptions));
    }

    @Override
    protected void saveChildren(Menu menu, SQLiteDatabase db) throws SQLiteException {
        // When there are no receipt options, nothing is written, and any stored options are left
        // as they are.
        if (menu.getReceiptOptions() != null) {
            ReceiptOptionsDao receiptOptionsDao = new ReceiptOptionsDao(getContext());
            // The options are stamped with this menu's id before saving, so they stay linked to
            // it.
            menu.getReceiptOptions().setMenuId(menu.getId());
            // A fresh insert statement is compiled on the same db handle the menu is being saved
            // with, so the options are written through the caller's connection.
            receiptOptionsDao.save(db.compileStatement(receiptOptionsDao.getInsertStatementString()), menu.getReceiptOptions(), db);
        }
    }
}
