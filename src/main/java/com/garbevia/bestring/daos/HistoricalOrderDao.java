/*
 * Stores orders in a history table, each row holding the order's JSON, and stores their payments
 * through HistoricalOrderPaymentDao. saveChildren writes one payment row per attached payment, and
 * loadChildren fetches an order's payments by its order id string. getObject rebuilds the order
 * row: status and type are ordinals, while the error type is kept by enum name. Two query methods
 * page through one menu and location newest first, and the second adds optional filters on order
 * type, payment details and a time range. The update SQL and markAsOrderError both match rows by
 * order_id rather than by the numeric id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HistoricalOrderDao extends BaseDao<HistoricalOrder> {

    /**
     * These names are used both in the SQL strings and in the cursor lookups in getObject, so each
     * must match the real column name.
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String ORDER_JSON_COLUMN = "order_json";
    private static final String STATUS_COLUMN = "status";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String TOTAL_COLUMN = "total";
    private static final String TYPE_COLUMN = "type";
    private static final String ERROR_TYPE_COLUMN = "error_type";
    private static final String ERROR_MESSAGE_COLUMN = "error_message";

    public HistoricalOrderDao(Context context) {
        super(context);
    }

    public HistoricalOrderDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected void saveChildren(HistoricalOrder obj, SQLiteDatabase database) throws SQLiteException {
        // The payment insert statement is compiled once on the same database handle and reused for
        // every payment. A null payments list writes no payment rows.
        HistoricalOrderPaymentDao dao = new HistoricalOrderPaymentDao(getContext());
        SQLiteStatement statement = database.compileStatement(dao.getInsertStatementString());
        if(obj.getPayments() != null) {
            for(HistoricalOrderPayment payment : obj.getPayments()) {
                dao.save(statement, payment, database);
            }
        }
    }

    @Override
    protected String getInsertStatementString() {
        // id is not listed, so its value comes from the table. The ten placeholders follow the
        // binding order in fillInInsertStatement.
        return "INSERT INTO " + getTableName() + " (" + ORDER_ID_COLUMN + "," + ORDER_JSON_COLUMN + "," +
        		MENU_ID_COLUMN + "," + LOCATION_ID_COLUMN + "," + STATUS_COLUMN + "," +
        		TIMESTAMP_COLUMN + "," + TOTAL_COLUMN + "," + TYPE_COLUMN + "," + ERROR_TYPE_COLUMN + ","
                + ERROR_MESSAGE_COLUMN
        		+ ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(HistoricalOrder object, SQLiteStatement statement) {
        // Order id, JSON, status, total and type must be non-null here, because bindString,
        // ordinal() and toString() fail on null.
        statement.bindString(1, object.getOrderId());
        statement.bindString(2, object.getOrderJson());
        statement.bindLong(3, object.getMenuId());
        statement.bindLong(4, object.getLocationId());
        statement.bindLong(5, object.getStatus().ordinal());
        statement.bindLong(6, object.getTimestamp());
        statement.bindString(7, object.getTotal().toString());
        statement.bindLong(8, object.getType().ordinal());
        // The error type is stored by name, so OrderErrorType.valueOf in getObject still works if
        // the constants are reordered. Null is stored as SQL NULL and read back as null.
        if (object.getErrorType() != null) {
            statement.bindString(9, object.getErrorType().name());
        } else {
            statement.bindNull(9);
        }
        if (object.getErrorMessage() != null) {
            statement.bindString(10, object.getErrorMessage());
        } else {
            statement.bindNull(10);
        }
    }

    @Override
    protected String getUpdateStatementString() {
        // Only status, type and the two error columns change. Every row with the same order_id is
        // updated, and the menu, location, JSON, total and timestamp are left as stored.
        return "UPDATE " + getTableName() + " SET " + STATUS_COLUMN + " = ?, " +
                TYPE_COLUMN + " = ?, " + ERROR_TYPE_COLUMN + " = ?, " + ERROR_MESSAGE_COLUMN + " = ? "
                + " WHERE " + ORDER_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(HistoricalOrder object, SQLiteStatement statement) {
        statement.bindLong(1, object.getStatus().ordinal());
        statement.bindLong(2, object.getType().ordinal());
        if (object.getErrorType() != null) {
            statement.bindString(3, object.getErrorType().name());
        } else {
            statement.bindNull(3);
        }
        if (object.getErrorMessage() != null) {
            statement.bindString(4, object.getErrorMessage());
        } else {
            statement.bindNull(4);
        }
        statement.bindString(5, object.getOrderId());
    }

    @Override
    protected HistoricalOrder getObject(Cursor cursor) {
        HistoricalOrder order = new HistoricalOrder();
        order.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        order.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        order.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        order.setOrderJson(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        order.setStatus(OrderStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        order.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_COLUMN)));
        // The stored total must be non-null text that BigDecimal can parse.
        order.setTotal(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(TOTAL_COLUMN))));
        order.setType(HistoricalOrderType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE_COLUMN))]);
        // SQL NULL means there is no error. A name that is not an OrderErrorType constant makes
        // valueOf throw IllegalArgumentException.
        String errorType = cursor.getString(cursor.getColumnIndexOrThrow(ERROR_TYPE_COLUMN));
        if (errorType != null) {
            order.setErrorType(OrderErrorType.valueOf(errorType));
        }
        order.setErrorMessage(cursor.getString(cursor.getColumnIndexOrThrow(ERROR_MESSAGE_COLUMN)));
        return order;
    }

    @Override
    protected String getTableName() {
        return "HISTORICAL_ORDER";
    }

    @Override
    protected void loadChildren(HistoricalOrder obj) {
        HistoricalOrderPaymentDao dao = new HistoricalOrderPaymentDao(getContext());
        // The example payment has only historicalOrderId set, so the lookup is meant to match
        // payments by their parent order id.
        HistoricalOrderPayment payment = new HistoricalOrderPayment();
        payment.setHistoricalOrderId(obj.getOrderId());
        List<HistoricalOrderPayment> payments = dao.findByExample(payment);
        obj.setPayments(payments);
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(HistoricalOrder example) {
        SqlRestrictionsWrapper wrapper = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            wrapper.addRestriction("id = ?");
            wrapper.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getOrderId() != null) {
            wrapper.addRestriction(ORDER_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(example.getOrderId());
        }
        return wrapper;
    }

    public List<HistoricalOrder> getPastOrders(long locationId, long menuId, int limit, int offset) {
        String query = "SELECT * FROM " + getTableName() +
                " WHERE " + MENU_ID_COLUMN + " = ? AND " + LOCATION_ID_COLUMN + " = ? " +
                "ORDER BY " + TIMESTAMP_COLUMN + " DESC LIMIT ? OFFSET ?";
        // The argument order (menu, location, limit, offset) must match the placeholder order in
        // the query above. LIMIT and OFFSET are passed as string arguments too.
        String[] selectionArgs = {String.valueOf(menuId), String.valueOf(locationId),
                                    String.valueOf(limit), String.valueOf(offset)};
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        List<HistoricalOrder> orders = getList(cursor);
        cursor.close();
        database.close();
        return orders;
    }

    public List<HistoricalOrder> getSearchPastOrders(long locationId, long menuId, String email,
            String cardName, String cardLastFour, String cardUid,
            long startTimestamp, long endTimestamp, int limit, int offset,
            List<HistoricalOrderType> historicalOrderTypes) {
        // The base query ends in "and ", so the first filter attaches directly to it. multipleArgs
        // records whether a filter has already been added, so each later filter is prefixed with "
        // and ".
        List<String> selectionArgs = new ArrayList<>();
        boolean multipleArgs = false;
        String query = "select * from " + getTableName() +
                " where " + MENU_ID_COLUMN + " = ? and " + LOCATION_ID_COLUMN + " = ? and ";
        selectionArgs.add(String.valueOf(menuId));
        selectionArgs.add(String.valueOf(locationId));
        // Ordinals are written into the SQL instead of being bound, e.g. types with ordinals 0 and
        // 2 give "type in (0,2) ".
        if (historicalOrderTypes != null) {
            query += TYPE_COLUMN + " in (";
            for(int i = 0; i < historicalOrderTypes.size(); i++) {
                if(i > 0) {
                    query += ",";
                }
                query += historicalOrderTypes.get(i).ordinal();
            }
            query += ") ";
            multipleArgs = true;
        }
        if(email != null) {
            if(multipleArgs) {
                query += " and ";
            }
            // Matches an order if any of its payments has this email. The card filters below use
            // the same subquery pattern.
            query += ORDER_ID_COLUMN + " in " + " (select historical_order_id from HISTORICAL_ORDER_PAYMENT where email = ? ) ";
            selectionArgs.add(email);
            multipleArgs = true;
        }
        if(cardName != null) {
            if(multipleArgs) {
                query += " and ";
            }
            // The name is trimmed and wrapped for a substring match, e.g. " Lee " becomes "%Lee%"
            // and matches any card name containing "Lee".
            cardName = "%" + cardName.trim() + "%";
            query += ORDER_ID_COLUMN + " in " + " (select historical_order_id from HISTORICAL_ORDER_PAYMENT where credit_card_name like ?) ";
            selectionArgs.add(cardName);
            multipleArgs = true;
        }
        if(cardLastFour != null) {
            if(multipleArgs) {
                query += " and ";
            }
            query += ORDER_ID_COLUMN + " in " + " (select historical_order_id from HISTORICAL_ORDER_PAYMENT where credit_card_last_four = ?) ";
            selectionArgs.add(cardLastFour);
            multipleArgs = true;
        }
        if(cardUid != null) {
            if(multipleArgs) {
                query += " and ";
            }
            query += ORDER_ID_COLUMN + " in " + " (select historical_order_id from HISTORICAL_ORDER_PAYMENT where uid = ?) ";
            selectionArgs.add(cardUid);
            multipleArgs = true;
        }
        // The inclusive range applies only when both bounds are positive, so a single bound on its
        // own is ignored.
        if(startTimestamp > 0 && endTimestamp > 0) {
            if(multipleArgs) {
                query += " and ";
            }
            query += TIMESTAMP_COLUMN + " >= ? and " + TIMESTAMP_COLUMN + " <= ? ";
            selectionArgs.add(String.valueOf(startTimestamp));
            selectionArgs.add(String.valueOf(endTimestamp));
        }
        // When no filter was added the query still ends in "and ". Appending "1" makes it "and 1",
        // which is always true, e.g. "... location_id = ? and 1  order by ...".
        if (query.endsWith("and ")) { query += "1 "; }
        query += " order by " + TIMESTAMP_COLUMN + " DESC limit ? offset ? ";
        selectionArgs.add(String.valueOf(limit));
        selectionArgs.add(String.valueOf(offset));
        // Example with only an email filter: the arguments are menuId, locationId, email, limit
        // and offset, matching the placeholders in order.
        String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, args);
        cursor.moveToFirst();
        List<HistoricalOrder> orders = getList(cursor);
        cursor.close();
        database.close();
        return orders;
    }

    public void markAsOrderError(HistoricalOrder order, OrderErrorType orderErrorType, String errorMessage) {
        // Locking on the class object makes concurrent calls to this method run one at a time,
        // even across separate DAO instances.
        synchronized (HistoricalOrderDao.class) {
            SQLiteDatabase database = getWritableDatabase();
            try {
                String sql = "UPDATE " + getTableName() + " SET " +
                        ERROR_TYPE_COLUMN + " = ?, " + ERROR_MESSAGE_COLUMN + " = ? "
                        + " WHERE " + ORDER_ID_COLUMN + " = ?";
                // Changes only the two error columns, on every row with this order id. The passed
                // order object itself is not modified.
                database.execSQL(sql, new String[]{orderErrorType.name(), errorMessage, order.getOrderId()});
            } finally {
                database.close();
            }
        }
    }

}
