/*
 * Maps LocationGroup objects to and from rows of the LOCATION_GROUP SQLite table, supplying
 * BaseDao with the insert and update SQL, their bind steps, and the cursor-to-object conversion.
 * After a group is read, loadChildren attaches its promotion and custom-fee lists by querying each
 * child DAO with a blank example object carrying only the group id. saveChildren writes child
 * lists through the caller's database handle, stamping each child with the group id first.
 * Booleans are stored as 0 or 1, the type as its enum ordinal, and a null optional string as an
 * empty string. Two extra queries find a company's active groups and delete a group's location
 * links.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.CustomFee;
import com.garbevia.bestring.models.GiftWithPurchasePromotion;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.MultiProductDiscountPromotion;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;

import java.util.List;

public class LocationGroupDao extends BaseDao<LocationGroup> {

	/**
	 * These names must match the column names written in the insert and update SQL below.
	 * getObject looks each column up by name through getColumnIndexOrThrow, so a renamed column
	 * makes reads throw IllegalArgumentException rather than return a default.
	 */
	private static final String NAME_COLUMN = "name";
	private static final String TYPE_COLUMN = "type";
	private static final String LOGO_COLUMN = "logo";
	private static final String UID_REVERSED_COLUMN = "reverse_uid_enabled";
	private static final String USER_CREATION_ENABLED_COLUMN = "user_creation_enabled";
	private static final String ACTIVE_COLUMN = "active";

	private static final String SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN = "surcharge_display_name_enabled";
	private static final String SURCHARGE_DISPLAY_NAME_COLUMN = "surcharge_display_name";
	private static final String CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN = "cash_discount_display_name_enabled";
	private static final String CASH_DISCOUNT_DISPLAY_NAME_COLUMN = "cash_discount_display_name";

	private static final String FIXED_TIP_ENABLED_COLUMN = "fixed_tip_enabled";
	private static final String FIXED_TIP_PERCENTAGE_COLUMN = "fixed_tip_percentage";
	private static final String FORCE_DISABLE_SIGNATURE_COLUMN = "force_disable_signature";
	private static final String GENERATE_QRC_ENABLED_COLUMN = "generate_qrc_enabled";

	private static final String CASHLESS_SCREEN_BRAND_COLUMN = "cashless_screen_brand";
	private static final String TIP_SCREEN_BRAND_COLUMN = "tip_screen_brand";
	private static final String THANK_YOU_SCREEN_BRAND_COLUMN = "thank_you_screen_brand";

	private static final String ENABLE_BANNER_BRANDING = "enable_banner_branding";
	private static final String ROUND_UP_DONATION_ENABLED_COLUMN = "round_up_donation_enabled";
	private static final String ROUND_UP_DONATION_BANNER_COLUMN = "round_up_donation_banner";
	private static final String ROUND_UP_DONATION_DISPLAY_NAME_COLUMN = "round_up_donation_display_name";

	/**
	 * The fetch type is passed to BaseDao unchanged. The child DAOs created in loadChildren always
	 * use EAGER, whatever this value is.
	 */
	public LocationGroupDao(Context context, FetchType fetchType) {
		super(context, fetchType);
	}

	/**
	 * Leaves the fetch type to whatever default BaseDao's one-argument constructor applies.
	 */
	public LocationGroupDao(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "LOCATION_GROUP";
	}

	/**
	 * INSERT OR REPLACE deletes any existing row with the same id and writes a new one, so every
	 * column is rewritten on each save. The column list order is the contract for the bind indexes
	 * 1 to 22 in fillInInsertStatement, with id first; adding a column means adding a name, a
	 * placeholder and a bind at the same position.
	 */
	@Override
	protected String getInsertStatementString() {
		return "INSERT OR REPLACE INTO "
				+ getTableName()
				+ " (id,name,type,logo,reverse_uid_enabled,user_creation_enabled,active,surcharge_display_name_enabled,surcharge_display_name,cash_discount_display_name_enabled,cash_discount_display_name,fixed_tip_enabled,fixed_tip_percentage,force_disable_signature,generate_qrc_enabled,cashless_screen_brand,tip_screen_brand,thank_you_screen_brand,enable_banner_branding,round_up_donation_enabled,round_up_donation_banner,round_up_donation_display_name) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	/**
	 * Bind indexes are 1-based and follow the column list in getInsertStatementString. The type is
	 * stored as its enum ordinal, and getObject turns it back with LocationGroupType.values()[n].
	 * Reordering or inserting enum constants therefore changes the meaning of rows already stored.
	 */
	@Override
	protected void fillInInsertStatement(LocationGroup object,
			SQLiteStatement insertStmnt) {
		insertStmnt.bindLong(1, object.getId());
		// Unlike the optional strings below, name gets no empty-string fallback.
		// SQLiteStatement.bindString rejects null with IllegalArgumentException, so the name must
		// be set before saving.
		insertStmnt.bindString(2, object.getName());
		insertStmnt.bindLong(3, object.getType().ordinal());
		// A null logo is stored as "". Reading the row back yields "" rather than null, so a save
		// and load round trip turns null into an empty string. The same applies to each string
		// bound with this pattern.
		insertStmnt.bindString(4,
				object.getLogo() == null ? "" : object.getLogo());
		insertStmnt.bindLong(5, object.isReverseUIDEnabled() ? 1 : 0);
		insertStmnt.bindLong(6, object.isUserCreationEnabled() ? 1 : 0);
		insertStmnt.bindLong(7, object.isActive() ? 1 : 0);

		insertStmnt.bindLong(8,
				object.isSurchargeDisplayNameEnabled() ? 1 : 0);
		insertStmnt.bindString(9,
				object.getSurchargeDisplayName() != null ? object.getSurchargeDisplayName() : "");

		insertStmnt.bindLong(10,
				object.isCashDiscountDisplayNameEnabled() ? 1 : 0);
		insertStmnt.bindString(11, object.getCashDiscountDisplayName() != null ? object.getCashDiscountDisplayName() : "");

		insertStmnt.bindLong(12, object.isFixedTipEnabled() ? 1 : 0);
		insertStmnt.bindDouble(13, object.getFixedTipPercentage());

		insertStmnt.bindLong(14, object.isForceDisableSignature() ? 1 : 0);
		insertStmnt.bindLong(15, object.isGenerateQRCEnabled() ? 1 : 0);

		insertStmnt.bindString(16, object.getCashlessScreenBrand() == null ? "" : object.getCashlessScreenBrand());
		insertStmnt.bindString(17, object.getTipScreenBrand() == null ? "" : object.getTipScreenBrand());
		insertStmnt.bindString(18, object.getThankYouScreenBrand() == null ? "" : object.getThankYouScreenBrand());

		insertStmnt.bindLong(19, object.getEnableBannerBranding() ? 1 : 0);

		insertStmnt.bindLong(20, object.isRoundUpDonationEnabled() ? 1 : 0);
		insertStmnt.bindString(21, object.getRoundUpDonationBanner() == null ? "" : object.getRoundUpDonationBanner());
		insertStmnt.bindString(22, object.getRoundUpDonationDisplayName() != null ? object.getRoundUpDonationDisplayName() : "");
	}

	/**
	 * id is the last placeholder because it sits in the WHERE clause. If no row has that id, the
	 * UPDATE changes zero rows and inserts nothing, unlike the INSERT OR REPLACE path.
	 */
	@Override
	protected String getUpdateStatementString() {
		return "UPDATE "
				+ getTableName()
				+ " SET name = ?, type = ?, logo = ?, reverse_uid_enabled = ?, user_creation_enabled = ?, active = ?, surcharge_display_name_enabled = ?, surcharge_display_name = ?, cash_discount_display_name_enabled = ?, cash_discount_display_name = ?, fixed_tip_enabled = ?, fixed_tip_percentage = ?, force_disable_signature = ?, generate_qrc_enabled = ?, cashless_screen_brand = ?, tip_screen_brand = ?, thank_you_screen_brand = ?, enable_banner_branding = ?, round_up_donation_enabled = ?, round_up_donation_banner = ?, round_up_donation_display_name = ?  WHERE id = ?";
	}

	/**
	 * Each column's index here is one lower than in fillInInsertStatement, because id moves from
	 * the first position to the last. For example, name is 2 on insert and 1 here, and
	 * round_up_donation_display_name is 22 on insert and 21 here.
	 */
	@Override
	protected void fillInUpdateStatement(LocationGroup object,
			SQLiteStatement updateStmnt) {
		updateStmnt.bindString(1, object.getName());
		updateStmnt.bindLong(2, object.getType().ordinal());
		updateStmnt.bindString(3,
				object.getLogo() == null ? "" : object.getLogo());
		updateStmnt.bindLong(4, object.isReverseUIDEnabled() ? 1 : 0);
		updateStmnt.bindLong(5, object.isUserCreationEnabled() ? 1 : 0);
		updateStmnt.bindLong(6, object.isActive() ? 1 : 0);

		updateStmnt.bindLong(7,
				object.isSurchargeDisplayNameEnabled() ? 1 : 0);
		updateStmnt.bindString(8,
				object.getSurchargeDisplayName() != null ? object.getSurchargeDisplayName() : "");

		updateStmnt.bindLong(9,
				object.isCashDiscountDisplayNameEnabled() ? 1 : 0);
		updateStmnt.bindString(10, object.getCashDiscountDisplayName() != null ? object.getCashDiscountDisplayName() : "");

		updateStmnt.bindLong(11, object.isFixedTipEnabled() ? 1 : 0);
		updateStmnt.bindDouble(12, object.getFixedTipPercentage());

		updateStmnt.bindLong(13, object.isForceDisableSignature() ? 1 : 0);
		updateStmnt.bindLong(14, object.isGenerateQRCEnabled() ? 1 : 0);

		updateStmnt.bindString(15, object.getCashlessScreenBrand() == null ? "" : object.getCashlessScreenBrand());
		updateStmnt.bindString(16, object.getTipScreenBrand() == null ? "" : object.getTipScreenBrand());
		updateStmnt.bindString(17, object.getThankYouScreenBrand() == null ? "" : object.getThankYouScreenBrand());

		updateStmnt.bindLong(18, object.getEnableBannerBranding() ? 1 : 0);

		updateStmnt.bindLong(19, object.isRoundUpDonationEnabled() ? 1 : 0);
		updateStmnt.bindString(20, object.getRoundUpDonationBanner() == null ? "" : object.getRoundUpDonationBanner());
		updateStmnt.bindString(21, object.getRoundUpDonationDisplayName() != null ? object.getRoundUpDonationDisplayName() : "");

		// This binds the WHERE id = ? placeholder. It must stay last to match the SQL string.
		updateStmnt.bindLong(22, object.getId());
	}

	/**
	 * Reads the row the cursor is currently positioned on; positioning is the caller's job. Lookup
	 * by column name means the column order of a SELECT * does not matter. Any nonzero integer in
	 * a flag column reads as true.
	 */
	@Override
	protected LocationGroup getObject(Cursor cursor) {
		LocationGroup locationGroup = new LocationGroup();
		locationGroup.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
		locationGroup.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
		// The stored integer indexes the enum's values() array directly. A stored 1 yields the
		// second declared constant, and a value outside the array's range throws
		// ArrayIndexOutOfBoundsException.
		locationGroup.setType(LocationGroupType.values()[cursor
				.getInt(cursor
						.getColumnIndexOrThrow(TYPE_COLUMN))]);
		locationGroup.setLogo(cursor.getString(cursor.getColumnIndexOrThrow(LOGO_COLUMN)));
		locationGroup
				.setReverseUIDEnabled(cursor
						.getInt(cursor
								.getColumnIndexOrThrow(UID_REVERSED_COLUMN)) != 0);
		locationGroup
				.setUserCreationEnabled(cursor
						.getInt(cursor
								.getColumnIndexOrThrow(USER_CREATION_ENABLED_COLUMN)) != 0);

		locationGroup
		.setActive(cursor
				.getInt(cursor
						.getColumnIndexOrThrow(ACTIVE_COLUMN)) != 0);
		locationGroup
		.setSurchargeDisplayNameEnabled(cursor
				.getInt(cursor.getColumnIndexOrThrow(SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN)) != 0);
		locationGroup.setSurchargeDisplayName(cursor
				.getString(cursor.getColumnIndexOrThrow(SURCHARGE_DISPLAY_NAME_COLUMN)));

		locationGroup
		.setCashDiscountDisplayNameEnabled(cursor
				.getInt(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN)) != 0);
		locationGroup.setCashDiscountDisplayName(cursor
				.getString(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_DISPLAY_NAME_COLUMN)));

		locationGroup.setFixedTipEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(FIXED_TIP_ENABLED_COLUMN)) != 0);
		locationGroup.setFixedTipPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(FIXED_TIP_PERCENTAGE_COLUMN)));

		locationGroup.setForceDisableSignature(cursor.getInt(cursor.getColumnIndexOrThrow(FORCE_DISABLE_SIGNATURE_COLUMN)) != 0);
		locationGroup.setGenerateQRCEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(GENERATE_QRC_ENABLED_COLUMN)) != 0);

		// The setter order here differs from the storage order. This is harmless, because each
		// value is fetched by column name, not by position.
		locationGroup.setThankYouScreenBrand(cursor.getString(cursor.getColumnIndexOrThrow(THANK_YOU_SCREEN_BRAND_COLUMN)));
		locationGroup.setCashlessScreenBrand(cursor.getString(cursor.getColumnIndexOrThrow(CASHLESS_SCREEN_BRAND_COLUMN)));
		locationGroup.setTipScreenBrand(cursor.getString(cursor.getColumnIndexOrThrow(TIP_SCREEN_BRAND_COLUMN)));

		locationGroup.setEnableBannerBranding(cursor.getInt(cursor.getColumnIndexOrThrow(ENABLE_BANNER_BRANDING)) != 0);

		locationGroup.setRoundUpDonationEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ROUND_UP_DONATION_ENABLED_COLUMN)) != 0);
		locationGroup.setRoundUpDonationBanner(cursor.getString(cursor.getColumnIndexOrThrow(ROUND_UP_DONATION_BANNER_COLUMN)));
		locationGroup.setRoundUpDonationDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(ROUND_UP_DONATION_DISPLAY_NAME_COLUMN)));
		return locationGroup;
	}

	/**
	 * Each block builds a fresh child DAO in EAGER mode and a new example object whose only set
	 * field is this group's id. It then replaces the matching list on the parent with
	 * findByExample's result. Six lists are loaded here; coupons, which saveChildren writes, are
	 * not fetched.
	 */
	@Override
	protected void loadChildren(LocationGroup parent) {
		PromotionDao promoDao = new PromotionDao(getContext(), FetchType.EAGER);

		Promotion p = new Promotion();
		p.setLocationGroupId(parent.getId());

		// Assigns whatever findByExample returns for promotions linked to this group id.
		parent.setPromotions(promoDao.findByExample(p));

		ItemTokenPromotionDao itpDao = new ItemTokenPromotionDao(getContext(), FetchType.EAGER);
		ItemTokenPromotion itp = new ItemTokenPromotion();
		itp.setLocationGroupId(parent.getId());
		parent.setSponsorItemTokenPromotions(itpDao.findByExample(itp));

		SponsorLoadedFundsPromotionDao sponsorLoadedFundsDao = new SponsorLoadedFundsPromotionDao(getContext(), FetchType.EAGER);
		SponsorLoadedFundsPromotion slfp = new SponsorLoadedFundsPromotion();
		slfp.setLocationGroupId(parent.getId());
		parent.setSponsorLoadedFundsPromotions(sponsorLoadedFundsDao.findByExample(slfp));

		MultiProductDiscountPromotionDao multiProductDiscountDao = new MultiProductDiscountPromotionDao(getContext(), FetchType.EAGER);
		MultiProductDiscountPromotion mpdp = new MultiProductDiscountPromotion();
		mpdp.setLocationGroupId(parent.getId());
		parent.setMultiProductDiscountPromotions(multiProductDiscountDao.findByExample(mpdp));

		GiftWithPurchasePromotionDao giftWithPurchaseDao = new GiftWithPurchasePromotionDao(getContext(), FetchType.EAGER);
		GiftWithPurchasePromotion gwpp = new GiftWithPurchasePromotion();
		gwpp.setLocationGroupId(parent.getId());
		parent.setGiftWithPurchasePromotions(giftWithPurchaseDao.findByExample(gwpp));

		CustomFeeDao customFeeDao = new CustomFeeDao(getContext(), FetchType.EAGER);
		CustomFee customFee = new CustomFee();
		customFee.setLocationGroupId(parent.getId());
		parent.setCustomFees(customFeeDao.findByExample(customFee));
	}

	/**
	 * Writes child lists through the db handle the caller passes in, so child rows go through the
	 * same connection as the parent save. For each list, the child DAO's insert SQL is compiled
	 * once and the statement is reused for every element. A SQLiteException from any child save
	 * propagates to the caller, and later lists are not written.
	 */
	@Override
	protected void saveChildren(LocationGroup parent, SQLiteDatabase db)
			throws SQLiteException {
		// Promotions and coupons are skipped when their list is null or empty. The other lists are
		// only null-checked, so an empty list compiles a statement and then loops zero times.
		if (parent.getPromotions() != null && parent.getPromotions().size() > 0) {
			PromotionDao promoDao = new PromotionDao(getContext());
			SQLiteStatement promoStmnt = db.compileStatement(promoDao
					.getInsertStatementString());
			for (Promotion promo : parent.getPromotions()) {
				// Overwrites the child's group id before saving, so every child row points at this
				// parent even if it arrived with a different or unset id.
				promo.setLocationGroupId(parent.getId());
				promoDao.save(promoStmnt, promo, db);
			}
		}

		// Coupons are saved through CouponPromotionDao. loadChildren has no matching step, so a
		// loaded group carries no coupons from this DAO.
		if (parent.getCoupons() != null && parent.getCoupons().size() > 0) {
			CouponPromotionDao couponDao = new CouponPromotionDao(getContext());
			SQLiteStatement couponStmnt = db.compileStatement(couponDao
					.getInsertStatementString());
			for (Coupon coupon : parent.getCoupons()) {
				coupon.setLocationGroupId(parent.getId());
				couponDao.save(couponStmnt, coupon, db);
			}
		}

		// These four lists run the same stamp-then-save loop as promotions, each with its own DAO
		// and compiled insert statement.
		if (parent.getSponsorItemTokenPromotions() != null) {
			ItemTokenPromotionDao itemTokenPromotionDao = new ItemTokenPromotionDao(getContext());
			SQLiteStatement itemTokenPromotionStmnt = db.compileStatement(itemTokenPromotionDao
					.getInsertStatementString());
			for (ItemTokenPromotion itemToken : parent.getSponsorItemTokenPromotions()) {
				itemToken.setLocationGroupId(parent.getId());
				itemTokenPromotionDao.save(itemTokenPromotionStmnt, itemToken, db);
			}
		}

		if (parent.getSponsorLoadedFundsPromotions() != null) {
			SponsorLoadedFundsPromotionDao sponsorLoadedFundsPromotionDao = new SponsorLoadedFundsPromotionDao(getContext());
			SQLiteStatement sponsorLoadedFundsPromotionStmnt = db.compileStatement(sponsorLoadedFundsPromotionDao
					.getInsertStatementString());
			for (SponsorLoadedFundsPromotion sponsorLoadedFund : parent.getSponsorLoadedFundsPromotions()) {
				sponsorLoadedFund.setLocationGroupId(parent.getId());
				sponsorLoadedFundsPromotionDao.save(sponsorLoadedFundsPromotionStmnt, sponsorLoadedFund, db);
			}
		}

		if (parent.getMultiProductDiscountPromotions() != null) {
			MultiProductDiscountPromotionDao multiProductDiscountPromotionDao = new MultiProductDiscountPromotionDao(getContext());
			SQLiteStatement multiProductDiscountPromotionStmnt = db.compileStatement(multiProductDiscountPromotionDao
					.getInsertStatementString());
			for (MultiProductDiscountPromotion mproductDiscount : parent.getMultiProductDiscountPromotions()) {
				mproductDiscount.setLocationGroupId(parent.getId());
				multiProductDiscountPromotionDao.save(multiProductDiscountPromotionStmnt, mproductDiscount, db);
			}
		}

		if (parent.getGiftWithPurchasePromotions() != null) {
			GiftWithPurchasePromotionDao giftWithPurchasePromotionDao = new GiftWithPurchasePromotionDao(getContext());
			SQLiteStatement giftWithPurchasePromotionStmnt = db.compileStatement(giftWithPurchasePromotionDao
					.getInsertStatementString());
			for (GiftWithPurchasePromotion gift : parent.getGiftWithPurchasePromotions()) {
				gift.setLocationGroupId(parent.getId());
				giftWithPurchasePromotionDao.save(giftWithPurchasePromotionStmnt, gift, db);
			}
		}

		if (parent.getCustomFees() != null) {
			CustomFeeDao customFeeDao = new CustomFeeDao(getContext());
			SQLiteStatement cfStmt = db.compileStatement(customFeeDao.getInsertStatementString());
			for (CustomFee customFee : parent.getCustomFees()) {
				customFee.setLocationGroupId(parent.getId());
				customFeeDao.save(cfStmt, customFee, db);
			}
		}
	}

	/**
	 * Returns groups with active = 1, which is the value the bind code writes for true. The
	 * group's id must also appear in the COMPANIES_LOCATION_GROUPS link table next to the given
	 * company id. The company id is passed as a string argument, and SQLite compares it against
	 * the stored column.
	 */
	public List<LocationGroup> findActiveByCompanyId(long companyId) {
		List<LocationGroup> results = null;
		SQLiteDatabase db = getReadableDatabase();
		try {

			Cursor cursor = db.rawQuery("select * from LOCATION_GROUP where active = 1 and id in (select location_group_id from COMPANIES_LOCATION_GROUPS where company_id = ?);",
					new String[] { String.valueOf(companyId) });

			// Positions the cursor on the first row before getList reads it. With no matching
			// rows, moveToFirst returns false and the result is whatever getList produces for an
			// empty cursor.
			cursor.moveToFirst();

			results = getList(cursor);

			cursor.close();

			return results;
		} finally {
			// The finally block closes the database whether the query succeeds or throws.
			db.close();
		}
	}

	/**
	 * Deletes every row in the LOCATION_GROUPS_LOCATIONS link table that has this group id. The
	 * LOCATION_GROUP row and the location rows are left in place. An id with no links deletes zero
	 * rows without error.
	 */
	public void removeLocationLinks(long id) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement removeStmnt = db
				.compileStatement("DELETE FROM LOCATION_GROUPS_LOCATIONS WHERE location_group_id = ?");
		removeStmnt.bindLong(1, id);
		removeStmnt.executeUpdateDelete();
		// Closes the writable database after the delete, so each call opens and closes its own
		// handle.
		db.close();
	}
}
