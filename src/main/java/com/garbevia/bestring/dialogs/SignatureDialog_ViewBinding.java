/*
 * Binds SignatureDialog to its inflated layout: the amount text, the pad holder and the OK button
 * become dialog fields, and OK, Clear and Cancel get listeners calling the dialog's handlers.
 * unbind reverses this once, clearing the fields and listeners.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class SignatureDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind then throws instead of clearing again.
   */
  private SignatureDialog target;

  private View viewOKClick;

  private View viewClearClick;

  private View viewCancelClick;

  public SignatureDialog_ViewBinding(final SignatureDialog target, View source) {
    this.target = target;

    View view;
    target.amountView = Utils.findRequiredViewAsType(source, R.id.signature_amount, "field 'amountView'", TextView.class);
    target.signaturePadHolder = Utils.findRequiredViewAsType(source, R.id.signature_pad, "field 'signaturePadHolder'", FrameLayout.class);
    // One lookup serves both the okButton field and the OK handler; castView then throws if the
    // view is not a Button, naming the field in the message.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // Clicks pass through a debouncing listener, so a double tap on OK reaches onOKClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClick'");
    viewClearClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClick();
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
    SignatureDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The dialog's fields are nulled so they stop holding the old view tree.
    target.amountView = null;
    target.signaturePadHolder = null;
    target.okButton = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewClearClick.setOnClickListener(null);
    viewClearClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
