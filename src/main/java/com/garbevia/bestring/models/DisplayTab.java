/*
 * Describes a tab for display: its name, status, grand total, item count, icon, local and locked
 * flags, card payment data, and a transient checked flag for selection. Only id, name, status,
 * total, count, the two flags and icon cross a Parcel. The payment objects and checked are not
 * written, so they come back null or false after unparceling. Tabs sort by name, and two tabs are
 * equal when both id and name match.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;

import java.math.BigDecimal;
import java.util.Objects;

public class DisplayTab extends BaseModel implements Parcelable, Comparable<DisplayTab> {

    private String tabName;
    private TabStatus status;
    private BigDecimal grandTotal;
    private int totalItemsCount;
    private CloudTabIcon icon;

    private boolean local;
    private boolean locked;

    /**
     * transient keeps it out of Java serialization, and neither writeToParcel nor copy carries it,
     * so the selection stays on this instance.
     */
    private transient boolean checked;

    private CreditCardInfo magtekPayment;
    private EmvSwipeData emvPayment;

    public DisplayTab() {
    }

    /**
     * Reads fields in writeToParcel's order; icon comes last in both, after the local and locked
     * ints.
     */
    protected DisplayTab(Parcel in) {
        this.setId(in.readLong());
        this.tabName = in.readString();
        this.status = (TabStatus) in.readSerializable();
        this.grandTotal = (BigDecimal) in.readSerializable();
        this.totalItemsCount = in.readInt();
        this.local = (in.readInt() != 0);
        this.locked = (in.readInt() != 0);
        this.icon = (CloudTabIcon) in.readSerializable();
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    public CreditCardInfo getMagtekPayment() {
        return magtekPayment;
    }

    public void setMagtekPayment(CreditCardInfo magtekPayment) {
        this.magtekPayment = magtekPayment;
    }

    public EmvSwipeData getEmvPayment() {
        return emvPayment;
    }

    public void setEmvPayment(EmvSwipeData emvPayment) {
        this.emvPayment = emvPayment;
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
        dest.writeString(this.tabName);
        dest.writeSerializable(this.status);
        dest.writeSerializable(this.grandTotal);
        dest.writeInt(this.totalItemsCount);
        dest.writeInt(this.local ? 1 : 0);
        dest.writeInt(this.locked ? 1 : 0);
        dest.writeSerializable(this.icon);
    }

    public static final Creator<DisplayTab> CREATOR = new Creator<DisplayTab>() {
        @Override
        public DisplayTab createFromParcel(Parcel source) {
            return new DisplayTab(source);
        }

        @Override
        public DisplayTab[] newArray(int size) {
            return new DisplayTab[size];
        }
    };

    /**
     * Copies fields by reference, so grandTotal and both payment objects are shared with the
     * original. locked and checked are not copied and stay false on the new tab.
     */
    public DisplayTab copy() {
        DisplayTab copy = new DisplayTab();
        copy.setId(this.getId());
        copy.setTabName(this.tabName);
        copy.setGrandTotal(this.grandTotal);
        copy.setEmvPayment(this.emvPayment);
        copy.setMagtekPayment(this.magtekPayment);
        copy.setStatus(this.status);
        copy.setTotalItemsCount(this.totalItemsCount);
        copy.setLocal(this.local);
        copy.setIcon(this.icon);
        return copy;
    }

    @Override
    public int compareTo(DisplayTab other) {
        // A null name on this tab returns -1 before the other name is looked at. Otherwise a null
        // name on the other tab returns 1.
        if (this.tabName == null) {
            return -1;
        }
        if (other.getTabName() == null) {
            return 1;
        }

        // Plain String.compareTo is case-sensitive, so "Bar" sorts before "apple" because 'B' is
        // 66 and 'a' is 97.
        return this.tabName.compareTo(other.getTabName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DisplayTab displayTab = (DisplayTab) obj;
        // Equality needs both id and name to match. hashCode hashes the same pair, so equal tabs
        // share a hash.
        return Objects.equals(this.getId(), displayTab.getId()) && Objects.equals(this.getTabName(), displayTab.getTabName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), this.getTabName());
    }
}
