/*
 * Writes and reads the payments of a finished order, each linked to the order by a string id
 * rather than a numeric one. Insert and update share one binder for the nine payment columns and
 * shift its start index. This lets the insert put the order id first and the update put the row id
 * last. Strings, the amount and the sponsor id may be null and come back as null, while the tender
 * type is stored by ordinal and must be present.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.HistoricalOrderPayment;

import java.math.BigDecimal;

/**
 * Payments of a finished order, in HISTORICAL_ORDER_PAYMENT. historical_order_id holds the
 * order's order_id string; deleting the order deletes them (trigger delete_historical_order).
 */
public class HistoricalOrderPaymentDao extends BaseDao<HistoricalOrderPayment> {
    private static final String HISTORICAL_ORDER_ID_COLUMN = "historical_order_id";
    private static final String TYPE_COLUMN = "type";
    private static final String AMOUNT_COLUMN = "amount";
    private static final String EMAIL_COLUMN = "email";
    private static final String SIGNATURE_COLUMN = "signature";
    private static final String CREDIT_CARD_NAME_COLUMN = "credit_card_name";
    private static final String CREDIT_CARD_LAST_FOUR_COLUMN = "credit_card_last_four";
    private static final String UID_COLUMN = "uid";
    private static final String SPONSOR_ID_COLUMN = "sponsor_id";
    private static final String SPONSOR_NAME_COLUMN = "sponsor_name";

    public HistoricalOrderPaymentDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "HISTORICAL_ORDER_PAYMENT";
    }

    @Override
    protected String getInsertStatementString() {
        // The insert writes no id, so the stored row's id is set by the table rather than taken
        // from the object. Without OR REPLACE, a repeat insert does not overwrite an earlier row.
        return "INSERT INTO " + getTableName() + " (" + HISTORICAL_ORDER_ID_COLUMN + "," + TYPE_COLUMN + ","
                + AMOUNT_COLUMN + "," + EMAIL_COLUMN + "," + SIGNATURE_COLUMN + "," + CREDIT_CARD_NAME_COLUMN + ","
                + CREDIT_CARD_LAST_FOUR_COLUMN + "," + UID_COLUMN + "," + SPONSOR_ID_COLUMN + "," + SPONSOR_NAME_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(HistoricalOrderPayment object, SQLiteStatement statement) {
        // bindString does not accept null, so the order id must be set before an insert.
        statement.bindString(1, object.getHistoricalOrderId());
        // Starting at 2 places type at 2 and sponsor name at 2 + 8 = 10, the last of the ten
        // placeholders.
        bind(statement, 2, object);
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + TYPE_COLUMN + " = ?, " + AMOUNT_COLUMN + " = ?, "
                + EMAIL_COLUMN + " = ?, " + SIGNATURE_COLUMN + " = ?, " + CREDIT_CARD_NAME_COLUMN + " = ?, "
                + CREDIT_CARD_LAST_FOUR_COLUMN + " = ?, " + UID_COLUMN + " = ?, " + SPONSOR_ID_COLUMN + " = ?, "
                + SPONSOR_NAME_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(HistoricalOrderPayment object, SQLiteStatement statement) {
        // Starting at 1 fills the nine SET placeholders, 1 to 9, and leaves 10 for the id in the
        // WHERE clause. An update never changes the order id.
        bind(statement, 1, object);
        statement.bindLong(10, object.getId());
    }

    /**
     * Binds the nine columns from type to sponsor name, starting at index first. Null values are
     * stored as NULL and read back as null.
     */
    private void bind(SQLiteStatement statement, int first, HistoricalOrderPayment object) {
        // getType must not be null, since ordinal() is called on it. Reordering TenderType
        // constants changes what stored rows read back as.
        statement.bindLong(first, object.getType().ordinal());
        // The amount goes in as BigDecimal.toString text, so "10.00" keeps its two decimals when
        // getObject parses it back.
        bindNullable(statement, first + 1, object.getAmount() == null ? null : object.getAmount().toString());
        bindNullable(statement, first + 2, object.getEmail());
        bindNullable(statement, first + 3, object.getSignature());
        bindNullable(statement, first + 4, object.getCreditCardName());
        bindNullable(statement, first + 5, object.getCreditCardLastFour());
        bindNullable(statement, first + 6, object.getUid());
        Long sponsorId = object.getSponsorId();
        if (sponsorId != null) {
            statement.bindLong(first + 7, sponsorId);
        } else {
            statement.bindNull(first + 7);
        }
        bindNullable(statement, first + 8, object.getSponsorName());
    }

    private static void bindNullable(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    protected HistoricalOrderPayment getObject(Cursor cursor) {
        HistoricalOrderPayment object = new HistoricalOrderPayment();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setHistoricalOrderId(cursor.getString(cursor.getColumnIndexOrThrow(HISTORICAL_ORDER_ID_COLUMN)));
        // values()[n] throws if a stored ordinal is outside the current TenderType constants.
        object.setType(TenderType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE_COLUMN))]);
        String amount = cursor.getString(cursor.getColumnIndexOrThrow(AMOUNT_COLUMN));
        object.setAmount(amount == null ? null : new BigDecimal(amount));
        object.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
        object.setSignature(cursor.getString(cursor.getColumnIndexOrThrow(SIGNATURE_COLUMN)));
        object.setCreditCardName(cursor.getString(cursor.getColumnIndexOrThrow(CREDIT_CARD_NAME_COLUMN)));
        object.setCreditCardLastFour(cursor.getString(cursor.getColumnIndexOrThrow(CREDIT_CARD_LAST_FOUR_COLUMN)));
        object.setUid(cursor.getString(cursor.getColumnIndexOrThrow(UID_COLUMN)));
        int sponsorIdIndex = cursor.getColumnIndexOrThrow(SPONSOR_ID_COLUMN);
        // The sponsor id is set only when the column holds a value, so a NULL leaves it unset on
        // the model.
        if (!cursor.isNull(sponsorIdIndex)) {
            object.setSponsorId(cursor.getLong(sponsorIdIndex));
        }
        object.setSponsorName(cursor.getString(cursor.getColumnIndexOrThrow(SPONSOR_NAME_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(HistoricalOrderPayment example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // Example: id 0 with an order id set gives only historical_order_id = ? bound to that
        // string. Id 7 with a null order id gives only id = ? with "7".
        if (example.getHistoricalOrderId() != null) {
            restrictions.addRestriction(HISTORICAL_ORDER_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(example.getHistoricalOrderId());
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(HistoricalOrderPayment object) {
        // no children
    }

    @Override
    protected void saveChildren(HistoricalOrderPayment object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
