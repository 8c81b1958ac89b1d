/*
 * Stores Promotion objects as sponsor rows of a location group: insert and update write the name
 * and the group, and reads restore them. A null name is saved as an empty string, so reads return
 * "" rather than null. Lookups by example filter on a positive id and a positive location group
 * id, which lists the sponsors of one group or fetches one sponsor by id. There are no child rows,
 * so the FetchType passed to the second constructor has nothing extra to load here.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Promotion;

/**
 * Sponsors of sponsor loaded funds, one row per sponsor promotion of a location group, in
 * LOADED_FUNDS_SPONSOR. A sponsor id on a tag's funds is the id of one of these rows.
 */
public class PromotionDao extends BaseDao<Promotion> {
    private static final String NAME_COLUMN = "name";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public PromotionDao(Context context) {
        super(context);
    }

    public PromotionDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "LOADED_FUNDS_SPONSOR";
    }

    @Override
    protected String getInsertStatementString() {
        // Rows are keyed by the server's id, so saving a known sponsor again replaces it.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + LOCATION_GROUP_ID_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Promotion object, SQLiteStatement statement) {
        statement.bindLong(1, object.getId());
        // A null name becomes "" in both insert and update.
        statement.bindString(2, object.getName() == null ? "" : object.getName());
        statement.bindLong(3, object.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Promotion object, SQLiteStatement statement) {
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindLong(2, object.getLocationGroupId());
        // The id binds last because it fills the WHERE placeholder, after the name and the group.
        statement.bindLong(3, object.getId());
    }

    @Override
    protected Promotion getObject(Cursor cursor) {
        Promotion object = new Promotion();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Promotion example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive values filter, so an example with id 0 and group 0 adds no restriction.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // Example: group 12 adds location_group_id = ? with the value "12".
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(Promotion object) {
        // no children
    }

    @Override
    protected void saveChildren(Promotion object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }
}
