/*
 * Finds EmailDialog's address field and OK button by id under source, and routes OK and Cancel
 * clicks to its handlers through debouncing listeners. The constructor fails if a required view is
 * missing or OK is not a Button. unbind may run only once and clears the fields and both
 * listeners.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class EmailDialog_ViewBinding implements Unbinder {
  private EmailDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public EmailDialog_ViewBinding(final EmailDialog target, View source) {
    this.target = target;

    View view;
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email_input, "field 'emailInput'", EditText.class);
    // One lookup of the OK view serves both the okButton field and onOKClick.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // Debouncing drops a click arriving before the previous one is handled, so a double tap
    // reports the address once.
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
    EmailDialog target = this.target;
    // A second unbind throws here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailInput = null;
    target.okButton = null;

    // Detaching the listeners stops the views from calling into the dialog after unbind.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
