/*
 * ButterKnife.bind builds this class for CashCalculatorButtonsDialog. Its constructor finds each
 * @BindView view in the inflated layout and writes it into the dialog's package-private fields,
 * then sets click listeners that call the dialog's @OnClick methods. unbind reverses this by
 * clearing the fields and the listeners. Field names and IDs here must match those declared in the
 * dialog, or the lookups fail when the dialog is built.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CashCalculatorButtonsDialog_ViewBinding implements Unbinder {
  /**
   * The dialog being bound; unbind sets it to null, which marks the binding as cleared.
   */
  private CashCalculatorButtonsDialog target;

  /**
   * Views that carry click listeners are kept so that unbind can remove the listeners.
   */
  private View viewClearClick;

  private View viewOkClick;

  private View viewFastCashClick;

  private View viewCancelClick;

  public CashCalculatorButtonsDialog_ViewBinding(final CashCalculatorButtonsDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException naming the field if the ID is missing
    // from the layout or the view has another type, so a layout mismatch fails as soon as the
    // dialog is created.
    target.totalView = Utils.findRequiredViewAsType(source, R.id.total, "field 'totalView'", TextView.class);
    target.amountReceivedView = Utils.findRequiredViewAsType(source, R.id.amount_received, "field 'amountReceivedView'", TextView.class);
    target.changeDueView = Utils.findRequiredViewAsType(source, R.id.change_due, "field 'changeDueView'", TextView.class);
    target.denominationsView = Utils.findRequiredViewAsType(source, R.id.denominations, "field 'denominationsView'", GridLayout.class);
    target.optionNoReceipt = Utils.findRequiredViewAsType(source, R.id.option_no_receipt, "field 'optionNoReceipt'", RadioButton.class);
    target.optionPrint = Utils.findRequiredViewAsType(source, R.id.option_print, "field 'optionPrint'", RadioButton.class);
    target.optionEmail = Utils.findRequiredViewAsType(source, R.id.option_email, "field 'optionEmail'", RadioButton.class);
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClick'");
    viewClearClick = view;
    // Debouncing listener: after one click, further clicks are ignored until the main thread runs
    // the posted re-enable, so a quick double tap does not run a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClick();
      }
    });
    // OK and fast cash are both a bound field and a click target, so one lookup serves both and
    // castView checks the type.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    viewOkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fast_cash, "field 'btnFastCash' and method 'onFastCashClick'");
    target.btnFastCash = Utils.castView(view, R.id.btn_fast_cash, "field 'btnFastCash'", Button.class);
    viewFastCashClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFastCashClick();
      }
    });
    // Clear and Cancel are click targets only; the dialog keeps no field for them.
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
    CashCalculatorButtonsDialog target = this.target;
    // A second unbind throws instead of failing later on the cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.totalView = null;
    target.amountReceivedView = null;
    target.changeDueView = null;
    target.denominationsView = null;
    target.optionNoReceipt = null;
    target.optionPrint = null;
    target.optionEmail = null;
    target.btnOk = null;
    target.btnFastCash = null;

    // Listeners are removed before the references are dropped, so the views stop calling into the
    // dialog.
    viewClearClick.setOnClickListener(null);
    viewClearClick = null;
    viewOkClick.setOnClickListener(null);
    viewOkClick = null;
    viewFastCashClick.setOnClickListener(null);
    viewFastCashClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
