/*
 * A named value linked to its set by attributeSetId. It is parcelled as id, name, then set id, and
 * the Parcel constructor reads the fields back in that order. CREATOR lets Android rebuild
 * instances and arrays, and toString gives the name so list adapters can show it directly.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One value of an attribute set, such as "Large" in "Size". A group's products are told apart by
 * their attribute values.
 */
public class Attribute extends BaseModel implements Parcelable {
    private String name;
    /**
     * Links to the owning AttributeSet by id rather than by reference, so parcelling needs no
     * cycle.
     */
    private long attributeSetId;

    public Attribute() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    protected Attribute(Parcel in) {
        this.setId(in.readLong());
        this.name = in.readString();
        this.attributeSetId = in.readLong();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeLong(this.attributeSetId);
    }

    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel source) {
            return new Attribute(source);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    @Override
    public String toString() {
        // Returns null when name was never set, as after the no-argument constructor.
        return name;
    }
}
