/*
 * Holds the ids that tie a station to its company, tablet, location, location group, menu and
 * user, plus a display name and permanent id. A station can be built empty and filled through
 * setters, or rebuilt from a Parcel written by writeToParcel; both sides share one fixed field
 * order that starts with the inherited id. Stations sort by name and print as the name followed by
 * the permanent id in parentheses.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EXOStation extends BaseModel implements Comparable<EXOStation>, Parcelable
{
    private String name;

    private String permanentId;

    private long companyId;

    private long tabletId;

    private long locationId;

    private long locationGroupId;

    private long menuId;

    private long userId;

    public EXOStation(){}

    /**
     * Rebuilds a station from a Parcel; the reads mirror writeToParcel one for one, so adding or
     * reordering a field means changing both methods together.
     */
    public EXOStation(Parcel in)
    {
        setId(in.readLong());
        name = in.readString();
        permanentId = in.readString();
        companyId = in.readLong();
        tabletId = in.readLong();
        locationId = in.readLong();
        locationGroupId = in.readLong();
        menuId = in.readLong();
        userId = in.readLong();
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getPermanentId()
    {
        return permanentId;
    }

    public void setPermanentId(final String permanentId)
    {
        this.permanentId = permanentId;
    }

    public long getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(final long companyId)
    {
        this.companyId = companyId;
    }

    public long getTabletId()
    {
        return tabletId;
    }

    public void setTabletId(final long tabletId)
    {
        this.tabletId = tabletId;
    }

    public long getLocationId()
    {
        return locationId;
    }

    public void setLocationId(final long locationId)
    {
        this.locationId = locationId;
    }

    public long getLocationGroupId()
    {
        return locationGroupId;
    }

    public void setLocationGroupId(final long locationGroupId)
    {
        this.locationGroupId = locationGroupId;
    }

    public long getMenuId()
    {
        return menuId;
    }

    public void setMenuId(final long menuId)
    {
        this.menuId = menuId;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(final long userId)
    {
        this.userId = userId;
    }

    /**
     * Uses String.compareTo, so ordering is case-sensitive ("Z" sorts before "a") and both
     * stations need a non-null name.
     */
    @Override
    public int compareTo(EXOStation exoStation)
    {
        return name.compareTo(exoStation.name);
    }

    /**
     * For name "Bar 1" and permanent id "X7" this gives "Bar 1(X7)"; a null field prints as
     * "null".
     */
    @Override
    public String toString()
    {
        return name + "(" + permanentId + ")";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The inherited id goes first, matching the first read in the Parcel constructor.
        parcel.writeLong(getId());
        parcel.writeString(name);
        parcel.writeString(permanentId);
        parcel.writeLong(companyId);
        parcel.writeLong(tabletId);
        parcel.writeLong(locationId);
        parcel.writeLong(locationGroupId);
        parcel.writeLong(menuId);
        parcel.writeLong(userId);
    }

    public static final Creator<EXOStation> CREATOR = new Creator<EXOStation>() {
        @Override
        public EXOStation createFromParcel(Parcel in)
        {
            return new EXOStation(in);
        }

        @Override
        public EXOStation[] newArray(int size)
        {
            return new EXOStation[size];
        }
    };
}
