/*
 * Keeps User rows keyed by the caller's id and, through saveChildren, the user's location links.
 * Saving uses INSERT OR REPLACE, so saving a user whose id is already stored replaces that row; a
 * null username is written as "". Queries by example narrow on id, username and company. getObject
 * and loadChildren never set the location list.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.User;

/**
 * Users of a company in USER. The locations a user may use are links in USERS_LOCATIONS, written
 * with the user; deleting the user deletes them (trigger delete_user).
 */
public class UserDao extends BaseDao<User> {
    private static final String USERNAME_COLUMN = "username";
    private static final String COMPANY_ID_COLUMN = "company_id";

    public UserDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "USER";
    }

    @Override
    protected String getInsertStatementString() {
        // Because the caller binds the id, OR REPLACE turns a save of a stored id into a
        // replacement of that row instead of a constraint failure.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + USERNAME_COLUMN + "," + COMPANY_ID_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(User object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        statement.bindString(2, object.getUsername() == null ? "" : object.getUsername());
        statement.bindLong(3, object.getCompanyId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + USERNAME_COLUMN + " = ?, " + COMPANY_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(User object, SQLiteStatement statement) {
        statement.bindString(1, object.getUsername() == null ? "" : object.getUsername());
        statement.bindLong(2, object.getCompanyId());
        // The id is bound last for WHERE id = ?.
        statement.bindLong(3, object.getId());
    }

    @Override
    protected User getObject(Cursor cursor) {
        User object = new User();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(USERNAME_COLUMN)));
        object.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(User example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // Username narrows the query whenever it is non-null, even when empty: an example with ""
        // matches users saved with a null username, since those were stored as "".
        if (example.getUsername() != null) {
            restrictions.addRestriction(USERNAME_COLUMN + " = ?");
            restrictions.addRestrictionValue(example.getUsername());
        }
        if (example.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCompanyId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(User object) {
        // The links are only read through LocationDao.findByCompanyByLocationGroupByUserId.
    }

    /**
     * A user saved with a location list gets exactly those links; a null list leaves the stored
     * links as they are.
     */
    @Override
    protected void saveChildren(User object, SQLiteDatabase db) throws SQLiteException {
        if (object.getLocations() == null) {
            return;
        }
        // The old links are deleted first, so locations dropped from the list lose their link; an
        // empty list removes every link of the user.
        db.delete("USERS_LOCATIONS", "user_id = ?", new String[]{Long.toString(object.getId())});
        // OR IGNORE skips a pair that violates a table constraint instead of failing the whole
        // save.
        SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO USERS_LOCATIONS (user_id, location_id) VALUES (?,?)");
        for (Location location : object.getLocations()) {
            // Clears the previous row's values before binding the next, since the statement is
            // reused.
            statement.clearBindings();
            statement.bindLong(1, object.getId());
            statement.bindLong(2, location.getId());
            statement.executeInsert();
        }
    }
}
