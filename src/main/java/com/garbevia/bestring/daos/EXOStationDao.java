/*
 * Stores EXOStation objects in the EXO_STATION table, keyed by their own id, along with a name, a
 * permanent id and several owning ids, one of them the tablet id. Besides the statement strings
 * and row mapping it supplies to BaseDao, it adds queries and bulk deletes that split stations by
 * tablet_id. A tablet_id of 0 is treated as not tied to a tablet, and any other value as tied to
 * that tablet. Each of the added methods opens its own database handle and closes it before
 * returning.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.EXOStation;

import java.util.List;

public class EXOStationDao extends BaseDao<EXOStation> {
    private static final String NAME_COLUMN = "name";
    private static final String PERMANENT_ID_COLUMN = "permanent_id";
    private static final String COMPANY_ID_COLUMN = "company_id";
    private static final String TABLET_ID_COLUMN = "tablet_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String USER_ID_COLUMN = "user_id";

    public EXOStationDao(Context context) {
        super(context);
    }

    public EXOStationDao(Context context, FetchType type) {
        super(context, type);
    }

    @Override
    protected String getTableName() {
        return "EXO_STATION";
    }

    /**
     * Because the id is written explicitly under INSERT OR REPLACE, a save overwrites every column
     * of an existing station with the same id.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName() + " (" +
                "id" + "," +
                NAME_COLUMN + "," +
                PERMANENT_ID_COLUMN + "," +
                COMPANY_ID_COLUMN + "," +
                TABLET_ID_COLUMN + "," +
                LOCATION_ID_COLUMN + "," +
                LOCATION_GROUP_ID_COLUMN + "," +
                MENU_ID_COLUMN + "," +
                USER_ID_COLUMN +
                ") VALUES (?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Name and permanent id go through bindString, which rejects null, so both must be set before
     * a save. The positions follow the column list of the insert string.
     */
    @Override
    protected void fillInInsertStatement(final EXOStation object, final SQLiteStatement statement) {
        statement.bindLong( 1, object.getId() );
        statement.bindString( 2, object.getName() );
        statement.bindString( 3, object.getPermanentId() );
        statement.bindLong( 4, object.getCompanyId() );
        statement.bindLong( 5, object.getTabletId() );
        statement.bindLong( 6, object.getLocationId() );
        statement.bindLong( 7, object.getLocationGroupId() );
        statement.bindLong( 8, object.getMenuId() );
        statement.bindLong( 9, object.getUserId() );
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " +
                NAME_COLUMN + " = ?, " +
                PERMANENT_ID_COLUMN + " = ?, " +
                COMPANY_ID_COLUMN + " = ?, " +
                TABLET_ID_COLUMN + " = ?, " +
                LOCATION_ID_COLUMN + " = ?, " +
                LOCATION_GROUP_ID_COLUMN + " = ?, " +
                MENU_ID_COLUMN + " = ?, " +
                USER_ID_COLUMN + " = ? " +
                " WHERE " + "id" + " = ?";
    }

    /**
     * Binds the same fields as the insert but in SET order, with the id last at position 9 for the
     * WHERE clause.
     */
    @Override
    protected void fillInUpdateStatement(final EXOStation object, final SQLiteStatement statement) {
        statement.bindString( 1, object.getName() );
        statement.bindString( 2, object.getPermanentId() );
        statement.bindLong( 3, object.getCompanyId() );
        statement.bindLong( 4, object.getTabletId() );
        statement.bindLong( 5, object.getLocationId() );
        statement.bindLong( 6, object.getLocationGroupId() );
        statement.bindLong( 7, object.getMenuId() );
        statement.bindLong( 8, object.getUserId() );
        statement.bindLong( 9, object.getId() );
    }

    /**
     * Reads the cursor's current row, so the caller must already have positioned the cursor on a
     * row.
     */
    @Override
    protected EXOStation getObject(Cursor c) {
        EXOStation object = new EXOStation();

        object.setId( c.getLong( c.getColumnIndexOrThrow( "id" )) );
        object.setName( c.getString( c.getColumnIndexOrThrow( NAME_COLUMN ) ) );
        object.setPermanentId( c.getString( c.getColumnIndexOrThrow( PERMANENT_ID_COLUMN ) ) );
        object.setCompanyId( c.getLong( c.getColumnIndexOrThrow( COMPANY_ID_COLUMN ) ) );
        object.setTabletId( c.getLong( c.getColumnIndexOrThrow( TABLET_ID_COLUMN ) ) );
        object.setLocationId( c.getLong( c.getColumnIndexOrThrow( LOCATION_ID_COLUMN ) ) );
        object.setLocationGroupId( c.getLong( c.getColumnIndexOrThrow( LOCATION_GROUP_ID_COLUMN ) ) );
        object.setMenuId( c.getLong( c.getColumnIndexOrThrow( MENU_ID_COLUMN ) ) );
        object.setUserId( c.getLong( c.getColumnIndexOrThrow( USER_ID_COLUMN ) ) );

        return object;
    }

    @Override
    protected void loadChildren(EXOStation object) {
        // do nothing for now
    }

    @Override
    protected void saveChildren(EXOStation object, SQLiteDatabase db) throws SQLiteException {
        // do nothing for now
    }

    /**
     * Looks up the station tied to one tablet. LIMIT 1 keeps the list to at most one entry, so its
     * first element is the match. null is returned when no station has that tablet id. The cursor
     * is moved to its first row before getList reads it.
     */
    public EXOStation findByTabletId( final long tabletId ) {
        String sql = "select * from EXO_STATION where tablet_id = ? LIMIT 1";
        String[] args = new String[]{String.valueOf(tabletId)};
        List<EXOStation> stations;
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery( sql, args );
            cursor.moveToFirst();
            stations = getList( cursor );
            cursor.close();
        } finally {
            database.close();
        }

        return !stations.isEmpty() ? stations.get( 0 ) : null;
    }

    /**
     * Returns the stations whose tablet_id is 0, the marker for stations not tied to a tablet. The
     * empty argument array matches a query that has no placeholders.
     */
    public List<EXOStation> findUnassociatedStations() {
        List<EXOStation> stations;
        String sql = "select * from EXO_STATION where tablet_id = 0";
        String[] args = new String[]{};
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery( sql, args );
            cursor.moveToFirst();
            stations = getList( cursor );
            cursor.close();
        } finally {
            database.close();
        }

        return stations;
    }

    /**
     * Deletes the stations tied to any tablet and keeps those with tablet_id 0. In SQL a NULL
     * tablet_id satisfies neither != 0 nor = 0. Such a row, if the schema allows one, survives
     * both this method and clearUnassociatedStations and is removed only by clearAllStations.
     */
    public void clearAssociatedStations() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL( "DELETE FROM " + getTableName() + " WHERE " + TABLET_ID_COLUMN + " != 0" );
        database.close();
    }

    /**
     * Counterpart of clearAssociatedStations that deletes only the rows with tablet_id 0.
     */
    public void clearUnassociatedStations() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL( "DELETE FROM " + getTableName() + " WHERE " + TABLET_ID_COLUMN + " = 0" );
        database.close();
    }

    /**
     * Empties the table regardless of tablet id.
     */
    public void clearAllStations() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL( "DELETE FROM " + getTableName() );
        database.close();
    }
}
