/*
 * Persists the items of a tab in one SQLite table through the BaseDao hooks, with the product,
 * discounts, sub items, modifiers and per-unit adding times held as Gson JSON columns. Insert
 * writes placeholder values into the separate product id, name, price and tax columns, and
 * getObject falls back to those columns only when the product JSON is missing or has id 0. On
 * read, getObject also pads adding times to one per unit and turns four item statuses into a
 * DISCOUNTED item carrying one rebuilt discount. getQueryRestrictions builds the row filter from a
 * sample object's id and tab id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCartItemModifier;
import com.garbevia.bestring.models.SubShoppingCartItem;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class TabProductDao extends BaseDao<TabProduct> {
    private static final String STATUS_COLUMN = "status";
    private static final String TAB_ID_COLUMN = "tab_id";
    private static final String PRODUCT_ID_COLUMN = "product_id";

    private static final String COUNTER_COLUMN = "counter";
    private static final String UNIT_PRICE_COLUMN = "unit_price";
    private static final String DISCOUNTS_COLUMN = "discounts";
    private static final String PRODUCT_TAX_RATE_COLUMN = "product_tax_rate";
    private static final String GROUP_CREATION_TIMESTAMP = "group_creation_timestamp";
    private static final String PRODUCT_JSON_COLUMN = "product_json";
    private static final String SUB_PRODUCTS_JSON_COLUMN = "sub_products_json";
    private static final String MODIFIERS_JSON_COLUMN = "modifiers_json";
    private static final String DISCOUNT_PERCENTAGE_COLUMN = "discount_percentage";
    private static final String ADDING_TIMESTAMPS_COLUMN = "adding_timestamps";
    private static final String PRODUCT_DISPLAY_NAME = "product_display_name";
    private static final String PRODUCT_PRICE = "product_price";

    public TabProductDao(Context context) {
        super(context);
    }

    /**
     * Sub items and modifiers are embedded as JSON in the row, so there are no child rows to save
     * or load.
     */
    @Override
    protected void saveChildren(final TabProduct object, SQLiteDatabase db) throws SQLiteException {

    }

    @Override
    protected void loadChildren(final TabProduct object) {

    }

    @Override
    protected String getTableName() {
        return "TAB_PRODUCTS";
    }

    @Override
    protected String getInsertStatementString() {
        // The id column is absent from the list, so the database supplies it; the 14 placeholders
        // follow this order and fillInInsertStatement binds them index by index.
        return "INSERT INTO " + getTableName() + " (" + TAB_ID_COLUMN + "," + PRODUCT_ID_COLUMN + ","
                + PRODUCT_DISPLAY_NAME + "," + PRODUCT_PRICE + "," + PRODUCT_TAX_RATE_COLUMN + "," + COUNTER_COLUMN + "," + UNIT_PRICE_COLUMN
                + "," + STATUS_COLUMN + "," + DISCOUNTS_COLUMN + "," + PRODUCT_JSON_COLUMN + "," + SUB_PRODUCTS_JSON_COLUMN + "," + MODIFIERS_JSON_COLUMN
                + "," + ADDING_TIMESTAMPS_COLUMN + "," + GROUP_CREATION_TIMESTAMP + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    }


    @Override
    protected void fillInInsertStatement(TabProduct object, SQLiteStatement statement) {
        statement.bindLong(1, object.getTabId());
        // Product id, display name, price and tax rate get fixed placeholders (0, "", "0", 0) on
        // insert, while the product itself is stored in full as JSON at index 10; the price
        // placeholder "0" still parses with new BigDecimal on read.
        statement.bindLong(2, 0);
        statement.bindString(3, "");
        statement.bindString(4, "0");
        statement.bindDouble(5, 0);
        statement.bindLong(6, object.getQuantity());
        // The final price is stored as its BigDecimal string, which getObject parses back with new
        // BigDecimal, keeping its scale.
        statement.bindString(7, object.getFinalPrice().toString());
        statement.bindLong(8, object.getStatus().ordinal());
        Gson gson = new Gson();
        statement.bindString(9, gson.toJson(object.getDiscounts()));
        statement.bindString(10, gson.toJson(object.getProduct()));
        statement.bindString(11, gson.toJson(object.getSubShoppingCartItems()));
        statement.bindString(12, gson.toJson(object.getModifiers()));
        statement.bindString(13, gson.toJson(object.getAddingTimestamps()));
        // A null group creation time is stored as 0, which getObject turns back into null.
        statement.bindLong(14, object.getGroupCreationTimestamp() != null ? object.getGroupCreationTimestamp() : 0);
    }

    @Override
    protected String getUpdateStatementString() {
        // Updates leave tab_id, product_id, product_display_name and product_price as they are; of
        // the flat product columns only the tax rate is refreshed, taken from the product object.
        return "UPDATE " + getTableName() + " SET " + COUNTER_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " + DISCOUNTS_COLUMN + " = ?, "
                + UNIT_PRICE_COLUMN + " = ?, " + PRODUCT_TAX_RATE_COLUMN + " = ?, " + PRODUCT_JSON_COLUMN + " = ?, "
                + SUB_PRODUCTS_JSON_COLUMN + " = ?, " + MODIFIERS_JSON_COLUMN + " = ?, " + ADDING_TIMESTAMPS_COLUMN + " = ?, "
                + GROUP_CREATION_TIMESTAMP + " = ? WHERE " + "id" + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(TabProduct object, SQLiteStatement statement) {
        statement.bindLong(1, object.getQuantity());
        statement.bindLong(2, object.getStatus().ordinal());
        Gson gson = new Gson();
        statement.bindString(3, gson.toJson(object.getDiscounts()));
        statement.bindString(4, object.getFinalPrice().toString());
        statement.bindDouble(5, object.getProduct().getTaxRate());
        statement.bindString(6, gson.toJson(object.getProduct()));
        statement.bindString(7, gson.toJson(object.getSubShoppingCartItems()));
        statement.bindString(8, gson.toJson(object.getModifiers()));
        statement.bindString(9, gson.toJson(object.getAddingTimestamps()));
        statement.bindLong(10, object.getGroupCreationTimestamp() == null ? 0 : object.getGroupCreationTimestamp());
        // The id goes last to fill WHERE id = ?.
        statement.bindLong(11, object.getId());
    }

    @Override
    protected TabProduct getObject(Cursor cursor) {
        TabProduct object = new TabProduct();
        Gson gson = new Gson();
        Product product = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_JSON_COLUMN)), Product.class);
        // Falls back to the flat columns when the JSON is null or holds product id 0; for a row
        // written by fillInInsertStatement this yields id 0, an empty name, price 0 and tax rate
        // 0.
        if (product == null || product.getId() == 0) {
            product = new Product();
            product.setId(cursor.getLong(cursor.getColumnIndexOrThrow(PRODUCT_ID_COLUMN)));
            product.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_DISPLAY_NAME)));
            product.setDisplayPrice(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_PRICE))));
            product.setTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_TAX_RATE_COLUMN)));
        }
        object.setProduct(product);
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setStatus(ProductStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        Type discountType = new TypeToken<ArrayList<OrderItemDiscount>>() {
        }.getType();
        ArrayList<OrderItemDiscount> discounts = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(DISCOUNTS_COLUMN)), discountType);
        // A missing discount list becomes an empty list so the status conversion below can clear
        // it and add to it.
        object.setDiscounts(discounts == null ? new ArrayList<>() : discounts);
        object.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow(COUNTER_COLUMN)));
        object.setTabId(cursor.getLong(cursor.getColumnIndexOrThrow(TAB_ID_COLUMN)));
        // unit_price holds the final price; new BigDecimal throws NumberFormatException if the
        // stored string is not a number.
        object.setFinalPrice(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(UNIT_PRICE_COLUMN))));
        object.setSubShoppingCartItems(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(SUB_PRODUCTS_JSON_COLUMN)), new TypeToken<ArrayList<SubShoppingCartItem>>() {
        }.getType()));
        object.setModifiers(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(MODIFIERS_JSON_COLUMN)), new TypeToken<ArrayList<ShoppingCartItemModifier>>() {
        }.getType()));
        Type type = new TypeToken<ArrayList<Long>>() {
        }.getType();
        ArrayList<Long> addingTimestamps = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(ADDING_TIMESTAMPS_COLUMN)), type);
        // Pad missing timestamps with the current time so there is one per unit
        if (addingTimestamps.size() < object.getQuantity()) {
            // For example, quantity 3 with one stored time [t1] appends two entries of the current
            // time, giving [t1, now, now]; a list already as long as the quantity or longer is
            // left as is.
            for (int i = addingTimestamps.size(); i < object.getQuantity(); ++i) {
                addingTimestamps.add(Calendar.getInstance().getTimeInMillis());
            }
        }
        object.setAddingTimestamps(addingTimestamps);
        long groupCreationTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GROUP_CREATION_TIMESTAMP));
        // 0 stands for no group creation time, matching the write side.
        object.setGroupCreationTimestamp(groupCreationTimestamp == 0 ? null : groupCreationTimestamp);
        // These four statuses are converted on read into DISCOUNTED with a single rebuilt
        // discount; any discounts from the JSON column are dropped, and discount_percentage is
        // read only here. If the object is saved again, the DISCOUNTED status and the rebuilt
        // discount are what get written.
        if (object.getStatus() == ProductStatus.COMPLIMENTARY || object.getStatus() == ProductStatus.SPILLED
                || object.getStatus() == ProductStatus.EMPLOYEE_DISCOUNTED || object.getStatus() == ProductStatus.TAB_DISCOUNTED) {
            object.getDiscounts().clear();
            OrderItemDiscount discount = new OrderItemDiscount();
            discount.setPercentage(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(DISCOUNT_PERCENTAGE_COLUMN))));
            // A cart item for the same product and quantity supplies the undiscounted total that
            // the discount amounts are measured against.
            ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
            shoppingCartItem.setProduct(product);
            shoppingCartItem.setQuantity(object.getQuantity());
            switch (object.getStatus()) {
                case COMPLIMENTARY:
                    // Complimentary and spilled items are fully discounted: percentage 100,
                    // overriding the column value, and amount equal to the whole undiscounted
                    // total.
                    discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                    discount.setAmountRedeemed(shoppingCartItem.getTotalPrice());
                    discount.setAmount(discount.getAmountRedeemed());
                    discount.setType(DiscountType.COMPLIMENTARY);
                    break;
                case SPILLED:
                    discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                    discount.setAmountRedeemed(shoppingCartItem.getTotalPrice());
                    discount.setAmount(discount.getAmountRedeemed());
                    discount.setType(DiscountType.SPILLED);
                    break;
                case EMPLOYEE_DISCOUNTED:
                    discount.setType(DiscountType.EMPLOYEE_DISCOUNTED);
                    // The amount is the undiscounted total minus this item's total price, rounded
                    // to 2 places half up, e.g. 10.00 − 7.995 = 2.005 gives 2.01; the percentage
                    // keeps the value read from the column.
                    discount.setAmount(((shoppingCartItem.getTotalPrice().subtract(object.getTotalPrice()))).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discount.setAmountRedeemed(discount.getAmount());
                    break;
                case TAB_DISCOUNTED:
                    discount.setType(DiscountType.TAB_DISCOUNTED);
                    discount.setAmount(((shoppingCartItem.getTotalPrice().subtract(object.getTotalPrice()))).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discount.setAmountRedeemed(discount.getAmount());
                    break;
            }
            // The status is changed only after the switch, which still needs the original status
            // to choose its case.
            object.setStatus(ProductStatus.DISCOUNTED);
            object.getDiscounts().add(discount);
        }
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(TabProduct parameter) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (parameter.getId() > 0) {
            restrictions.addRestriction("id" + " = ?");
            restrictions.addRestrictionValue(Long.toString(parameter.getId()));
        }
        if (parameter.getTabId() > 0) {
            restrictions.addRestriction(TAB_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(parameter.getTabId()));
        }
        return restrictions;
    }
}
