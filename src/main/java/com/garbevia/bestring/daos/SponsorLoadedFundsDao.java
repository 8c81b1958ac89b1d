/*
 * Maps SponsorLoadedFunds objects to and from rows of one table through the BaseDao methods it
 * overrides. Insert and update bind the same four data columns, getObject reads them back, and
 * getQueryRestrictions turns an example object into a WHERE clause. The balance is stored as
 * BigDecimal text, so its digits and scale come back unchanged. Null balance and email are written
 * as "0" and "", so rows read back never carry them as null. Rows have no children to load or
 * save.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;

import java.math.BigDecimal;

/**
 * Funds a sponsor loaded on a cashless tag, one row per tag and sponsor, in
 * CASHLESS_TAG_SPONSOR_LOADED_FUNDS. The sponsor id is the id of a LOADED_FUNDS_SPONSOR row.
 */
public class SponsorLoadedFundsDao extends BaseDao<SponsorLoadedFunds> {
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String SPONSOR_ID_COLUMN = "sponsor_id";
    private static final String BALANCE_COLUMN = "balance";
    private static final String EMAIL_COLUMN = "email";

    public SponsorLoadedFundsDao(Context context) {
        super(context);
    }

    public SponsorLoadedFundsDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "CASHLESS_TAG_SPONSOR_LOADED_FUNDS";
    }

    @Override
    protected String getInsertStatementString() {
        // The caller binds the id rather than SQLite assigning it. OR REPLACE means a save that
        // conflicts with a stored row, such as one with the same id, removes that row and writes
        // this one in its place.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + CASHLESS_TAG_ID_COLUMN + "," + SPONSOR_ID_COLUMN
                + "," + BALANCE_COLUMN + "," + EMAIL_COLUMN + ") VALUES (?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(SponsorLoadedFunds object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        statement.bindLong(2, object.getCashlessTagId());
        statement.bindLong(3, object.getSponsorId());
        // A balance of 12.50 is stored as "12.50", and getObject reads it back with scale 2; a
        // null balance is stored as "0" and so comes back as zero.
        statement.bindString(4, object.getBalance() == null ? "0" : object.getBalance().toString());
        statement.bindString(5, object.getEmail() == null ? "" : object.getEmail());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + CASHLESS_TAG_ID_COLUMN + " = ?, " + SPONSOR_ID_COLUMN + " = ?, "
                + BALANCE_COLUMN + " = ?, " + EMAIL_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(SponsorLoadedFunds object, SQLiteStatement statement) {
        statement.bindLong(1, object.getCashlessTagId());
        statement.bindLong(2, object.getSponsorId());
        statement.bindString(3, object.getBalance() == null ? "0" : object.getBalance().toString());
        statement.bindString(4, object.getEmail() == null ? "" : object.getEmail());
        // The id goes last because WHERE id = ? is the fifth placeholder.
        statement.bindLong(5, object.getId());
    }

    @Override
    protected SponsorLoadedFunds getObject(Cursor cursor) {
        SponsorLoadedFunds object = new SponsorLoadedFunds();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        object.setSponsorId(cursor.getLong(cursor.getColumnIndexOrThrow(SPONSOR_ID_COLUMN)));
        object.setBalance(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(BALANCE_COLUMN))));
        object.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(SponsorLoadedFunds example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only id and tag id narrow the query, each only when above 0. An example with both at 0
        // adds nothing, so the WHERE clause is null and every row matches. Sponsor, balance and
        // email never restrict the query.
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
    protected void loadChildren(SponsorLoadedFunds object) {
        // no children
    }

    @Override
    protected void saveChildren(SponsorLoadedFunds object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
