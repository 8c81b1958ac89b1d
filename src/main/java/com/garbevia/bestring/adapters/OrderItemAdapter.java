/*
 * Fills a list row for each order item with its quantity and description, its discounts, a status
 * label and a total price. getView reuses a recycled row through the view holder kept in its tag
 * and can stripe rows by position. The discount line is hidden unless the item is discounted and
 * has something besides a lone zero bundle discount. Prices are formatted in the currency of the
 * ShoppingCart singleton.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.List;

public class OrderItemAdapter extends ArrayAdapter<OrderItem> {

    private int resourceId;
    /**
     * Passed through to the item when it builds its discount text.
     */
    private String cashDiscountName;
    /**
     * When true, rows alternate between two background colours.
     */
    private boolean changeRowColor;

    private static final String TAG = OrderItemAdapter.class.getName();

    public OrderItemAdapter(Context context, int resourceId, List<OrderItem> orderItems, String cashDiscountName, boolean changeRowColor) {
        super(context, resourceId, orderItems);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.changeRowColor = changeRowColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final OrderItem orderItem = getItem(position);

        // Odd positions get the dark colour and even ones the light colour, so positions 0, 1 and
        // 2 become light, dark and light. Both branches set a colour because a recycled row may
        // come from the other parity.
        if(changeRowColor) {
            if (position % 2 == 1) {
                convertView.setBackgroundColor(this.getContext().getResources().getColor(R.color.shopping_cart_item_background_dark));
            } else {
                convertView.setBackgroundColor(this.getContext().getResources().getColor(R.color.shopping_cart_item_background_light));
            }
        }

        viewHolder.itemName.setText(getContext().getString(R.string.shopping_cart_item_name, orderItem.getQuantity(), orderItem.getCustomDescription()));

        //only display the discounts if a product is discounted
        if(orderItem.getStatus() == ProductStatus.DISCOUNTED) {
            //if this order item's only discount is of the BUNDLE_DISCOUNTED type with a ZERO amount, do not display it to users.
            boolean isZeroBundleDiscountType = false;
            if(orderItem.getDiscounts() != null && orderItem.getDiscounts().size() == 1) {
                OrderItemDiscount orderItemDiscount = orderItem.getDiscounts().get(0);
                // compareTo is used rather than equals, so a zero at any scale, such as 0.00,
                // counts as zero. A null amount, another type or a second discount keeps the line
                // visible.
                if(orderItemDiscount.getType() == DiscountType.BUNDLE_DISCOUNTED && orderItemDiscount.getAmount() != null && orderItemDiscount.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    isZeroBundleDiscountType = true;
                }
            }

            if(isZeroBundleDiscountType) {
                viewHolder.itemDiscounts.setVisibility(View.GONE);
            }
            else {
                viewHolder.itemDiscounts.setVisibility(View.VISIBLE);
                viewHolder.itemDiscounts.setText(orderItem.getDiscountsAsString(getContext(), cashDiscountName));
            }
        }
        else {
            viewHolder.itemDiscounts.setVisibility(View.GONE);
        }

        // A resource ID of 0 is shown as Deleted. An ID the resources cannot resolve is logged and
        // shown as Unknown instead of failing the row.
        int resId = orderItem.getStatus().getStringResourceId();
        if (resId == 0) {
            viewHolder.itemStatus.setText("Deleted");
        }
        else {
            try {
                viewHolder.itemStatus.setText(getContext().getString(resId));
            }
            catch(Resources.NotFoundException nfe) {
                nfe.printStackTrace();
                Log.e(TAG, "String resource ID not found: " + resId);
                viewHolder.itemStatus.setText("Unknown");
            }
        }

        // The currency is read from the ShoppingCart singleton on each bind, not from the item.
        viewHolder.itemPrice.setText(DisplayPriceFormatter.format(orderItem.getTotalPrice(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.item_name)
        TextView itemName;
        @BindView(R.id.item_discounts)
        TextView itemDiscounts;
        @BindView(R.id.item_status)
        TextView itemStatus;
        @BindView(R.id.item_price)
        TextView itemPrice;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
