/*
 * Maps PatronLoadedFunds to rows for BaseDao, storing the balance as its BigDecimal text so that
 * no precision is lost to floating point. A missing balance is written as "0", which keeps the
 * column parseable when getObject turns it back into a BigDecimal. Filters work on a positive id
 * or tag id, and the funds have no dependent rows.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;

import java.math.BigDecimal;

/**
 * The funds a patron loaded on a cashless tag, in CASHLESS_TAG_PATRON_LOADED_FUNDS. The balance
 * is kept as decimal text.
 */
public class PatronLoadedFundsDao extends BaseDao<PatronLoadedFunds> {
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String BALANCE_COLUMN = "balance";

    public PatronLoadedFundsDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "CASHLESS_TAG_PATRON_LOADED_FUNDS";
    }

    @Override
    protected String getInsertStatementString() {
        // Rows are keyed by the object's id, so saving funds that are already stored replaces the
        // row and its balance.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + CASHLESS_TAG_ID_COLUMN + "," + BALANCE_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(PatronLoadedFunds object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        statement.bindLong(2, object.getCashlessTagId());
        // Example: a balance of 12.50 is stored as "12.50" and read back with the same scale of 2.
        // A null balance becomes "0".
        statement.bindString(3, object.getBalance() == null ? "0" : object.getBalance().toString());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + CASHLESS_TAG_ID_COLUMN + " = ?, " + BALANCE_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(PatronLoadedFunds object, SQLiteStatement statement) {
        statement.bindLong(1, object.getCashlessTagId());
        statement.bindString(2, object.getBalance() == null ? "0" : object.getBalance().toString());
        // The id is bound last because it fills the WHERE placeholder.
        statement.bindLong(3, object.getId());
    }

    @Override
    protected PatronLoadedFunds getObject(Cursor cursor) {
        PatronLoadedFunds object = new PatronLoadedFunds();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        // new BigDecimal parses the text written above, including the exponent form that toString
        // can produce, such as 1E+3. A NULL column would make it throw; the insert and update here
        // never write NULL.
        object.setBalance(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(BALANCE_COLUMN))));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(PatronLoadedFunds example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive fields filter. Example: tag 5 with id 0 filters on cashless_tag_id = ?
        // with the value "5".
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getCashlessTagId() > 0) {
            restrictions.addRestriction(CASHLESS_TAG_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCashlessTagId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(PatronLoadedFunds object) {
        // no children
    }

    @Override
    protected void saveChildren(PatronLoadedFunds object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
