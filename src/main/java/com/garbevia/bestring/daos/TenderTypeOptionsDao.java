/*
 * Stores the tender settings of one location and menu pair as a single row of MENU_TENDER_TYPES,
 * and rebuilds the nested TenderTypeOptions object graph from that row. The class overrides
 * BaseDao hooks. getQueryRestrictions picks rows by the positive ids among location and menu. Each
 * statement string pairs with a fill method that binds values by position. getObject turns a
 * cursor row back into objects. Nested tender objects are flattened into columns: flags become 1
 * or 0, enums become ordinals, and allowed-id lists become comma-separated strings. Custom fee
 * settings live elsewhere and are loaded and saved through CustomFeeSettingsDao, keyed by the same
 * location and menu ids.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.ChipCardValidationType;
import com.garbevia.bestring.enums.CoinRoundingMode;
import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.CashTenderType;
import com.garbevia.bestring.models.ClosedLoopTenderType;
import com.garbevia.bestring.models.CouponTenderType;
import com.garbevia.bestring.models.CreditChipTenderAttributes;
import com.garbevia.bestring.models.CreditTenderType;
import com.garbevia.bestring.models.CustomFeeSettings;
import com.garbevia.bestring.models.GiftWithPurchaseTender;
import com.garbevia.bestring.models.ItemTokenTenderType;
import com.garbevia.bestring.models.MultiProductDiscountTender;
import com.garbevia.bestring.models.OpenLoopTenderType;
import com.garbevia.bestring.models.SignedTenderAttributes;
import com.garbevia.bestring.models.SponsorLoadedFundsTenderType;
import com.garbevia.bestring.models.TenderTypeOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps TenderTypeOptions to and from MENU_TENDER_TYPES. Keep the insert column list, the update
 * SET list and both fill methods in the same order, because every value is bound by its position
 * number and not by column name.
 */
public class TenderTypeOptionsDao extends BaseDao<TenderTypeOptions> {

	/**
	 * Column names shared by the insert string, the update string, the query restrictions and the
	 * cursor lookups in getObject, so renaming a constant changes all four at once.
	 */
	private static final String LOCATION_ID_COLUMN = "location_id";
	private static final String CASH_ENABLED_COLUMN = "cash_enabled";
	private static final String FAST_CASH_ENABLED_COLUMN = "fast_cash_enabled";
	private static final String CASH_CALCULATOR_DISPLAY_TYPE_COLUMN = "cash_calculator_display_type";
	private static final String CASH_COIN_ROUNDING_ENABLED_COLUMN = "cash_coin_rounding_enabled";
	private static final String CASH_COIN_ROUNDING_TYPE_COLUMN = "cash_coin_rounding_type";
	private static final String CASH_COIN_ROUNDING_MODE_COLUMN = "cash_coin_rounding_mode";
	private static final String CASH_DISCOUNT_ENABLED_COLUMN = "cash_discount_enabled";
	private static final String CASH_DISCOUNT_PERCENTAGE_COLUMN = "cash_discount_percentage";
	private static final String CREDIT_MANUAL_ENABLED_COLUMN = "credit_manual_enabled";
	private static final String CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN = "credit_manual_signature_enabled";
	private static final String CREDIT_SWIPE_ENABLED_COLUMN = "credit_swipe_enabled";
	private static final String CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN = "credit_swipe_signature_enabled";
	private static final String CREDIT_CHIP_ENABLED_COLUMN = "credit_chip_enabled";
	private static final String CREDIT_CHIP_VALIDATION_METHOD_COLUMN = "credit_chip_validation_method";
	private static final String CREDIT_SURCHARGE_ENABLED_COLUMN = "credit_surcharge_enabled";
	private static final String CREDIT_SURCHARGE_PERCENTAGE_COLUMN = "credit_surcharge_percentage";
	private static final String MENU_ID_COLUMN = "menu_id";
	private static final String OPEN_LOOP_ENABLED_COLUMN = "open_loop_enabled";
	private static final String OPEN_LOOP_SIGNATURE_ENABLED_COLUMN = "open_loop_signature_enabled";
	private static final String OPEN_LOOP_SURCHARGE_ENABLED_COLUMN = "open_loop_surcharge_enabled";
	private static final String OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN = "open_loop_surcharge_percentage";
	private static final String SPONSOR_LOADED_FUNDS_ENABLED_COLUMN = "sponsor_loaded_funds_enabled";
	private static final String PATRON_LOADED_FUNDS_ENABLED_COLUMN = "patron_loaded_funds_enabled";
	private static final String ITEM_TOKEN_ENABLED_COLUMN = "item_token_enabled";
	private static final String COUPON_ENABLED_COLUMN = "coupon_enabled";
	private static final String ALLOWED_SPONSOR_IDS_COLUMN = "allowed_sponsor_ids";
	private static final String ALLOWED_COUPON_IDS_COLUMN = "allowed_coupon_ids";
	private static final String ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN = "allowed_item_token_promo_ids";
	private static final String MULTI_PRODUCT_DISCOUNT_ENABLED_COLUMN = "multi_product_discount_enabled";
	private static final String ALLOWED_MULTI_PRODUCT_DISCOUNT_IDS_COLUMN = "allowed_multi_product_discount_ids";
	/**
	 * Written with bindLong from getUpdateCheckpoint but read back with cursor.getInt in
	 * getObject.
	 */
	private static final String UPDATE_CHECKPOINT_COLUMN = "update_checkpoint";
	/**
	 * Although it is a table-level column, its value belongs to the open loop object: it is bound
	 * inside the open loop branch of both fill methods and read into getOpenLoop() in getObject.
	 */
	private static final String RFID_READER_DISABLED_COLUMN = "rfid_reader_disabled"; 
	private static final String CREDIT_CARD_ROUND_UP_DONATION_ENABLED_COLUMN = "credit_card_round_up_donation_enabled";
	private static final String CASHLESS_ROUND_UP_DONATION_ENABLED_COLUMN = "cashless_round_up_donation_enabled";
	private static final String CASH_ROUND_UP_DONATION_ENABLED_COLUMN = "cash_round_up_donation_enabled";
	private static final String GIFT_WITH_PURCHASE_ENABLED_COLUMN = "gift_with_purchase_enabled";
	private static final String ALLOWED_GIFT_WITH_PURCHASE_IDS_COLUMN = "allowed_gift_with_purchase_ids";

    /**
     * The fetch type is only handed to BaseDao; this class does not read it itself.
     */
    public TenderTypeOptionsDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    /**
     * Builds the WHERE restrictions for finding rows like obj, adding a location or menu filter
     * only when that id is above zero. For example, location 5 and menu 0 give just "location_id =
     * ?" with value "5", which matches every menu of that location. With both ids zero or negative
     * the wrapper stays empty.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(TenderTypeOptions obj) {
        SqlRestrictionsWrapper wrapper = new SqlRestrictionsWrapper();

        if (obj.getLocationId() > 0){
            wrapper.addRestriction(LOCATION_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(Long.toString(obj.getLocationId()));
        }

        if (obj.getMenuId() > 0){
            wrapper.addRestriction(MENU_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(Long.toString(obj.getMenuId()));
        }

        return wrapper;
    }

    /**
     * Builds an upsert with 38 columns and 38 placeholders, laid out as seven rows of five plus
     * three. Because of OR REPLACE, a row that conflicts with an existing one replaces it instead
     * of failing. Columns 1 and 2 are location and menu, 34 is the update checkpoint and 35 is the
     * RFID flag; fillInInsertStatement binds by these positions.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (" + LOCATION_ID_COLUMN + "," +
                MENU_ID_COLUMN +","+ CASH_ENABLED_COLUMN+
                ","+ FAST_CASH_ENABLED_COLUMN+","+ CASH_CALCULATOR_DISPLAY_TYPE_COLUMN+","+
                CASH_COIN_ROUNDING_ENABLED_COLUMN+","+CASH_COIN_ROUNDING_TYPE_COLUMN+","+CASH_COIN_ROUNDING_MODE_COLUMN+","+
                CASH_DISCOUNT_ENABLED_COLUMN+","+CASH_DISCOUNT_PERCENTAGE_COLUMN+","+
                CREDIT_MANUAL_ENABLED_COLUMN+","+CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN+","+
                CREDIT_SWIPE_ENABLED_COLUMN+","+CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN+","+
                CREDIT_CHIP_ENABLED_COLUMN+","+CREDIT_CHIP_VALIDATION_METHOD_COLUMN+","+
                CREDIT_SURCHARGE_ENABLED_COLUMN+","+CREDIT_SURCHARGE_PERCENTAGE_COLUMN+","+
                OPEN_LOOP_ENABLED_COLUMN+","+OPEN_LOOP_SIGNATURE_ENABLED_COLUMN+","+
                OPEN_LOOP_SURCHARGE_ENABLED_COLUMN+","+OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN+","+
                SPONSOR_LOADED_FUNDS_ENABLED_COLUMN+","+ALLOWED_SPONSOR_IDS_COLUMN+","+
                PATRON_LOADED_FUNDS_ENABLED_COLUMN+","+
                ITEM_TOKEN_ENABLED_COLUMN+","+ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN+","+
                COUPON_ENABLED_COLUMN+","+ALLOWED_COUPON_IDS_COLUMN+","+
                MULTI_PRODUCT_DISCOUNT_ENABLED_COLUMN+","+ALLOWED_MULTI_PRODUCT_DISCOUNT_IDS_COLUMN+","+
                GIFT_WITH_PURCHASE_ENABLED_COLUMN+","+ALLOWED_GIFT_WITH_PURCHASE_IDS_COLUMN+","+
                UPDATE_CHECKPOINT_COLUMN+","+RFID_READER_DISABLED_COLUMN+","+
                CREDIT_CARD_ROUND_UP_DONATION_ENABLED_COLUMN+","+CASHLESS_ROUND_UP_DONATION_ENABLED_COLUMN+","+
                CASH_ROUND_UP_DONATION_ENABLED_COLUMN+")" + " VALUES " +
                       "(?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?,?,?,"+
                   " ?,?,?)";
    }

    /**
     * Binds obj into the statement from getInsertStatementString, using the same position numbers
     * as its column list. getCash(), getCredit() and the credit manual, swipe and chip objects are
     * dereferenced without null checks, so they must be present. The other tender groups may be
     * null and are then written as zeros and empty strings.
     */
    @Override
    protected void fillInInsertStatement(TenderTypeOptions obj,
			SQLiteStatement statement) {
	
		statement.bindLong(1, obj.getLocationId());
		statement.bindLong(2, obj.getMenuId());
		
		// Booleans are stored as 1 or 0, and getObject reads them back as true only when the value
		// equals 1.
		statement.bindLong(3, obj.getCash().isEnabled() ? 1 : 0);
		statement.bindLong(4, obj.getCash().isFastCashEnabled() ? 1 : 0);
		// Enums are stored as their ordinal, and getObject maps them back through values()[n].
		// Reordering or inserting constants in these enums therefore changes the meaning of rows
		// already stored.
		statement.bindLong(5, obj.getCash().getDisplayType().ordinal());
		statement.bindLong(6, obj.getCash().isCoinRoundingEnabled() ? 1 : 0);
		statement.bindLong(7, obj.getCash().getCoinRoundingType().ordinal());
		// A null coin rounding mode is stored as 0, so it reads back as the first CoinRoundingMode
		// constant rather than null.
		statement.bindLong(8, obj.getCash().getCoinRoundingMode() == null ? 0 : obj.getCash().getCoinRoundingMode().ordinal());
		statement.bindLong(9, obj.getCash().isCashDiscountEnabled() ? 1 : 0);
		statement.bindDouble(10, obj.getCash().getCashDiscountPercentage());
		
		statement.bindLong(11, obj.getCredit().getManual().isEnabled() ? 1 : 0);
		statement.bindLong(12, obj.getCredit().getManual().isSignatureEnabled() ? 1 : 0);		
		statement.bindLong(13, obj.getCredit().getSwipe().isEnabled() ? 1 : 0);
		statement.bindLong(14, obj.getCredit().getSwipe().isSignatureEnabled() ? 1 : 0);
		statement.bindLong(15, obj.getCredit().getChip().isEnabled() ? 1 : 0);
		statement.bindLong(16, obj.getCredit().getChip().getValidationMethod().ordinal());
		statement.bindLong(17, obj.getCredit().isSurchargeEnabled() ? 1 : 0);
		statement.bindDouble(18, obj.getCredit().getSurchargePercentage());
		// Position 35 (RFID disabled) is bound here, in the middle of the open loop group, because
		// its value comes from the open loop object. Its column still sits after the update
		// checkpoint in the column list.
		if(obj.getOpenLoop() != null){
			statement.bindLong(19, obj.getOpenLoop().isEnabled() ? 1 : 0);
			statement.bindLong(20, obj.getOpenLoop().isSignatureEnabled() ? 1 : 0);
			statement.bindLong(21, obj.getOpenLoop().isSurchargeEnabled() ? 1 : 0);
			statement.bindDouble(22, obj.getOpenLoop().getSurchargePercentage());
			statement.bindLong(35, obj.getOpenLoop().isRfidReaderDisabled() ? 1 : 0);
		} else {
			statement.bindLong(19, 0);
			statement.bindLong(20, 0);
			statement.bindLong(21, 0);
			statement.bindDouble(22, 0);
			statement.bindLong(35, 0);
		}
		
		// When closed loop is present, its sponsor-loaded funds, patron-loaded funds and item
		// token objects must all be non-null. Null allowed-id strings are bound as "" because
		// SQLiteStatement.bindString rejects null.
		if(obj.getClosedLoop() != null){
			statement.bindLong(23, obj.getClosedLoop().getSponsorLoadedFunds().isEnabled() ? 1 : 0);
			// The allowed sponsor string is stored as given. getObject later splits it on commas
			// into Long ids, so it must hold plain integers separated by commas.
			statement.bindString(24, obj.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() == null ? "" : obj.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors());
			statement.bindLong(25, obj.getClosedLoop().getPatronLoadedFunds().isEnabled() ? 1 : 0);
			statement.bindLong(26, obj.getClosedLoop().getAllItemTokens().isEnabled() ? 1 : 0);
			statement.bindString(27, obj.getClosedLoop().getAllItemTokens().getAllowedPromotions() == null ? "" : obj.getClosedLoop().getAllItemTokens().getAllowedPromotions());
		} else {
			statement.bindLong(23, 0);
			statement.bindString(24, "");
			statement.bindLong(25, 0);
			statement.bindLong(26, 0);
			statement.bindString(27, "");
		}
		
		// Coupons, multi-product discounts and gift with purchase below follow the same rule: an
		// enabled flag plus a comma-separated id string, with null groups stored as 0 and "".
		if(obj.getCoupon() != null){
			statement.bindLong(28, obj.getCoupon().isEnabled() ? 1 : 0);
			statement.bindString(29, obj.getCoupon().getAllowedCoupons() == null ? "" : obj.getCoupon().getAllowedCoupons());
		} else {
			statement.bindLong(28, 0);
			statement.bindString(29, "");
		}
		
		if(obj.getMultiProductDiscount() != null){
			statement.bindLong(30, obj.getMultiProductDiscount().isEnabled() ? 1 : 0);
			statement.bindString(31, obj.getMultiProductDiscount().getAllowedPromotions() == null ? "" : obj.getMultiProductDiscount().getAllowedPromotions());
		} else {
			statement.bindLong(30, 0);
			statement.bindString(31, "");
		}

		if(obj.getGiftWithPurchase() != null){
			statement.bindLong(32, obj.getGiftWithPurchase().isEnabled() ? 1 : 0);
			statement.bindString(33, obj.getGiftWithPurchase().getAllowedPromotions() == null ? "" : obj.getGiftWithPurchase().getAllowedPromotions());
		} else {
			statement.bindLong(32, 0);
			statement.bindString(33, "");
		}
		
		// Position 34 is the update checkpoint, which comes before the RFID flag already bound at
		// 35.
		statement.bindLong(34, obj.getUpdateCheckpoint());

		// Positions 36 to 38 are the three round-up donation flags, the last columns in the insert
		// list.
		statement.bindLong(36, obj.isCreditCardRoundUpDonationEnabled() ? 1 : 0);
		statement.bindLong(37, obj.isCashlessRoundUpDonationEnabled() ? 1 : 0);
		statement.bindLong(38, obj.isCashRoundUpDonationEnabled() ? 1 : 0);
		
		
	}
    
    /**
     * Builds an update that rewrites the same 36 value columns as the insert, excluding the two
     * keys, for the row matched by menu and location. Its placeholder positions are the insert
     * positions minus two, because the keys move to the end as positions 37 (menu) and 38
     * (location).
     */
    @Override
    protected String getUpdateStatementString() {
    	return "UPDATE " + getTableName() +
    	       " SET " + CASH_ENABLED_COLUMN + " = ?" + ", " + 
    	                 FAST_CASH_ENABLED_COLUMN + " = ?" + ", " +
                         CASH_CALCULATOR_DISPLAY_TYPE_COLUMN + " = ?" + ", " +
                         CASH_COIN_ROUNDING_ENABLED_COLUMN + " = ?" + ", " +
                         CASH_COIN_ROUNDING_TYPE_COLUMN + " = ?" + ", " +
                         CASH_COIN_ROUNDING_MODE_COLUMN + " = ?" + ", " + 
                         CASH_DISCOUNT_ENABLED_COLUMN + " = ?" + ", " + 
                         CASH_DISCOUNT_PERCENTAGE_COLUMN + " = ?" + ", " + 
                         CREDIT_MANUAL_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_SWIPE_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_CHIP_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_CHIP_VALIDATION_METHOD_COLUMN + " = ?" + ", " + 
                         CREDIT_SURCHARGE_ENABLED_COLUMN + " = ?" + ", " + 
                         CREDIT_SURCHARGE_PERCENTAGE_COLUMN + " = ?" + ", " + 
                         OPEN_LOOP_ENABLED_COLUMN + " = ?" + ", " + 
                         OPEN_LOOP_SIGNATURE_ENABLED_COLUMN + " = ?" + ", " +
                         OPEN_LOOP_SURCHARGE_ENABLED_COLUMN + " = ?" + ", " + 
                         OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN + " = ?" + ", " + 
                         SPONSOR_LOADED_FUNDS_ENABLED_COLUMN + " = ?" + ", " + 
                         ALLOWED_SPONSOR_IDS_COLUMN + " = ?" + ", " + 
                         PATRON_LOADED_FUNDS_ENABLED_COLUMN + " = ?" + ", " + 
                         ITEM_TOKEN_ENABLED_COLUMN + " = ?" + ", " + 
                         ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN + " = ?" + ", " + 
                         COUPON_ENABLED_COLUMN + " = ?" + ", " + 
                         ALLOWED_COUPON_IDS_COLUMN + " = ?" + ", " + 
                         MULTI_PRODUCT_DISCOUNT_ENABLED_COLUMN + " = ?" + ", " + 
                         ALLOWED_MULTI_PRODUCT_DISCOUNT_IDS_COLUMN + " = ?" + ", " + 
                         GIFT_WITH_PURCHASE_ENABLED_COLUMN + " = ?" + ", " + 
                         ALLOWED_GIFT_WITH_PURCHASE_IDS_COLUMN + " = ?" + ", " + 
                         UPDATE_CHECKPOINT_COLUMN + " = ?" + ", "+ RFID_READER_DISABLED_COLUMN +
                         " = ?" +", "+ CREDIT_CARD_ROUND_UP_DONATION_ENABLED_COLUMN +" = ?" +", "+
                         CASHLESS_ROUND_UP_DONATION_ENABLED_COLUMN + " = ?"+", "+CASH_ROUND_UP_DONATION_ENABLED_COLUMN+
                         " = ? " +" WHERE " + MENU_ID_COLUMN +
    	                 " = ? AND " + LOCATION_ID_COLUMN + " = ?";
    }

    /**
     * Binds obj into the statement from getUpdateStatementString with the same null handling as
     * fillInInsertStatement, but each value sits two positions lower. For example, cash enabled is
     * at 3 in the insert and at 1 here, and the RFID flag moves from 35 to 33.
     */
    @Override
    protected void fillInUpdateStatement(TenderTypeOptions obj,
			SQLiteStatement statement) {

        statement.bindLong(1, obj.getCash().isEnabled() ? 1 : 0);
        statement.bindLong(2, obj.getCash().isFastCashEnabled() ? 1 : 0);
        statement.bindLong(3, obj.getCash().getDisplayType().ordinal());
        statement.bindLong(4, obj.getCash().isCoinRoundingEnabled() ? 1 : 0);
        statement.bindLong(5, obj.getCash().getCoinRoundingType().ordinal());
        statement.bindLong(6, obj.getCash().getCoinRoundingMode() == null ? 0 : obj.getCash().getCoinRoundingMode().ordinal());
        statement.bindLong(7, obj.getCash().isCashDiscountEnabled() ? 1 : 0);
        statement.bindDouble(8, obj.getCash().getCashDiscountPercentage());

        statement.bindLong(9, obj.getCredit().getManual().isEnabled() ? 1 : 0);
        statement.bindLong(10, obj.getCredit().getManual().isSignatureEnabled() ? 1 : 0);       
        statement.bindLong(11, obj.getCredit().getSwipe().isEnabled() ? 1 : 0);
        statement.bindLong(12, obj.getCredit().getSwipe().isSignatureEnabled() ? 1 : 0);
        statement.bindLong(13, obj.getCredit().getChip().isEnabled() ? 1 : 0);
        statement.bindLong(14, obj.getCredit().getChip().getValidationMethod().ordinal());
        statement.bindLong(15, obj.getCredit().isSurchargeEnabled() ? 1 : 0);
        statement.bindDouble(16, obj.getCredit().getSurchargePercentage());
		// The open loop group again includes the RFID flag, now at position 33, right after the
		// update checkpoint at 32.
		if(obj.getOpenLoop() != null){
			statement.bindLong(17, obj.getOpenLoop().isEnabled() ? 1 : 0);
			statement.bindLong(18, obj.getOpenLoop().isSignatureEnabled() ? 1 : 0);
			statement.bindLong(19, obj.getOpenLoop().isSurchargeEnabled() ? 1 : 0);
			statement.bindDouble(20, obj.getOpenLoop().getSurchargePercentage());
			statement.bindLong(33, obj.getOpenLoop().isRfidReaderDisabled() ? 1 : 0);
		} else {
			statement.bindLong(17, 0);
			statement.bindLong(18, 0);
			statement.bindLong(19, 0);
			statement.bindDouble(20, 0);
			statement.bindLong(33, 0);
		}
        
		// Same closed loop handling as the insert: the sub-objects must be non-null when closed
		// loop is present, and null id strings are bound as "".
		if(obj.getClosedLoop() != null){
			statement.bindLong(21, obj.getClosedLoop().getSponsorLoadedFunds().isEnabled() ? 1 : 0);
			statement.bindString(22, obj.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() == null ? "" : obj.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors());
			statement.bindLong(23, obj.getClosedLoop().getPatronLoadedFunds().isEnabled() ? 1 : 0);
			statement.bindLong(24, obj.getClosedLoop().getAllItemTokens().isEnabled() ? 1 : 0);
			statement.bindString(25, obj.getClosedLoop().getAllItemTokens().getAllowedPromotions() == null ? "" : obj.getClosedLoop().getAllItemTokens().getAllowedPromotions());
		} else {
			statement.bindLong(21, 0);
			statement.bindString(22, "");
			statement.bindLong(23, 0);
			statement.bindLong(24, 0);
			statement.bindString(25, "");
		}
		if(obj.getCoupon() != null){
			statement.bindLong(26, obj.getCoupon().isEnabled() ? 1 : 0);
			statement.bindString(27, obj.getCoupon().getAllowedCoupons() == null ? "" : obj.getCoupon().getAllowedCoupons());
		} else {
			statement.bindLong(26, 0);
			statement.bindString(27, "");
		}
		
		if(obj.getMultiProductDiscount() != null){
			statement.bindLong(28, obj.getMultiProductDiscount().isEnabled() ? 1 : 0);
			statement.bindString(29, obj.getMultiProductDiscount().getAllowedPromotions() == null ? "" : obj.getMultiProductDiscount().getAllowedPromotions());
		} else {
			statement.bindLong(28, 0);
			statement.bindString(29, "");
		}

		if(obj.getGiftWithPurchase() != null){
			statement.bindLong(30, obj.getGiftWithPurchase().isEnabled() ? 1 : 0);
			statement.bindString(31, obj.getGiftWithPurchase().getAllowedPromotions() == null ? "" : obj.getGiftWithPurchase().getAllowedPromotions());
		} else {
			statement.bindLong(30, 0);
			statement.bindString(31, "");
		}
		
		statement.bindLong(32, obj.getUpdateCheckpoint());

		// Positions 34 to 36 are the round-up donation flags, matching the last three SET columns.
		statement.bindLong(34,obj.isCreditCardRoundUpDonationEnabled() ? 1 :0);
		statement.bindLong(35,obj.isCashlessRoundUpDonationEnabled() ? 1:0);
		statement.bindLong(36,obj.isCashRoundUpDonationEnabled() ? 1:0);

		// The WHERE clause names menu before location, so the menu id takes position 37 and the
		// location id takes 38. Swapping them would make the update match the wrong row or none at
		// all.
		statement.bindLong(37, obj.getMenuId());
		statement.bindLong(38, obj.getLocationId());    
	}

    /**
     * Rebuilds a TenderTypeOptions from the current cursor row, looking up every column by name,
     * so column order in the query does not matter. Every nested tender object is created even
     * when its stored values are all zero, so a group saved as null comes back non-null with its
     * flags false.
     */
    @Override
	protected TenderTypeOptions getObject(Cursor cursor) {
		TenderTypeOptions retVal = new TenderTypeOptions();
		
		retVal.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
		retVal.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
		retVal.setCash(new CashTenderType());
		retVal.getCash().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_ENABLED_COLUMN)) == 1);
		retVal.getCash().setFastCashEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(FAST_CASH_ENABLED_COLUMN)) == 1);
		// values()[n] throws ArrayIndexOutOfBoundsException if a stored ordinal is negative or not
		// less than the number of constants in the enum.
		retVal.getCash().setDisplayType(CashCalculatorDisplayType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CASH_CALCULATOR_DISPLAY_TYPE_COLUMN))]);
		retVal.getCash().setCoinRoundingEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_COIN_ROUNDING_ENABLED_COLUMN)) == 1);
		retVal.getCash().setCoinRoundingType(CoinRoundingType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CASH_COIN_ROUNDING_TYPE_COLUMN))]);
		retVal.getCash().setCoinRoundingMode(CoinRoundingMode.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CASH_COIN_ROUNDING_MODE_COLUMN))]);
		retVal.getCash().setCashDiscountEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_ENABLED_COLUMN)) == 1);
		retVal.getCash().setCashDiscountPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_PERCENTAGE_COLUMN)));

		retVal.setCredit(new CreditTenderType());
		retVal.getCredit().setSurchargeEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SURCHARGE_ENABLED_COLUMN)) == 1);
		retVal.getCredit().setSurchargePercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(CREDIT_SURCHARGE_PERCENTAGE_COLUMN)));

		// Manual and swipe share SignedTenderAttributes, and each keeps its own enabled and
		// signature flags.
		SignedTenderAttributes manual = new SignedTenderAttributes();
		manual.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_MANUAL_ENABLED_COLUMN)) == 1);
		manual.setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN)) == 1);
		retVal.getCredit().setManual(manual);
		SignedTenderAttributes swipe = new SignedTenderAttributes();
		swipe.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SWIPE_ENABLED_COLUMN)) == 1);
		swipe.setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN)) == 1);
		retVal.getCredit().setSwipe(swipe);
		CreditChipTenderAttributes chip = new CreditChipTenderAttributes();
		chip.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CHIP_ENABLED_COLUMN)) == 1);
		chip.setValidationMethod(ChipCardValidationType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CHIP_VALIDATION_METHOD_COLUMN))]);
		retVal.getCredit().setChip(chip);

		retVal.setOpenLoop(new OpenLoopTenderType());
		retVal.getOpenLoop().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_ENABLED_COLUMN)) == 1);
		retVal.getOpenLoop().setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_SIGNATURE_ENABLED_COLUMN)) == 1);
		retVal.getOpenLoop().setSurchargeEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_SURCHARGE_ENABLED_COLUMN)) == 1);
		retVal.getOpenLoop().setSurchargePercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN)));
		
		// The table-level RFID column is read into the open loop object, mirroring how both fill
		// methods take it from getOpenLoop().
		retVal.getOpenLoop().setRfidReaderDisabled(cursor.getInt(cursor.getColumnIndexOrThrow(RFID_READER_DISABLED_COLUMN)) == 1);

		retVal.setClosedLoop(new ClosedLoopTenderType());
		
		// Patron-loaded funds keep only the enabled flag. The signature flag of this
		// SignedTenderAttributes is never written to or read from a column.
		retVal.getClosedLoop().setPatronLoadedFunds(new SignedTenderAttributes());
		retVal.getClosedLoop().getPatronLoadedFunds().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(PATRON_LOADED_FUNDS_ENABLED_COLUMN)) == 1);

		retVal.getClosedLoop().setSponsorLoadedFunds(new SponsorLoadedFundsTenderType());
		retVal.getClosedLoop().getSponsorLoadedFunds().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(SPONSOR_LOADED_FUNDS_ENABLED_COLUMN)) == 1);
		// A NULL column becomes "" so that the raw string set on the model and the parsing below
		// never see null.
		String allowedSponsors = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_SPONSOR_IDS_COLUMN));
		
		if(allowedSponsors == null){
			allowedSponsors = "";
		}
		retVal.getClosedLoop().getSponsorLoadedFunds().setAllowedSponsors(allowedSponsors);
		// Splits the stored string into ids. For example, "12,40" gives [12, 40] and "" gives an
		// empty list. Each item must be a plain integer: Long.parseLong throws
		// NumberFormatException for "12, 40" (space) or "12,,40" (empty item), while a trailing
		// comma as in "12,40," is dropped by split.
		List<Long> sponsors = new ArrayList<Long>();
		if(!allowedSponsors.isEmpty()){		
			String[] temp = allowedSponsors.split(",");
			for(int i = 0; i < temp.length; i++){
				sponsors.add(Long.parseLong(temp[i]));
			}
		}
		// Both forms are kept on the model: the raw string set just above, which the fill methods
		// write back, and the parsed id list.
		retVal.getClosedLoop().getSponsorLoadedFunds().setSponsorIds(sponsors);
		
		retVal.getClosedLoop().setAllItemTokens(new ItemTokenTenderType());
		retVal.getClosedLoop().getAllItemTokens().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ITEM_TOKEN_ENABLED_COLUMN)) == 1);
		// Item token promotion ids use the same null-to-"" and comma-split steps as the sponsors
		// above.
		String allowedPromotions = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN));
		
		if(allowedPromotions == null){
			allowedPromotions = "";
		}
		retVal.getClosedLoop().getAllItemTokens().setAllowedPromotions(allowedPromotions);
		List<Long> promos = new ArrayList<Long>();
		if(!allowedPromotions.isEmpty()){		
			String[] temp = allowedPromotions.split(",");
			for(int i = 0; i < temp.length; i++){
				promos.add(Long.parseLong(temp[i]));
			}
		}
		retVal.getClosedLoop().getAllItemTokens().setPromotionIds(promos);
		
		retVal.setCoupon(new CouponTenderType());
		retVal.getCoupon().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(COUPON_ENABLED_COLUMN)) == 1);
		// Coupon ids follow the same pattern, keeping both the raw string and the parsed Long
		// list.
		String allowedCoupons = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_COUPON_IDS_COLUMN));
		
		if(allowedCoupons == null){
			allowedCoupons = "";
		}
		retVal.getCoupon().setAllowedCoupons(allowedCoupons);
		List<Long> couponIds = new ArrayList<Long>();
		if(!allowedCoupons.isEmpty()){		
			String[] temp = allowedCoupons.split(",");
			for(int i = 0; i < temp.length; i++){
				couponIds.add(Long.parseLong(temp[i]));
			}
		}
		retVal.getCoupon().setCouponIds(couponIds);
		
		retVal.setMultiProductDiscount(new MultiProductDiscountTender());
		retVal.getMultiProductDiscount().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(MULTI_PRODUCT_DISCOUNT_ENABLED_COLUMN)) == 1);
		// The multi-product discount ids come from their own column and are parsed the same way
		// into the model's promotion ids.
		String allowedDiscounts = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_MULTI_PRODUCT_DISCOUNT_IDS_COLUMN));
		
		if(allowedDiscounts == null){
			allowedDiscounts = "";
		}
		retVal.getMultiProductDiscount().setAllowedPromotions(allowedDiscounts);
		List<Long> multiProductDiscountIds = new ArrayList<Long>();
		if(!allowedDiscounts.isEmpty()){		
			String[] temp = allowedDiscounts.split(",");
			for(int i = 0; i < temp.length; i++){
				multiProductDiscountIds.add(Long.parseLong(temp[i]));
			}
		}
		retVal.getMultiProductDiscount().setPromotionIds(multiProductDiscountIds);

		retVal.setGiftWithPurchase(new GiftWithPurchaseTender());
		retVal.getGiftWithPurchase().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(GIFT_WITH_PURCHASE_ENABLED_COLUMN)) == 1);
		// The gift with purchase ids follow the same rule, written with an enhanced for loop
		// instead of an index.
		String allowedGift = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_GIFT_WITH_PURCHASE_IDS_COLUMN));

		if(allowedGift == null){
			allowedGift = "";
		}
		retVal.getGiftWithPurchase().setAllowedPromotions(allowedGift);
		List<Long> giftIds = new ArrayList<Long>();
		if(!allowedGift.isEmpty()){
			String[] temp = allowedGift.split(",");
			for(String aTemp : temp){
				giftIds.add(Long.parseLong(aTemp));
			}
		}
		retVal.getGiftWithPurchase().setPromotionIds(giftIds);
		
		// The checkpoint is read with getInt, while both fill methods bind it with bindLong.
		retVal.setUpdateCheckpoint(cursor.getInt(cursor.getColumnIndexOrThrow(UPDATE_CHECKPOINT_COLUMN)));

		retVal.setCreditCardRoundUpDonationEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CARD_ROUND_UP_DONATION_ENABLED_COLUMN))==1);
		retVal.setCashlessRoundUpDonationEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASHLESS_ROUND_UP_DONATION_ENABLED_COLUMN))==1);
		retVal.setCashRoundUpDonationEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_ROUND_UP_DONATION_ENABLED_COLUMN))==1);
		
		return retVal;
	}
	
	/**
	 * Fills the custom fee settings of parent by querying CustomFeeSettingsDao with an example
	 * carrying parent's location and menu ids. Any list already on parent is replaced by the query
	 * result.
	 */
	@Override
	protected void loadChildren(TenderTypeOptions parent){	
		CustomFeeSettingsDao fetchDao = new CustomFeeSettingsDao(getContext());
		CustomFeeSettings query = new CustomFeeSettings();
		query.setLocationId(parent.getLocationId());
		query.setMenuId(parent.getMenuId());
		
		parent.setCustomFeeSettingsList(fetchDao.findByExample(query));
	}
	
    /**
     * Saves the custom fee settings of parent with the child dao, using db. The insert is compiled
     * once and reused for every child, and each child is stamped with parent's location and menu
     * ids first, so it is keyed to this row whatever ids it carried. A null or empty list saves
     * nothing, and this method removes no child rows.
     */
    @Override
    protected void saveChildren(TenderTypeOptions parent, SQLiteDatabase db) throws SQLiteException {
    	if(parent.getCustomFeeSettingsList() != null && parent.getCustomFeeSettingsList().size() > 0){
        	CustomFeeSettingsDao dao = new CustomFeeSettingsDao(getContext());
        	SQLiteStatement insertStatement = db.compileStatement(dao.getInsertStatementString());
        	for(CustomFeeSettings obj : parent.getCustomFeeSettingsList()){
        		obj.setLocationId(parent.getLocationId());
        		obj.setMenuId(parent.getMenuId());
        		dao.save(insertStatement, obj, db);
        	}
    	}
    }   

    @Override
    protected String getTableName() {
        return "MENU_TENDER_TYPES";
    }
}
