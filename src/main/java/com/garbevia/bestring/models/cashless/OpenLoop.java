/*
 * Holds the open-loop payment link of a cashless tag and lets it pass between Android components
 * as a Parcelable. It carries the tag id, OpenLoopStatus status, patron payment profile id, credit
 * card type and the firstSix string. writeToParcel and the Parcel constructor make one round trip,
 * so their field orders must stay identical.
 */
package com.garbevia.bestring.models.cashless;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.models.BaseModel;

public class OpenLoop extends BaseModel implements Parcelable {

    private long cashlessTagId;
    private OpenLoopStatus status;
    private long patronPaymentProfileId;
    private String firstSix;
    private CreditCardType creditCardType;

    public OpenLoop() {}

    /**
     * Rebuilds an instance for CREATOR. It reads values in exactly the order writeToParcel wrote
     * them: id, tag id, status, profile id, card type, firstSix. A Parcel stores no field names,
     * so one mismatch would shift every later read.
     */
    public OpenLoop(Parcel in) {
        setId(in.readLong());
        cashlessTagId = in.readLong();
        // Enum values travel as Serializable objects, so a cast restores the written type.
        status = (OpenLoopStatus) in.readSerializable();
        patronPaymentProfileId = in.readLong();
        creditCardType = (CreditCardType) in.readSerializable();
        firstSix = in.readString();
    }

    public long getCashlessTagId() {
        return this.cashlessTagId;
    }

    public void setCashlessTagId(long value) {
        this.cashlessTagId = value;
    }

    public OpenLoopStatus getStatus() {
        return this.status;
    }

    public void setStatus(OpenLoopStatus value) {
        this.status = value;
    }

    public long getPatronPaymentProfileId() {
        return this.patronPaymentProfileId;
    }

    public void setPatronPaymentProfileId(long value) {
        this.patronPaymentProfileId = value;
    }

    public String getFirstSix() {
        return this.firstSix;
    }

    public void setFirstSix(String value) {
        this.firstSix = value;
    }

    public CreditCardType getCreditCardType() {
        return this.creditCardType;
    }

    public void setCreditCardType(CreditCardType creditCardType) {
        this.creditCardType = creditCardType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeLong(cashlessTagId);
        dest.writeSerializable(status);
        dest.writeLong(patronPaymentProfileId);
        dest.writeSerializable(creditCardType);
        dest.writeString(firstSix);
    }

    /**
     * Android looks up this factory by the name CREATOR; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<OpenLoop> CREATOR = new Creator<OpenLoop>() {
        @Override
        public OpenLoop createFromParcel(Parcel in) {
            return new OpenLoop(in);
        }

        @Override
        public OpenLoop[] newArray(int size) {
            return new OpenLoop[size];
        }
    };
}
