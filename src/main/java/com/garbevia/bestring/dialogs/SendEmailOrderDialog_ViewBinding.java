/*
 * Binds the email-order dialog's radio buttons, text views, input and OK button into the dialog's
 * fields. It also routes clicks on OK and cancel to the dialog's handlers. unbind clears the
 * fields and listeners and may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class SendEmailOrderDialog_ViewBinding implements Unbinder {
  private SendEmailOrderDialog target;

  private View okView;

  private View cancelView;

  public SendEmailOrderDialog_ViewBinding(final SendEmailOrderDialog target, View source) {
    this.target = target;

    View view;
    // These views need no click handling, so each one is found and cast in a single required
    // lookup that throws if the view is missing or of the wrong type.
    target.registeredEmailValue = Utils.findRequiredViewAsType(source, R.id.registered_email_value, "field 'registeredEmailValue'", TextView.class);
    target.useRegisteredEmail = Utils.findRequiredViewAsType(source, R.id.use_registered_email, "field 'useRegisteredEmail'", RadioButton.class);
    target.useNewEmail = Utils.findRequiredViewAsType(source, R.id.use_new_email, "field 'useNewEmail'", RadioButton.class);
    target.newEmailInput = Utils.findRequiredViewAsType(source, R.id.new_email_input, "field 'newEmailInput'", EditText.class);
    target.orderEmailOption = Utils.findRequiredViewAsType(source, R.id.order_email_option, "field 'orderEmailOption'", RadioGroup.class);
    // OK is both a field, so the dialog can enable and disable it, and a click source that calls
    // onOKClick.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    // Cancel is bound only for its click and has no field on the dialog.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind finds the target already null and throws.
    SendEmailOrderDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.registeredEmailValue = null;
    target.useRegisteredEmail = null;
    target.useNewEmail = null;
    target.newEmailInput = null;
    target.orderEmailOption = null;
    target.positiveButton = null;

    // Removing the listeners drops the views' references to the dialog.
    okView.setOnClickListener(null);
    okView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
