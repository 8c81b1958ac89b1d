/*
 * Carries one cart line (SKU, external id, product id, reference and quantity) between Android
 * components as a Parcelable. All fields are final and set only by the Parcel constructor, which
 * must read values in exactly the order writeToParcel writes them, and CREATOR hands each Parcel
 * to that constructor.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EXOCartItem implements Parcelable
{
    private final String sku;
    private final String externalId;
    private final Long productId;
    private final String reference;
    private final Integer quantity;

    /**
     * Reads fields in the writer's order: sku, productId, externalId, the quantity flag and value,
     * then reference. A productId written as null arrives as 0, so getProductId returns 0 rather
     * than null after a round trip.
     */
    protected EXOCartItem(Parcel in)
    {
        sku = in.readString();
        productId = in.readLong();
        externalId = in.readString();
        // A zero flag byte marks a null quantity; any other value means an int follows.
        if (in.readByte() == 0) {
            quantity = null;
        } else {
            quantity = in.readInt();
        }
        reference = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(sku);
        dest.writeLong(productId == null ? 0 : productId);
        dest.writeString(externalId);
        if (quantity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(quantity);
        }
        dest.writeString(reference);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<EXOCartItem> CREATOR = new Creator<EXOCartItem>() {
        @Override
        public EXOCartItem createFromParcel(Parcel in)
        {
            return new EXOCartItem(in);
        }

        @Override
        public EXOCartItem[] newArray(int size)
        {
            return new EXOCartItem[size];
        }
    };

    public String getSku()
    {
        return sku;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public Long getProductId()
    {
        return productId;
    }

    public Integer getQuantity()
    {
        return quantity;
    }

    public String getReference()
    {
        return reference;
    }
}
