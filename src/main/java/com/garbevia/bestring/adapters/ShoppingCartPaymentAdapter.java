/*
 * Lists order payments as label and amount rows. Rows are recycled through a ButterKnife
 * ViewHolder stored in each view's tag. The label uses the sponsor name for sponsor-loaded-fund
 * payments and the promotion name for cloud tab payments that carry multi-product discount
 * information. Otherwise it falls back to the payment type's display name. The amount is formatted
 * in the cart singleton's currency.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

public class ShoppingCartPaymentAdapter extends ArrayAdapter<OrderPayment> {

    private int resourceId;
    private boolean showMultiProductDiscounts;

    public ShoppingCartPaymentAdapter(Context context, int resourceId, List<OrderPayment> payments) {
        super(context, resourceId, payments);
        this.resourceId = resourceId;
        this.showMultiProductDiscounts = false;
    }

    public void setShowMultiProductDiscounts(boolean showMultiProductDiscounts) {
        this.showMultiProductDiscounts = showMultiProductDiscounts;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public OrderPayment getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        // A new row is inflated from resourceId with no parent. Its holder is bound once and
        // stored as the tag, so recycled rows skip the view lookups.
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        // Both fresh and recycled rows read the holder back from the tag.
        holder = (ViewHolder) view.getTag();

        OrderPayment payment = getItem(position);
        if(payment instanceof OrderPaymentSponsorLoadedFunds) {
            // Sponsor information is expected to be non-null here; only a null sponsor name falls
            // back to the type's display name.
            String sponsorName = ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorName();
            if(sponsorName != null) {
                // generic_label takes one format argument, the text that goes before the amount.
                holder.label.setText(getContext().getString(R.string.generic_label, sponsorName));
            } else {
                holder.label.setText(getContext().getString(R.string.generic_label, payment.getType().getDisplayName()));
            }
        } else if(payment instanceof CloudTabPayment){
            CloudTabPayment cloudTabPayment = (CloudTabPayment) payment;
            // A cloud tab payment with no discount information, or with a null promotion name, is
            // labelled by its type like any other payment.
            if(cloudTabPayment.getMultiProductDiscountInformation() != null) {
                String promotionName = cloudTabPayment.getMultiProductDiscountInformation().getPromotionName();
                if(promotionName != null) {
                    holder.label.setText(getContext().getString(R.string.generic_label, promotionName));
                } else {
                    holder.label.setText(getContext().getString(R.string.generic_label, payment.getType().getDisplayName()));
                }
            } else {
                holder.label.setText(getContext().getString(R.string.generic_label, payment.getType().getDisplayName()));
            }
        } else {
            holder.label.setText(getContext().getString(R.string.generic_label, payment.getType().getDisplayName()));
        }
        // The amount uses the cart currency, not a currency held by the payment.
        holder.amount.setText(DisplayPriceFormatter.format(payment.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency()));

        return view;
    }

    class ViewHolder {

        @BindView(R.id.label)
        TextView label;

        @BindView(R.id.amount)
        TextView amount;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
