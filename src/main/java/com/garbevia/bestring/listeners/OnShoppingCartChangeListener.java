/*
 * Tiles ask the host about the multi-product discount state through the boolean queries and report
 * cart edits through the void calls. removeProductFromCurrentMultiProductGroup and
 * decrementProductConsideringGroup leave the group bookkeeping to the host, so a tile never edits
 * a discount group itself.
 */
package com.garbevia.bestring.listeners;

import com.garbevia.bestring.models.DisplayProduct;

/**
 * Host of the product tiles. The tiles change the cart and report it here, and ask the host how
 * a tap fits the multi-product discount group being built.
 */
public interface OnShoppingCartChangeListener
{
    void onShoppingCartChange();

    void onProductClick(DisplayProduct displayProduct);

    boolean isAddingMultiProductDiscountPromotionItem();

    boolean isProductInAppliedMultiProductDiscountPromotion(DisplayProduct displayProduct);

    void removeProductFromCurrentMultiProductGroup(DisplayProduct displayProduct);

    void decrementProductConsideringGroup(DisplayProduct displayProduct);

    /**
     * Returns true when the tap was taken by the multi-product discount selection, so the caller
     * must not add the product to the cart itself.
     */
    boolean checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(DisplayProduct displayProduct);
}
