/*
 * Describes a gift-with-purchase promotion: its status, trigger and redemption rules, minimum
 * spend or quantity, the gift products and the qualifying catalogs or groups, its location group
 * and its images. It moves between Android components as a Parcelable; writeToParcel and the
 * Parcel constructor share one field order, and nullable numbers cross the Parcel as sentinel
 * values that the constructor turns back into null. Enum and BigDecimal fields travel as
 * Serializable, and lists go through writeList/readList with a class loader for their element
 * type.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GiftWithPurchasePromotion extends BaseModel implements Parcelable
{
    private String name;
    private PromotionStatus status;
    private BigDecimal minimumSpentTotal;
    private Long giftProductId;
    private List<Long> giftProductIds;
    private List<Long> productCatalogIds;
    private List<Long> productGroupIds;
    private long locationGroupId;
    private PromotionTriggerType triggerType;
    private RedemptionRule redemptionRule;
    private List<PromotionImage> promotionImages;
    private Integer redemptionMaxCount;
    private Integer qualifyingTriggerType;
    private Integer minimumQuantity;

    /**
     * Only giftProductIds and productGroupIds start as empty lists here; productCatalogIds and
     * promotionImages stay null until set.
     */
    public GiftWithPurchasePromotion()
    {
        giftProductIds = new ArrayList<>();
        productGroupIds = new ArrayList<>();
    }

    public GiftWithPurchasePromotion(Parcel in) {
        setId(in.readLong());
        name = in.readString();
        // readSerializable returns Object, so each enum or BigDecimal is cast back to the type
        // written at the same position.
        status = (PromotionStatus) in.readSerializable();
        minimumSpentTotal = (BigDecimal) in.readSerializable();
        // -1 is the sentinel writeToParcel uses for a null gift product, so a real id of -1 would
        // also come back as null.
        giftProductId = in.readLong();
        if(giftProductId == -1)
        {
            giftProductId = null;
        }
        // Each list is created before readList fills it, since readList adds into the list it is
        // given.
        giftProductIds = new ArrayList<>();
        in.readList(giftProductIds, Long.class.getClassLoader());
        productCatalogIds = new ArrayList<>();
        in.readList(productCatalogIds, Long.class.getClassLoader());
        productGroupIds = new ArrayList<>();
        in.readList(productGroupIds, Long.class.getClassLoader());
        locationGroupId = in.readLong();
        triggerType = (PromotionTriggerType) in.readSerializable();
        redemptionRule = (RedemptionRule) in.readSerializable();
        promotionImages = new ArrayList<>();
        // PromotionImage's class loader lets readList rebuild the image elements.
        in.readList(promotionImages, PromotionImage.class.getClassLoader());
        // No sentinel is checked here: a null redemptionMaxCount is written as 0 and comes back as
        // 0, not null.
        redemptionMaxCount = in.readInt();
        qualifyingTriggerType = in.readInt();
        // Integer.MIN_VALUE stands for null here and for minimumQuantity below, as written by
        // writeToParcel; an actual value of Integer.MIN_VALUE cannot survive the round trip.
        if(qualifyingTriggerType == Integer.MIN_VALUE)
        {
            qualifyingTriggerType = null;
        }
        minimumQuantity = in.readInt();
        if(minimumQuantity == Integer.MIN_VALUE)
        {
            minimumQuantity = null;
        }
    }

    public static final Parcelable.Creator<GiftWithPurchasePromotion> CREATOR = new Parcelable.Creator<GiftWithPurchasePromotion>() {
        @Override
        public GiftWithPurchasePromotion createFromParcel(Parcel in)
        {
            return new GiftWithPurchasePromotion(in);
        }

        @Override
        public GiftWithPurchasePromotion[] newArray(int size)
        {
            return new GiftWithPurchasePromotion[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them; any new field must be
     * added at the same position in both.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(getId());
        dest.writeString(name);
        dest.writeSerializable(status);
        dest.writeSerializable(minimumSpentTotal);
        dest.writeLong(giftProductId != null ? giftProductId : -1);
        dest.writeList(giftProductIds);
        dest.writeList(productCatalogIds);
        dest.writeList(productGroupIds);
        dest.writeLong(locationGroupId);
        dest.writeSerializable(triggerType);
        dest.writeSerializable(redemptionRule);
        dest.writeList(promotionImages);
        // Null is sent as 0 here, while the two following fields use Integer.MIN_VALUE, so only
        // those two get their null back on read.
        dest.writeInt(redemptionMaxCount != null ? redemptionMaxCount : 0);
        dest.writeInt(qualifyingTriggerType != null ? qualifyingTriggerType : Integer.MIN_VALUE);
        dest.writeInt(minimumQuantity != null ? minimumQuantity : Integer.MIN_VALUE);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public PromotionStatus getStatus()
    {
        return status;
    }

    public void setStatus(PromotionStatus status)
    {
        this.status = status;
    }

    public BigDecimal getMinimumSpentTotal()
    {
        return minimumSpentTotal;
    }

    public void setMinimumSpentTotal(BigDecimal minimumSpentTotal)
    {
        this.minimumSpentTotal = minimumSpentTotal;
    }

    public Long getGiftProductId()
    {
        return giftProductId;
    }

    public void setGiftProductId(Long giftProductId)
    {
        this.giftProductId = giftProductId;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's edits show up in this promotion.
     */
    public List<Long> getGiftProductIds()
    {
        return giftProductIds;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change this promotion.
     */
    public void setGiftProductIds(List<Long> giftProductIds)
    {
        this.giftProductIds = giftProductIds;
    }

    public List<Long> getProductCatalogIds()
    {
        return productCatalogIds;
    }

    public void setProductCatalogIds(List<Long> productCatalogIds)
    {
        this.productCatalogIds = productCatalogIds;
    }

    public List<Long> getProductGroupIds()
    {
        return productGroupIds;
    }

    public void setProductGroupIds(List<Long> productGroupIds)
    {
        this.productGroupIds = productGroupIds;
    }

    public long getLocationGroupId()
    {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId)
    {
        this.locationGroupId = locationGroupId;
    }

    public PromotionTriggerType getTriggerType()
    {
        return triggerType;
    }

    public void setTriggerType(PromotionTriggerType triggerType)
    {
        this.triggerType = triggerType;
    }

    public RedemptionRule getRedemptionRule()
    {
        return redemptionRule;
    }

    public void setRedemptionRule(RedemptionRule redemptionRule)
    {
        this.redemptionRule = redemptionRule;
    }

    public List<PromotionImage> getPromotionImages()
    {
        return promotionImages;
    }

    public void setPromotionImages(List<PromotionImage> promotionImages)
    {
        this.promotionImages = promotionImages;
    }

    public Integer getRedemptionMaxCount()
    {
        return redemptionMaxCount;
    }

    public void setRedemptionMaxCount(final Integer redemptionMaxCount)
    {
        this.redemptionMaxCount = redemptionMaxCount;
    }

    public Integer getQualifyingTriggerType()
    {
        return qualifyingTriggerType;
    }

    public void setQualifyingTriggerType(final Integer qualifyingTriggerType)
    {
        this.qualifyingTriggerType = qualifyingTriggerType;
    }

    public Integer getMinimumQuantity()
    {
        return minimumQuantity;
    }

    public void setMinimumQuantity(final Integer minimumQuantity)
    {
        this.minimumQuantity = minimumQuantity;
    }
}
