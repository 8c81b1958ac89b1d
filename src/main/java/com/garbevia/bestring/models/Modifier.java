/*
 * Model of a product option with a name and a price that can pass between Android components as a
 * Parcelable. Parcel reads and writes follow one fixed field order, and equality and hashing go by
 * id alone. toString builds a display label whose price part reads the currency from the
 * ShoppingCart singleton.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * An option that can be added to a product, such as an extra topping, with its own price. Two
 * modifiers with the same id are equal, so a selection survives a trip through a parcel.
 */
public class Modifier extends BaseModel implements Parcelable {
    private String name;
    /**
     * Unit price before tax, added to the product's price. Zero for a free option.
     */
    private BigDecimal price;
    /**
     * Selection state of a check box showing this modifier; not sent to the back end.
     */
    private transient boolean checked;

    public Modifier() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    protected Modifier(Parcel in) {
        this.setId(in.readLong());
        this.name = in.readString();
        this.price = (BigDecimal) in.readSerializable();
        // checked travels through the parcel even though it is transient, so a selection keeps its
        // tick after being restored.
        this.checked = in.readInt() != 0;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        // A null price reads as zero, so sums and comparisons never meet null, while the field
        // itself stays null.
        return price == null ? BigDecimal.ZERO : price;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeSerializable(this.price);
        dest.writeInt(this.checked ? 1 : 0);
    }

    public static final Creator<Modifier> CREATOR = new Creator<Modifier>() {
        @Override
        public Modifier createFromParcel(Parcel source) {
            return new Modifier(source);
        }

        @Override
        public Modifier[] newArray(int size) {
            return new Modifier[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Name, price and checked are ignored; hashCode hashes the same id, so hash sets stay
        // consistent with this.
        return getId() == ((Modifier) obj).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    /**
     * The name, followed by the price when the option costs extra, e.g. "Bacon (+$1.50)".
     */
    @Override
    public String toString() {
        // Only a price above zero adds the suffix; free options and negative prices show the bare
        // name.
        if (getPrice().compareTo(BigDecimal.ZERO) > 0) {
            return name + " (+" + DisplayPriceFormatter.format(getPrice(), ShoppingCart.getInstance().getShoppingCartCurrency()) + ")";
        }
        return name;
    }
}
