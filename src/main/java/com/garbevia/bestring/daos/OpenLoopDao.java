/*
 * Maps open-loop records to rows of one SQLite table keyed by cashless tag id. Inserts use REPLACE
 * INTO, updates match on the tag id, getObject rebuilds a record by column name, and
 * getQueryRestrictions turns a record's tag id into a WHERE filter. Status and card type are
 * stored as enum ordinals.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.models.cashless.OpenLoop;

public class OpenLoopDao extends BaseDao<OpenLoop>
{
    private static final String CASHLESS_TAG_ID = "cashless_tag_id";
    private static final String STATUS_COLUMN = "status";
    private static final String CREDIT_CARD_TYPE_COLUMN = "credit_card_type";
    private static final String PATRON_PAYMENT_PROFILE_ID = "patron_payment_profile_id";
    private static final String FIRST_SIX_COLUMN = "first_six";

    public OpenLoopDao(Context context)
    {
        super(context);
    }

    public OpenLoopDao(Context context, FetchType fetchType)
    {
        super(context, fetchType);
    }

    @Override
    protected void loadChildren(OpenLoop object)
    {
        // No children to load
    }

    @Override
    protected void saveChildren(OpenLoop object, SQLiteDatabase db) throws SQLiteException
    {
        // No children to insert
    }

    @Override
    protected String getTableName()
    {
        return "CASHLESS_TAG_OPEN_LOOP";
    }

    @Override
    protected String getInsertStatementString()
    {
        // REPLACE INTO is SQLite shorthand for INSERT OR REPLACE, replacing an existing row when
        // the insert would break a uniqueness constraint.
        return "REPLACE INTO " + this.getTableName()
                + " (" + CASHLESS_TAG_ID + "," + STATUS_COLUMN + "," + CREDIT_CARD_TYPE_COLUMN + ","
                + PATRON_PAYMENT_PROFILE_ID + "," + FIRST_SIX_COLUMN + ") VALUES (?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(OpenLoop object, SQLiteStatement stmt)
    {
        stmt.bindLong(1, object.getCashlessTagId());
        stmt.bindLong(2, object.getStatus().ordinal());
        // A null card type is stored as the fixed ordinal 4, so getObject returns
        // CreditCardType.values()[4] for it, not null; the update bind repeats the same fallback.
        stmt.bindLong(3, object.getCreditCardType() == null ? 4 : object.getCreditCardType().ordinal());
        stmt.bindLong(4, object.getPatronPaymentProfileId());
        // A null first-six value is written as an empty string and reads back as empty, not null.
        stmt.bindString(5, object.getFirstSix() == null ? "" : object.getFirstSix());
    }

    @Override
    protected String getUpdateStatementString()
    {
        // The tag id is the last placeholder, position 5, because it only selects the row; the
        // four SET columns bind at 1 to 4.
        return "UPDATE " + this.getTableName() + " SET " +
                STATUS_COLUMN + " = ?, " +
                CREDIT_CARD_TYPE_COLUMN + " = ?, " +
                PATRON_PAYMENT_PROFILE_ID + " = ?, " +
                FIRST_SIX_COLUMN + " = ? " +
                " WHERE " + CASHLESS_TAG_ID + " = ? ";
    }

    @Override
    protected void fillInUpdateStatement(OpenLoop object, SQLiteStatement stmt)
    {
        stmt.bindLong(1, object.getStatus().ordinal());
        stmt.bindLong(2, object.getCreditCardType() == null ? 4 : object.getCreditCardType().ordinal());
        stmt.bindLong(3, object.getPatronPaymentProfileId());
        stmt.bindString(4, object.getFirstSix() == null ? "" : object.getFirstSix());
        stmt.bindLong(5, object.getCashlessTagId());
    }

    @Override
    protected OpenLoop getObject(Cursor cursor)
    {
        OpenLoop object = new OpenLoop();
        object.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID)));
        // Ordinals are decoded by indexing values(); a stored number outside an enum's range
        // throws.
        object.setStatus(OpenLoopStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        object.setCreditCardType(CreditCardType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CARD_TYPE_COLUMN))]);
        object.setPatronPaymentProfileId(cursor.getLong(cursor.getColumnIndexOrThrow(PATRON_PAYMENT_PROFILE_ID)));
        object.setFirstSix(cursor.getString(cursor.getColumnIndexOrThrow(FIRST_SIX_COLUMN)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(OpenLoop objectIn)
    {
        SqlRestrictionsWrapper wrapper = new SqlRestrictionsWrapper();
        // A tag id of zero or below adds no restriction and returns an empty wrapper; a positive
        // id yields the single clause cashless_tag_id = ? with its value as decimal text, so 42
        // becomes "42".
        if (objectIn.getCashlessTagId() > 0)
        {
            wrapper.addRestriction(CASHLESS_TAG_ID + " = ?");
            wrapper.addRestrictionValue(Long.toString(objectIn.getCashlessTagId()));
        }

        return wrapper;
    }
}
