/*
 * Stores the seven views of a product cell with an image on its holder, and unbind clears them.
 * The cell has two name TextViews, one under product_name and one under product_name_no_image, and
 * two ImageViews, the icon and the product image.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the adapter's ViewHolder: it fills the holder's fields from the product cell with
 * image by resource ID.
 */
public class ProductImageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProductImageAdapter.ViewHolder target;

  public ProductImageAdapter$ViewHolder_ViewBinding(ProductImageAdapter.ViewHolder target, View source) {
    this.target = target;

    target.productIcon = Utils.findRequiredViewAsType(source, R.id.product_icon, "field 'productIcon'", ImageView.class);
    target.btnProductCount = Utils.findRequiredViewAsType(source, R.id.product_count, "field 'btnProductCount'", Button.class);
    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productPrice = Utils.findRequiredViewAsType(source, R.id.product_price, "field 'productPrice'", TextView.class);
    target.productLayout = Utils.findRequiredViewAsType(source, R.id.product_layout, "field 'productLayout'", LinearLayout.class);
    // The image and the no-image name are separate views; each lookup throws if the layout lacks
    // the id or the view is of another type.
    target.productImageView = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'productImageView'", ImageView.class);
    target.productNameNoImage = Utils.findRequiredViewAsType(source, R.id.product_name_no_image, "field 'productNameNoImage'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductImageAdapter.ViewHolder target = this.target;
    // The first unbind nulls target, so a later call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productIcon = null;
    target.btnProductCount = null;
    target.productName = null;
    target.productPrice = null;
    target.productLayout = null;
    target.productImageView = null;
    target.productNameNoImage = null;
  }
}
