/*
 * Binds TabDiscountDialog to its inflated layout: the admin code and discount percentage inputs
 * and the OK button become dialog fields, and OK and Cancel get listeners that call the dialog's
 * handlers. unbind clears the fields and listeners again, and a second unbind throws.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class TabDiscountDialog_ViewBinding implements Unbinder {
  private TabDiscountDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public TabDiscountDialog_ViewBinding(final TabDiscountDialog target, View source) {
    this.target = target;

    View view;
    target.adminCodeInput = Utils.findRequiredViewAsType(source, R.id.admin_code_entry, "field 'adminCodeInput'", EditText.class);
    // One lookup serves both the positiveButton field and the OK handler; castView throws if the
    // view is not a Button.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    viewOKClick = view;
    // The debouncing listener lets one click through and ignores more until the main thread's next
    // posted task, so a double tap sends one onOKClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    target.discountPercentage = Utils.findRequiredViewAsType(source, R.id.discount_percentage, "field 'discountPercentage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    viewCancelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    TabDiscountDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adminCodeInput = null;
    target.positiveButton = null;
    target.discountPercentage = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
