/*
 * Persists Location objects in LOCATION and answers the two lookups that list a company's
 * locations within a location group, one of them narrowed to a single user. The group link is not
 * a column. saveChildren writes it into LOCATION_GROUPS_LOCATIONS, and the finders set it back
 * onto each result from the group id they were asked for. Both finders share findLocations, which
 * runs the raw query, turns the rows into objects through getList and closes the database it
 * opened.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.Location;

import java.util.List;

/**
 * Locations of a company in LOCATION. Which location group a location belongs to is kept in
 * LOCATION_GROUPS_LOCATIONS, and which user may use it in USERS_LOCATIONS.
 */
public class LocationDao extends BaseDao<Location> {
    private static final String NAME_COLUMN = "name";
    private static final String COMPANY_ID_COLUMN = "company_id";

    public LocationDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "LOCATION";
    }

    @Override
    protected String getInsertStatementString() {
        // Rows are keyed by the server's id, so saving a location overwrites the stored row with
        // the same id.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + COMPANY_ID_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Location object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        // A null name is stored as an empty string, so it reads back as "" rather than null.
        statement.bindString(2, object.getName() == null ? "" : object.getName());
        statement.bindLong(3, object.getCompanyId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + COMPANY_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Location object, SQLiteStatement statement) {
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindLong(2, object.getCompanyId());
        statement.bindLong(3, object.getId());
    }

    @Override
    protected Location getObject(Cursor cursor) {
        Location object = new Location();
        // The location group id is not read here; objects built from a row keep whatever new
        // Location() holds until findLocations sets it.
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        object.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Location example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only id and company filter here. A location group cannot be matched through the example,
        // so group lookups go through the finder methods instead.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCompanyId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(Location object) {
        // no children
    }

    /**
     * Links the location to its location group, when it has one. Links are removed per group by
     * LocationGroupDao.removeLocationLinks before a group's locations are saved again.
     */
    @Override
    protected void saveChildren(Location object, SQLiteDatabase db) throws SQLiteException {
        // A group id of 0 or less writes no link. OR IGNORE skips a row that breaks a table
        // constraint instead of failing the save.
        if (object.getLocationGroupId() > 0) {
            db.execSQL("INSERT OR IGNORE INTO LOCATION_GROUPS_LOCATIONS (location_group_id, location_id) VALUES (?,?)",
                    new Object[]{object.getLocationGroupId(), object.getId()});
        }
    }

    public List<Location> findByCompanyByLocationGroup(long companyId, long locationGroupId) {
        // Company and group are bound as text, in the order of the two placeholders.
        return findLocations(locationGroupId, "select * from LOCATION where company_id = ? and id in "
                        + "(select location_id from LOCATION_GROUPS_LOCATIONS where location_group_id = ?)",
                String.valueOf(companyId), String.valueOf(locationGroupId));
    }

    /**
     * As findByCompanyByLocationGroup, limited to the locations linked to the user.
     */
    public List<Location> findByCompanyByLocationGroupByUserId(long companyId, long locationGroupId, long userId) {
        // A location is returned only if it belongs to the company, is linked to the group and is
        // linked to the user; missing any one of these drops it.
        return findLocations(locationGroupId, "select * from LOCATION where company_id = ? and id in "
                        + "(select location_id from LOCATION_GROUPS_LOCATIONS where location_group_id = ?) and id in "
                        + "(select location_id from USERS_LOCATIONS where user_id = ?)",
                String.valueOf(companyId), String.valueOf(locationGroupId), String.valueOf(userId));
    }

    /**
     * locationGroupId is not a query parameter here; it is only copied onto every result.
     */
    private List<Location> findLocations(long locationGroupId, String sql, String... args) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The args must be given in placeholder order.
            Cursor cursor = db.rawQuery(sql, args);
            // getList receives the cursor already moved to its first row.
            cursor.moveToFirst();
            List<Location> locations = getList(cursor);
            cursor.close();
            // Each result gets the requested group id because the row has no group column, so the
            // same stored location can show a different group depending on the lookup.
            for (Location location : locations) {
                location.setLocationGroupId(locationGroupId);
            }
            return locations;
        } finally {
            // The database is closed even when the query or the mapping throws.
            db.close();
        }
    }
}
