/*
 * Describes an item-token promotion and passes it between Android components as a Parcelable. It
 * holds a name, quantity, status, redemption rule, product catalog ids, location group, images and
 * a message. The Parcel constructor and writeToParcel mirror each other's field order.
 * getPromotionImage finds an image URL by placement in the images list. The matched flag is local
 * state that writeToParcel leaves out.
 */
package com.garbevia.bestring.models.cashlessapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.models.BaseModel;
import com.garbevia.bestring.models.PromotionImage;

import java.util.ArrayList;
import java.util.List;

public class ItemTokenPromotion extends BaseModel implements Parcelable {

    private String name;
    private int quantity;
    private PromotionStatus status;
    private RedemptionRule redemptionRule;
    private List<Long> productCatalogIds;
    private long locationGroupId;
    private List<PromotionImage> promotionImages;
    private String message;
    private boolean matched;

    public ItemTokenPromotion() {}

    /**
     * Reads fields in the same order writeToParcel writes them. matched is never read here, so an
     * unparcelled copy always starts with matched false.
     */
    public ItemTokenPromotion(Parcel in) {
        setId(in.readLong());
        name = in.readString();
        quantity = in.readInt();
        status = (PromotionStatus) in.readSerializable();
        redemptionRule = (RedemptionRule) in.readSerializable();
        // readList fills a list it is given, so a fresh ArrayList has to exist first; the Long
        // class loader resolves the boxed ids.
        productCatalogIds = new ArrayList<>();
        in.readList(productCatalogIds,Long.class.getClassLoader());
        locationGroupId = in.readLong();
        // Image objects are rebuilt with PromotionImage's class loader and come back in the order
        // they were written.
        promotionImages = new ArrayList<>();
        in.readList(promotionImages,PromotionImage.class.getClassLoader());
        message = in.readString();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public void setQuantity(int value) {
        this.quantity = value;
    }

    public PromotionStatus getStatus() {
        return this.status;
    }

    public void setStatus(PromotionStatus value) {
        this.status = value;
    }

    public RedemptionRule getRedemptionRule() {
        return this.redemptionRule;
    }

    public void setRedemptionRule(RedemptionRule value) {
        this.redemptionRule = value;
    }

    public List<Long> getProductCatalogIds() {
        return this.productCatalogIds;
    }

    public void setProductCatalogIds(List<Long> value) {
        this.productCatalogIds = value;
    }

    public long getLocationGroupId() {
        return this.locationGroupId;
    }

    public void setLocationGroupId(long value) {
        this.locationGroupId = value;
    }

    public List<PromotionImage> getPromotionImages() {
        return this.promotionImages;
    }

    public void setPromotionImages(List<PromotionImage> value) {
        this.promotionImages = value;
    }

    /**
     * Scans promotionImages in order and returns the URL of the first image whose placement equals
     * the given one by ==. It returns null when nothing matches or the list is empty. For example,
     * with two images where only the second has the requested placement, the second image's URL is
     * returned. promotionImages must be set first, because the no-arg constructor leaves it null.
     */
    public String getPromotionImage(PromotionImagePlacement placement) {
        for (PromotionImage image : promotionImages) {
            if (image.getImagePlacement() == placement) {
                return image.getImageURL();
            }
        }

        return  null;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(name);
        dest.writeInt(quantity);
        dest.writeSerializable(status);
        dest.writeSerializable(redemptionRule);
        dest.writeList(productCatalogIds);
        dest.writeLong(locationGroupId);
        dest.writeList(promotionImages);
        dest.writeString(message);
    }

    public static final Creator<ItemTokenPromotion> CREATOR = new Creator<ItemTokenPromotion>() {
        @Override
        public ItemTokenPromotion createFromParcel(Parcel in) {
            return new ItemTokenPromotion(in);
        }

        @Override
        public ItemTokenPromotion[] newArray(int size) {
            return new ItemTokenPromotion[size];
        }
    };
}
