/*
 * Holds a coupon's id, name, amount and owning location group, and can pass between Android
 * components as a Parcelable. writeToParcel writes the id, name, amount and group id in that
 * order, and the Parcel constructor reads them back the same way through CREATOR. The amount goes
 * as a Serializable so the BigDecimal keeps its value and scale exactly.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * A fixed-amount coupon of a location group. Applying it spreads the amount over the eligible cart
 * lines. Lists show it by name.
 */
public class Coupon extends BaseModel implements Parcelable {
    private String name;
    private BigDecimal amount;
    private long locationGroupId;

    public Coupon() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    protected Coupon(Parcel in) {
        // setId is used because the id field belongs to BaseModel.
        this.setId(in.readLong());
        this.name = in.readString();
        this.amount = (BigDecimal) in.readSerializable();
        this.locationGroupId = in.readLong();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeSerializable(this.amount);
        dest.writeLong(this.locationGroupId);
    }

    /**
     * Android looks up this static field by name to rebuild coupons from a Parcel.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    @Override
    public String toString() {
        // Returns the name so adapters that print objects show it; a null name gives null.
        return name;
    }
}
