/*
 * Describes a promotion that discounts a list of catalog products, with its trigger, redemption
 * limit, fixed amount or percentage, target, group size and accepted payment types. It can be
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * write and read fields in the same order, starting with the id, and CREATOR sends framework
 * unparcelling through that constructor. Payment types are kept as the raw comma-separated string
 * and decoded by getPaymentTypes on each call.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MultiProductDiscountPromotion extends BaseModel implements Parcelable {
    private String name;
    private List<Long> productCatalogIds;
    private long locationGroupId;
    private PromotionTriggerType triggerType;
    private RedemptionRule redemptionRule;
    /**
     * An Integer so that "no limit given" can be null. Parcelling writes null as 0, so after a
     * round trip null and an explicit 0 look the same.
     */
    private Integer redemptionMaxCount;
    private List<PromotionImage> promotionImages;

    private BigDecimal amount;
    private double percentage;
    private PromotionAmountType amountType;
    /**
     * Holds comma-separated numeric codes, such as "0,1". getPaymentTypes turns them into enum
     * values, and the raw string is what gets parcelled.
     */
    private String paymentType;
    private PromotionApplicationType appliesTo;

    private PromotionStatus status;

    private int groupSize;

    /**
     * Leaves every field at its Java default (null references, 0, 0.0, false), so the lists and
     * enums stay null until they are set.
     */
    public MultiProductDiscountPromotion() {
        // Do nothing
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getProductCatalogIds() {
        return productCatalogIds;
    }

    public void setProductCatalogIds(List<Long> productCatalogIds) {
        this.productCatalogIds = productCatalogIds;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public PromotionTriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(PromotionTriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public RedemptionRule getRedemptionRule() {
        return redemptionRule;
    }

    public void setRedemptionRule(RedemptionRule redemptionRule) {
        this.redemptionRule = redemptionRule;
    }

    public List<PromotionImage> getPromotionImages() {
        return promotionImages;
    }

    public void setPromotionImages(List<PromotionImage> promotionImages) {
        this.promotionImages = promotionImages;
    }

    /**
     * Returns the URL of the first image whose placement is the same enum constant as the
     * argument, or null if none matches. The list must be non-null here, because it is iterated
     * without a check.
     */
    public String getPromotionImage(PromotionImagePlacement placement) {
        for (PromotionImage image : promotionImages) {
            if (image.getImagePlacement() == placement) {
                return image.getImageURL();
            }
        }
        return null;
    }

    public Integer getRedemptionMaxCount() {
        return redemptionMaxCount;
    }

    public void setRedemptionMaxCount(Integer redemptionMaxCount) {
        this.redemptionMaxCount = redemptionMaxCount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public PromotionStatus getStatus() {
        return status;
    }

    public void setStatus(PromotionStatus status) {
        this.status = status;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public PromotionAmountType getAmountType() {
        return amountType;
    }

    public void setAmountType(PromotionAmountType amountType) {
        this.amountType = amountType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * Builds a new list on every call and returns it empty when paymentType is null. Each
     * comma-separated token is compared exactly: "0" adds Credit_Card, "1" adds RFID_Open_Loop,
     * and anything else is skipped. Example: "0,1,5" gives [Credit_Card, RFID_Open_Loop], "0, 1"
     * gives only Credit_Card because " 1" has a leading space, and "0,0" adds Credit_Card twice.
     */
    public List<PromotionPaymentType> getPaymentTypes() {
        List<PromotionPaymentType> types = new ArrayList<>();
        if (paymentType == null) {
            return types;
        }

        String[] split =  paymentType.split(",");
        for (String type : split) {
            if (type.equals("0")) {
                types.add(PromotionPaymentType.Credit_Card);
            } else if (type.equals("1")) {
                types.add(PromotionPaymentType.RFID_Open_Loop);
            }
        }
        return types;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public PromotionApplicationType getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(PromotionApplicationType appliesTo) {
        this.appliesTo = appliesTo;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel has no field names, so this write order must match the read order in the Parcel
        // constructor one for one. Enums and the BigDecimal go through writeSerializable, which
        // handles null values.
        dest.writeLong(getId());
        dest.writeString(name);
        dest.writeSerializable(status);
        dest.writeList(productCatalogIds);
        dest.writeLong(locationGroupId);
        dest.writeSerializable(triggerType);
        dest.writeSerializable(redemptionRule);
        dest.writeSerializable(amount);
        dest.writeDouble(percentage);
        dest.writeSerializable(amountType);
        dest.writeString(paymentType);
        dest.writeSerializable(appliesTo);
        // writeList stores each PromotionImage, which the constructor reads back with
        // PromotionImage's class loader.
        dest.writeList(promotionImages);
        // Null becomes 0 here, because writeInt cannot store a null.
        dest.writeInt(redemptionMaxCount == null ? 0 : redemptionMaxCount);
        dest.writeInt(groupSize);
    }

    /**
     * Rebuilds the promotion by reading the values in exactly the order writeToParcel wrote them.
     * Reading any field out of order shifts every later value.
     */
    public MultiProductDiscountPromotion(Parcel parcel) {
        this.setId(parcel.readLong());
        this.name = parcel.readString();
        this.status = (PromotionStatus) parcel.readSerializable();
        // readList appends into an existing list, so each list is created first. The class loader
        // argument lets the Parcel rebuild its elements.
        this.productCatalogIds = new ArrayList<>();
        parcel.readList(productCatalogIds, Long.class.getClassLoader());
        this.locationGroupId = parcel.readLong();
        this.triggerType = (PromotionTriggerType) parcel.readSerializable();
        this.redemptionRule = (RedemptionRule) parcel.readSerializable();
        this.amount = (BigDecimal) parcel.readSerializable();
        this.percentage = parcel.readDouble();
        this.amountType = (PromotionAmountType) parcel.readSerializable();
        this.paymentType = parcel.readString();
        this.appliesTo = (PromotionApplicationType) parcel.readSerializable();
        this.promotionImages = new ArrayList<>();
        parcel.readList(promotionImages, PromotionImage.class.getClassLoader());
        // Boxes the int read from the parcel, so after unparcelling this is never null, only 0
        // where it was null before.
        this.redemptionMaxCount = parcel.readInt();
        this.groupSize = parcel.readInt();
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling. createFromParcel delegates
     * to the Parcel constructor, and newArray creates a typed array of the requested size with all
     * slots null.
     */
    public static final Creator<MultiProductDiscountPromotion> CREATOR = new Creator<MultiProductDiscountPromotion>() {
        @Override
        public MultiProductDiscountPromotion createFromParcel(Parcel in) {
            return new MultiProductDiscountPromotion(in);
        }

        @Override
        public MultiProductDiscountPromotion[] newArray(int size) {
            return new MultiProductDiscountPromotion[size];
        }
    };
}
