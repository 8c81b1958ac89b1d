/*
 * Maps ItemToken objects to rows of CASHLESS_TAG_ITEM_TOKEN for BaseDao. The overrides supply the
 * table name, the insert and update SQL with their bindings, the reading of a row into an object
 * and the example-based filter. Insert and update bind the same four fields in different orders,
 * so each fill method must match the placeholders of its own statement. Item tokens have no
 * dependent rows, so both child hooks do nothing.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.cashless.ItemToken;

/**
 * Item tokens a cashless tag holds, one row per token promotion, in CASHLESS_TAG_ITEM_TOKEN.
 * Saving a token that is already stored replaces it, which is how a spent quantity is written.
 */
public class ItemTokenDao extends BaseDao<ItemToken> {
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String PROMOTION_ID_COLUMN = "promotion_id";
    private static final String QUANTITY_COLUMN = "quantity";

    public ItemTokenDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "CASHLESS_TAG_ITEM_TOKEN";
    }

    @Override
    protected String getInsertStatementString() {
        // The id is bound from the object, so it must already be set. With OR REPLACE, a row that
        // clashes on a unique key is overwritten rather than added.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + CASHLESS_TAG_ID_COLUMN + "," + PROMOTION_ID_COLUMN
                + "," + QUANTITY_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(ItemToken object, SQLiteStatement statement) {
        // Parameter order follows the insert column list: id, tag, promotion, quantity.
        statement.bindLong(1, object.getId());
        statement.bindLong(2, object.getCashlessTagId());
        statement.bindLong(3, object.getPromotionId());
        statement.bindLong(4, object.getQuantity());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + CASHLESS_TAG_ID_COLUMN + " = ?, " + PROMOTION_ID_COLUMN + " = ?, "
                + QUANTITY_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(ItemToken object, SQLiteStatement statement) {
        // Here the id comes last because it fills the WHERE placeholder, after the three SET
        // values.
        statement.bindLong(1, object.getCashlessTagId());
        statement.bindLong(2, object.getPromotionId());
        statement.bindLong(3, object.getQuantity());
        statement.bindLong(4, object.getId());
    }

    @Override
    protected ItemToken getObject(Cursor cursor) {
        ItemToken object = new ItemToken();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        object.setPromotionId(cursor.getLong(cursor.getColumnIndexOrThrow(PROMOTION_ID_COLUMN)));
        // Quantity is read as an int although it is bound with bindLong.
        object.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow(QUANTITY_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ItemToken example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only fields above zero become filters, so an example with id 0 and tag 0 adds no
        // restriction at all. The promotion id and quantity are never used to filter.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // Example: tag 42 with id 0 yields the single restriction cashless_tag_id = ? with the
        // value "42".
        if (example.getCashlessTagId() > 0) {
            restrictions.addRestriction(CASHLESS_TAG_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCashlessTagId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(ItemToken object) {
        // no children
    }

    @Override
    protected void saveChildren(ItemToken object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
