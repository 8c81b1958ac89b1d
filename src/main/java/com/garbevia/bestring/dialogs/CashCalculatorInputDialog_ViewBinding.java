/*
 * Connects a CashCalculatorInputDialog to its inflated layout. The constructor finds each required
 * view under source, stores it in the dialog's fields, and attaches debounced click listeners that
 * call the dialog's handler methods. It also keeps its own reference to each of the six clickable
 * views, so unbind can later remove their listeners. unbind works once after construction; a
 * second call throws IllegalStateException.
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

public class CashCalculatorInputDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private CashCalculatorInputDialog target;

  /**
   * These view fields exist so unbind can detach listeners. The cancel button has no field on the
   * dialog, so its stored view is the only way to reach it later.
   */
  private View view2131231108;

  private View view2131231114;

  private View view2131231085;

  private View view2131231086;

  private View view2131230915;

  private View view2131230876;

  public CashCalculatorInputDialog_ViewBinding(final CashCalculatorInputDialog target,
      View source) {
    this.target = target;

    View view;
    // This fails when the id is missing or the view has another type. The description string names
    // the field in that error.
    target.totalView = Utils.findRequiredViewAsType(source, R.id.total, "field 'totalView'", TextView.class);
    target.changeDueView = Utils.findRequiredViewAsType(source, R.id.change_due, "field 'changeDueView'", TextView.class);
    target.cashAmountInput = Utils.findRequiredViewAsType(source, R.id.amount_entry, "field 'cashAmountInput'", EditText.class);
    // The view is looked up once and used twice: cast into the dialog field and given the click
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_no_receipt, "field 'btnOptionNoReceipt' and method 'onNoReceiptClick'");
    target.btnOptionNoReceipt = Utils.castView(view, R.id.btn_no_receipt, "field 'btnOptionNoReceipt'", Button.class);
    view2131231108 = view;
    // The debouncing listener makes a quick double tap call the handler at most once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoReceiptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print, "field 'btnOptionPrint' and method 'onPrintClick'");
    target.btnOptionPrint = Utils.castView(view, R.id.btn_print, "field 'btnOptionPrint'", Button.class);
    view2131231114 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_email, "field 'btnOptionEmail' and method 'setEmailClick'");
    target.btnOptionEmail = Utils.castView(view, R.id.btn_email, "field 'btnOptionEmail'", Button.class);
    view2131231085 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    view2131231086 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fast_cash, "field 'btnFastCash' and method 'onFastCashClick'");
    target.btnFastCash = Utils.castView(view, R.id.btn_fast_cash, "field 'btnFastCash'", Button.class);
    view2131230915 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFastCashClick();
      }
    });
    // Only a handler is bound here, with no dialog field, so nothing for it is nulled on the
    // dialog during unbind.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view2131230876 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    CashCalculatorInputDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before any other cleanup, so a second call fails at the check above.
    this.target = null;

    // Nulling the dialog's fields stops the dialog from keeping the old views alive.
    target.totalView = null;
    target.changeDueView = null;
    target.cashAmountInput = null;
    target.btnOptionNoReceipt = null;
    target.btnOptionPrint = null;
    target.btnOptionEmail = null;
    target.btnOk = null;
    target.btnFastCash = null;

    // The anonymous listeners capture target, so leaving them on the views would keep the dialog
    // reachable.
    view2131231108.setOnClickListener(null);
    view2131231108 = null;
    view2131231114.setOnClickListener(null);
    view2131231114 = null;
    view2131231085.setOnClickListener(null);
    view2131231085 = null;
    view2131231086.setOnClickListener(null);
    view2131231086 = null;
    view2131230915.setOnClickListener(null);
    view2131230915 = null;
    view2131230876.setOnClickListener(null);
    view2131230876 = null;
  }
}
