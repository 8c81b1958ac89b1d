/*
 * Persists multi-product discount promotions to and from one SQLite table and reads them back.
 * Rows are written by an INSERT OR REPLACE keyed on id or by an UPDATE matched on id. getObject
 * rebuilds each row by looking columns up by name, so only the positional binds in the two fill
 * methods must line up with their SQL strings. Enum fields are stored as ordinals, and the catalog
 * id and image lists as Gson JSON text. getPromotionsByLocationGroupIdAsMap reuses getObject to
 * build an id-keyed map for one location group.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.MultiProductDiscountPromotion;
import com.garbevia.bestring.models.PromotionImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiProductDiscountPromotionDao extends BaseDao<MultiProductDiscountPromotion>
{
    /**
     * Column names shared by the UPDATE string and getObject; the INSERT string spells its column
     * names out literally, so renaming one here means editing that list as well.
     */
    private static final String GROUP_SIZE_COLUMN = "group_size";
    private static final String NAME_COLUMN = "name";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String PRODUCT_CATALOG_IDS_COLUMN = "product_catalog_ids";
    private static final String TRIGGER_TYPE_COLUMN = "trigger_type";
    private static final String REDEMPTION_RULE_COLUMN = "redemption_rule";
    private static final String AMOUNT_COLUMN = "amount";
    private static final String PERCENTAGE_COLUMN = "percentage";
    private static final String REDEMPTION_MAX_COUNT = "redemption_max_count";
    private static final String AMOUNT_TYPE_COLUMN = "amount_type";
    private static final String PAYMENT_TYPE_COLUMN = "payment_type";
    private static final String APPLICATION_TYPE_COLUMN = "application_type";
    private static final String PROMOTION_IMAGE_COLUMN = "promotion_images";

    public MultiProductDiscountPromotionDao(Context context)
    {
        super(context);
    }

    public MultiProductDiscountPromotionDao(Context context, FetchType fetchType)
    {
        super(context, fetchType);
    }

    /**
     * Empty because a promotion's catalog ids and images are kept as JSON inside its own row
     * rather than in separate tables.
     */
    @Override
    protected void loadChildren(MultiProductDiscountPromotion object)
    {
        // No children to load
    }

    @Override
    protected void saveChildren(MultiProductDiscountPromotion object, SQLiteDatabase db) throws SQLiteException
    {
        // No children to insert
    }

    @Override
    protected String getTableName()
    {
        return "MULTI_PRODUCT_DISCOUNT_PROMOTIONS";
    }

    @Override
    protected String getInsertStatementString()
    {
        // Placeholder positions run id at 1, then the listed columns in order through group_size
        // at 15, and fillInInsertStatement binds by exactly these positions; OR REPLACE means a
        // row whose id already exists is replaced instead of rejected.
        return "INSERT OR REPLACE INTO " + this.getTableName()
                + " (id,name,status,location_group_id,product_catalog_ids,trigger_type,redemption_rule,amount,percentage,amount_type,payment_type,application_type,promotion_images,redemption_max_count,group_size) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(MultiProductDiscountPromotion object, SQLiteStatement stmt)
    {
        stmt.bindLong(1, object.getId());
        stmt.bindString(2, object.getName());
        // A null status is stored as ordinal 0, so after a round trip through getObject it comes
        // back as the first PromotionStatus constant, not null; the same holds for every
        // ordinal-coded field here, and reordering enum constants changes what stored rows decode
        // to.
        stmt.bindLong(3, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        stmt.bindLong(4, object.getLocationGroupId());
        // Replaces a null list on the caller's own object, so saving leaves getProductCatalogIds
        // non-null afterwards; an empty list is written as the JSON [].
        if (object.getProductCatalogIds() == null)
        {
            object.setProductCatalogIds(new ArrayList<>());
        }
        Gson gson = new Gson();
        stmt.bindString(5, gson.toJson(object.getProductCatalogIds()));
        stmt.bindLong(6, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        stmt.bindLong(7, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        // Amount is written as BigDecimal text, or empty when null; getObject reads it back
        // through getDouble, so a stored 12.50 returns as 12.5 and its scale is not kept.
        stmt.bindString(8, object.getAmount() == null ? "" : object.getAmount().toString());
        stmt.bindDouble(9, object.getPercentage());
        stmt.bindLong(10, object.getAmountType() == null ? 0 : object.getAmountType().ordinal());
        stmt.bindString(11, object.getPaymentType() == null ? "" : object.getPaymentType());
        stmt.bindLong(12, object.getAppliesTo() == null ? 0 : object.getAppliesTo().ordinal());
        if (object.getPromotionImages() == null)
        {
            object.setPromotionImages(new ArrayList<>());
        }
        stmt.bindString(13, gson.toJson(object.getPromotionImages()));
        // A null max count is stored as 0 and getObject sets it back to 0, so null and zero cannot
        // be told apart after reading.
        stmt.bindLong(14, object.getRedemptionMaxCount() == null ? 0 : object.getRedemptionMaxCount());
        stmt.bindLong(15, object.getGroupSize());
    }

    @Override
    protected String getUpdateStatementString()
    {
        // SET columns take positions 1 to 14 in the order below and id binds last at 15 for the
        // WHERE clause; unlike the insert, nothing changes when no row has that id.
        return "UPDATE " + this.getTableName() + " SET " +
                NAME_COLUMN + " = ?, " +
                STATUS_COLUMN + " = ?, " +
                LOCATION_GROUP_ID_COLUMN + " = ?, " +
                PRODUCT_CATALOG_IDS_COLUMN + " = ?, " +
                TRIGGER_TYPE_COLUMN + " = ?, " +
                REDEMPTION_RULE_COLUMN + " = ?, " +
                AMOUNT_COLUMN + " = ?, " +
                PERCENTAGE_COLUMN + " = ?, " +
                AMOUNT_TYPE_COLUMN + " = ?, " +
                PAYMENT_TYPE_COLUMN + " = ?, " +
                APPLICATION_TYPE_COLUMN + " = ?, " +
                PROMOTION_IMAGE_COLUMN + " = ?, " +
                REDEMPTION_MAX_COUNT + " = ?, " +
                GROUP_SIZE_COLUMN + " = ? " +
                " WHERE id = ? ";
    }

    @Override
    protected void fillInUpdateStatement(MultiProductDiscountPromotion object, SQLiteStatement stmt)
    {
        // Mirrors fillInInsertStatement with every position shifted down by one because id moves
        // to the end; a field added to one method needs the same change in the other.
        stmt.bindString(1, object.getName());
        stmt.bindLong(2, object.getStatus() == null ? 0 : object.getStatus().ordinal());
        stmt.bindLong(3, object.getLocationGroupId());
        if (object.getProductCatalogIds() == null)
        {
            object.setProductCatalogIds(new ArrayList<>());
        }
        Gson gson = new Gson();
        stmt.bindString(4, gson.toJson(object.getProductCatalogIds()));
        stmt.bindLong(5, object.getTriggerType() == null ? 0 : object.getTriggerType().ordinal());
        stmt.bindLong(6, object.getRedemptionRule() == null ? 0 : object.getRedemptionRule().ordinal());
        stmt.bindString(7, object.getAmount() == null ? "" : object.getAmount().toString());
        stmt.bindDouble(8, object.getPercentage());
        stmt.bindLong(9, object.getAmountType() == null ? 0 : object.getAmountType().ordinal());
        stmt.bindString(10, object.getPaymentType() == null ? "" : object.getPaymentType());
        stmt.bindLong(11, object.getAppliesTo() == null ? 0 : object.getAppliesTo().ordinal());
        if (object.getPromotionImages() == null)
        {
            object.setPromotionImages(new ArrayList<>());
        }
        stmt.bindString(12, gson.toJson(object.getPromotionImages()));
        stmt.bindLong(13, object.getRedemptionMaxCount() == null ? 0 : object.getRedemptionMaxCount());
        stmt.bindLong(14, object.getGroupSize());
        // Fills the WHERE id = ? placeholder.
        stmt.bindLong(15, object.getId());
    }

    @Override
    protected MultiProductDiscountPromotion getObject(Cursor cursor)
    {
        MultiProductDiscountPromotion object = new MultiProductDiscountPromotion();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // Enum columns are decoded by indexing values() with the stored ordinal; a number outside
        // the enum's range throws ArrayIndexOutOfBoundsException.
        object.setStatus(PromotionStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        object.setRedemptionRule(RedemptionRule.values()[cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_RULE_COLUMN))]);

        Gson gson = new Gson();
        String catalogIds = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CATALOG_IDS_COLUMN));
        // The anonymous TypeToken subclass keeps the generic element type so Gson builds a list of
        // Long rather than its default Double for untyped numbers.
        object.setProductCatalogIds(gson.fromJson(catalogIds, new TypeToken<ArrayList<Long>>()
        {
        }.getType()));
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        object.setTriggerType(PromotionTriggerType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TRIGGER_TYPE_COLUMN))]);
        object.setAmount(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(AMOUNT_COLUMN))));
        String promotionImages = cursor.getString(cursor.getColumnIndexOrThrow(PROMOTION_IMAGE_COLUMN));
        object.setPromotionImages(gson.fromJson(promotionImages, new TypeToken<ArrayList<PromotionImage>>()
        {
        }.getType()));
        object.setRedemptionMaxCount(cursor.getInt(cursor.getColumnIndexOrThrow(REDEMPTION_MAX_COUNT)));
        object.setPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(PERCENTAGE_COLUMN)));
        object.setAmountType(PromotionAmountType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(AMOUNT_TYPE_COLUMN))]);
        object.setPaymentType(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_TYPE_COLUMN)));
        object.setAppliesTo(PromotionApplicationType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(APPLICATION_TYPE_COLUMN))]);
        object.setGroupSize(cursor.getInt(cursor.getColumnIndexOrThrow(GROUP_SIZE_COLUMN)));
        return object;
    }

    /**
     * Returns every promotion of one location group keyed by id; an id repeated across rows keeps
     * the row read last, and no matching rows yields an empty map.
     */
    public Map<Long, MultiProductDiscountPromotion> getPromotionsByLocationGroupIdAsMap(long locationGroupId)
    {
        String query = "select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN + " = ?;";
        String[] args = {String.valueOf(locationGroupId)};
        // Each call opens its own readable database, and the finally closes it even when building
        // a row throws.
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            Cursor cursor = db.rawQuery(query, args);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();

            Map<Long, MultiProductDiscountPromotion> promotions = new HashMap<>();
            while (!cursor.isAfterLast())
            {
                MultiProductDiscountPromotion object = getObject(cursor);
                promotions.put(object.getId(), object);
                cursor.moveToNext();
            }
            cursor.close();
            return promotions;
        }
        finally
        {
            db.close();
        }
    }
}
