/*
 * Maps CreditCard objects to rows of the CREDIT_CARD table, which holds a location group id, first
 * six and last four digits, expiry month and year, email, status and type. Each statement string
 * is paired with a fill method by placeholder position, and getObject reverses the mapping when a
 * row is read. The update statement treats location group id, digits and expiry as the key and
 * rewrites only email and status. getQueryRestrictions builds lookup filters from whichever of
 * those key fields are set.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.models.CreditCard;

public class CreditCardDao extends BaseDao<CreditCard>
{
	private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
	private static final String FIRST_SIX_COLUMN = "first_six";
	private static final String LAST_FOUR_COLUMN = "last_four";
	private static final String EXPIRY_MONTH_COLUMN = "expiry_month";
	private static final String EXPIRY_YEAR_COLUMN = "expiry_year";
	private static final String EMAIL_COLUMN = "email";
	private static final String STATUS_COLUMN = "status";
    private static final String TYPE_COLUMN = "type";

	public CreditCardDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "CREDIT_CARD";
	}

	/**
	 * REPLACE is SQLite's shorthand for INSERT OR REPLACE, so a row that collides with an existing
	 * one on a unique constraint of the table replaces it instead of failing. No id column is
	 * written.
	 */
	@Override
	protected String getInsertStatementString()
	{
		return "REPLACE INTO " + getTableName() + " (" +
				LOCATION_GROUP_ID_COLUMN + "," +
				FIRST_SIX_COLUMN + "," +
				LAST_FOUR_COLUMN + "," +
				EXPIRY_MONTH_COLUMN + "," +
				EXPIRY_YEAR_COLUMN + "," +
				EMAIL_COLUMN + "," +
				STATUS_COLUMN + "," +
                TYPE_COLUMN +
				") VALUES (?,?,?,?,?,?,?,?)";
	}

	/**
	 * The digit and expiry strings go through bindString, which rejects null, so all four must be
	 * set, and status must be non-null. A null email is written as an empty string and a null type
	 * as 0. Neither round-trips: getObject reads back "" and the first CreditCardType constant.
	 */
	@Override
	protected void fillInInsertStatement(final CreditCard object, final SQLiteStatement statement)
	{
		statement.bindLong(1, object.getLocationGroupId());
		statement.bindString(2, object.getFirstSix());
		statement.bindString(3, object.getLastFour());
		statement.bindString(4, object.getExpiryMonth());
		statement.bindString(5, object.getExpiryYear());
		statement.bindString(6, object.getEmail() == null ? "" : object.getEmail());
		// Status and type are stored as enum ordinals, so reordering or inserting constants
		// changes what existing rows mean.
		statement.bindLong(7, object.getStatus().ordinal());
        statement.bindLong(8, object.getType() != null ? object.getType().ordinal() : 0L);
	}

	@Override
	protected String getUpdateStatementString()
	{
		return "UPDATE " + getTableName() + " SET " +
				EMAIL_COLUMN + " = ?, " +
				STATUS_COLUMN + " = ? " +
				" WHERE " + LOCATION_GROUP_ID_COLUMN + " = ? " +
				" AND " + FIRST_SIX_COLUMN + " = ? " +
				" AND " + LAST_FOUR_COLUMN + " = ? " +
				" AND " + EXPIRY_MONTH_COLUMN + " = ? " +
				" AND " + EXPIRY_YEAR_COLUMN + " = ?";
	}

	/**
	 * Positions 1 and 2 carry the new email and status. Positions 3 to 7 fill the WHERE key in the
	 * same order that getUpdateStatementString lists it.
	 */
	@Override
	protected void fillInUpdateStatement(final CreditCard object, final SQLiteStatement statement)
	{
		statement.bindString(1, object.getEmail() == null ? "" : object.getEmail());
		statement.bindLong(2, object.getStatus().ordinal());
		statement.bindLong(3, object.getLocationGroupId());
		statement.bindString(4, object.getFirstSix());
		statement.bindString(5, object.getLastFour());
		statement.bindString(6, object.getExpiryMonth());
		statement.bindString(7, object.getExpiryYear());
	}

	@Override
	protected CreditCard getObject(Cursor c)
	{
		CreditCard object = new CreditCard();

		object.setLocationGroupId(c.getLong(c.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
		object.setFirstSix(c.getString(c.getColumnIndexOrThrow(FIRST_SIX_COLUMN)));
		object.setLastFour(c.getString(c.getColumnIndexOrThrow(LAST_FOUR_COLUMN)));
		object.setExpiryMonth(c.getString(c.getColumnIndexOrThrow(EXPIRY_MONTH_COLUMN)));
		object.setExpiryYear(c.getString(c.getColumnIndexOrThrow(EXPIRY_YEAR_COLUMN)));
		object.setEmail(c.getString(c.getColumnIndexOrThrow(EMAIL_COLUMN)));
		// values()[ordinal] throws if a stored number lies outside the current enum's range.
		object.setStatus(CreditCardStatus.values()[c.getInt(c.getColumnIndexOrThrow(STATUS_COLUMN))]);
        object.setType(CreditCardType.values()[c.getInt(c.getColumnIndexOrThrow(TYPE_COLUMN))]);

		return object;
	}

	/**
	 * Adds one equality clause and its value for each key field that is set, keeping clauses and
	 * values in the same order. The location group id counts as set only when it is above 0.
	 * Example: a card with location group 7, last four "1234" and everything else null yields
	 * location_group_id = ? with "7" and last_four = ? with "1234". A card with nothing set yields
	 * no restriction at all.
	 */
	@Override
	protected synchronized SqlRestrictionsWrapper getQueryRestrictions(CreditCard object)
	{
		final SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();

		if (object.getLocationGroupId() > 0)
		{
			restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
			restrictions.addRestrictionValue(Long.toString(object.getLocationGroupId()));
		}

		if (object.getFirstSix() != null)
		{
			restrictions.addRestriction(FIRST_SIX_COLUMN + " = ?");
			restrictions.addRestrictionValue(object.getFirstSix());
		}

		if (object.getLastFour() != null)
		{
			restrictions.addRestriction(LAST_FOUR_COLUMN + " = ?");
			restrictions.addRestrictionValue(object.getLastFour());
		}

		if (object.getExpiryMonth() != null)
		{
			restrictions.addRestriction(EXPIRY_MONTH_COLUMN + " = ?");
			restrictions.addRestrictionValue(object.getExpiryMonth());
		}

		if (object.getExpiryYear() != null)
		{
			restrictions.addRestriction(EXPIRY_YEAR_COLUMN + " = ?");
			restrictions.addRestrictionValue(object.getExpiryYear());
		}

		return restrictions;
	}

	@Override
	protected void loadChildren(CreditCard object)
	{
		//do nothing for now
	}

	@Override
	protected void saveChildren(CreditCard object, SQLiteDatabase db) throws SQLiteException
	{
		//do nothing for now
	}
}
