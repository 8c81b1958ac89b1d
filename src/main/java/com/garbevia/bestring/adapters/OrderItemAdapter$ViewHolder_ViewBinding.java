/*
 * Looks up the four TextViews of an order line (name, discounts, status, price) in the row and
 * stores them on the holder. unbind sets them back to null, so the holder no longer refers to the
 * row's views.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the order line's ViewHolder: it fills the holder's fields from the row view by
 * resource ID.
 */
public class OrderItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OrderItemAdapter.ViewHolder target;

  public OrderItemAdapter$ViewHolder_ViewBinding(OrderItemAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing from the layout or its view is not a
    // TextView, and its message names the field.
    target.itemName = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'itemName'", TextView.class);
    target.itemDiscounts = Utils.findRequiredViewAsType(source, R.id.item_discounts, "field 'itemDiscounts'", TextView.class);
    target.itemStatus = Utils.findRequiredViewAsType(source, R.id.item_status, "field 'itemStatus'", TextView.class);
    target.itemPrice = Utils.findRequiredViewAsType(source, R.id.item_price, "field 'itemPrice'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderItemAdapter.ViewHolder target = this.target;
    // A second unbind is refused with IllegalStateException, because target was cleared by the
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemName = null;
    target.itemDiscounts = null;
    target.itemStatus = null;
    target.itemPrice = null;
  }
}
