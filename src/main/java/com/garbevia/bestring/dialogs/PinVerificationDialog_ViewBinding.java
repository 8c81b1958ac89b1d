/*
 * PinVerificationDialog.onCreateDialog creates this binding through ButterKnife.bind. It fills the
 * seven bound fields and routes OK and Cancel to the dialog's handlers. A missing id or a view of
 * the wrong type throws during binding, so the layout must carry every view named here. unbind
 * reverses all of it and throws if called twice.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Holds the dialog and the two clicked views between binding and unbind.
 */
public class PinVerificationDialog_ViewBinding implements Unbinder {
  private PinVerificationDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public PinVerificationDialog_ViewBinding(final PinVerificationDialog target, View source) {
    this.target = target;

    View view;
    target.amountView = Utils.findRequiredViewAsType(source, R.id.pin_amount, "field 'amountView'", TextView.class);
    // The tip and fee rows are taken as plain Views of any type, since the dialog only changes
    // their visibility.
    target.tipRow = Utils.findRequiredView(source, R.id.pin_tip_row, "field 'tipRow'");
    target.tipView = Utils.findRequiredViewAsType(source, R.id.pin_tip, "field 'tipView'", TextView.class);
    target.serviceFeeRow = Utils.findRequiredView(source, R.id.pin_service_fee_row, "field 'serviceFeeRow'");
    target.serviceFeeView = Utils.findRequiredViewAsType(source, R.id.pin_service_fee, "field 'serviceFeeView'", TextView.class);
    // The PIN input must be an EditText, because the dialog reads and clears its text.
    target.pinInput = Utils.findRequiredViewAsType(source, R.id.pin_input, "field 'pinInput'", EditText.class);
    target.pinErrorView = Utils.findRequiredViewAsType(source, R.id.pin_error, "field 'pinErrorView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // Debouncing ignores a second OK that comes in together with the first, so one press compares
    // the PIN once.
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
    PinVerificationDialog target = this.target;
    // target doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amountView = null;
    target.tipRow = null;
    target.tipView = null;
    target.serviceFeeRow = null;
    target.serviceFeeView = null;
    target.pinInput = null;
    target.pinErrorView = null;

    // Listeners are removed before the view references are dropped.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
