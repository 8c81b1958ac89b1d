/*
 * Renders each DisplayProduct as a tappable tile, branching on its page product type. Product
 * tiles show name and price. Simple products also get a count button, and their taps change the
 * item's counter and the ShoppingCart singleton directly. Combo and modifier products pass the tap
 * to the OnShoppingCartChangeListener, and custom products open a CustomProductDialog.
 * Product-group tiles show an icon and open a ProductAttributeSetDialog. Views are recycled
 * through a ViewHolder in each view's tag, so each branch resets much of the visibility, opacity,
 * enabled state and listeners an earlier item may have left.
 */
package com.garbevia.bestring.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.CustomProductDialog;
import com.garbevia.bestring.dialogs.ProductAttributeSetDialog;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.listeners.OnShoppingCartChangeListener;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.UIUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<DisplayProduct> {

    private int resourceId;
    /**
     * Called from enabled combo, modifier and simple product taps for cart-change notifications
     * and multi-product discount promotion handling.
     */
    private OnShoppingCartChangeListener listener;

    public ProductAdapter(Context context, int resource, List<DisplayProduct> objects, OnShoppingCartChangeListener listener) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing item, or one without a page product type, becomes a blank invisible slot. Its
        // text, count button, icon and tile click listener are cleared so a recycled view cannot
        // show or fire a previous product.
        final DisplayProduct displayProduct = getItem(position);
        if (displayProduct == null
                || displayProduct.getPageProductType() == null) {
            holder.productLayout.setVisibility(View.INVISIBLE);
            holder.btnProductCount.setVisibility(View.GONE);
            holder.productName.setText("");
            holder.productPrice.setText("");
            holder.btnProduct.setOnClickListener(null);
            holder.productIcon.setVisibility(View.GONE);
            return convertView;
        }
        if (displayProduct.getPageProductType().equals(PageProductType.PRODUCT)) {

            holder.productIcon.setVisibility(View.GONE);
            holder.productLayout.setVisibility(View.VISIBLE);

            holder.productName.setText(displayProduct.getProduct().getDisplayName());
            // Gravity is set on every product tile because group tiles center the name.
            holder.productName.setGravity(Gravity.LEFT);

            holder.productPrice.setVisibility(View.VISIBLE);
            holder.productPrice.setText(DisplayPriceFormatter.format(displayProduct.getProduct().getDisplayPrice(), ShoppingCart.getInstance().getShoppingCartCurrency()));

            // Disabled products are drawn at half opacity with both buttons disabled. The else
            // branch restores full opacity and enabled state for a view that last showed a
            // disabled product.
            if (displayProduct.isDisabled()) {
                holder.productName.setAlpha(0.5f);
                holder.productPrice.setAlpha(0.5f);
                holder.btnProduct.setAlpha(0.5f);

                holder.btnProduct.setEnabled(false);
                holder.btnProductCount.setEnabled(false);
                holder.btnProductCount.setAlpha(0.5f);
            } else {
                holder.productName.setAlpha(1f);
                holder.productPrice.setAlpha(1f);
                holder.btnProduct.setAlpha(1f);

                holder.btnProduct.setEnabled(true);
                holder.btnProductCount.setEnabled(true);
                holder.btnProductCount.setAlpha(1f);
            }

            // A custom button color is used only when a menu is loaded, the menu enables button
            // colors and the product has a non-empty color. Otherwise the default drawable is set,
            // so a recycled tile never keeps another product's color.
            if (ShoppingCart.getInstance().getMenu() != null
                    && ShoppingCart.getInstance().getMenu().isButtonColorEnabled()
                    && displayProduct.getProduct().getButtonColor() != null
                    && !displayProduct.getProduct().getButtonColor().isEmpty()) {
                holder.btnProduct.setBackground(UIUtils.getProductButtonSelector(getContext(), displayProduct.getProduct().getButtonColor()));
            } else {
                holder.btnProduct.setBackground(getContext().getResources().getDrawable(R.drawable.btn_product_color_action));
            }

            // Product classes are checked in order: COMBO, then CUSTOM, then any product with at
            // least one modifier, then simple products, so a combo with modifiers takes the combo
            // path. Combo and modifier products hide the count button and forward the tap to
            // onProductClick.
            if (displayProduct.getProduct().getProductClass() == ProductClass.COMBO) {
                holder.btnProductCount.setVisibility(View.GONE);
                holder.btnProductCount.setOnClickListener(null);

                if (displayProduct.isDisabled()) {
                    holder.btnProduct.setOnClickListener(null);
                } else {
                    holder.btnProduct.setOnClickListener(v -> {
                        listener.onProductClick(displayProduct);
                    });
                }
            } else if (displayProduct.getProduct().getProductClass() == ProductClass.CUSTOM) {
                holder.btnProductCount.setVisibility(View.GONE);

                if (displayProduct.isDisabled()) {
                    holder.btnProduct.setOnClickListener(null);
                } else {
                    holder.btnProduct.setOnClickListener(v -> {
                        // Custom products open CustomProductDialog with the product id through the
                        // activity's framework FragmentManager. The adapter's context must be an
                        // AppCompatActivity or this cast fails.
                        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getFragmentManager();
                        CustomProductDialog.newInstance(displayProduct.getProduct().getId())
                                .show(fragmentManager, "CustomProductDialog");
                    });
                }

            } else if (displayProduct.getProduct().getModifiers() != null
                    && displayProduct.getProduct().getModifiers().size() > 0) {
                holder.btnProductCount.setVisibility(View.GONE);
                holder.btnProductCount.setOnClickListener(null);

                if (displayProduct.isDisabled()) {
                    holder.btnProduct.setOnClickListener(null);
                } else {
                    holder.btnProduct.setOnClickListener(v -> {
                        listener.onProductClick(displayProduct);
                    });
                }
            } else {
                // Simple products show their counter on the count button, which is enabled only
                // above zero; for example, a counter of 0 shows a disabled "0".
                if (displayProduct.getCounter() > 0) {
                    holder.btnProductCount.setEnabled(true);
                } else {
                    holder.btnProductCount.setEnabled(false);
                }
                holder.btnProductCount.setText(String.valueOf(displayProduct.getCounter()));

                // Tapping the count removes one unit. While a multi-product promotion is being
                // assembled, the listener drops the product from the current group. If the product
                // sits in an applied promotion, the listener decrements it together with its
                // group. Otherwise the counter, label and cart are updated here before the
                // listener is notified, and at zero the button is disabled and, on portrait-only
                // layouts, hidden. For example, a counter of 1 goes to 0, one item leaves the cart
                // and the button is disabled.
                holder.btnProductCount.setOnClickListener(v -> {
                    if (listener.isAddingMultiProductDiscountPromotionItem()) {
                        listener.removeProductFromCurrentMultiProductGroup(displayProduct);
                    } else if (listener.isProductInAppliedMultiProductDiscountPromotion(displayProduct)) {
                        listener.decrementProductConsideringGroup(displayProduct);
                    } else {
                        displayProduct.setCounter(displayProduct.getCounter() - 1);
                        holder.btnProductCount.setText(String.valueOf(displayProduct.getCounter()));
                        ShoppingCart.getInstance().removeItem(displayProduct);

                        listener.onShoppingCartChange();

                        if (displayProduct.getCounter() == 0) {
                            holder.btnProductCount.setEnabled(false);
                            if (getContext().getResources().getBoolean(R.bool.portrait_only)) {
                                holder.btnProductCount.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // The portrait_only resource decides visibility: there the count button appears
                // only while the counter is above zero; elsewhere it always shows, disabled at 0.
                if (getContext().getResources().getBoolean(R.bool.portrait_only)) {
                    if (displayProduct.getCounter() > 0) {
                        holder.btnProductCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnProductCount.setVisibility(View.GONE);
                    }
                } else {
                    holder.btnProductCount.setVisibility(View.VISIBLE);
                }

                if (displayProduct.isDisabled()) {
                    holder.btnProduct.setOnClickListener(null);
                } else {
                    // Tapping the tile adds one unit: the counter, label and count button update
                    // at once, for example 2 becomes 3. This code adds the item to the cart and
                    // notifies the listener only when the promotion check returns false. A true
                    // result skips both, although the counter has already changed.
                    holder.btnProduct.setOnClickListener(v -> {
                        displayProduct.setCounter(displayProduct.getCounter() + 1);
                        holder.btnProductCount.setText(String.valueOf(displayProduct.getCounter()));
                        holder.btnProductCount.setEnabled(true);
                        holder.btnProductCount.setVisibility(View.VISIBLE);

                        if (!listener.checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(displayProduct)) {
                            ShoppingCart.getInstance().addProductItem(displayProduct);
                            listener.onShoppingCartChange();
                        }
                    });
                }
            }
        } else if (displayProduct.getPageProductType().equals(PageProductType.PRODUCT_GROUP)) {
            // Group tiles center the name, hide price and count, show the icon, and force full
            // opacity and enabled state, since the view may last have shown a disabled product.
            holder.productLayout.setVisibility(View.VISIBLE);
            holder.productName.setText(displayProduct.getProductGroup().getDisplayName());
            holder.productName.setGravity(Gravity.CENTER_HORIZONTAL);

            holder.productPrice.setVisibility(View.GONE);
            holder.btnProductCount.setVisibility(View.GONE);
            holder.productIcon.setVisibility(View.VISIBLE);
            holder.productName.setAlpha(1f);
            holder.btnProduct.setAlpha(1f);
            holder.btnProduct.setEnabled(true);

            if (ShoppingCart.getInstance().getMenu() != null
                    && ShoppingCart.getInstance().getMenu().isButtonColorEnabled()
                    && displayProduct.getProductGroup().getButtonColor() != null
                    && !displayProduct.getProductGroup().getButtonColor().isEmpty()) {
                holder.btnProduct.setBackground(UIUtils.getProductButtonSelector(getContext(), displayProduct.getProductGroup().getButtonColor()));
            } else {
                holder.btnProduct.setBackground(getContext().getResources().getDrawable(R.drawable.btn_product_color_action));
            }

            //********** Product Group Click Action ***************//
            holder.btnProduct.setOnClickListener(v -> {
                // A group tap is never blocked by isDisabled. It passes the attribute sets as a
                // list and the group's products serialized to JSON with Gson, then shows the
                // dialog through the activity's FragmentManager.
                ProductAttributeSetDialog productAttributeSetDialog = ProductAttributeSetDialog.newInstance(
                        (ArrayList) displayProduct.getProductGroup().getAttributeSets(),
                        new Gson().toJson(displayProduct.getProductGroup().getProducts()));
                productAttributeSetDialog.show(((AppCompatActivity) getContext()).getFragmentManager(),
                        "ProductAttributeSetDialog");
            });
        }
        return convertView;
    }

    /**
     * Binds the tile's six views once per inflated view; btnProduct is the whole clickable
     * LinearLayout rather than a Button.
     */
    class ViewHolder {
        @BindView(R.id.product_layout)
        LinearLayout productLayout;
        @BindView(R.id.product_name)
        TextView productName;
        @BindView(R.id.product_price)
        TextView productPrice;
        @BindView(R.id.product_icon)
        ImageView productIcon;
        @BindView(R.id.product_count)
        Button btnProductCount;
        @BindView(R.id.btn_product)
        LinearLayout btnProduct;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
