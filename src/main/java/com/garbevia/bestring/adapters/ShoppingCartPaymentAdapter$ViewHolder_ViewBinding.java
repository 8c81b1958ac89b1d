/*
 * Stores the label and amount TextViews of a payment row on its holder, and unbind clears them
 * again.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the payment row's ViewHolder: it fills the holder's fields from the row view by
 * resource ID.
 */
public class ShoppingCartPaymentAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ShoppingCartPaymentAdapter.ViewHolder target;

  public ShoppingCartPaymentAdapter$ViewHolder_ViewBinding(ShoppingCartPaymentAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The lookup throws, naming the field, if the row has no such id or the view is not a
    // TextView.
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", TextView.class);
  }

  @Override
  public void unbind() {
    ShoppingCartPaymentAdapter.ViewHolder target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.amount = null;
  }
}
