/*
 * Stores the type, amount and details TextViews of a payment card on its holder, and unbind clears
 * them again.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the payment card's ViewHolder: it fills the holder's fields from the card view by
 * resource ID.
 */
public class PastOrderPaymentsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PastOrderPaymentsAdapter.ViewHolder target;

  public PastOrderPaymentsAdapter$ViewHolder_ViewBinding(PastOrderPaymentsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is absent from the card layout or is not a
    // TextView.
    target.type = Utils.findRequiredViewAsType(source, R.id.payment_type, "field 'type'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.payment_amount, "field 'amount'", TextView.class);
    target.details = Utils.findRequiredViewAsType(source, R.id.payment_details, "field 'details'", TextView.class);
  }

  @Override
  public void unbind() {
    PastOrderPaymentsAdapter.ViewHolder target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.type = null;
    target.amount = null;
    target.details = null;
  }
}
