/*
 * Holds a named list of Attribute values. It parcels id, name and then the list;
 * createTypedArrayList rebuilds the list through Attribute.CREATOR, so each element parcels
 * itself. toString returns the name for display.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A dimension along which the products of a group differ, such as "Size", with its values.
 * Parcelable so a group's sets can be handed to the attribute picker.
 */
public class AttributeSet extends BaseModel implements Parcelable {
    private String name;
    private List<Attribute> attributes;

    public AttributeSet() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    protected AttributeSet(Parcel in) {
        this.setId(in.readLong());
        this.name = in.readString();
        // writeTypedList of a null list writes a marker that makes createTypedArrayList return
        // null, so an unset list is still null after the round trip.
        this.attributes = in.createTypedArrayList(Attribute.CREATOR);
    }

    public String getName() {
        return name;
    }

    public List<Attribute> getAttributes() {
        // Returns the held list itself, so a caller's changes to it show in this set.
        return attributes;
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeTypedList(this.attributes);
    }

    public static final Creator<AttributeSet> CREATOR = new Creator<AttributeSet>() {
        @Override
        public AttributeSet createFromParcel(Parcel source) {
            return new AttributeSet(source);
        }

        @Override
        public AttributeSet[] newArray(int size) {
            return new AttributeSet[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }
}
