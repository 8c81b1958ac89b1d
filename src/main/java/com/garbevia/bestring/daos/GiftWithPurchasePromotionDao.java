/*
 * Persists gift-with-purchase promotions in one SQLite table and rebuilds them from query rows.
 * The insert and update hooks turn each promotion into bound parameters: enums become ordinals,
 * the minimum spend becomes decimal text, and the id lists and image list become Gson JSON text.
 * getObject reverses each of these mappings. Both bind hooks also replace null lists on the passed
 * promotion with empty ones, so saving changes the caller's object.
 * getPromotionsByLocationGroupIdAsMap runs its own query, sends every row through getObject, and
 * keys the results by id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.GiftWithPurchasePromotion;
import com.garbevia.bestring.models.PromotionImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GiftWithPurchasePromotionDao extends BaseDao<GiftWithPurchasePromotion> {

    /**
     * The update SQL and the cursor lookups in getObject use these names, but the insert SQL
     * spells the columns literally, so renaming a column means changing both places.
     */
    private static final String NAME_COLUMN = "name";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String PRODUCT_CATALOG_IDS_COLUMN = "product_catalog_ids";
    private static final String TRIGGER_TYPE_COLUMN = "trigger_type";
    private static final String REDEMPTION_RULE_COLUMN = "redemption_rule";
    private static final String MINIMUM_SPENT_TOTAL_COLUMN = "minimum_spent_total";
    private static final String GIFT_PRODUCT_ID_COLUMN = "gift_product_id";
    private static final String GIFT_PRODUCT_IDS_COLUMN = "gift_product_ids";
    private static final String PRODUCT_GROUP_IDS_COLUMN = "product_group_ids";
    private static final String QUALIFYING_TRIGGER_TYPE_COLUMN = "qualifying_trigger_type";
    private static final String MINIMUM_QUANTITY_COLUMN = "minimum_quantity";
    private static final String PROMOTION_IMAGE_COLUMN = "promotion_images";
    private static final String REDEMPTION_MAX_COUNT_COLUMN = "redemption_max_count";

    public GiftWithPurchasePromotionDao(Context context) {
        super(context);
    }

    public GiftWithPurchasePromotionDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    /**
     * Nothing is written here because the images and id lists are stored inline as JSON in the
     * promotion row itself.
     */
    @Override
    protected void saveChildren(GiftWithPurchasePromotion obj, SQLiteDatabase database) throws SQLiteException {
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE makes a save that hits an existing key overwrite the stored row
        // instead of failing. The fifteen placeholders must stay in the order that
        // fillInInsertStatement binds them.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id,name,status,location_group_id," +
                "product_catalog_ids,trigger_type,redemption_rule,minimum_spent_total," +
                "gift_product_id,gift_product_ids,product_group_ids, " +
                "qualifying_trigger_type,minimum_quantity,promotion_images,redemption_max_count) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(GiftWithPurchasePromotion object, SQLiteStatement statement) {
        // A fresh Gson is built on every call and serializes the four list fields as JSON arrays.
        Gson gson = new Gson();
        statement.bindLong(1, object.getId());
        statement.bindString(2, object.getName() == null ? "" : object.getName());
        // A null status is stored as 0, which getObject reads back as the first PromotionStatus
        // constant, so null does not survive a round trip.
        statement.bindLong(3, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        statement.bindLong(4, object.getLocationGroupId());
        // Substituting an empty list makes the stored JSON "[]" rather than "null", so getObject
        // always gets a list back. This sets the field on the caller's object.
        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<>());
        }
        statement.bindString(5, gson.toJson(object.getProductCatalogIds()));
        statement.bindLong(6, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        statement.bindLong(7, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        // Stored as text so the exact decimal value and scale come back intact, e.g. 10.50 is read
        // back as 10.50 and not as a rounded double.
        statement.bindString(8, object.getMinimumSpentTotal() == null ? "0" : object.getMinimumSpentTotal().toString());
        // 0 stands for "no gift product", and getObject turns a stored 0 back into null.
        statement.bindLong(9, object.getGiftProductId() == null ? 0 : object.getGiftProductId());
        if(object.getGiftProductIds() == null) {
            object.setGiftProductIds(new ArrayList<>());
        }
        statement.bindString(10, gson.toJson(object.getGiftProductIds()));
        if (object.getProductGroupIds() == null) {
            object.setProductGroupIds(new ArrayList<>());
        }
        statement.bindString(11, gson.toJson(object.getProductGroupIds()));
        // Null values for these two are stored as 0. getObject restores a minimum quantity of 0 as
        // null, but leaves the qualifying trigger type as 0.
        statement.bindLong(12, object.getQualifyingTriggerType() == null ? 0 : object.getQualifyingTriggerType());
        statement.bindLong(13, object.getMinimumQuantity() == null ? 0 : object.getMinimumQuantity());
        if (object.getPromotionImages() == null) {
            object.setPromotionImages(new ArrayList<>());
        }
        statement.bindString(14, gson.toJson(object.getPromotionImages()));
        // A null max count is stored as 0 and read back as 0, not null.
        statement.bindLong(15, object.getRedemptionMaxCount() == null ? 0l : Long.valueOf(object.getRedemptionMaxCount()));
    }

    @Override
    protected String getUpdateStatementString() {
        // Columns take placeholders 1 to 14 and the id takes 15, which is why
        // fillInUpdateStatement binds the id last.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " +
                LOCATION_GROUP_ID_COLUMN + " = ?, " + PRODUCT_CATALOG_IDS_COLUMN + " = ?, " + TRIGGER_TYPE_COLUMN + " = ?, " +
                REDEMPTION_RULE_COLUMN + " = ?, " + MINIMUM_SPENT_TOTAL_COLUMN + " = ?, " +
                GIFT_PRODUCT_ID_COLUMN + " = ?, " + GIFT_PRODUCT_IDS_COLUMN + " = ?, " + PRODUCT_GROUP_IDS_COLUMN + " = ?, " +
                QUALIFYING_TRIGGER_TYPE_COLUMN + " = ?, " + MINIMUM_QUANTITY_COLUMN + " = ?, " + PROMOTION_IMAGE_COLUMN + " = ?, " +
                REDEMPTION_MAX_COUNT_COLUMN + " = ?  WHERE id = ? ";
    }

    @Override
    protected void fillInUpdateStatement(GiftWithPurchasePromotion object, SQLiteStatement statement) {
        // Applies the same null defaults and conversions as the insert, with every index shifted
        // down by one because the id moves to the WHERE clause.
        Gson gson = new Gson();
        statement.bindString(1, object.getName() == null ? "" : object.getName());
        statement.bindLong(2, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        statement.bindLong(3, object.getLocationGroupId());
        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<>());
        }
        statement.bindString(4, gson.toJson(object.getProductCatalogIds()));
        statement.bindLong(5, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        statement.bindLong(6, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        statement.bindString(7, object.getMinimumSpentTotal() == null ? "0" : object.getMinimumSpentTotal().toString());
        statement.bindLong(8, object.getGiftProductId() == null ? 0 : object.getGiftProductId());
        if(object.getGiftProductIds() == null) {
            object.setGiftProductIds(new ArrayList<>());
        }
        statement.bindString(9, gson.toJson(object.getGiftProductIds()));
        if (object.getProductGroupIds() == null) {
            object.setProductGroupIds(new ArrayList<>());
        }
        statement.bindString(10, gson.toJson(object.getProductGroupIds()));
        statement.bindLong(11, object.getQualifyingTriggerType() == null ? 0 : object.getQualifyingTriggerType());
        statement.bindLong(12, object.getMinimumQuantity() == null ? 0 : object.getMinimumQuantity());
        if (object.getPromotionImages() == null) {
            object.setPromotionImages(new ArrayList<>());
        }
        statement.bindString(13, gson.toJson(object.getPromotionImages()));
        statement.bindLong(14, object.getRedemptionMaxCount() == null ? 0l : Long.valueOf(object.getRedemptionMaxCount()));
        statement.bindLong(15, object.getId());
    }

    @Override
    protected GiftWithPurchasePromotion getObject(Cursor cursor) {
        Gson gson = new Gson();
        GiftWithPurchasePromotion promotion = new GiftWithPurchasePromotion();
        promotion.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        promotion.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // The stored ordinal indexes values(), so reordering or removing PromotionStatus constants
        // changes what existing rows mean, and an ordinal past the end throws. The same applies to
        // the trigger type and redemption rule below.
        promotion.setStatus(PromotionStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        promotion.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        String json = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CATALOG_IDS_COLUMN));
        promotion.setProductCatalogIds(gson.fromJson(json, new TypeToken<ArrayList<Long>>() {
        }.getType()));
        promotion.setTriggerType(PromotionTriggerType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TRIGGER_TYPE_COLUMN))]);
        promotion.setRedemptionRule(RedemptionRule.values()[cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_RULE_COLUMN))]);
        String minSpentTotalString = cursor.getString(cursor.getColumnIndexOrThrow(MINIMUM_SPENT_TOTAL_COLUMN));
        // Null or empty text yields zero. Otherwise the text must parse as a BigDecimal or this
        // throws NumberFormatException.
        promotion.setMinimumSpentTotal(minSpentTotalString == null || minSpentTotalString.isEmpty() ? BigDecimal.ZERO : new BigDecimal(minSpentTotalString));
        long productId = cursor.getLong(cursor.getColumnIndexOrThrow(GIFT_PRODUCT_ID_COLUMN));
        promotion.setGiftProductId(productId == 0 ? null : productId);
        // getColumnIndex returns -1 when the result set lacks the column, so the next four fields
        // keep their model defaults for such cursors. Columns read with getColumnIndexOrThrow must
        // be present.
        int giftProductIdsIndex = cursor.getColumnIndex(GIFT_PRODUCT_IDS_COLUMN);
        if(giftProductIdsIndex >= 0) {
            promotion.setGiftProductIds(gson.fromJson(cursor.getString(giftProductIdsIndex),
                    new TypeToken<ArrayList<Long>>(){}.getType()));
        }
        int productGroupIdsIndex = cursor.getColumnIndex(PRODUCT_GROUP_IDS_COLUMN);
        if(productGroupIdsIndex >= 0) {
            promotion.setProductGroupIds(gson.fromJson(cursor.getString(productGroupIdsIndex),
                    new TypeToken<ArrayList<Long>>(){}.getType()));
        }
        int qualifyingTriggerTypeIndex = cursor.getColumnIndex(QUALIFYING_TRIGGER_TYPE_COLUMN);
        if(qualifyingTriggerTypeIndex >= 0) {
            promotion.setQualifyingTriggerType(cursor.getInt(qualifyingTriggerTypeIndex));
        }
        int minimumQuantityIndex = cursor.getColumnIndex(MINIMUM_QUANTITY_COLUMN);
        if(minimumQuantityIndex >= 0) {
            int minimumQuantity = cursor.getInt(minimumQuantityIndex);
            // A stored 0 is taken to mean that no minimum quantity is set.
            promotion.setMinimumQuantity(minimumQuantity == 0 ? null : minimumQuantity);
        }
        // Reuses the json variable for the image list. A value of "[]" deserializes to an empty
        // list.
        json = cursor.getString(cursor.getColumnIndexOrThrow(PROMOTION_IMAGE_COLUMN));
        promotion.setPromotionImages(gson.fromJson(json, new TypeToken<ArrayList<PromotionImage>>() {
        }.getType()));
        promotion.setRedemptionMaxCount(cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_MAX_COUNT_COLUMN)));
        return promotion;
    }

    @Override
    protected String getTableName() {
        return "GIFT_WITH_PURCHASE_PROMOTIONS";
    }

    @Override
    protected void loadChildren(GiftWithPurchasePromotion obj) {
    }

    /**
     * Returns an empty map when the location group has no promotions. If two rows share an id, the
     * later row replaces the earlier one in the map.
     */
    public Map<Long, GiftWithPurchasePromotion> getPromotionsByLocationGroupIdAsMap(long locationGroupId) {
        String query = "select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN + " = ?;";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(locationGroupId);
        Map<Long, GiftWithPurchasePromotion> promotions;
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, selectionArgs);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            promotions = new HashMap<>();
            while (!cursor.isAfterLast()) {
                GiftWithPurchasePromotion promotion = getObject(cursor);
                promotions.put(promotion.getId(), promotion);
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            // The database is closed even when getObject throws, though in that case the cursor
            // close above is skipped.
            database.close();
        }
        return promotions;
    }
}
