/*
 * Stores and finds LastUpdatedDate records keyed by company and location group, with the users
 * date kept as text or NULL. Reads filter on any positive id, company id or location group id, so
 * a lookup for one pair sets both ids on an example. Insert and update share bindUsersDate, so a
 * missing date is written the same way by both.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.LastUpdatedDate;

/**
 * When the users of a company's location group were last downloaded, as the server's lastUpdate
 * text, in LAST_UPDATED_DATE.
 */
public class LastUpdatedDateDao extends BaseDao<LastUpdatedDate> {
    private static final String COMPANY_ID_COLUMN = "company_id";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String USERS_DATE_COLUMN = "users_date";

    public LastUpdatedDateDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "LAST_UPDATED_DATE";
    }

    @Override
    protected String getInsertStatementString() {
        // No id column is written, so the row's id comes from the table. This is a plain INSERT
        // without OR REPLACE, so saving a second record for the same company and group adds a row
        // unless a table constraint rejects it.
        return "INSERT INTO " + getTableName() + " (" + COMPANY_ID_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + ","
                + USERS_DATE_COLUMN + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(LastUpdatedDate object, SQLiteStatement statement) {
        // Indexes 1 to 3 follow the insert column list.
        statement.bindLong(1, object.getCompanyId());
        statement.bindLong(2, object.getLocationGroupId());
        bindUsersDate(statement, 3, object);
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + COMPANY_ID_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN + " = ?, "
                + USERS_DATE_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(LastUpdatedDate object, SQLiteStatement statement) {
        statement.bindLong(1, object.getCompanyId());
        statement.bindLong(2, object.getLocationGroupId());
        bindUsersDate(statement, 3, object);
        // The id fills the WHERE placeholder, after the three SET values.
        statement.bindLong(4, object.getId());
    }

    /**
     * Insert and update both use this, so a null date is written as SQL NULL rather than as an
     * empty string.
     */
    private static void bindUsersDate(SQLiteStatement statement, int index, LastUpdatedDate object) {
        if (object.getUsersDate() != null) {
            statement.bindString(index, object.getUsersDate());
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    protected LastUpdatedDate getObject(Cursor cursor) {
        LastUpdatedDate object = new LastUpdatedDate();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        // getString returns null for a NULL column, so a record saved without a date comes back
        // with a null date.
        object.setUsersDate(cursor.getString(cursor.getColumnIndexOrThrow(USERS_DATE_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(LastUpdatedDate example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Each positive field adds one condition and its value, in the order id, company, location
        // group. Example: company 3 and group 8 give company_id = ? and location_group_id = ? with
        // the values "3" and "8".
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCompanyId()));
        }
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(LastUpdatedDate object) {
        // no children
    }

    @Override
    protected void saveChildren(LastUpdatedDate object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
