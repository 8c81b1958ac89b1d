/*
 * Stores a product cell's views on its holder: the outer layout, name and price texts, icon, count
 * button and the button area. unbind sets every field back to null.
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
 * Binding for the adapter's ViewHolder: it fills the holder's fields from the product cell by
 * resource ID.
 */
public class ProductAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProductAdapter.ViewHolder target;

  public ProductAdapter$ViewHolder_ViewBinding(ProductAdapter.ViewHolder target, View source) {
    this.target = target;

    // Both productLayout and btnProduct are LinearLayouts; the lookup throws, naming the field, if
    // an id is missing or its view has another type.
    target.productLayout = Utils.findRequiredViewAsType(source, R.id.product_layout, "field 'productLayout'", LinearLayout.class);
    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productPrice = Utils.findRequiredViewAsType(source, R.id.product_price, "field 'productPrice'", TextView.class);
    target.productIcon = Utils.findRequiredViewAsType(source, R.id.product_icon, "field 'productIcon'", ImageView.class);
    // The count is a Button under the product_count id, not a TextView.
    target.btnProductCount = Utils.findRequiredViewAsType(source, R.id.product_count, "field 'btnProductCount'", Button.class);
    target.btnProduct = Utils.findRequiredViewAsType(source, R.id.btn_product, "field 'btnProduct'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ProductAdapter.ViewHolder target = this.target;
    // After the first unbind target is null, so a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productLayout = null;
    target.productName = null;
    target.productPrice = null;
    target.productIcon = null;
    target.btnProductCount = null;
    target.btnProduct = null;
  }
}
