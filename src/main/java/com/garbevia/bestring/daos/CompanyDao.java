/*
 * Keeps one row per company with its name and, when a company is saved, rewrites which location
 * groups belong to it. Insert and update bind the same two values in opposite orders, with id
 * first for insert and last for update. Reading a company builds only its id and name, with no
 * groups attached.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.models.Company;
import com.garbevia.bestring.models.LocationGroup;

/**
 * The logged-in company in COMPANY. Its location groups are saved with it and linked through
 * COMPANIES_LOCATION_GROUPS, which LocationGroupDao.findActiveByCompanyId reads.
 */
public class CompanyDao extends BaseDao<Company> {
    private static final String NAME_COLUMN = "name";

    public CompanyDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "COMPANY";
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE is keyed by the supplied id, so saving the same company twice leaves
        // one row with the latest name.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + ") VALUES (?,?)";
    }

    @Override
    protected void fillInInsertStatement(Company object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        // A null name is stored as an empty string and reads back as "", not null.
        statement.bindString(2, object.getName() == null ? "" : object.getName());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Company object, SQLiteStatement statement) {
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindLong(2, object.getId());
    }

    @Override
    protected Company getObject(Cursor cursor) {
        Company object = new Company();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        return object;
    }

    @Override
    protected void loadChildren(Company object) {
        // The groups are read through LocationGroupDao.findActiveByCompanyId.
    }

    /**
     * The company's links are replaced by its current location groups, which are saved with
     * their own children. A null list leaves the stored groups and links as they are.
     */
    @Override
    protected void saveChildren(Company object, SQLiteDatabase db) throws SQLiteException {
        if (object.getLocationGroups() == null) {
            return;
        }
        // Every old link is removed before the loop, so a group dropped from the list is no longer
        // linked. An empty list leaves the company with no links.
        db.delete("COMPANIES_LOCATION_GROUPS", "company_id = ?", new String[]{Long.toString(object.getId())});
        LocationGroupDao locationGroupDao = new LocationGroupDao(getContext());
        // Both statements are compiled once and rebound for each group. They run on the db passed
        // in rather than on a newly opened one.
        SQLiteStatement groupStatement = db.compileStatement(locationGroupDao.getInsertStatementString());
        SQLiteStatement linkStatement = db.compileStatement(
                "INSERT OR IGNORE INTO COMPANIES_LOCATION_GROUPS (company_id, location_group_id) VALUES (?,?)");
        for (LocationGroup locationGroup : object.getLocationGroups()) {
            locationGroupDao.save(groupStatement, locationGroup, db);
            // Bindings are cleared each time so no value from the previous group carries over.
            linkStatement.clearBindings();
            linkStatement.bindLong(1, object.getId());
            linkStatement.bindLong(2, locationGroup.getId());
            linkStatement.executeInsert();
        }
    }
}
