/*
 * Connects LocateAssetIdDialog's cancel and OK buttons to onCancelClick and onOKClick with
 * debouncing click listeners, each view being required in the source view. unbind removes both
 * listeners and clears every reference, and only one call is allowed.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class LocateAssetIdDialog_ViewBinding implements Unbinder {
  private LocateAssetIdDialog target;

  /**
   * The cancel button view is kept so unbind can remove its listener.
   */
  private View view2131296419;

  private View view2131296495;

  public LocateAssetIdDialog_ViewBinding(final LocateAssetIdDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view2131296419 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    view2131296495 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
  }

  @Override
  public void unbind() {
    // target is nulled on the first unbind, so a repeat call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296419.setOnClickListener(null);
    view2131296419 = null;
    view2131296495.setOnClickListener(null);
    view2131296495 = null;
  }
}
