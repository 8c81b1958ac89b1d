/*
 * Stores voided orders in the VOIDED_ORDER SQLite table and reads them back, filling the BaseDao
 * hooks for the table name, the insert SQL, value binding and cursor-to-object mapping.
 * fillInInsertStatement binds values into the insert SQL by position, and getObject rebuilds a
 * VoidedOrder from the same columns. peek returns one row whose error_type is NULL;
 * markAsOrderError sets error_type and error_message on the rows with a given order_id, so peek no
 * longer returns them. Each public query method locks on the class object and opens and closes its
 * own database handle.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.VoidedOrder;

public class VoidedOrderDao extends BaseDao<VoidedOrder> {

    private static final String TAG = VoidedOrderDao.class.getName();

    /**
     * Column names shared by the insert SQL, getObject and the UPDATE in markAsOrderError; they
     * must match the VOIDED_ORDER schema, where error_type and error_message come from
     * AddOrderErrorFields.
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String ORDER_JSON_COLUMN = "order_json";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String VOID_REASON_COLUMN = "void_reason";
    private static final String ERROR_TYPE_COLUMN = "error_type";
    private static final String ERROR_MESSAGE_COLUMN = "error_message";

    public VoidedOrderDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "VOIDED_ORDER";
    }

    @Override
    protected String getInsertStatementString() {
        // Placeholder positions 1 to 7 follow this column order: order_id, order_json, menu_id,
        // location_id, void_reason, error_type, error_message. fillInInsertStatement binds by
        // these positions, so reordering this list means reordering the binds.
        return "INSERT INTO " + getTableName()
                + " (" + ORDER_ID_COLUMN
                + "," + ORDER_JSON_COLUMN
                + "," + MENU_ID_COLUMN
                + "," + LOCATION_ID_COLUMN
                + "," + VOID_REASON_COLUMN
                + "," + ERROR_TYPE_COLUMN
                + "," + ERROR_MESSAGE_COLUMN
                + ") VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    protected String getUpdateStatementString() {
        return null;
    }

    @Override
    protected void loadChildren(VoidedOrder voidedOrder) {

    }

    @Override
    protected void saveChildren(VoidedOrder voidedOrder, SQLiteDatabase sqLiteDatabase)
            throws SQLiteException {

    }

    @Override
    protected void fillInInsertStatement(VoidedOrder voidedOrder, SQLiteStatement sqLiteStatement) {
        sqLiteStatement.bindString(1, voidedOrder.getOrderId());
        sqLiteStatement.bindString(2, voidedOrder.getOrderJson());
        sqLiteStatement.bindLong(3, voidedOrder.getMenuId());
        sqLiteStatement.bindLong(4, voidedOrder.getLocationId());
        // The void reason is stored as its enum ordinal, and getObject turns it back through
        // VoidReason.values(), so reordering the enum constants changes the meaning of stored
        // rows. A null void reason throws NullPointerException here.
        sqLiteStatement.bindLong(5, voidedOrder.getVoidReason().ordinal());
        // The error type is stored as its enum name rather than its ordinal. A missing error type
        // is bound as SQL NULL, and peek selects rows on exactly that NULL.
        if(voidedOrder.getErrorType() != null) {
            sqLiteStatement.bindString(6, voidedOrder.getErrorType().name());
        } else {
            sqLiteStatement.bindNull(6);
        }
        if (voidedOrder.getErrorMessage() != null) {
            sqLiteStatement.bindString(7, voidedOrder.getErrorMessage());
        } else {
            sqLiteStatement.bindNull(7);
        }
    }

    @Override
    protected void fillInUpdateStatement(VoidedOrder voidedOrder, SQLiteStatement sqLiteStatement) {

    }

    @Override
    protected VoidedOrder getObject(Cursor c) {
        VoidedOrder voidedOrder = new VoidedOrder();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from the
        // cursor. The id column is read here but is not part of the insert.
        voidedOrder.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        voidedOrder.setOrderId(c.getString(c.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        voidedOrder.setOrderJson(c.getString(c.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        voidedOrder.setLocationId(c.getLong(c.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        voidedOrder.setMenuId(c.getLong(c.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // A stored ordinal outside the current VoidReason range throws
        // ArrayIndexOutOfBoundsException. For example, 3 fails when only three constants exist.
        voidedOrder.setVoidReason(VoidReason.values()[c.getInt(c.getColumnIndexOrThrow(VOID_REASON_COLUMN))]);

        Integer columnIndex = c.getColumnIndexOrThrow(ERROR_TYPE_COLUMN);
        // NULL text means the row has no error, and the error type is left unset. Unknown text
        // makes OrderErrorType.valueOf throw IllegalArgumentException.
        String orderErrorType = c.getString(columnIndex);
        if (orderErrorType != null) {
            voidedOrder.setErrorType(OrderErrorType.valueOf(orderErrorType));
        }
        voidedOrder.setErrorMessage(c.getString(c.getColumnIndexOrThrow(ERROR_MESSAGE_COLUMN)));

        return voidedOrder;
    }

    public long getBatchedVoidsCount() {
        // Locking on the class object serializes these three methods across all VoidedOrderDao
        // instances, not just within one instance.
        synchronized (VoidedOrderDao.class) {
            SQLiteDatabase db = getReadableDatabase();
            // Counts every row in the table, including rows marked with an error that peek skips.
            long entries = DatabaseUtils.queryNumEntries(db, getTableName());
            db.close();
            return entries;
        }
    }

    public VoidedOrder peek() {
        synchronized (VoidedOrderDao.class) {
            VoidedOrder voidedOrder = null;
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                // The query has no ORDER BY, so it does not fix which unmarked row comes back.
                // When no row matches, moveToFirst returns false and getObject's first column read
                // throws; the catch below logs it and peek returns null. Any other failure also
                // ends in null.
                c = db.rawQuery("SELECT * FROM " + getTableName()
                        + " WHERE error_type IS NULL"
                        + " LIMIT 1", null);
                c.moveToFirst();
                voidedOrder = getObject(c);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                // The cursor is closed before its database, and both are closed even when the read
                // fails.
                if (c != null) {
                    c.close();
                }
                db.close();
            }

            return voidedOrder;
        }
    }

    public void markAsOrderError(VoidedOrder failedVoidedOrder,
                                 OrderErrorType orderErrorType,
                                 String errorMessage) {
        synchronized (VoidedOrderDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // Values are bound as arguments rather than spliced into the SQL, and every row
                // with that order_id is updated. A null orderErrorType throws NullPointerException
                // at name() before the update runs. An execSQL failure propagates after the
                // finally block closes the database.
                db.execSQL("UPDATE " + getTableName()
                                + " SET error_type = ?, error_message = ?"
                                + " WHERE " + ORDER_ID_COLUMN + " = ?",
                        new String[]{orderErrorType.name(), errorMessage, failedVoidedOrder.getOrderId()});
            } finally {
                db.close();
            }
        }
    }

}
