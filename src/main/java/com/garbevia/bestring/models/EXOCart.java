/*
 * Immutable group of EXOCartItem entries with two string ids, an optional external id and an
 * uptick flag. The only constructor builds it from a Parcel. writeToParcel and that constructor
 * share one field order, and the nullable externalId is preceded by a presence byte.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Represents grouping of {@link EXOCartItem}
 */
public class EXOCart implements Parcelable {

    private final boolean allowUptickOnly;
    private final String permanentId;
    private final String localOrderId;
    private final List<EXOCartItem> items;
    private final Long externalId;

    protected EXOCart(Parcel in) {
        this.allowUptickOnly = in.readInt() != 0;
        this.permanentId = in.readString();
        this.localOrderId = in.readString();
        this.items = in.createTypedArrayList(EXOCartItem.CREATOR);
        // A 0 byte means no externalId was written and no long follows. writeToParcel writes this
        // byte before the value, so the two sides stay aligned.
        if (in.readByte() == 0) {
            this.externalId = null;
        } else {
            this.externalId = in.readLong();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.allowUptickOnly ? 1 : 0);
        dest.writeString(this.permanentId);
        dest.writeString(this.localOrderId);
        dest.writeTypedList(this.items);
        if (this.externalId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.externalId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EXOCart> CREATOR = new Creator<EXOCart>() {
        @Override
        public EXOCart createFromParcel(Parcel source) {
            return new EXOCart(source);
        }

        @Override
        public EXOCart[] newArray(int size) {
            return new EXOCart[size];
        }
    };

    public boolean isAllowUptickOnly() {
        return allowUptickOnly;
    }

    public String getPermanentId() {
        return permanentId;
    }

    public String getLocalOrderId() {
        return localOrderId;
    }

    public List<EXOCartItem> getItems() {
        return items;
    }

    public Long getExternalId() {
        return externalId;
    }

    /**
     * Adds each item's quantity converted with intValue; for example, quantities 2 and 3 give 5.
     * If items was null when parceled, it reads back null and this loop throws
     * NullPointerException.
     */
    public int getItemsCounter() {
        int counter = 0;
        for (EXOCartItem exocartItem : items) {
            counter += exocartItem.getQuantity().intValue();
        }
        return counter;
    }

}
