/*
 * Renders shopping cart line items as list rows. getView hands each item to the static
 * bindShoppingCartItemView, which other code can also call with a grouped-by-status flag. The
 * binder reuses or inflates a row and fills in the quantity and name, the status text, and the
 * total price in the currency of the ShoppingCart singleton. It then fills the optional attribute,
 * sub-item or modifier, and discount lines, hiding each one when there is nothing to show. The
 * quantity button is hidden on every bind.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SubShoppingCartItem;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.List;

public class ShoppingCartItemAdapter extends ArrayAdapter<ShoppingCartItem> {

    private int resourceId;
    private ViewType viewType;
    private String cashDiscountName;
    private ShoppingCartItemListener shoppingCartItemListener;

    public enum ViewType { REGULAR_VIEW, STANDALONE_VIEW }

    public interface ShoppingCartItemListener {
        void onShoppingCartItemClick(int position);
        void onShoppingCartItemQuantityClick(int position);
    }

    public ShoppingCartItemAdapter(Context context, int resourceId, List<ShoppingCartItem> items, String cashDiscountName, ViewType viewType) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.viewType = viewType;
    }

    /**
     * Same as the other constructor, but it also keeps a listener for item and quantity clicks.
     */
    public ShoppingCartItemAdapter(Context context, int resourceId, List<ShoppingCartItem> items, String cashDiscountName, ViewType viewType, ShoppingCartItemListener shoppingCartItemClickListener) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.viewType = viewType;
        this.shoppingCartItemListener = shoppingCartItemClickListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ShoppingCartItem item = getItem(position);
        // The adapter's own rows always pass groupedByStatus false, so they show the current
        // status with no name indent and with discounts.
        return ShoppingCartItemAdapter.bindShoppingCartItemView(view, parent, getContext(), item, cashDiscountName, false);
    }

    /**
     * Fills one row for item; view may be a recycled row or null, and cashDiscountName is passed
     * on to the item's discount text. When view is null, R.layout.item_shopping_cart is inflated
     * using parentView for layout params without attaching it, because the list attaches rows
     * itself.
     */
    public static View bindShoppingCartItemView(
            View view,
            ViewGroup parentView,
            Context context,
            ShoppingCartItem item,
            String cashDiscountName,
            boolean groupedByStatus)
    {
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_shopping_cart, parentView, false);
        }

        TextView itemName = view.findViewById(R.id.item_name);
        TextView itemStatus = view.findViewById(R.id.item_status);
        TextView itemPrice = view.findViewById(R.id.item_price);
        TextView itemDiscounts = view.findViewById(R.id.item_discounts);
        TextView itemAttributes = view.findViewById(R.id.item_attribute_list);
        TextView subItemList = view.findViewById(R.id.sub_item_list);
        Button btnQuantity = view.findViewById(R.id.btn_quantity);
        LinearLayout textContentLayout = view.findViewById(R.id.text_content_layout);

        // Grouped rows indent the name by grouped_item_indent. The else branch resets the left
        // padding to 0, so a recycled row that was last bound as grouped loses its indent.
        if(groupedByStatus) {
            itemName.setPadding(
                    (int)context.getResources().getDimension(R.dimen.grouped_item_indent),
                    itemName.getPaddingTop(),
                    itemName.getPaddingRight(),
                    itemName.getPaddingBottom()
            );
        } else {
            itemName.setPadding(
                    0,
                    itemName.getPaddingTop(),
                    itemName.getPaddingRight(),
                    itemName.getPaddingBottom()
            );
        }

        // The name string is formatted from the quantity and the product display name, for example
        // the arguments (2, "Latte").
        itemName.setText(context.getString(R.string.shopping_cart_item_name, item.getQuantity(), item.getProduct().getDisplayName()));
        // Grouped rows show the item's original status and ungrouped rows its current status.
        int statusResourceId = (groupedByStatus ? item.getOriginalStatus() : item.getStatus()).getStringResourceId();
        // A status whose resource id is 0 shows "Deleted". An id that is missing from the
        // resources throws NotFoundException, which is caught below and shown as "Unknown".
        if(statusResourceId == 0) {
            itemStatus.setText("Deleted");
        } else {
            try {
                itemStatus.setText(context.getString(statusResourceId));
            } catch (Resources.NotFoundException ex) {
                itemStatus.setText("Unknown");
            }
        }
        // Every row formats its price with the single currency of the cart singleton.
        itemPrice.setText(DisplayPriceFormatter.format(item.getTotalPrice(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        if(item.getProduct().getAttributesSelected() != null) {
            StringBuilder attributes = new StringBuilder();
            // Each selected attribute is a Pair whose second value is cast to String. "Not
            // Applicable" values are skipped, and each kept value is followed by " - ".
            for (Pair product : item.getProduct().getAttributesSelected()) {
                if(!((String)product.second).equals("Not Applicable")) {
                    attributes.append((String) product.second);
                    attributes.append(" - ");
                }
            }

            if(attributes.length() > 0) {
                itemAttributes.setVisibility(View.VISIBLE);
                // Drops the trailing three-character separator, so "Large - Iced - " becomes
                // "Large - Iced".
                itemAttributes.setText(attributes.substring(0, attributes.length() - 3));
            } else {
                itemAttributes.setVisibility(View.GONE);
            }
        } else {
            itemAttributes.setVisibility(View.GONE);
        }

        // Sub items take precedence: the item's own modifiers are shown only when it has no sub
        // items.
        if(item.getSubShoppingCartItems() != null && !item.getSubShoppingCartItems().isEmpty()) {
            StringBuilder subShoppingCartItemString = new StringBuilder();
            for (SubShoppingCartItem subShoppingCartItem : item.getSubShoppingCartItems()) {
                subShoppingCartItemString.append(subShoppingCartItem.getProduct().getDisplayName());
                // The suffix is added only when the product's price change is above zero, but the
                // amount shown is the sub item's final price change, giving a line such as "Extra
                // shot +" followed by the formatted amount.
                if(subShoppingCartItem.getProduct().getPriceChange().compareTo(BigDecimal.ZERO) > 0) {
                    subShoppingCartItemString
                            .append(" +")
                            .append(DisplayPriceFormatter.format(subShoppingCartItem.getFinalPriceChange(), ShoppingCart.getInstance().getShoppingCartCurrency()));
                }
                // Each sub item ends its name line with a newline, and its modifiers, if any,
                // follow on their own line.
                subShoppingCartItemString.append("\n");
                if(subShoppingCartItem.getModifiers() != null && !subShoppingCartItem.getModifiers().isEmpty()) {
                    subShoppingCartItemString
                            .append(subShoppingCartItem.getModifiersAsString())
                            .append("\n");
                }
            }

            if(subShoppingCartItemString.length() > 0) {
                subItemList.setVisibility(View.VISIBLE);
                // Strips the final newline so the text view has no empty last line.
                subItemList.setText(subShoppingCartItemString.substring(0, subShoppingCartItemString.length() - 1));
            } else {
                subItemList.setVisibility(View.GONE);
            }
        } else if(item.getModifiers() != null && !item.getModifiers().isEmpty()) {
            subItemList.setVisibility(View.VISIBLE);
            subItemList.setText(item.getModifiersAsString());
        } else {
            subItemList.setVisibility(View.GONE);
        }

        // Discounts are hidden for grouped rows even when the item has some.
        if(item.getDiscounts() != null && !item.getDiscounts().isEmpty() && !groupedByStatus) {
            itemDiscounts.setVisibility(View.VISIBLE);
            itemDiscounts.setText(item.getDiscountsAsString(context, cashDiscountName));
        } else {
            itemDiscounts.setVisibility(View.GONE);
        }

        // Hidden on every bind, including recycled rows.
        btnQuantity.setVisibility(View.GONE);

        return view;
    }

    class ViewHolder {

        @BindView(R.id.item_name)
        TextView itemName;

        @BindView(R.id.item_status)
        TextView itemStatus;

        @BindView(R.id.item_price)
        TextView itemPrice;

        @BindView(R.id.item_discounts)
        TextView itemDiscounts;

        @BindView(R.id.sub_item_list)
        TextView subItemList;

        @BindView(R.id.item_attribute_list)
        TextView itemAttributes;

        @BindView(R.id.btn_quantity)
        Button btnQuantity;

        @BindView(R.id.text_content_layout)
        LinearLayout textContentLayout;

        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }
}
