/*
 * getView reuses a recycled row when it gets one and looks its four views up with findViewById on
 * every call, with no holder. It sets the check box from the product's checked flag, the quantity
 * and name, the optional modifiers line and the total price in the cart singleton's currency.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Rows of a tab's products with a check box that mirrors each product's checked flag, for picking
 * the products to print. The check box takes no clicks itself: the list's item click flips the
 * flag, and notifyDataSetChanged redraws the boxes after select all or none.
 */
public class TabProductCheckableAdapter extends ArrayAdapter<TabProduct> {

    public TabProductCheckableAdapter(Context context, List<TabProduct> products) {
        super(context, R.layout.item_tab_product_checkable, products);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a missing row is inflated; a recycled row is rebound in full below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_product_checkable, parent, false);
        }
        TabProduct product = getItem(position);

        CheckBox checkBox = view.findViewById(R.id.check_box);
        TextView nameView = view.findViewById(R.id.item_name);
        TextView detailsView = view.findViewById(R.id.item_details);
        TextView priceView = view.findViewById(R.id.item_price);

        // The checked state comes from the model on every bind, since a recycled row would
        // otherwise show the check of the product it showed before.
        checkBox.setChecked(product.isChecked());
        // Quantity and display name go into the print_item_name format, in that order.
        nameView.setText(getContext().getString(R.string.print_item_name, product.getQuantity(),
                product.getProduct().getDisplayName()));
        String modifiers = product.getModifiersAsString();
        // Null or empty modifiers clear the text and remove the line, so a recycled row shows no
        // modifiers from another product.
        if (modifiers != null && !modifiers.isEmpty()) {
            detailsView.setText(modifiers);
            detailsView.setVisibility(View.VISIBLE);
        } else {
            detailsView.setText(null);
            detailsView.setVisibility(View.GONE);
        }
        // The row shows the product's total price rather than its unit price.
        priceView.setText(DisplayPriceFormatter.format(product.getTotalPrice(),
                ShoppingCart.getInstance().getShoppingCartCurrency()));
        return view;
    }
}
