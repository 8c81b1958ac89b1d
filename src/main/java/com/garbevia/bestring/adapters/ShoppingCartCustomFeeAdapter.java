/*
 * Feeds fee rows through ArrayAdapter, reusing a recycled row together with the ViewHolder kept in
 * its tag, or inflating one and binding a new holder. The label is chosen from the fee type, and
 * the amount is formatted in the shopping cart singleton's currency.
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
import com.garbevia.bestring.enums.CustomFeeType;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Lists the custom fees applied to a cart or order as name and amount rows, inflated from the
 * layout id passed to the constructor. A percentage fee shows its rate after the name.
 */
public class ShoppingCartCustomFeeAdapter extends ArrayAdapter<AppliedCustomFee> {

    /**
     * Kept so that getView inflates the same layout the superclass was given.
     */
    private int resourceId;

    public ShoppingCartCustomFeeAdapter(Context context, int resourceId, List<AppliedCustomFee> appliedCustomFees) {
        super(context, resourceId, appliedCustomFees);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        AppliedCustomFee fee = getItem(position);
        // A percentage fee whose value is null falls back to the plain name.
        if (fee.getType() == CustomFeeType.PERCENTAGE && fee.getValue() != null) {
            // stripTrailingZeros with toPlainString drops zeros after the point without scientific
            // notation: 15.500 shows as 15.5, and 10.00 as 10 rather than 1E+1.
            holder.label.setText(getContext().getString(R.string.custom_fee_percentage_label, fee.getName(), fee.getValue().stripTrailingZeros().toPlainString()));
        } else {
            holder.label.setText(fee.getName());
        }
        // The row shows the computed fee amount, whatever the type, while the rate appears only in
        // the label.
        holder.amount.setText(DisplayPriceFormatter.format(fee.getFeeAmount(), ShoppingCart.getInstance().getShoppingCartCurrency()));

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
