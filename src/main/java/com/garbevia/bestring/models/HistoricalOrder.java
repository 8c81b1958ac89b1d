/*
 * Records a finished order for history: its total, status, timestamp, type and a reduced payment
 * list, alongside the fields inherited from BatchedOrder. The Order-based constructor derives all
 * of this from a live Order, turning each payment into a HistoricalOrderPayment that keeps only
 * display details such as a shortened cardholder name, card digits, uid or sponsor, and then
 * stores the whole Order as Gson JSON. The Parcel constructor and writeToParcel move the record
 * between Android components in one shared field order.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class HistoricalOrder extends BatchedOrder implements Parcelable
{
    private BigDecimal total;

    private OrderStatus status;

    private List<HistoricalOrderPayment> payments;

    private long timestamp;

    private HistoricalOrderType type;

    public HistoricalOrder() {}

    /**
     * Needs a Context only to load decryption keys from its resources for keyed card payments.
     * status is not set here and stays null until setStatus is called.
     */
    public HistoricalOrder(Context context, Order order)
    {
        setOrderId(order.getOrderId());
        setMenuId(order.getMenuId());
        setLocationId(order.getLocationId());
        timestamp = order.getTimestamp();
        total = order.getGrandTotal();
        payments = new ArrayList<>();
        // Tabs split by where they live: a local tab gives LOCAL, any other tab CLOUD; orders that
        // are not tabs are REGULAR.
        if(order.isTab())
        {
            setType(order.getTab().isLocal() ? HistoricalOrderType.LOCAL : HistoricalOrderType.CLOUD);
        }
        else
        {
            setType(HistoricalOrderType.REGULAR);
        }
        for(OrderPayment orderPayment: order.getPayments())
        {
            // NO_PAYMENT_NEEDED entries are dropped, so payments can be shorter than the order's
            // payment list, or empty.
            if(orderPayment.getType() != TenderType.NO_PAYMENT_NEEDED)
            {
                HistoricalOrderPayment historicalOrderPayment = new HistoricalOrderPayment();
                historicalOrderPayment.setHistoricalOrderId(order.getOrderId());
                historicalOrderPayment.setType(orderPayment.getType());
                historicalOrderPayment.setAmount(orderPayment.getAmount());
                historicalOrderPayment.setEmail(orderPayment.getEmail());
                historicalOrderPayment.setSignature(orderPayment.getSignature());
                // Payment types without a case here keep only the common fields set above.
                switch(orderPayment.getType())
                {
                    case CREDIT_SWIPE:
                    case CREDIT_MANUAL:
                        // A swiped or keyed card can arrive as one of three payment classes, and
                        // each stores the cardholder name and card digits in its own shape.
                        if(orderPayment instanceof OrderPaymentCreditCard)
                        {
                            OrderPaymentCreditCard orderPaymentCreditCard = (OrderPaymentCreditCard) orderPayment;
                            try
                            {
                                // The cardholder name is stored encrypted, so a new Crypter reads
                                // keys from the "keys" resource for each such payment to decrypt
                                // it.
                                Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                                String cardholderName = crypter.decrypt(orderPaymentCreditCard.getCreditCardInfo().getCardholderName());
                                int index = cardholderName.indexOf(" ");
                                // Keeps the text after the first space: "FIRST LAST" becomes
                                // "LAST"; a name with no space, or one starting with a space, is
                                // kept whole.
                                if(index > 0)
                                {
                                    cardholderName = cardholderName.substring(index + 1, cardholderName.length());
                                }
                                historicalOrderPayment.setCreditCardName(cardholderName);
                            }
                            catch(KeyczarException e)
                            {
                                // If decryption fails, the name stays unset and the error goes to
                                // Crashlytics, but the last four digits below are still recorded.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            historicalOrderPayment.setCreditCardLastFour(orderPaymentCreditCard.getCreditCardInfo().getLastFour());
                        }
                        else if(orderPayment instanceof OrderPaymentAnywhereCommerce)
                        {
                            OrderPaymentAnywhereCommerce orderPaymentAnywhereCommerce = (OrderPaymentAnywhereCommerce) orderPayment;
                            String cardholderName = orderPaymentAnywhereCommerce.getEmvSwipeData().getCardholderName();
                            // Keeps the part before the first slash, so "LAST/FIRST" becomes
                            // "LAST"; a null name gives index -1 and is stored as null.
                            int index = cardholderName != null ? cardholderName.indexOf("/") : -1;
                            if(index > 0)
                            {
                                cardholderName = cardholderName.substring(0, index);
                            }
                            historicalOrderPayment.setCreditCardName(cardholderName);
                            // Here the whole masked PAN is stored as the last-four value, unlike
                            // the dip and tap cases, which cut it to four characters.
                            historicalOrderPayment.setCreditCardLastFour(orderPaymentAnywhereCommerce.getEmvSwipeData().getMaskedPAN());
                        }
                        else if(orderPayment instanceof CloudTabPayment)
                        {
                            CloudTabPayment cloudTabPayment = (CloudTabPayment) orderPayment;
                            // A cloud tab payment is checked for keyed card info first and then
                            // for swipe data; if neither is present, only the common fields are
                            // kept.
                            if(cloudTabPayment.getCreditCardInfo() != null)
                            {
                                try
                                {
                                    Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                                    String cardholderName = crypter.decrypt(cloudTabPayment.getCreditCardInfo().getCardholderName());
                                    int index = cardholderName.indexOf(" ");
                                    if(index > 0)
                                    {
                                        cardholderName = cardholderName.substring(index + 1, cardholderName.length());
                                    }
                                    historicalOrderPayment.setCreditCardName(cardholderName);
                                }
                                catch(KeyczarException e)
                                {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                historicalOrderPayment.setCreditCardLastFour(cloudTabPayment.getCreditCardInfo().getLastFour());
                            }
                            else if(cloudTabPayment.getEmvSwipeData() != null)
                            {
                                // Same slash rule as the swipe branch above.
                                String cardholderName = cloudTabPayment.getEmvSwipeData().getCardholderName();
                                int index = cardholderName != null ? cardholderName.indexOf("/") : -1;
                                if(index > 0)
                                {
                                    cardholderName = cardholderName.substring(0, index);
                                }
                                historicalOrderPayment.setCreditCardName(cardholderName);
                                historicalOrderPayment.setCreditCardLastFour(cloudTabPayment.getEmvSwipeData().getMaskedPAN());
                            }
                        }
                        break;
                    case CREDIT_DIP:
                    case CREDIT_TAP:
                        if(orderPayment instanceof OrderPaymentEMV)
                        {
                            OrderPaymentEMV orderPaymentEMV = (OrderPaymentEMV) orderPayment;
                            String maskedPAN = orderPaymentEMV.getEmvData().getMaskedPAN();
                            // Takes the final four characters: "476173******0119" gives "0119".
                            // The masked PAN needs at least four characters.
                            historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        }
                        else if(orderPayment instanceof CloudTabPayment)
                        {
                            // Cloud tab dip and tap payments are read through getEmvData with no
                            // null check, so that data must be present.
                            CloudTabPayment cloudTabPayment = (CloudTabPayment) orderPayment;
                            String maskedPAN = cloudTabPayment.getEmvData().getMaskedPAN();
                            historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        }
                        break;
                    case OPEN_LOOP:
                        // Open-loop payments keep just the card uid, taken from whichever payment
                        // class holds it.
                        if(orderPayment instanceof OrderPaymentOpenLoop)
                        {
                            historicalOrderPayment.setUid(((OrderPaymentOpenLoop)orderPayment).getOpenLoopInformation().getUid());
                        }
                        else if(orderPayment instanceof CloudTabPayment)
                        {
                            historicalOrderPayment.setUid(((CloudTabPayment)orderPayment).getOpenLoopInformation().getUid());
                        }
                        break;
                    case PATRON_LOADED_FUNDS:
                        // The cast has no instanceof check, so a PATRON_LOADED_FUNDS payment must
                        // be an OrderPaymentPatronLoadedFunds.
                        historicalOrderPayment.setUid(((OrderPaymentPatronLoadedFunds)orderPayment).getPatronLoadedFundsInformation().getUid());
                        break;
                    case SPONSOR_LOADED_FUNDS:
                        // Sponsor payments also keep the sponsor's id and name next to the uid.
                        OrderPaymentSponsorLoadedFunds orderPaymentSponsorLoadedFunds = (OrderPaymentSponsorLoadedFunds)orderPayment;
                        historicalOrderPayment.setUid(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getUid());
                        historicalOrderPayment.setSponsorId(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getSponsorId());
                        historicalOrderPayment.setSponsorName(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getSponsorName());
                        break;
                }
                payments.add(historicalOrderPayment);
            }
        }
        // Keeps the full Order as JSON in orderJson, alongside the reduced fields derived above.
        setOrderJson(new GsonBuilder().create().toJson(order, Order.class));
    }

    /**
     * Reads fields in the order writeToParcel writes them: its own fields first, then the
     * inherited order id, JSON, menu id, location id, error type and error message.
     */
    protected HistoricalOrder(Parcel in)
    {
        total = (BigDecimal) in.readSerializable();
        status = (OrderStatus) in.readSerializable();
        // readArrayList uses HistoricalOrderPayment's class loader to rebuild each payment
        // element.
        payments = in.readArrayList(HistoricalOrderPayment.class.getClassLoader());
        timestamp = in.readLong();
        type = (HistoricalOrderType) in.readSerializable();
        setOrderId(in.readString());
        setOrderJson(in.readString());
        setMenuId(in.readLong());
        setLocationId(in.readLong());
        // The error type travels as its enum name; null stays null, and valueOf throws if the name
        // matches no OrderErrorType constant.
        String errorType = in.readString();
        if(errorType != null)
        {
            setErrorType(OrderErrorType.valueOf(errorType));
        }
        setErrorMessage(in.readString());
    }

    public static final Creator<HistoricalOrder> CREATOR = new Creator<HistoricalOrder>() {
        @Override
        public HistoricalOrder createFromParcel(Parcel in)
        {
            return new HistoricalOrder(in);
        }

        @Override
        public HistoricalOrder[] newArray(int size)
        {
            return new HistoricalOrder[size];
        }
    };

    public BigDecimal getTotal()
    {
        return total;
    }

    public void setTotal(BigDecimal total)
    {
        this.total = total;
    }

    public OrderStatus getStatus()
    {
        return status;
    }

    public void setStatus(OrderStatus status)
    {
        this.status = status;
    }

    public List<HistoricalOrderPayment> getPayments()
    {
        return payments;
    }

    public void setPayments(List<HistoricalOrderPayment> payments)
    {
        this.payments = payments;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public HistoricalOrderType getType()
    {
        return type;
    }

    public void setType(HistoricalOrderType type)
    {
        this.type = type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Must keep the same field order as the Parcel constructor; a change on one side needs the
     * same change on the other.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeSerializable(total);
        parcel.writeSerializable(status);
        parcel.writeList(payments);
        parcel.writeLong(timestamp);
        parcel.writeSerializable(type);
        parcel.writeString(getOrderId());
        parcel.writeString(getOrderJson());
        parcel.writeLong(getMenuId());
        parcel.writeLong(getLocationId());
        // The enum's name() is written instead of the enum itself, and valueOf turns it back on
        // read.
        parcel.writeString(getErrorType() != null ? getErrorType().name() : null);
        parcel.writeString(getErrorMessage());
    }
}
