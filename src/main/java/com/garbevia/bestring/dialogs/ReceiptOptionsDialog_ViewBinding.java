/*
 * Attaches ReceiptOptionsDialog to its inflated layout. The constructor sets the seven view fields
 * and routes OK and Cancel to onOKClick and onCancelClick. Because the fields are set before any
 * handler can run, the dialog's handlers may use them freely. unbind clears the fields and both
 * listeners, and it may run only once.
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

public class ReceiptOptionsDialog_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a second unbind call is detected.
   */
  private ReceiptOptionsDialog target;

  /**
   * Both button views are kept so unbind can remove their listeners. The dialog itself holds only
   * okButton.
   */
  private View viewOKClick;

  private View viewCancelClick;

  public ReceiptOptionsDialog_ViewBinding(final ReceiptOptionsDialog target, View source) {
    this.target = target;

    View view;
    // A missing id or a wrong view type throws at once, for example an option_email that is not a
    // RadioButton.
    target.paymentAmountView = Utils.findRequiredViewAsType(source, R.id.payment_amount, "field 'paymentAmountView'", TextView.class);
    target.printOptionsGroup = Utils.findRequiredViewAsType(source, R.id.print_options, "field 'printOptionsGroup'", RadioGroup.class);
    target.optionPrint = Utils.findRequiredViewAsType(source, R.id.option_print, "field 'optionPrint'", RadioButton.class);
    target.optionEmail = Utils.findRequiredViewAsType(source, R.id.option_email, "field 'optionEmail'", RadioButton.class);
    target.optionNoReceipt = Utils.findRequiredViewAsType(source, R.id.option_no_receipt, "field 'optionNoReceipt'", RadioButton.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email_address_input, "field 'emailInput'", EditText.class);
    // btn_ok is found once and used twice: cast for okButton, whose enabled state the dialog
    // changes, and given the onOKClick listener.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // The debouncing listener drops further clicks that arrive while one click is still being
    // handled, so a double tap does not report the choice twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    // btn_cancel has no field in the dialog and is only wired to onCancelClick.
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
    ReceiptOptionsDialog target = this.target;
    // A second unbind throws here instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.paymentAmountView = null;
    target.printOptionsGroup = null;
    target.optionPrint = null;
    target.optionEmail = null;
    target.optionNoReceipt = null;
    target.emailInput = null;
    target.okButton = null;

    // Removing the listeners drops the anonymous classes that hold target.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
