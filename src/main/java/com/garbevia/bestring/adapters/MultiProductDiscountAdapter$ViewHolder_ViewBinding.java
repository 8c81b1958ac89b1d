/*
 * Wires a MultiProductDiscountAdapter row holder to its label and amount TextViews when
 * ButterKnife.bind runs in the holder's constructor, and clears them again on unbind.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MultiProductDiscountAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MultiProductDiscountAdapter.ViewHolder target;

  public MultiProductDiscountAdapter$ViewHolder_ViewBinding(MultiProductDiscountAdapter.ViewHolder target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", TextView.class);
  }

  @Override
  public void unbind() {
    MultiProductDiscountAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.amount = null;
  }
}
