/*
 * Connects CouponDialog's coupon list and OK button to views under source. It routes OK and cancel
 * clicks to onOKClick and onCancelClick through debouncing listeners. unbind clears them and
 * throws if called again.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CouponDialog_ViewBinding implements Unbinder {
  private CouponDialog target;

  /**
   * Holds the OK button so unbind can remove its listener.
   */
  private View view7f0900ef;

  /**
   * Holds the cancel button, which has no field on the target, for the same reason.
   */
  private View view7f0900a3;

  public CouponDialog_ViewBinding(final CouponDialog target, View source) {
    this.target = target;

    View view;
    target.couponsView = Utils.findRequiredViewAsType(source, R.id.coupons, "field 'couponsView'", ListView.class);
    // The OK button is fetched once for both the field and the click handler; a missing id or
    // wrong type throws with the field named.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    view7f0900ef = view;
    // Debouncing stops a quick double tap from reporting the coupon twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f0900a3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    CouponDialog target = this.target;
    // target is cleared first, so a repeat call throws instead of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.couponsView = null;
    target.positiveButton = null;

    // Detaching the listeners removes the buttons' references to the dialog.
    view7f0900ef.setOnClickListener(null);
    view7f0900ef = null;
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
  }
}
