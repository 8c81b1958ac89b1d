/*
 * Passes the tapped tile's DisplayMultiProductDiscountPromotion; a single-method interface suited
 * to a click handler.
 */
package com.garbevia.bestring.listeners;

import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;

/**
 * Called when a multi-product discount promotion tile is tapped.
 */
public interface OnMultiProductDiscountPromotionClickListener
{
    void onMultiProductDiscountPromotionClick(DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion);
}
