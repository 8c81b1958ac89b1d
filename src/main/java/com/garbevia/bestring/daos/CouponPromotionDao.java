/*
 * Saves and reads a location group's coupons, binding each by id with its name, amount and group.
 * It can also load every coupon of one group into a map keyed by coupon id. As an example of the
 * decimal text, 1.50 is stored as "1.50" and read back with scale 2. Query restrictions filter by
 * id and by group, each only when it is above 0.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.Coupon;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Coupons of a location group, in PROMOTION_COUPON_CONFIG. The amount is kept as decimal text, so
 * its scale survives.
 */
public class CouponPromotionDao extends BaseDao<Coupon> {
    private static final String NAME_COLUMN = "name";
    private static final String AMOUNT_COLUMN = "amount";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public CouponPromotionDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "PROMOTION_COUPON_CONFIG";
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE on the supplied id overwrites an existing coupon with that id instead
        // of failing.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + AMOUNT_COLUMN + ","
                + LOCATION_GROUP_ID_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Coupon object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        statement.bindString(2, object.getName() == null ? "" : object.getName());
        // A null amount is stored as "0", so it reads back as a zero BigDecimal and never as null.
        // getObject depends on this, because new BigDecimal rejects a null string.
        statement.bindString(3, object.getAmount() == null ? "0" : object.getAmount().toString());
        statement.bindLong(4, object.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        // The id placeholder is last here but first in the insert, so the two fill methods bind in
        // different orders.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + AMOUNT_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Coupon object, SQLiteStatement statement) {
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindString(2, object.getAmount() == null ? "0" : object.getAmount().toString());
        statement.bindLong(3, object.getLocationGroupId());
        statement.bindLong(4, object.getId());
    }

    @Override
    protected Coupon getObject(Cursor cursor) {
        Coupon object = new Coupon();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        object.setAmount(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(AMOUNT_COLUMN))));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Coupon example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Example: id 0 and group 4 gives only location_group_id = ? with "4". With both at 0, no
        // restriction is added.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(Coupon object) {
        // no children
    }

    @Override
    protected void saveChildren(Coupon object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }

    /**
     * The location group's coupons keyed by id; an empty map when it has none.
     */
    public Map<Long, Coupon> getCouponsByLocationGroupIdAsMap(long locationGroupId) {
        Map<Long, Coupon> coupons = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The group id is a bound argument, and the SELECT returns every column so getObject
            // can find each one by name.
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(locationGroupId)});
            cursor.moveToFirst();
            for (Coupon coupon : getList(cursor)) {
                // If a later row has the same id as an earlier one, it replaces the earlier one in
                // the map.
                coupons.put(coupon.getId(), coupon);
            }
            cursor.close();
        } finally {
            // The database is closed in finally so a failed query still releases it.
            db.close();
        }
        return coupons;
    }
}
