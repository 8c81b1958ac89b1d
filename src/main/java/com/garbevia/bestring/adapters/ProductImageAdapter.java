/*
 * Renders each DisplayProduct as a tappable tile: a single product, a product group, or a blank
 * cell when the item or its page type is missing. For plain products, a tap raises the item's
 * counter and adds it to the shared ShoppingCart singleton, and the count button lowers the
 * counter and removes it. Both paths notify the listener so the surrounding screen can refresh.
 * Combo and modifier products hand the tap to the listener, custom products open
 * CustomProductDialog, and groups open ProductAttributeSetDialog. The multi-product promotion
 * checks on the listener decide whether a tap may change the cart.
 */
package com.garbevia.bestring.adapters;

import android.app.FragmentManager;
import android.content.Context;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductImageAdapter extends ArrayAdapter<DisplayProduct> {

    /**
     * Receives product clicks, cart-change notices and the multi-product promotion checks; the
     * click handlers call it without a null check, so it must be set whenever an enabled product
     * is shown.
     */
    private OnShoppingCartChangeListener listener;

    public ProductImageAdapter(Context context, List<DisplayProduct> displayProducts, OnShoppingCartChangeListener listener) {
        super(context, R.layout.item_display_product_with_images, displayProducts);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so every branch below
        // sets up its views from the layout's default state. The holder tag is stored but never
        // read back in this class.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_display_product_with_images, null, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // A null item or a null page type falls through to the final else, which blanks the cell
        // and removes its click handler.
        final DisplayProduct currentDisplayProduct = getItem(position);
        if (currentDisplayProduct != null && currentDisplayProduct.getPageProductType() != null) {
            if (currentDisplayProduct.getPageProductType().equals(PageProductType.PRODUCT)) {
                holder.productIcon.setVisibility(View.GONE);
                holder.productLayout.setVisibility(View.VISIBLE);
                holder.productName.setText(currentDisplayProduct.getProduct().getDisplayName());
                holder.productPrice.setVisibility(View.VISIBLE);
                holder.productPrice.setText(DisplayPriceFormatter.format(currentDisplayProduct.getProduct().getDisplayPrice(),
                        ShoppingCart.getInstance().getShoppingCartCurrency()));
                // Disabled products are drawn at half opacity and have their tile and count button
                // disabled; the else branch restores full opacity and enables both.
                if (currentDisplayProduct.isDisabled()) {
                    holder.productName.setAlpha(0.5f);
                    holder.productPrice.setAlpha(0.5f);
                    holder.productLayout.setAlpha(0.5f);
                    holder.productLayout.setEnabled(false);
                    holder.btnProductCount.setEnabled(false);
                    holder.btnProductCount.setAlpha(0.5f);
                    if (holder.productNameNoImage.getVisibility() == View.VISIBLE) {
                        holder.productNameNoImage.setAlpha(0.5f);
                    }
                    if (holder.productImageView.getVisibility() == View.VISIBLE) {
                        holder.productImageView.setAlpha(0.5f);
                    }
                } else {
                    holder.productName.setAlpha(1.0f);
                    holder.productPrice.setAlpha(1.0f);
                    holder.productLayout.setAlpha(1.0f);
                    holder.productLayout.setEnabled(true);
                    holder.btnProductCount.setEnabled(true);
                    holder.btnProductCount.setAlpha(1.0f);
                    if (holder.productNameNoImage.getVisibility() == View.VISIBLE) {
                        holder.productNameNoImage.setAlpha(1.0f);
                    }
                    if (holder.productImageView.getVisibility() == View.VISIBLE) {
                        holder.productImageView.setAlpha(1.0f);
                    }
                }
                // A per-product colour selector is used only when a menu is loaded, the menu
                // enables button colours, and the product has a non-empty colour; otherwise the
                // default action drawable is used.
                if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().isButtonColorEnabled() && currentDisplayProduct.getProduct().getButtonColor() != null && !currentDisplayProduct.getProduct().getButtonColor().isEmpty()) {
                    holder.productLayout.setBackground(UIUtils.getProductButtonSelector(getContext(), currentDisplayProduct.getProduct().getButtonColor()));
                } else {
                    holder.productLayout.setBackground(getContext().getResources().getDrawable(R.drawable.btn_product_color_action));
                }
                // The checks run in order, so a combo or custom product that also has modifiers
                // takes its class branch. Only products that are neither combo, custom, nor
                // carrying modifiers get the count button and direct cart editing.
                if (currentDisplayProduct.getProduct().getProductClass() == ProductClass.COMBO) {
                    holder.btnProductCount.setVisibility(View.GONE);
                    holder.btnProductCount.setOnClickListener(null);
                    if (currentDisplayProduct.isDisabled()) {
                        holder.productLayout.setOnClickListener(null);
                    } else {
                        holder.productLayout.setOnClickListener(v -> listener.onProductClick(currentDisplayProduct));
                    }
                } else if (currentDisplayProduct.getProduct().getProductClass() == ProductClass.CUSTOM) {
                    holder.btnProductCount.setVisibility(View.GONE);
                    holder.btnProductCount.setOnClickListener(null);
                    if (currentDisplayProduct.isDisabled()) {
                        holder.productLayout.setOnClickListener(null);
                    } else {
                        holder.productLayout.setOnClickListener(v -> {
                            // The context must be an AppCompatActivity or this cast throws; it
                            // uses the framework android.app FragmentManager, not the support one.
                            FragmentManager fm = ((AppCompatActivity) getContext()).getFragmentManager();
                            CustomProductDialog customProductDialog = CustomProductDialog.newInstance(currentDisplayProduct.getProduct().getId());
                            customProductDialog.show(fm, "CustomProductDialog");
                        });
                    }
                }else if(currentDisplayProduct.getProduct().getModifiers()!=null && currentDisplayProduct.getProduct().getModifiers().size() > 0) {
                    holder.btnProductCount.setVisibility(View.GONE);
                    holder.btnProductCount.setOnClickListener(null);
                    if (currentDisplayProduct.isDisabled()) {
                        holder.productLayout.setOnClickListener(null);
                    } else {
                        holder.productLayout.setOnClickListener(v -> listener.onProductClick(currentDisplayProduct));
                    }
                } else {
                    // The button shows the current quantity and is clickable only when at least
                    // one unit is counted.
                    holder.btnProductCount.setText(String.valueOf(currentDisplayProduct.getCounter()));
                    holder.btnProductCount.setEnabled(currentDisplayProduct.getCounter() > 0);
                    // Removal is refused while a promotion item is being added or when the product
                    // belongs to an applied promotion. Otherwise, a counter of 1 becomes 0: one
                    // item is removed from the cart, the listener is told, and the button is
                    // hidden.
                    holder.btnProductCount.setOnClickListener(v -> {
                        // Items tied to a multi-product discount promotion cannot be removed here
                        if (!listener.isAddingMultiProductDiscountPromotionItem() && !listener.isProductInAppliedMultiProductDiscountPromotion(currentDisplayProduct)) {
                            currentDisplayProduct.setCounter(currentDisplayProduct.getCounter() - 1);
                            holder.btnProductCount.setText(String.valueOf(currentDisplayProduct.getCounter()));
                            ShoppingCart.getInstance().removeItem(currentDisplayProduct);
                            listener.onShoppingCartChange();
                            if (currentDisplayProduct.getCounter() == 0) {
                                holder.btnProductCount.setEnabled(false);
                                holder.btnProductCount.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Hides the count button for products not yet in the cart, so a zero quantity
                    // is never shown.
                    if (currentDisplayProduct.getCounter() > 0) {
                        holder.btnProductCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnProductCount.setVisibility(View.GONE);
                    }
                    if (currentDisplayProduct.isDisabled()) {
                        holder.productLayout.setOnClickListener(null);
                    } else {
                        // The counter and button are updated before the listener is asked. If
                        // checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct
                        // returns true, the cart is left for the listener to change. If it returns
                        // false, a counter of 2 becomes 3, one item is added, and the listener is
                        // notified.
                        holder.productLayout.setOnClickListener(v -> {
                            currentDisplayProduct.setCounter(currentDisplayProduct.getCounter() + 1);
                            holder.btnProductCount.setText(String.valueOf(currentDisplayProduct.getCounter()));
                            holder.btnProductCount.setEnabled(true);
                            holder.btnProductCount.setVisibility(View.VISIBLE);
                            if (!listener.checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(currentDisplayProduct)) {
                                ShoppingCart.getInstance().addProductItem(currentDisplayProduct);
                                listener.onShoppingCartChange();
                            }
                        });
                    }
                }
                // An image URL that is null, empty, or only whitespace counts as no image. Picasso
                // loads the URL and shows the placeholder drawable if loading fails. INVISIBLE,
                // unlike GONE, keeps the hidden view's space, so the image and the text-only name
                // occupy the same slot.
                if (currentDisplayProduct.getProduct().getImageURL() != null && !currentDisplayProduct.getProduct().getImageURL().trim().isEmpty()) {
                    Picasso.get().load(currentDisplayProduct.getProduct().getImageURL()).error(R.drawable.placeholder_image_product).into(holder.productImageView);
                    holder.productImageView.setVisibility(View.VISIBLE);
                    holder.productNameNoImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.productImageView.setVisibility(View.INVISIBLE);
                    holder.productNameNoImage.setText(currentDisplayProduct.getProduct().getDisplayName());
                    holder.productNameNoImage.setVisibility(View.VISIBLE);
                }
            } else if (currentDisplayProduct.getPageProductType().equals(PageProductType.PRODUCT_GROUP)) {
                // Groups show an icon instead of a price, and the count button is INVISIBLE so it
                // keeps its space. This branch never reads isDisabled, so the tile stays tappable.
                holder.productLayout.setVisibility(View.VISIBLE);
                holder.productName.setText(currentDisplayProduct.getProductGroup().getDisplayName());
                holder.productPrice.setVisibility(View.GONE);
                holder.productIcon.setVisibility(View.VISIBLE);
                holder.btnProductCount.setVisibility(View.INVISIBLE);
                if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().isButtonColorEnabled() && currentDisplayProduct.getProductGroup().getButtonColor() != null && !currentDisplayProduct.getProductGroup().getButtonColor().isEmpty()) {
                    holder.productLayout.setBackground(UIUtils.getProductButtonSelector(getContext(), currentDisplayProduct.getProductGroup().getButtonColor()));
                } else {
                    holder.productLayout.setBackground(getContext().getResources().getDrawable(R.drawable.btn_product_color_action));
                }
                // The attribute sets are passed through a raw ArrayList cast, so getAttributeSets
                // must return an ArrayList at runtime or the tap throws ClassCastException. The
                // group's products are serialised to JSON with Gson for the dialog's arguments.
                holder.productLayout.setOnClickListener(v -> {
                    ProductAttributeSetDialog.newInstance((ArrayList) currentDisplayProduct.getProductGroup().getAttributeSets(), new Gson().toJson(currentDisplayProduct.getProductGroup().getProducts()))
                            .show(((AppCompatActivity) getContext()).getFragmentManager(), "ProductAttributeSetDialog");
                });
                if (currentDisplayProduct.getProductGroup().getImageURL() != null && !currentDisplayProduct.getProductGroup().getImageURL().trim().isEmpty()) {
                    Picasso.get().load(currentDisplayProduct.getProductGroup().getImageURL()).error(R.drawable.placeholder_image_product).into(holder.productImageView);
                    holder.productImageView.setVisibility(View.VISIBLE);
                    holder.productNameNoImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.productImageView.setVisibility(View.INVISIBLE);
                    holder.productNameNoImage.setVisibility(View.VISIBLE);
                    holder.productNameNoImage.setText(currentDisplayProduct.getProductGroup().getDisplayName());
                }
            }
        } else {
            // Blank cell: the tile is hidden but keeps its space, its texts are cleared, and its
            // click handler is removed, so tapping does nothing.
            holder.productLayout.setVisibility(View.INVISIBLE);
            holder.btnProductCount.setVisibility(View.GONE);
            holder.productName.setText("");
            holder.productPrice.setText("");
            holder.productLayout.setOnClickListener(null);
            holder.productIcon.setVisibility(View.GONE);
            holder.productImageView.setVisibility(View.INVISIBLE);
            holder.productNameNoImage.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * ButterKnife fills these fields from the inflated row, so the layout must contain every bound
     * id or binding fails.
     */
    class ViewHolder {

        @BindView(R.id.product_icon)
        ImageView productIcon;

        @BindView(R.id.product_count)
        Button btnProductCount;

        @BindView(R.id.product_name)
        TextView productName;

        @BindView(R.id.product_price)
        TextView productPrice;

        @BindView(R.id.product_layout)
        LinearLayout productLayout;

        @BindView(R.id.product_image)
        ImageView productImageView;

        @BindView(R.id.product_name_no_image)
        TextView productNameNoImage;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }
}
