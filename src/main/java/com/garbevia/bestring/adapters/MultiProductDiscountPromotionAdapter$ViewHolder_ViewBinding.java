/*
 * Connects the four view fields of the promotion adapter's row holder to views in an inflated row,
 * and disconnects them again. The constructor looks up each view by resource ID and type, and
 * unbind nulls the fields so the holder no longer refers to the row.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MultiProductDiscountPromotionAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MultiProductDiscountPromotionAdapter.ViewHolder target;

  /**
   * Each lookup throws if the ID is absent from source or the view is not of the requested class,
   * so the row layout must contain all four views.
   */
  public MultiProductDiscountPromotionAdapter$ViewHolder_ViewBinding(MultiProductDiscountPromotionAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.multiProductDiscountPromotionLayout = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_promotion_layout, "field 'multiProductDiscountPromotionLayout'", LinearLayout.class);
    target.multiProductDiscountPromotionName = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_promotion_name, "field 'multiProductDiscountPromotionName'", TextView.class);
    target.btnGroupCount = Utils.findRequiredViewAsType(source, R.id.group_count, "field 'btnGroupCount'", Button.class);
    target.btnMultiProductDiscountPromotion = Utils.findRequiredViewAsType(source, R.id.btn_multi_product_discount_promotion, "field 'btnMultiProductDiscountPromotion'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MultiProductDiscountPromotionAdapter.ViewHolder target = this.target;
    // A second unbind call throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.multiProductDiscountPromotionLayout = null;
    target.multiProductDiscountPromotionName = null;
    target.btnGroupCount = null;
    target.btnMultiProductDiscountPromotion = null;
  }
}
