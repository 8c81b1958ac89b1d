/*
 * Stores item token promotions in the ITEM_TOKEN_PROMOTIONS SQLite table through the hooks BaseDao
 * declares. Enum fields are written as their ordinals, and the product catalog id and promotion
 * image lists are written as Gson JSON text; getObject reverses both when it reads a row. Query
 * restrictions filter on id and location group only when those values are positive. The insert and
 * update binders must keep each placeholder index matched to the column order in their statement
 * strings.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.PromotionImage;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemTokenPromotionDao extends BaseDao<ItemTokenPromotion> {

    private final static String NAME_COLUMN = "name";
    private final static String STATUS_COLUMN = "status";
    private final static String REDEMPTION_RULE_COLUMN = "redemption_rule";
    private final static String PRODUCT_CATALOG_IDS_COLUMN = "product_catalog_ids";
    private final static String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private final static String PROMOTION_IMAGE_COLUMN = "promotion_images";
    private final static String MESSAGE_COLUMN = "message";

    public ItemTokenPromotionDao(Context context) {
        super(context);
    }

    public ItemTokenPromotionDao(Context context, FetchType type) {
        super(context, type);
    }

    @Override
    protected String getTableName() {
        return "ITEM_TOKEN_PROMOTIONS";
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE means a row that breaks a uniqueness constraint on the table, such as
        // a repeated key, is replaced rather than causing an error.
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id," + NAME_COLUMN + "," + STATUS_COLUMN + "," + REDEMPTION_RULE_COLUMN
                + "," + PRODUCT_CATALOG_IDS_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + "," + PROMOTION_IMAGE_COLUMN
                + "," + MESSAGE_COLUMN + ") VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(ItemTokenPromotion object, SQLiteStatement insertStmnt) {
        insertStmnt.bindLong(1, object.getId());
        insertStmnt.bindString(2, object.getName());
        // A null status is stored as 0, so it reads back as the first PromotionStatus constant
        // rather than null. Because ordinals are stored, reordering the enum constants changes
        // what existing rows mean.
        insertStmnt.bindLong(3, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        insertStmnt.bindLong(4, object.getRedemptionRule() != null ? object.getRedemptionRule().ordinal() : 0);

        // A null list is replaced on the caller's own object, so the passed promotion ends up
        // holding an empty list after it is saved.
        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<Long>());
        }

        Gson gson = new Gson();
        // Ids 3 and 7, for example, are stored as the text "[3,7]".
        insertStmnt.bindString(5, gson.toJson(object.getProductCatalogIds()));
        insertStmnt.bindLong(6, object.getLocationGroupId());
        // A null image list is stored as "[]" without changing the object, unlike the catalog ids
        // above.
        insertStmnt.bindString(7, gson.toJson(object.getPromotionImages() == null ? new ArrayList<PromotionImage>() : object.getPromotionImages()));
        // A null message is stored as an empty string, so it reads back as "" rather than null.
        insertStmnt.bindString(8, object.getMessage() == null ? "" : object.getMessage());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName()
                + " SET " + NAME_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, " + REDEMPTION_RULE_COLUMN + " = ?, "
                + PRODUCT_CATALOG_IDS_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN + " = ?, " + PROMOTION_IMAGE_COLUMN + " = ?, "
                + MESSAGE_COLUMN + " = ? "
                + " WHERE id = ? ";
    }

    @Override
    protected void fillInUpdateStatement(ItemTokenPromotion object, SQLiteStatement updateStmnt) {
        updateStmnt.bindString(1, object.getName());
        updateStmnt.bindLong(2, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        updateStmnt.bindLong(3, object.getRedemptionRule() != null ? object.getRedemptionRule().ordinal() : 0);

        if (object.getProductCatalogIds() == null) {
            object.setProductCatalogIds(new ArrayList<Long>());
        }

        Gson gson = new Gson();
        updateStmnt.bindString(4, gson.toJson(object.getProductCatalogIds()));
        updateStmnt.bindLong(5, object.getLocationGroupId());
        // The id goes to index 8, the WHERE placeholder. Indexes follow the placeholder order in
        // the statement string, not the order of the calls.
        updateStmnt.bindLong(8, object.getId());
        updateStmnt.bindString(6, gson.toJson(object.getPromotionImages() == null ? new ArrayList<PromotionImage>() : object.getPromotionImages()));
        updateStmnt.bindString(7, object.getMessage() == null ? "" : object.getMessage());
    }

    @Override
    protected void saveChildren(ItemTokenPromotion promotion, SQLiteDatabase db) throws SQLiteException {
        // An item token promotion has no children objects.
    }

    @Override
    protected void loadChildren(ItemTokenPromotion promotion) {
        // An item token promotion has no children objects.
    }

    @Override
    protected ItemTokenPromotion getObject(Cursor cursor) {
        ItemTokenPromotion object = new ItemTokenPromotion();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // The stored ordinal indexes values() directly, so a number outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        object.setStatus(PromotionStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        object.setRedemptionRule(RedemptionRule.values()[cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_RULE_COLUMN))]);

        Gson gson = new Gson();
        // A TypeToken gives Gson the full generic list type, so the elements are parsed as Long
        // values.
        object.setProductCatalogIds(gson.<List<Long>>fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CATALOG_IDS_COLUMN)),
                                                              new TypeToken<ArrayList<Long>>() {
                                                              }.getType()));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        object.setPromotionImages(gson.<List<PromotionImage>>fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PROMOTION_IMAGE_COLUMN)),
                                                                      new TypeToken<ArrayList<PromotionImage>>() {
                                                                      }.getType()));
        object.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_COLUMN)));

        return object;
    }

    /**
     * Each positive value adds one clause and its argument. For example, id 5 with location group
     * 0 adds only "id = ?" with "5". A value of zero or less adds no filter for that field.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ItemTokenPromotion row) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();

        if (row.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(row.getId()));
        }

        if (row.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(row.getLocationGroupId()));
        }

        return restrictions;
    }

    /**
     * Returns the promotions in the given location group keyed by their id, or an empty map when
     * none match.
     */
    public Map<Long, ItemTokenPromotion> getPromotionsByLocationGroupIdAsMap(long locationGroupId) {
        String sql = "select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN + " = ?;";
        String[] selectionArgs = {String.valueOf(locationGroupId)};

        Map<Long, ItemTokenPromotion> promotionMap;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            // On an empty result isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            promotionMap = new HashMap<>();
            while (!cursor.isAfterLast()) {
                ItemTokenPromotion promotion = getObject(cursor);
                // If two rows share an id, the later row overwrites the earlier one in the map.
                promotionMap.put(promotion.getId(), promotion);
                cursor.moveToNext();
            }

            cursor.close();
        } finally {
            // The database is closed in finally, so it is released even when the query or row
            // mapping throws.
            db.close();
        }

        return promotionMap;
    }
}
