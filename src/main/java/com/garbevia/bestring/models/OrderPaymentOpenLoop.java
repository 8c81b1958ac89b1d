/*
 * Adds stored-card details for a wristband charge to a base payment, parcelled after the base
 * fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;

/**
 * A wristband payment charged to the patron's stored card (OPEN_LOOP).
 */
public class OrderPaymentOpenLoop extends OrderPayment {
    private OpenLoopInformation openLoopInformation;

    public OrderPaymentOpenLoop() {
        super();
        // Created empty so the details can be filled in place after construction.
        this.openLoopInformation = new OpenLoopInformation();
    }

    protected OrderPaymentOpenLoop(Parcel in) {
        super(in);
        // Follows super(in) because writeToParcel writes this object last.
        openLoopInformation = in.readParcelable(OpenLoopInformation.class.getClassLoader());
    }

    public OpenLoopInformation getOpenLoopInformation() {
        return openLoopInformation;
    }

    public void setOpenLoopInformation(OpenLoopInformation openLoopInformation) {
        this.openLoopInformation = openLoopInformation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(openLoopInformation, flags);
    }

    /**
     * Rebuilds this subclass, not a plain OrderPayment, when the Parcel names this class.
     */
    public static final Creator<OrderPaymentOpenLoop> CREATOR = new Creator<OrderPaymentOpenLoop>() {
        @Override
        public OrderPaymentOpenLoop createFromParcel(Parcel in) {
            return new OrderPaymentOpenLoop(in);
        }

        @Override
        public OrderPaymentOpenLoop[] newArray(int size) {
            return new OrderPaymentOpenLoop[size];
        }
    };
}
