/*
 * Holds one fee definition: name, type, how it applies, the amount or percentage value, tax and
 * status flags, location group and payment type. It can be written to and read from an Android
 * Parcel. writeToParcel and the Parcel constructor handle the same fields in the same order.
 * AppliedCustomFee extends both by appending its own amount, so any field added here must take the
 * same slot in both methods.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CustomFeeApplicationType;
import com.garbevia.bestring.enums.CustomFeeType;

import java.math.BigDecimal;

public class CustomFee extends BaseModel implements Parcelable {

    private String name;
    private CustomFeeType type;
    /**
     * Amount ($) or percentage (%) to be added to the cart
     */
    private BigDecimal value;
    /**
     * Does this fee counts for the tax, or not.
     */
    private boolean taxable;
    /**
     * enabled and deleted are boxed, unlike taxable, so they can be null after the no-arg
     * constructor or a null setter call. writeToParcel unboxes both, and a null flag then throws
     * NullPointerException there.
     */
    private Boolean enabled;
    private Boolean deleted;
    private CustomFeeApplicationType appliesTo;
    /**
     * Binds fee to location group
     */
    private long locationGroupId;
    private String paymentType;

    public CustomFee() {}

    /**
     * Takes the flags as primitives and autoboxes them into the Boolean fields, so instances built
     * here never hold null flags.
     */
    public CustomFee(long id, String name, CustomFeeType type, CustomFeeApplicationType appliesTo, BigDecimal value, boolean taxable, boolean enabled, boolean deleted,
                     long locationGroupId, String paymentType) {
        this.setId(id);
        this.name = name;
        this.type = type;
        this.appliesTo = appliesTo;
        this.value = value;
        this.taxable = taxable;
        this.enabled = enabled;
        this.deleted = deleted;
        this.locationGroupId = locationGroupId;
        this.paymentType = paymentType;
    }

    public CustomFee(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Booleans travel as ints,
        // and any non-zero int reads back as true.
        this.setId(in.readLong());
        this.name = in.readString();
        // Enums and BigDecimal go through Java serialization, so a null type, appliesTo or value
        // written by writeToParcel reads back as null.
        this.type = (CustomFeeType) in.readSerializable();
        this.appliesTo = (CustomFeeApplicationType) in.readSerializable();
        this.value = (BigDecimal) in.readSerializable();
        this.taxable = in.readInt() != 0;
        this.enabled = in.readInt() != 0;
        this.deleted = in.readInt() != 0;
        this.locationGroupId = in.readLong();
        this.paymentType = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CustomFeeType getType() {
        return type;
    }

    public void setType(CustomFeeType type) {
        this.type = type;
    }

    public CustomFeeApplicationType getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(CustomFeeApplicationType appliesTo) {
        this.appliesTo = appliesTo;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The BaseModel id is written first as a long, matching the constructor's first readLong.
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.appliesTo);
        dest.writeSerializable(this.value);
        // Each boolean becomes 1 or 0; enabled and deleted are unboxed from Boolean at this point.
        dest.writeInt(this.taxable ? 1 : 0);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.deleted ? 1 : 0);
        dest.writeLong(this.locationGroupId);
        dest.writeString(this.paymentType);
    }

    public static final Creator<CustomFee> CREATOR = new Creator<CustomFee>() {
        @Override
        public CustomFee createFromParcel(Parcel source) {
            return new CustomFee(source);
        }

        @Override
        public CustomFee[] newArray(int size) {
            return new CustomFee[size];
        }
    };
}
