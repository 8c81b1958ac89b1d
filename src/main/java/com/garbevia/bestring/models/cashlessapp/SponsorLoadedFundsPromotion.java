/*
 * Describes a sponsor-paid promotion: which products, cards and payment types qualify, how much it
 * gives, how often it may be redeemed, and its images. The Parcel constructor and writeToParcel
 * move it between Android components field by field in one fixed order, and CREATOR wires the
 * constructor to the framework. matchesCardType, getPaymentTypes and getPromotionImage turn the
 * stored card type names, payment codes and image list into direct answers. matched is not derived
 * from any other field: callers set it, and the parcel carries it along.
 */
package com.garbevia.bestring.models.cashlessapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.BaseModel;
import com.garbevia.bestring.models.PromotionImage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A promotion a sponsor pays for, either out of funds loaded on wristbands or, for ON_USAGE
 * promotions, when a qualifying card pays for qualifying products. The promotion's id is also the
 * sponsor id that menus allow. matched is per-use state: whether the current card or tag qualifies.
 */
public class SponsorLoadedFundsPromotion extends BaseModel implements Parcelable {
    private String name;
    private PromotionStatus status;
    private long locationGroupId;
    private List<Long> productCatalogIds;
    private PromotionTriggerType triggerType;
    private RedemptionRule redemptionRule;
    /**
     * The main card type. matchesCardType also accepts the names listed in cardTypeString.
     */
    private CreditCardType cardType;
    /**
     * Further card types the promotion accepts, as comma-separated CreditCardType names, for
     * example "VISA,MASTER_CARD".
     */
    private String cardTypeString;
    private BigDecimal minimumSpentTotal;
    private BigDecimal amount;
    private double percentage;
    private PromotionAmountType amountType;
    /**
     * Raw comma-separated codes; getPaymentTypes turns them into enum values.
     */
    private String paymentType;
    private PromotionApplicationType appliesTo;
    private List<String> promotionBins;
    private List<PromotionImage> promotionImages;
    /**
     * Null when there is no maximum, but a parcel round trip turns null into 0.
     */
    private Integer redemptionMaxCount;
    private boolean matched;

    public SponsorLoadedFundsPromotion() {}

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    public SponsorLoadedFundsPromotion(Parcel in) {
        // The id comes first, to match the writeLong(getId()) that opens writeToParcel.
        setId(in.readLong());
        name = in.readString();
        status = (PromotionStatus) in.readSerializable();
        locationGroupId = in.readLong();
        // Each list is created before reading, because readList and readStringList fill an
        // existing list. A list written as null therefore comes back empty, not null.
        productCatalogIds = new ArrayList<>();
        in.readList(productCatalogIds, Long.class.getClassLoader());
        triggerType = (PromotionTriggerType) in.readSerializable();
        redemptionRule = (RedemptionRule) in.readSerializable();
        cardType = (CreditCardType) in.readSerializable();
        cardTypeString = in.readString();
        // readSerializable gives null back for a null written by writeSerializable, so null enums
        // and amounts survive the trip.
        minimumSpentTotal = (BigDecimal) in.readSerializable();
        amount = (BigDecimal) in.readSerializable();
        percentage = in.readDouble();
        amountType = (PromotionAmountType) in.readSerializable();
        paymentType = in.readString();
        appliesTo = (PromotionApplicationType) in.readSerializable();
        promotionBins = new ArrayList<>();
        in.readStringList(promotionBins);
        promotionImages = new ArrayList<>();
        in.readList(promotionImages, PromotionImage.class.getClassLoader());
        // Autoboxed into an Integer. A 0 here may be a stored 0 or a null that writeToParcel
        // replaced.
        redemptionMaxCount = in.readInt();
        matched = in.readInt() != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PromotionStatus getStatus() {
        return status;
    }

    public void setStatus(PromotionStatus status) {
        this.status = status;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    /**
     * Returns the list itself, so changes made through it change the promotion.
     */
    public List<Long> getProductCatalogIds() {
        return productCatalogIds;
    }

    public void setProductCatalogIds(List<Long> productCatalogIds) {
        this.productCatalogIds = productCatalogIds;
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

    public CreditCardType getCardType() {
        return cardType;
    }

    public void setCardType(CreditCardType cardType) {
        this.cardType = cardType;
    }

    public String getCardTypeString() {
        return cardTypeString;
    }

    public void setCardTypeString(String cardTypeString) {
        this.cardTypeString = cardTypeString;
    }

    /**
     * True when the given card type is the promotion's card type or one of the names in
     * cardTypeString (case and surrounding spaces ignored). A null card type never matches.
     */
    public boolean matchesCardType(CreditCardType type) {
        if (type == null) {
            return false;
        }
        // Enum constants compare with ==. A null cardType only fails this test, and cardTypeString
        // is still checked.
        if (type == cardType) {
            return true;
        }
        if (cardTypeString != null) {
            // Example: with cardTypeString " visa ,MASTER_CARD" and type VISA, " visa " trims to
            // "visa", which equals "VISA" ignoring case, so the result is true.
            for (String name : cardTypeString.split(",")) {
                if (name.trim().equalsIgnoreCase(type.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    public BigDecimal getMinimumSpentTotal() {
        return minimumSpentTotal;
    }

    public void setMinimumSpentTotal(BigDecimal minimumSpentTotal) {
        this.minimumSpentTotal = minimumSpentTotal;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * paymentType holds comma-separated codes: "0" is Credit_Card and "1" is RFID_Open_Loop.
     * Tokens are not trimmed and unknown ones are dropped, as in
     * MultiProductDiscountPromotion.getPaymentTypes. Null or "" gives an empty list.
     */
    public List<PromotionPaymentType> getPaymentTypes() {
        List<PromotionPaymentType> types = new ArrayList<>();
        if (paymentType == null) {
            return types;
        }

        // Example: "0,1" gives [Credit_Card, RFID_Open_Loop], while "0, 1" gives only
        // [Credit_Card] because " 1" matches neither code. Repeated codes repeat in the list, so
        // "0,0" gives two Credit_Card entries.
        for (String type : paymentType.split(",")) {
            if (type.equals("0")) {
                types.add(PromotionPaymentType.Credit_Card);
            } else if (type.equals("1")) {
                types.add(PromotionPaymentType.RFID_Open_Loop);
            }
        }
        return types;
    }

    public PromotionApplicationType getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(PromotionApplicationType appliesTo) {
        this.appliesTo = appliesTo;
    }

    /**
     * Card BINs (first six digits) the promotion accepts.
     */
    public List<String> getPromotionBins() {
        return promotionBins;
    }

    public void setPromotionBins(List<String> promotionBins) {
        this.promotionBins = promotionBins;
    }

    public List<PromotionImage> getPromotionImages() {
        return promotionImages;
    }

    public void setPromotionImages(List<PromotionImage> promotionImages) {
        this.promotionImages = promotionImages;
    }

    /**
     * URL of the first image with the given placement, or null when none matches or there are no
     * images.
     */
    public String getPromotionImage(PromotionImagePlacement placement) {
        if (promotionImages == null) {
            return null;
        }
        // The first match in list order wins, so later images with the same placement are never
        // returned. A null placement matches an image whose placement is null.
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

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here needs the matching change in SponsorLoadedFundsPromotion(Parcel).
        dest.writeLong(getId());
        dest.writeString(name);
        // Enums and BigDecimals go as Serializable, which keeps nulls and needs no Parcelable code
        // of their own.
        dest.writeSerializable(status);
        dest.writeLong(locationGroupId);
        // writeList writes each element by its runtime type, so the ids and the PromotionImage
        // objects must be types a Parcel can write.
        dest.writeList(productCatalogIds);
        dest.writeSerializable(triggerType);
        dest.writeSerializable(redemptionRule);
        dest.writeSerializable(cardType);
        dest.writeString(cardTypeString);
        dest.writeSerializable(minimumSpentTotal);
        dest.writeSerializable(amount);
        dest.writeDouble(percentage);
        dest.writeSerializable(amountType);
        dest.writeString(paymentType);
        dest.writeSerializable(appliesTo);
        // A null list is written as null, and the reader rebuilds it as an empty list.
        dest.writeStringList(promotionBins);
        dest.writeList(promotionImages);
        // Null is written as 0, so a promotion with no maximum comes back with 0.
        dest.writeInt(redemptionMaxCount == null ? 0 : redemptionMaxCount);
        // 1 or 0; the constructor reads any non-zero value as true.
        dest.writeInt(matched ? 1 : 0);
    }

    /**
     * The framework calls createFromParcel to rebuild a promotion and newArray to size typed
     * arrays of them.
     */
    public static final Creator<SponsorLoadedFundsPromotion> CREATOR = new Creator<SponsorLoadedFundsPromotion>() {
        @Override
        public SponsorLoadedFundsPromotion createFromParcel(Parcel in) {
            return new SponsorLoadedFundsPromotion(in);
        }

        @Override
        public SponsorLoadedFundsPromotion[] newArray(int size) {
            return new SponsorLoadedFundsPromotion[size];
        }
    };
}
