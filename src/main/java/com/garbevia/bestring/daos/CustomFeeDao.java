/*
 * Maps CustomFee objects to rows of the CUSTOM_FEE table: name, fee type and what it applies to,
 * value, taxable, enabled and deleted flags, location group id and payment type. Rows are keyed by
 * the object's own id, which the insert writes explicitly and the update uses in its WHERE clause.
 * Enums are stored as ordinals, booleans as 1 or 0 and the BigDecimal value as text, and getObject
 * converts each of them back. getQueryRestrictions turns the set fields of a sample fee into
 * lookup filters by id, location group, deleted state or enabled state.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CustomFeeApplicationType;
import com.garbevia.bestring.enums.CustomFeeType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.CustomFee;

import java.math.BigDecimal;

public class CustomFeeDao extends BaseDao<CustomFee>
{

	private static final String NAME_COLUMN="name";
	private static final String TYPE_COLUMN="type";
	private static final String APPLIES_TO_COLUMN="applies_to";
	private static final String VALUE_COLUMN="value";
	private static final String TAXABLE_COLUMN="taxable";
	private static final String ENABLED_COLUMN="enabled";
    private static final String DELETED_COLUMN="deleted";
	private static final String LOCATION_GROUP_ID_COLUMN="location_group_id";
	private static final String PAYMENT_TYPE_COLUMN="payment_type";

	public CustomFeeDao(final Context context)
	{
		super(context);
	}

	public CustomFeeDao(final Context context, final FetchType type)
	{
		super(context, type);
	}

	/**
	 * Because the id is written explicitly under INSERT OR REPLACE, saving a fee whose id already
	 * exists overwrites that row instead of failing on the key.
	 */
	@Override
	protected String getInsertStatementString()
	{
		return "INSERT OR REPLACE INTO " + getTableName() + " (" +
				"id" + "," +
				NAME_COLUMN + "," +
				TYPE_COLUMN + "," +
				APPLIES_TO_COLUMN + "," +
				VALUE_COLUMN + "," +
				TAXABLE_COLUMN + "," +
				ENABLED_COLUMN + "," +
                DELETED_COLUMN + "," +
				LOCATION_GROUP_ID_COLUMN + "," +
				PAYMENT_TYPE_COLUMN +
				") VALUES (?,?,?,?,?,?,?,?,?,?)";
	}

	/**
	 * getValue is dereferenced here without a null check, so a fee must carry a value to be
	 * inserted; the update writes "0" in that case. A null enabled or deleted flag is stored as 0
	 * and reads back as false. A null payment type is stored as an empty string.
	 */
	@Override
	protected void fillInInsertStatement(final CustomFee object, final SQLiteStatement statement)
	{
		statement.bindLong(1, object.getId());
		statement.bindString(2, object.getName());
		statement.bindLong(3, object.getType().ordinal());
		statement.bindLong(4, object.getAppliesTo().ordinal());
		// The value is stored as BigDecimal.toString text, which new BigDecimal in getObject
		// parses back exactly, scale and exponent form included: 2.50 stays 2.50 and 1E+3 reads
		// back as 1E+3.
		statement.bindString(5, object.getValue().toString());
		statement.bindLong(6, object.isTaxable() ? 1 : 0);
		statement.bindLong(7, object.getEnabled() != null && object.getEnabled() ? 1 : 0);
		statement.bindLong(8, object.getDeleted() != null && object.getDeleted() ? 1 : 0);
		statement.bindLong(9, object.getLocationGroupId());
		statement.bindString(10, object.getPaymentType() != null ? object.getPaymentType() : "");
	}

	@Override
	protected String getUpdateStatementString()
	{
		return "UPDATE " + getTableName() + " SET " +
				NAME_COLUMN + " = ?, " +
				TYPE_COLUMN + " = ?, " +
				APPLIES_TO_COLUMN + " = ?, " +
				VALUE_COLUMN + " = ?, " +
				TAXABLE_COLUMN + " = ?, " +
				ENABLED_COLUMN + " = ?, " +
                DELETED_COLUMN + " = ?, " +
                LOCATION_GROUP_ID_COLUMN + " = ?, " +
				PAYMENT_TYPE_COLUMN + " = ? " +
				" WHERE " + "id" + " = ?";
	}

	/**
	 * Binds the same fields as the insert but in SET order, with the id moved to position 10 for
	 * the WHERE clause.
	 */
	@Override
	protected void fillInUpdateStatement(final CustomFee object, final SQLiteStatement statement)
	{
		statement.bindString(1, object.getName());
		statement.bindLong(2, object.getType().ordinal());
		statement.bindLong(3, object.getAppliesTo().ordinal());
		statement.bindString(4, object.getValue() != null ? object.getValue().toString() : "0");
		statement.bindLong(5, object.isTaxable() ? 1 : 0);
		statement.bindLong(6, object.getEnabled() != null && object.getEnabled() ? 1 : 0);
        statement.bindLong(7, object.getDeleted() != null && object.getDeleted() ? 1 : 0);
		statement.bindLong(8, object.getLocationGroupId());
		statement.bindString(9, object.getPaymentType() != null ? object.getPaymentType() : "");
		statement.bindLong(10, object.getId());
	}

	@Override
	protected CustomFee getObject(Cursor c)
	{
		CustomFee object = new CustomFee();

		object.setId(c.getLong(c.getColumnIndexOrThrow("id")));
		object.setName(c.getString(c.getColumnIndexOrThrow(NAME_COLUMN)));
		// Ordinals are mapped back through values(), so a stored number outside the current enum
		// range throws, and reordering constants changes the meaning of stored rows.
		object.setType(CustomFeeType.values()[c.getInt(c.getColumnIndexOrThrow(TYPE_COLUMN))]);
		object.setAppliesTo(CustomFeeApplicationType.values()[c.getInt(c.getColumnIndexOrThrow(APPLIES_TO_COLUMN))]);
		// An empty or non-numeric value string makes the BigDecimal constructor throw
		// NumberFormatException.
		object.setValue(new BigDecimal(c.getString(c.getColumnIndexOrThrow(VALUE_COLUMN))));
		object.setTaxable(c.getInt(c.getColumnIndexOrThrow(TAXABLE_COLUMN)) == 1);
		object.setEnabled(c.getInt(c.getColumnIndexOrThrow(ENABLED_COLUMN)) == 1);
		object.setDeleted(c.getInt(c.getColumnIndexOrThrow(DELETED_COLUMN)) == 1);
		object.setLocationGroupId(c.getLong(c.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
		object.setPaymentType(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE_COLUMN)));
		return object;
	}

	/**
	 * Each set field adds one clause and its value, in matching order. The ids count as set only
	 * when they are above 0. The Boolean flags filter whenever they are non-null, so false is a
	 * real filter. Example: a sample with location group 5, deleted false and enabled true yields
	 * location_group_id = ? with "5", deleted = ? with "0" and enabled = ? with "1".
	 */
	@Override
	protected synchronized SqlRestrictionsWrapper getQueryRestrictions( final CustomFee object)
	{
		final SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();

		if(object.getId() > 0)
		{
			restrictions.addRestriction("id" + " = ?");
			restrictions.addRestrictionValue(Long.toString(object.getId()));
		}

		if ( object.getLocationGroupId() > 0 )
		{
			restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
			restrictions.addRestrictionValue(Long.toString(object.getLocationGroupId()));
		}

		if ( object.getDeleted() != null )
		{
			restrictions.addRestriction(DELETED_COLUMN + " = ?");
			restrictions.addRestrictionValue(Long.toString(object.getDeleted() ? 1L : 0L));
		}

		if ( object.getEnabled() != null )
		{
			restrictions.addRestriction(ENABLED_COLUMN + " = ?");
			restrictions.addRestrictionValue(Long.toString(object.getEnabled() ? 1L : 0L));
		}

		return restrictions;
	}

	@Override
	protected void loadChildren(CustomFee object)
	{
		//do nothing for now
	}

	@Override
	protected void saveChildren(CustomFee object, SQLiteDatabase db) throws SQLiteException
	{
		//do nothing for now
	}

	@Override
	protected String getTableName()
	{
		return "CUSTOM_FEE";
	}
}
