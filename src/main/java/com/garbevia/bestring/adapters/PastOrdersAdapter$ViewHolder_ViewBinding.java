/*
 * Stores the order id, timestamp, total and payment types TextViews of a past order row on its
 * holder, and unbind clears them.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the past order row's ViewHolder: it fills the holder's fields from the row view by
 * resource ID.
 */
public class PastOrdersAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PastOrdersAdapter.ViewHolder target;

  public PastOrdersAdapter$ViewHolder_ViewBinding(PastOrdersAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field when the row layout lacks the id or the
    // view is not a TextView.
    target.orderId = Utils.findRequiredViewAsType(source, R.id.order_id, "field 'orderId'", TextView.class);
    target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
    target.total = Utils.findRequiredViewAsType(source, R.id.total, "field 'total'", TextView.class);
    target.paymentTypes = Utils.findRequiredViewAsType(source, R.id.payment_types, "field 'paymentTypes'", TextView.class);
  }

  @Override
  public void unbind() {
    PastOrdersAdapter.ViewHolder target = this.target;
    // The first unbind nulls target, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderId = null;
    target.timestamp = null;
    target.total = null;
    target.paymentTypes = null;
  }
}
