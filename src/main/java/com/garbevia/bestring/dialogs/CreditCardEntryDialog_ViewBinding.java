/*
 * Wires a CreditCardEntryDialog to the views under source. Its name, number, month and year text
 * fields are filled by id, and the OK and Cancel buttons call the dialog's onOKClick and
 * onCancelClick. Every lookup is required, so the constructor must run on the inflated content and
 * fails when an id is missing. unbind reverses each step and may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CreditCardEntryDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is how a second unbind is detected.
   */
  private CreditCardEntryDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public CreditCardEntryDialog_ViewBinding(final CreditCardEntryDialog target, View source) {
    this.target = target;

    View view;
    target.nameInput = Utils.findRequiredViewAsType(source, R.id.cc_name_input, "field 'nameInput'", EditText.class);
    target.numberInput = Utils.findRequiredViewAsType(source, R.id.cc_number_input, "field 'numberInput'", EditText.class);
    target.monthInput = Utils.findRequiredViewAsType(source, R.id.cc_month_input, "field 'monthInput'", EditText.class);
    target.yearInput = Utils.findRequiredViewAsType(source, R.id.cc_year_input, "field 'yearInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a double tap does not call onOKClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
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
    CreditCardEntryDialog target = this.target;
    // A second call throws here instead of touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameInput = null;
    target.numberInput = null;
    target.monthInput = null;
    target.yearInput = null;

    // Listeners are removed as well as references, so a view that outlives the binding no longer
    // calls into the dialog.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
