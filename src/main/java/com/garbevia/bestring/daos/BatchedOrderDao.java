/*
 * Keeps a queue of orders in the BATCHED_ORDER table, each row holding an order id, its JSON body,
 * menu and location ids and an optional error type and message. Orders enter through save. peek
 * hands out one stored order that has no error recorded, without removing it. The caller then
 * removes the row with delete, re-inserts it with moveOrderToEnd, or sets an error with
 * markAsOrderError so that peek no longer returns it. save and delete broadcast the table's new
 * row count, and each method that touches the database opens its own handle and closes it before
 * returning.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.models.BatchedOrder;

public class BatchedOrderDao extends BaseDao<BatchedOrder> {
    private static final String TAG = BatchedOrderDao.class.getName();
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String ORDER_JSON_COLUMN = "order_json";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String ERROR_TYPE_COLUMN = "error_type";
    private static final String ERROR_MESSAGE_COLUMN = "error_message";

    public BatchedOrderDao(final Context context) {
        super(context);
    }

    /**
     * Inserts the order and broadcasts the new table size. The count is read before
     * endTransaction, inside the still-open transaction, so it already includes the inserted row.
     * If the insert throws, setTransactionSuccessful is never reached, the transaction rolls back,
     * no broadcast is sent and the SQLiteException reaches the caller.
     */
    @Override
    public synchronized void save( final BatchedOrder object ) throws SQLiteException {
        synchronized ( this ) {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                final SQLiteStatement statement = db.compileStatement(getInsertStatementString());
                save( statement, object, db );
                db.setTransactionSuccessful();

                Intent intent = new Intent();
                intent.setAction( "com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED" );
                intent.putExtra( "com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", DatabaseUtils.queryNumEntries( db, getTableName() ) );
                getContext().sendBroadcast( intent );

            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes every row with the order's id. Unlike save, failures are logged and swallowed. The
     * broadcast goes out only when at least one row was removed, so deleting an order that is not
     * stored sends nothing.
     */
    @Override
    public synchronized void delete( final BatchedOrder object ) {
        synchronized ( this ) {
            final SQLiteDatabase db = getWritableDatabase();

            try {
                int count = db.delete(getTableName(), "order_id = ?", new String[]{object.getOrderId()});
                if ( count > 0 ) {

                    Intent intent = new Intent();
                    intent.setAction( "com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED" );
                    intent.putExtra( "com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", DatabaseUtils.queryNumEntries(db, getTableName() ) );
                    getContext().sendBroadcast( intent );
                }
            } catch ( Exception e ) {
                Log.e( TAG, e.toString() );
            } finally {
                db.close();
            }
        }
    }

    @Override
    protected void loadChildren(BatchedOrder object) {
        // do nothing for now
    }

    @Override
    protected void saveChildren(BatchedOrder object, SQLiteDatabase db) throws SQLiteException {
        // do nothing for now
    }

    @Override
    protected String getTableName() {
        return "BATCHED_ORDER";
    }

    @Override
    protected String getInsertStatementString() {
        return "INSERT INTO " + getTableName() + " (" +
                ORDER_ID_COLUMN + "," +
                ORDER_JSON_COLUMN + "," +
                MENU_ID_COLUMN + "," +
                LOCATION_ID_COLUMN + "," +
                ERROR_TYPE_COLUMN + "," +
                ERROR_MESSAGE_COLUMN +
                ") VALUES (?,?,?,?,?,?)";
    }

    /**
     * Positions 1 to 6 follow the column list of getInsertStatementString. Order id and JSON go
     * through bindString, which rejects null, so both must be set. Error type and message may be
     * null and are then stored as SQL NULL, which is what peek filters on.
     */
    @Override
    protected void fillInInsertStatement(final BatchedOrder object, final SQLiteStatement statement) {
        statement.bindString(1, object.getOrderId());
        statement.bindString(2, object.getOrderJson());
        statement.bindLong(3, object.getMenuId());
        statement.bindLong(4, object.getLocationId());

        // The enum is stored by its name so that getObject can restore it with valueOf; renaming a
        // constant would leave existing rows unreadable.
        if (object.getErrorType() != null)
            statement.bindString(5, object.getErrorType().name());
        else
            statement.bindNull(5);

        if (object.getErrorMessage() != null)
            statement.bindString(6, object.getErrorMessage());
        else
            statement.bindNull(6);
    }

    @Override
    protected String getUpdateStatementString() {
        return null;
    }

    @Override
    protected void fillInUpdateStatement( final BatchedOrder object, final SQLiteStatement statement ) {

        // Do nothing for now
    }

    /**
     * Builds an order from the cursor's current row, so the caller must already have positioned
     * the cursor on a row.
     */
    @Override
    protected BatchedOrder getObject( final Cursor c ) {
        BatchedOrder object = new BatchedOrder();

        object.setId( c.getLong( c.getColumnIndexOrThrow( "id" ) ) );
        object.setOrderId(c.getString(c.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        object.setOrderJson(c.getString(c.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        object.setLocationId(c.getLong(c.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        object.setMenuId(c.getLong(c.getColumnIndexOrThrow(MENU_ID_COLUMN)));

        String errorType = c.getString(c.getColumnIndexOrThrow(ERROR_TYPE_COLUMN));
        // A NULL error_type leaves the error type unset. A stored name that matches no
        // OrderErrorType constant makes valueOf throw.
        if (errorType != null)
            object.setErrorType(OrderErrorType.valueOf(errorType));

        object.setErrorMessage( c.getString( c.getColumnIndexOrThrow( ERROR_MESSAGE_COLUMN ) ) );

        return object;
    }

    /**
     * Counts all rows, including those marked with an error, while holding the class-wide lock.
     */
    public long getBatchedOrdersCount() {
        synchronized ( BatchedOrderDao.class ) {
            final SQLiteDatabase db = getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries( db, getTableName() );
            db.close();
            return count;
        }
    }

    /**
     * Returns one row with no error type recorded, without removing it, or null when there is
     * none. With no matching row, moveToFirst fails and getObject then throws on the empty cursor;
     * the catch turns that into null. Any other failure of the query also comes back as null.
     */
    public BatchedOrder peek() {
        synchronized ( BatchedOrderDao.class ) {
            final SQLiteDatabase db = getReadableDatabase();

            try {
                Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + ERROR_TYPE_COLUMN + " IS NULL LIMIT 1", null);
                try {
                    cursor.moveToFirst();
                    return getObject(cursor);
                } finally {
                    cursor.close();
                }
            } catch ( Exception e ) {
                return null;
            } finally {
                db.close();
            }
        }
    }

    /**
     * Replaces the order's row with a fresh copy. The delete and the re-insert share one
     * transaction, so if the insert fails the rollback restores the old row and the
     * SQLiteException propagates.
     */
    public void moveOrderToEnd( final BatchedOrder object ) throws SQLiteException {
        synchronized ( BatchedOrderDao.class ) {
            final SQLiteDatabase db = getWritableDatabase();

            try {
                db.beginTransaction();

                db.delete( getTableName(), ORDER_ID_COLUMN + " = ?", new String[] { object.getOrderId() } );

                // The id is cleared because the row it referred to has just been deleted.
                object.setId( 0 );

                final SQLiteStatement statement = db.compileStatement( getInsertStatementString() );
                save( statement, object, db );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Records an error on the stored row with this order id, which makes peek skip that order from
     * then on. errorType must not be null, since its name is read to build the arguments. No
     * broadcast is sent because the row count does not change.
     */
    public void markAsOrderError(final BatchedOrder object, final OrderErrorType errorType, final String errorMessage) {
        synchronized ( BatchedOrderDao.class ) {
            final SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.execSQL( "UPDATE " + getTableName() + " SET " + ERROR_TYPE_COLUMN + " = ?, " + ERROR_MESSAGE_COLUMN + " = ? WHERE " + ORDER_ID_COLUMN + " = ?", new String[] {errorType.name(), errorMessage, object.getOrderId()} );
            } finally {
                db.close();
            }
        }
    }
}
