/*
 * Maps sponsor-loaded-funds promotions to and from rows of one SQLite table through the BaseDao
 * hooks. The insert and update SQL strings pair by position with their fill methods, and getObject
 * rebuilds an object from a cursor row by column name. Enums are stored as ordinals, BigDecimal
 * amounts as their string form, and lists of catalog ids, BINs and images as Gson JSON text. The
 * fill methods replace some null lists on the passed object itself before serializing. A query
 * helper loads all promotions of one location group into a map keyed by id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.PromotionImage;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SponsorLoadedFundsPromotionDao extends BaseDao<SponsorLoadedFundsPromotion> {
    /**
     * Column names shared by the insert, update and read code, so each one must match the table
     * schema for all three paths at once.
     */
    private static final String NAME_COLUMN = "name";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String PRODUCT_CATALOG_IDS_COLUMN = "product_catalog_ids";
    private static final String TRIGGER_TYPE_COLUMN = "trigger_type";
    private static final String REDEMPTION_RULE_COLUMN = "redemption_rule";
    private static final String CARD_TYPE_COLUMN = "card_type";
    private static final String CARD_TYPE_STRING_COLUMN = "card_type_string";
    private static final String MINIMUM_SPENT_TOTAL_COLUMN = "minimum_spent_total";
    private static final String AMOUNT_TYPE_COLUMN = "amount_type";
    private static final String AMOUNT_COLUMN = "amount";
    private static final String PERCENTAGE_COLUMN = "percentage";
    private static final String PAYMENT_TYPE_COLUMN = "payment_type";
    private static final String APPLICATION_TYPE_COLUMN = "application_type";
    private static final String PROMOTION_BINS_COLUMN = "promotion_bins";
    private static final String PROMOTION_IMAGE_COLUMN = "promotion_images";
    private static final String REDEMPTION_MAX_COUNT = "redemption_max_count";

    public SponsorLoadedFundsPromotionDao(Context context) {
        super(context);
    }

    public SponsorLoadedFundsPromotionDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    /**
     * No child rows belong to a promotion; every field, including the lists, lives in this table's
     * own row.
     */
    @Override
    protected void saveChildren(SponsorLoadedFundsPromotion object, SQLiteDatabase db) throws SQLiteException {

    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE acts as an upsert: a row that collides on a unique constraint is
        // deleted and the new one written instead of the insert failing. The 18 placeholders
        // follow this column order, which fillInInsertStatement must match index by index.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" + "id" + "," + NAME_COLUMN + "," + STATUS_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + ","
                + PRODUCT_CATALOG_IDS_COLUMN + "," + TRIGGER_TYPE_COLUMN + "," + REDEMPTION_RULE_COLUMN + "," + CARD_TYPE_COLUMN + "," + CARD_TYPE_STRING_COLUMN + ","
                + MINIMUM_SPENT_TOTAL_COLUMN + "," + AMOUNT_COLUMN + "," + PERCENTAGE_COLUMN + "," + AMOUNT_TYPE_COLUMN + "," + PAYMENT_TYPE_COLUMN + ","
                + APPLICATION_TYPE_COLUMN + "," + PROMOTION_BINS_COLUMN + "," + PROMOTION_IMAGE_COLUMN + "," + REDEMPTION_MAX_COUNT + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(SponsorLoadedFundsPromotion object, SQLiteStatement statement) {
        // Binding follows the column list above, from id at 1 through redemption_max_count at 18.
        statement.bindLong(1, object.getId());
        statement.bindString(2, object.getName());
        // A null enum is stored as ordinal 0, which getObject reads back as the first constant of
        // the enum, so a null status and the first status look the same once saved.
        statement.bindLong(3, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        statement.bindLong(4, object.getLocationGroupId());
        // A null list is replaced on the caller's object itself, so after saving,
        // getProductCatalogIds returns an empty list and the column holds "[]" rather than "null".
        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<>());
        }
        Gson gson = new Gson();
        statement.bindString(5, gson.toJson(object.getProductCatalogIds()));
        statement.bindLong(6, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        statement.bindLong(7, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        // Card type alone uses -1 for null, which getObject maps back to null instead of to the
        // first CreditCardType.
        statement.bindLong(8, object.getCardType() == null ? -1 : object.getCardType().ordinal());
        statement.bindString(9, object.getCardTypeString() == null ? "" : object.getCardTypeString());
        // Money values are written as BigDecimal strings, with "" for null; getObject reads these
        // columns back through a double.
        statement.bindString(10, object.getMinimumSpentTotal() == null ? "" : object.getMinimumSpentTotal().toString());
        statement.bindString(11, object.getAmount() == null ? "" : object.getAmount().toString());
        statement.bindDouble(12, object.getPercentage());
        statement.bindLong(13, object.getAmountType() == null ? 0 : object.getAmountType().ordinal());
        if (object.getPromotionBins() == null) {
            object.setPromotionBins(new ArrayList<>());
        }
        statement.bindString(14, object.getPaymentType() != null ? object.getPaymentType() : "");
        statement.bindLong(15, object.getAppliesTo() == null ? 0 : object.getAppliesTo().ordinal());
        statement.bindString(16, gson.toJson(object.getPromotionBins()));
        if (object.getPromotionImages() == null) {
            object.setPromotionImages(new ArrayList<>());
        }
        statement.bindString(17, gson.toJson(object.getPromotionImages()));
        // A null max count is stored as 0, and getObject sets it back as 0, not null.
        statement.bindLong(18, object.getRedemptionMaxCount() != null ? object.getRedemptionMaxCount() : 0);
    }

    @Override
    protected String getUpdateStatementString() {
        // Same columns as the insert minus id, which moves to the WHERE clause; each position here
        // is one less than in the insert, so the two fill methods are not interchangeable.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN + " = ?, "
                + PRODUCT_CATALOG_IDS_COLUMN + " = ?, " + TRIGGER_TYPE_COLUMN + " = ?, " + REDEMPTION_RULE_COLUMN + " = ?, "
                + CARD_TYPE_COLUMN + " = ?, " + CARD_TYPE_STRING_COLUMN + " = ?, " + MINIMUM_SPENT_TOTAL_COLUMN + " = ?, " + AMOUNT_COLUMN + " = ?, "
                + PERCENTAGE_COLUMN + " = ?, " + AMOUNT_TYPE_COLUMN + " = ?, " + PAYMENT_TYPE_COLUMN + " = ?, " + APPLICATION_TYPE_COLUMN + " = ?, "
                + PROMOTION_BINS_COLUMN + " = ?, " + PROMOTION_IMAGE_COLUMN + " = ?, " + REDEMPTION_MAX_COUNT + " = ? "
                + " WHERE " + "id" + " = ? ";
    }

    @Override
    protected void fillInUpdateStatement(SponsorLoadedFundsPromotion object, SQLiteStatement statement) {
        // Indices are the insert's minus one, ending with id at 18 for the WHERE clause.
        statement.bindString(1, object.getName());
        statement.bindLong(2, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        statement.bindLong(3, object.getLocationGroupId());
        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<>());
        }
        Gson gson = new Gson();
        statement.bindString(4, gson.toJson(object.getProductCatalogIds()));
        statement.bindLong(5, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        statement.bindLong(6, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        statement.bindLong(7, object.getCardType() == null ? -1 : object.getCardType().ordinal());
        statement.bindString(8, object.getCardTypeString() == null ? "" : object.getCardTypeString());
        statement.bindString(9, object.getMinimumSpentTotal() == null ? "" : object.getMinimumSpentTotal().toString());
        statement.bindString(10, object.getAmount() == null ? "" : object.getAmount().toString());
        statement.bindDouble(11, object.getPercentage());
        statement.bindLong(12, object.getAmountType() == null ? 0 : object.getAmountType().ordinal());
        statement.bindString(13, object.getPaymentType() != null ? object.getPaymentType() : "");
        statement.bindLong(14, object.getAppliesTo() == null ? 0 : object.getAppliesTo().ordinal());
        // Unlike the insert, a null BIN list is written as "" and the object stays null; Gson
        // parses "" to null, so getObject returns null bins for such a row, while a row written by
        // the insert returns an empty list.
        if (object.getPromotionBins() == null) {
            statement.bindString(15, "");
        } else {
            statement.bindString(15, gson.toJson(object.getPromotionBins()));
        }
        if (object.getPromotionImages() == null) {
            object.setPromotionImages(new ArrayList<>());
        }

        statement.bindString(16, gson.toJson(object.getPromotionImages()));
        statement.bindLong(17, object.getRedemptionMaxCount() != null ? object.getRedemptionMaxCount() : 0);
        // The id must be bound last to fill the placeholder in WHERE id = ?.
        statement.bindLong(18, object.getId());

    }

    @Override
    protected SponsorLoadedFundsPromotion getObject(Cursor cursor) {
        SponsorLoadedFundsPromotion object = new SponsorLoadedFundsPromotion();
        // Columns are found by name, so their order in the table does not matter; a missing column
        // makes getColumnIndexOrThrow throw IllegalArgumentException.
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // The stored ordinal indexes values(), so adding or reordering enum constants changes what
        // existing rows mean, and an ordinal past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        object.setStatus(PromotionStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        object.setRedemptionRule(RedemptionRule.values()[cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_RULE_COLUMN))]);
        Gson gson = new Gson();
        object.setProductCatalogIds(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CATALOG_IDS_COLUMN)), new TypeToken<ArrayList<Long>>(){}.getType()));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        object.setTriggerType(PromotionTriggerType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TRIGGER_TYPE_COLUMN))]);
        int columnIndex = cursor.getColumnIndexOrThrow(CARD_TYPE_COLUMN);
        // -1 becomes null; any other value indexes CreditCardType.values().
        object.setCardType(cursor.getInt(columnIndex) == -1 ? null : CreditCardType.values()[cursor.getInt(columnIndex)]);
        String cardTypeString = cursor.getString(cursor.getColumnIndexOrThrow(CARD_TYPE_STRING_COLUMN));
        // An empty string, which the fill methods write for null, turns back into null here.
        object.setCardTypeString(cardTypeString == null || cardTypeString.isEmpty() ? null : cardTypeString);
        // The value passes through a double: a stored "12.50" comes back as
        // BigDecimal.valueOf(12.5), which is 12.5 with scale 1, so the stored scale and any digits
        // beyond double precision are not kept.
        object.setMinimumSpentTotal(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(MINIMUM_SPENT_TOTAL_COLUMN))));
        object.setAmount(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(AMOUNT_COLUMN))));
        object.setPromotionBins(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PROMOTION_BINS_COLUMN)), new TypeToken<ArrayList<String>>() {
        }.getType()));
        object.setPromotionImages(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PROMOTION_IMAGE_COLUMN)), new TypeToken<ArrayList<PromotionImage>>() {
        }.getType()));
        object.setRedemptionMaxCount(cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_MAX_COUNT)));
        object.setPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(PERCENTAGE_COLUMN)));
        object.setAmountType(PromotionAmountType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(AMOUNT_TYPE_COLUMN))]);
        object.setPaymentType(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_TYPE_COLUMN)));
        object.setAppliesTo(PromotionApplicationType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(APPLICATION_TYPE_COLUMN))]);
        return object;
    }

    @Override
    protected void loadChildren(SponsorLoadedFundsPromotion object) {

    }

    @Override
    protected String getTableName() {
        return "SPONSOR_LOADED_FUNDS_PROMOTIONS";
    }

    /**
     * Returns every promotion whose location_group_id matches, keyed by id; with no matching rows
     * the map is empty. The database handle is closed in the finally block whether or not reading
     * succeeds.
     */
    public Map<Long, SponsorLoadedFundsPromotion> getPromotionsByLocationGroupIdAsMap(long locationGroupId) {
        String query = "select * from " + getTableName() + " where location_group_id = ?;";
        String[] selectionArgs = new String[]{String.valueOf(locationGroupId)};
        SQLiteDatabase db = getReadableDatabase();
        Map<Long, SponsorLoadedFundsPromotion> objects = null;
        try {
            Cursor cursor = db.rawQuery(query, selectionArgs);
            // On an empty result moveToFirst finds no row and isAfterLast is already true, so the
            // loop body never runs.
            cursor.moveToFirst();
            objects = new HashMap<>();
            while (!cursor.isAfterLast()) {
                SponsorLoadedFundsPromotion rp = getObject(cursor);
                // A later row with the same id overwrites the earlier one in the map.
                objects.put(rp.getId(), rp);
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            db.close();
        }
        return objects;
    }
}
