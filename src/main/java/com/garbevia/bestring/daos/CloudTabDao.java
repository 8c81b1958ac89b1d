/*
 * Stores cloud tab summaries in one SQLite table and turns them into display rows for one menu and
 * location group. Insert and update both bind the same ten values through bind, and getObject maps
 * each cursor row back into a summary. The two public queries open the readable database, filter
 * on menu and location group, and close the database before returning. Icon and status are held as
 * enum ordinals and the order id as a nullable integer, so a missing value comes back as null.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Summaries of the cloud tabs of a location group in CLOUD_TAB, keyed by the server's tab id. The
 * tabs themselves live on the server; these rows feed the tab list and counter.
 */
public class CloudTabDao extends BaseDao<SummarizedCloudTab> {
    /**
     * These column names are shared by the insert, update, restriction and query strings, so
     * renaming one changes every statement.
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String NAME_COLUMN = "name";
    private static final String ICON_COLUMN = "icon";
    private static final String GRAND_TOTAL_COLUMN = "grand_total";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCKED_COLUMN = "locked";
    private static final String STATUS_COLUMN = "status";
    private static final String TOTAL_ITEMS_COUNT_COLUMN = "total_items_count";

    public CloudTabDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "CLOUD_TAB";
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE with the id supplied means saving a tab whose id is already stored
        // overwrites that row instead of failing. The column order here must match the indexes in
        // bind, with id at 10.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" + ORDER_ID_COLUMN + "," + NAME_COLUMN + "," + ICON_COLUMN + ","
                + GRAND_TOTAL_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + "," + MENU_ID_COLUMN + "," + LOCKED_COLUMN + ","
                + STATUS_COLUMN + "," + TOTAL_ITEMS_COUNT_COLUMN + ",id) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(SummarizedCloudTab object, SQLiteStatement statement) {
        bind(statement, object);
    }

    @Override
    protected String getUpdateStatementString() {
        // The WHERE id = ? placeholder is the tenth, so the update can reuse bind unchanged.
        // Moving a SET column means moving its bind index too.
        return "UPDATE " + getTableName() + " SET " + ORDER_ID_COLUMN + " = ?, " + NAME_COLUMN + " = ?, " + ICON_COLUMN + " = ?, "
                + GRAND_TOTAL_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN + " = ?, " + MENU_ID_COLUMN + " = ?, "
                + LOCKED_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " + TOTAL_ITEMS_COUNT_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(SummarizedCloudTab object, SQLiteStatement statement) {
        bind(statement, object);
    }

    /**
     * Insert and update share one order, with the id last. A null order id, icon or status is
     * stored as NULL.
     */
    private void bind(SQLiteStatement statement, SummarizedCloudTab object) {
        Long orderId = object.getOrderId();
        if (orderId != null) {
            statement.bindLong(1, orderId);
        } else {
            statement.bindNull(1);
        }
        // A null name is stored as an empty string, so it reads back as "" and sorts first in
        // getDisplayTabs.
        statement.bindString(2, object.getName() == null ? "" : object.getName());
        if (object.getIcon() != null) {
            // Enums are stored by ordinal, so reordering or inserting CloudTabIcon or TabStatus
            // constants changes what existing rows read back as.
            statement.bindLong(3, object.getIcon().ordinal());
        } else {
            statement.bindNull(3);
        }
        // The total is stored as a floating double, and getDisplayTabs converts it back to
        // BigDecimal.
        statement.bindDouble(4, object.getGrandTotal());
        statement.bindLong(5, object.getLocationGroupId());
        statement.bindLong(6, object.getMenuId());
        statement.bindLong(7, object.isLocked() ? 1 : 0);
        if (object.getStatus() != null) {
            statement.bindLong(8, object.getStatus().ordinal());
        } else {
            statement.bindNull(8);
        }
        statement.bindLong(9, object.getTotalItemsCount());
        statement.bindLong(10, object.getId());
    }

    @Override
    protected SummarizedCloudTab getObject(Cursor cursor) {
        SummarizedCloudTab object = new SummarizedCloudTab();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        int index = cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN);
        if (!cursor.isNull(index)) {
            object.setOrderId(cursor.getLong(index));
        }
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        index = cursor.getColumnIndexOrThrow(ICON_COLUMN);
        if (!cursor.isNull(index)) {
            // values()[n] throws ArrayIndexOutOfBoundsException if a stored ordinal is at or
            // beyond the enum's size; for an enum of three constants, a stored 3 fails.
            object.setIcon(CloudTabIcon.values()[cursor.getInt(index)]);
        }
        object.setGrandTotal(cursor.getDouble(cursor.getColumnIndexOrThrow(GRAND_TOTAL_COLUMN)));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        object.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // Any nonzero integer reads as locked, which matches the 1 or 0 written by bind.
        object.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow(LOCKED_COLUMN)) != 0);
        index = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
        if (!cursor.isNull(index)) {
            object.setStatus(TabStatus.values()[cursor.getInt(index)]);
        }
        object.setTotalItemsCount(cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_ITEMS_COUNT_COLUMN)));
        return object;
    }

    /**
     * Matches on id, menu and location group, each when above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(SummarizedCloudTab example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Example: id 0, menu 5, group 2 yields menu_id = ? and location_group_id = ? with values
        // "5" and "2", in the same order as the restrictions. An example with all three at 0 adds
        // no restriction.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        }
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(SummarizedCloudTab object) {
        // no children
    }

    @Override
    protected void saveChildren(SummarizedCloudTab object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }

    /**
     * The cloud tabs of a menu in a location group for the tab list, by name.
     */
    public List<DisplayTab> getDisplayTabs(long menuId, long locationGroupId) {
        List<DisplayTab> tabs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Both ids are passed as bound arguments, not pasted into the SQL. Rows come back
            // sorted by name, and an empty result gives an empty list.
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + MENU_ID_COLUMN + " = ? and "
                            + LOCATION_GROUP_ID_COLUMN + " = ? order by " + NAME_COLUMN,
                    new String[]{String.valueOf(menuId), String.valueOf(locationGroupId)});
            while (cursor.moveToNext()) {
                SummarizedCloudTab cloudTab = getObject(cursor);
                DisplayTab tab = new DisplayTab();
                tab.setId(cloudTab.getId());
                // Rows here come from the server, so every display tab is marked non-local.
                tab.setLocal(false);
                tab.setTabName(cloudTab.getName());
                tab.setStatus(cloudTab.getStatus());
                tab.setIcon(cloudTab.getIcon());
                tab.setLocked(cloudTab.isLocked());
                // BigDecimal.valueOf goes through Double.toString, so a stored 12.5 becomes 12.5
                // rather than the double's full binary expansion.
                tab.setGrandTotal(BigDecimal.valueOf(cloudTab.getGrandTotal()));
                tab.setTotalItemsCount(cloudTab.getTotalItemsCount());
                tabs.add(tab);
            }
            cursor.close();
        } finally {
            // The database is closed in finally so a failed query still releases it. The list can
            // be returned after close because it holds no cursor.
            db.close();
        }
        return tabs;
    }

    public long getTabsCount(long menuId, long locationGroupId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // queryNumEntries counts matching rows with SELECT COUNT, so the count agrees with
            // getDisplayTabs for the same two ids without loading any rows.
            return DatabaseUtils.queryNumEntries(db, getTableName(), MENU_ID_COLUMN + " = ? and " + LOCATION_GROUP_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(menuId), String.valueOf(locationGroupId)});
        } finally {
            db.close();
        }
    }
}
