/*
 * Connects AdminCodeEntryDialog's input, message and OK button fields to views under source. It
 * routes clicks on the OK and cancel buttons to onOKClick and onCancelClick through debouncing
 * listeners. unbind reverses all of this and may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class AdminCodeEntryDialog_ViewBinding implements Unbinder {
  private AdminCodeEntryDialog target;

  /**
   * Holds the OK button so unbind can detach its click listener.
   */
  private View view7f0900ef;

  /**
   * Holds the cancel button for the same reason.
   */
  private View view7f0900a3;

  public AdminCodeEntryDialog_ViewBinding(final AdminCodeEntryDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type. The
    // description string names the field in that error.
    target.adminCodeInput = Utils.findRequiredViewAsType(source, R.id.admin_code_entry, "field 'adminCodeInput'", EditText.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    // The OK button is looked up once and used for both the okButton field and its click handler.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    view7f0900ef = view;
    // The debouncing listener suppresses rapid repeat taps, so onOKClick is not called twice for
    // one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    // The cancel button has no field on the target and is kept only here for its listener.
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
    AdminCodeEntryDialog target = this.target;
    // target is cleared before the fields are, so a second unbind call is detected and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adminCodeInput = null;
    target.message = null;
    target.okButton = null;

    // Removing the listeners stops the buttons from holding references to the dialog through the
    // anonymous classes.
    view7f0900ef.setOnClickListener(null);
    view7f0900ef = null;
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
  }
}
