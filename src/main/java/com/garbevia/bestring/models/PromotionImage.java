/*
 * Describes one promotion image as a placement plus an image URL, with its id inherited from
 * BaseModel. It travels through a Parcel by writing id, placement and URL in that order and
 * reading them back in the same order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.PromotionImagePlacement;

public class PromotionImage extends BaseModel implements Parcelable {

    public static final Creator<PromotionImage> CREATOR = new Creator<PromotionImage>() {
        @Override
        public PromotionImage createFromParcel(Parcel in) {
            return new PromotionImage(in);
        }

        @Override
        public PromotionImage[] newArray(int size) {
            return new PromotionImage[size];
        }
    };
    private PromotionImagePlacement imagePlacement;
    private String imageURL;

    public PromotionImage() {
    }

    /**
     * Restores the id through the inherited setId, since that field is not declared here; the read
     * order must match writeToParcel.
     */
    protected PromotionImage(Parcel in) {
        setId(in.readLong());
        imagePlacement = (PromotionImagePlacement) in.readSerializable();
        imageURL = in.readString();
    }

    public PromotionImagePlacement getImagePlacement() {
        return imagePlacement;
    }

    public void setImagePlacement(PromotionImagePlacement imagePlacement) {
        this.imagePlacement = imagePlacement;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The placement goes through Java serialization because it is an enum.
        parcel.writeLong(getId());
        parcel.writeSerializable(imagePlacement);
        parcel.writeString(imageURL);
    }
}
