/*
 * Feeds rows through ArrayAdapter: getView reuses a recycled row together with the ViewHolder kept
 * in its tag, or inflates a new row and binds a holder to it. It then writes the promotion name
 * and the cached discount, formatted in the shopping cart singleton's currency.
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
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Lists the multi-product discounts applied to the cart as promotion name and discount rows (the
 * discount shown as a negative amount), inflated from the layout id passed to the constructor.
 */
public class MultiProductDiscountAdapter extends ArrayAdapter<DisplayMultiProductDiscountPromotion> {

    /**
     * Kept here so getView can inflate the same layout that the superclass was given.
     */
    private int resourceId;

    public MultiProductDiscountAdapter(Context context, int resourceId, List<DisplayMultiProductDiscountPromotion> discounts) {
        super(context, resourceId, discounts);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a fresh view gets a holder; a recycled convertView already carries one in its tag,
        // so the view lookups run once per row view.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        DisplayMultiProductDiscountPromotion discount = getItem(position);
        holder.label.setText(discount.getMultiProductDiscountPromotion().getName());
        // The stored cached amount is shown as is and not recomputed here. The currency comes from
        // the ShoppingCart singleton, so every row follows the current cart's currency.
        holder.amount.setText(getContext().getString(R.string.multi_product_discount_amount,
                DisplayPriceFormatter.format(discount.getCachedDiscountAmount(), ShoppingCart.getInstance().getShoppingCartCurrency())));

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
