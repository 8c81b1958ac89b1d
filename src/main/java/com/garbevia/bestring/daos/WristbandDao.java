/*
 * Maps Wristband objects to rows of the WRISTBAND table for the generic BaseDao by supplying the
 * table name, the insert and update SQL with its bind order, the conversion from a cursor row and
 * the lookup restrictions. Inserts write all six columns, while updates change only email, status
 * and timestamp, so the tag UID and location id keep their first saved values. Status is kept as
 * its enum ordinal and read back by indexing WristbandStatus.values(). No child records are loaded
 * or saved.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.WristbandStatus;
import com.garbevia.bestring.models.Wristband;

public class WristbandDao extends BaseDao<Wristband> {

    private static final String TAG_UID_COLUMN = "tag_uid";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String EMAIL_COLUMN = "email";
    private static final String STATUS_COLUMN = "status";
    private static final String TIMESTAMP_COLUMN = "timestamp";

    public WristbandDao(Context context) {
        super(context);
    }

    public WristbandDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "WRISTBAND";
    }

    @Override
    protected String getInsertStatementString() {
        return "INSERT INTO " + getTableName() +
                " (id," + TAG_UID_COLUMN + "," + LOCATION_ID_COLUMN + "," + EMAIL_COLUMN + "," + STATUS_COLUMN +
                "," + TIMESTAMP_COLUMN + ") VALUES (?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Wristband wristband, SQLiteStatement insertStatement) {
        insertStatement.bindLong(1, wristband.getId());
        insertStatement.bindString(2, wristband.getTagUid());
        // The model's menuGroupId is what goes into the location_id column, and getObject reads
        // that column back into the same field.
        insertStatement.bindLong(3, wristband.getMenuGroupId());
        insertStatement.bindString(4, wristband.getEmail());
        // The ordinal depends on the declaration order of WristbandStatus, so reordering or
        // inserting constants changes what existing rows mean.
        insertStatement.bindLong(5, wristband.getStatus().ordinal());
        insertStatement.bindLong(6, wristband.getTimestamp());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + EMAIL_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, "
                + TIMESTAMP_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Wristband wristband, SQLiteStatement updateStatement) {
        updateStatement.bindString(1, wristband.getEmail());
        updateStatement.bindLong(2, wristband.getStatus().ordinal());
        updateStatement.bindLong(3, wristband.getTimestamp());
        // The id is bound last because the WHERE placeholder is the fourth one in the update
        // string.
        updateStatement.bindLong(4, wristband.getId());
    }

    @Override
    protected Wristband getObject(Cursor cursor) {
        Wristband wristband = new Wristband();
        wristband.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        wristband.setTagUid(cursor.getString(cursor.getColumnIndexOrThrow(TAG_UID_COLUMN)));
        wristband.setMenuGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        wristband.setEmail(cursor.getString((cursor.getColumnIndexOrThrow(EMAIL_COLUMN))));
        // A stored number outside the range of the enum's constants makes this array index throw
        // ArrayIndexOutOfBoundsException.
        wristband.setStatus(WristbandStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        wristband.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_COLUMN)));

        return wristband;
    }

    @Override
    protected void loadChildren(Wristband wristband) {
        // nop
    }

    @Override
    protected void saveChildren(Wristband wristband, SQLiteDatabase db) throws SQLiteException {
        // nop
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Wristband wristband) {
        SqlRestrictionsWrapper sqlRestrictionsWrapper = new SqlRestrictionsWrapper();

        // An id of zero or below counts as unset; for example, id 0 with tag UID "X" yields only
        // the tag_uid restriction. Each value is added right after its restriction so placeholders
        // and values stay in the same order.
        if (wristband.getId() > 0) {
            sqlRestrictionsWrapper.addRestriction("id = ?");
            sqlRestrictionsWrapper.addRestrictionValue(Long.toString(wristband.getId()));
        }
        if (wristband.getTagUid() != null) {
            sqlRestrictionsWrapper.addRestriction(TAG_UID_COLUMN + " = ?");
            sqlRestrictionsWrapper.addRestrictionValue(wristband.getTagUid());
        }

        return sqlRestrictionsWrapper;
    }
}
