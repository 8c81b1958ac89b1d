/*
 * Records, for each location, menu and custom fee, whether that fee is enabled, and reads back all
 * settings of one location and menu as a map by fee id. Rows carry no id of their own. The insert
 * writes the three keys and the flag, the update changes only the flag and finds the row by the
 * same three keys, and getObject rebuilds all four. The enabled flag is written as 1 or 0 and read
 * as nonzero.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.models.CustomFeeSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a custom fee is on for one menu at one location, in MENU_CUSTOM_FEE_SETTINGS. A row is
 * identified by location, menu and fee; saving the same three again replaces it.
 */
public class CustomFeeSettingsDao extends BaseDao<CustomFeeSettings> {
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String CUSTOM_FEE_ID_COLUMN = "custom_fee_id";
    private static final String ENABLED_COLUMN = "enabled";

    public CustomFeeSettingsDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "MENU_CUSTOM_FEE_SETTINGS";
    }

    @Override
    protected String getInsertStatementString() {
        // This column order fixes the bind indexes in fillInInsertStatement: location 1, menu 2,
        // fee 3, flag 4.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" + LOCATION_ID_COLUMN + "," + MENU_ID_COLUMN + ","
                + CUSTOM_FEE_ID_COLUMN + "," + ENABLED_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(CustomFeeSettings object, SQLiteStatement statement) {
        statement.bindLong(1, object.getLocationId());
        statement.bindLong(2, object.getMenuId());
        statement.bindLong(3, object.getCustomFeeId());
        statement.bindLong(4, object.isEnabled() ? 1 : 0);
    }

    @Override
    protected String getUpdateStatementString() {
        // The flag is the first placeholder and the keys follow, so fillInUpdateStatement binds
        // enabled at 1 and the keys at 2 to 4. An update whose keys match no row changes nothing.
        return "UPDATE " + getTableName() + " SET " + ENABLED_COLUMN + " = ? WHERE " + LOCATION_ID_COLUMN + " = ? AND "
                + MENU_ID_COLUMN + " = ? AND " + CUSTOM_FEE_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(CustomFeeSettings object, SQLiteStatement statement) {
        statement.bindLong(1, object.isEnabled() ? 1 : 0);
        statement.bindLong(2, object.getLocationId());
        statement.bindLong(3, object.getMenuId());
        statement.bindLong(4, object.getCustomFeeId());
    }

    @Override
    protected CustomFeeSettings getObject(Cursor cursor) {
        CustomFeeSettings object = new CustomFeeSettings();
        object.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        object.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        object.setCustomFeeId(cursor.getLong(cursor.getColumnIndexOrThrow(CUSTOM_FEE_ID_COLUMN)));
        // Any nonzero stored value reads as enabled.
        object.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ENABLED_COLUMN)) != 0);
        return object;
    }

    /**
     * Settings belong to a location and menu pair, so both always filter, 0 included. The fee
     * filters when above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(CustomFeeSettings example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Example: location 3, menu 0, fee 0 gives location_id = ? and menu_id = ? with "3" and
        // "0", which matches only rows stored with menu 0.
        restrictions.addRestriction(LOCATION_ID_COLUMN + " = ?");
        restrictions.addRestrictionValue(Long.toString(example.getLocationId()));
        restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
        restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        if (example.getCustomFeeId() > 0) {
            restrictions.addRestriction(CUSTOM_FEE_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getCustomFeeId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(CustomFeeSettings object) {
        // no children
    }

    @Override
    protected void saveChildren(CustomFeeSettings object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }

    /**
     * The settings of one menu at one location keyed by custom fee id; a fee with no setting has
     * no entry.
     */
    public Map<Long, CustomFeeSettings> getCustomFeeSettingsByMenuLocationAsMap(long locationId, long menuId) {
        Map<Long, CustomFeeSettings> settings = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Only the location and menu pair filters here, so every fee setting of that pair is
            // returned.
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + LOCATION_ID_COLUMN + " = ? and "
                    + MENU_ID_COLUMN + " = ?", new String[]{String.valueOf(locationId), String.valueOf(menuId)});
            cursor.moveToFirst();
            for (CustomFeeSettings setting : getList(cursor)) {
                // Each key is a fee id; if two rows share a fee id, the later row wins.
                settings.put(setting.getCustomFeeId(), setting);
            }
            cursor.close();
        } finally {
            // The database is closed in finally so it is released even when the query throws. The
            // map holds no cursor and stays valid afterwards.
            db.close();
        }
        return settings;
    }
}
