/*
 * Binds the views of an inflated TipDialog layout onto the dialog's fields and wires its buttons
 * to the dialog's click handlers. The constructor looks up each view in source by id, casts it to
 * the field's type and stores it on target. For each clickable view it also keeps a private
 * reference and installs a debounced listener that calls the matching method on target. unbind
 * reverses this once: it nulls every target field and detaches every listener, and a second call
 * throws.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class TipDialog_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared, which is what the guard in
   * unbind checks.
   */
  private TipDialog target;

  /**
   * This and the other private View fields are only used to reach each clicked view again in
   * unbind so its listener can be removed; the target fields alone would not cover btn_cancel,
   * which has no field on the dialog.
   */
  private View view7f08007d;

  private View view7f08008a;

  private View view7f080090;

  private View view7f08009b;

  private View view7f0800a1;

  private View view7f0800a6;

  private View view7f0800aa;

  private View view7f08006b;

  private View view7f080078;

  private View view7f0800cb;

  /**
   * Every lookup here is required: if an id is missing from source, the Utils lookup throws an
   * exception whose message includes the quoted description, so a layout change that drops a view
   * fails at bind time rather than later with a null field.
   */
  public TipDialog_ViewBinding(TipDialog target, View source) {
    this.target = target;

    View view;
    target.imgBannerBranding = Utils.findRequiredViewAsType(source, R.id.banner_branding, "field 'imgBannerBranding'", ImageView.class);
    target.grandTotalView = Utils.findRequiredViewAsType(source, R.id.grand_total, "field 'grandTotalView'", TextView.class);
    // The view is looked up once and reused twice, first for the typed field via castView and then
    // for the listener. castView throws if the view is not a Button.
    view = Utils.findRequiredView(source, R.id.btn_first_amount, "field 'btnFirstAmount' and method 'onBtn1DollarClick'");
    target.btnFirstAmount = Utils.castView(view, R.id.btn_first_amount, "field 'btnFirstAmount'", Button.class);
    view7f08008a = view;
    // DebouncingOnClickListener ignores clicks that arrive before the current one has been
    // handled, so a rapid double tap calls onBtn1DollarClick once. The anonymous listener captures
    // the constructor's target parameter, not this.target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn1DollarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_second_amount, "field 'btnSecondAmount' and method 'onBtn5DollarsClick'");
    target.btnSecondAmount = Utils.castView(view, R.id.btn_second_amount, "field 'btnSecondAmount'", Button.class);
    view7f08009b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn5DollarsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_third_amount, "field 'btnThirdAmount' and method 'onBtn10DollarsClick'");
    target.btnThirdAmount = Utils.castView(view, R.id.btn_third_amount, "field 'btnThirdAmount'", Button.class);
    view7f0800a1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn10DollarsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_first_percentage, "field 'btnFirstPercentage' and method 'onBtn15PercentClick'");
    // The percentage buttons are RelativeLayout containers, not Buttons; each one's amount and
    // percentage TextViews are bound separately on the lines that follow it.
    target.btnFirstPercentage = Utils.castView(view, R.id.btn_first_percentage, "field 'btnFirstPercentage'", RelativeLayout.class);
    view7f08007d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn15PercentClick();
      }
    });
    target.firstPercentageAmountView = Utils.findRequiredViewAsType(source, R.id.first_percentage_amount, "field 'firstPercentageAmountView'", TextView.class);
    target.firstPercentageView = Utils.findRequiredViewAsType(source, R.id.first_percentage, "field 'firstPercentageView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_second_percentage, "field 'btnSecondPercentage' and method 'onBtn20PercentClick'");
    target.btnSecondPercentage = Utils.castView(view, R.id.btn_second_percentage, "field 'btnSecondPercentage'", RelativeLayout.class);
    view7f080090 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn20PercentClick();
      }
    });
    target.secondPercentageAmountView = Utils.findRequiredViewAsType(source, R.id.second_percentage_amount, "field 'secondPercentageAmountView'", TextView.class);
    target.secondPercentageView = Utils.findRequiredViewAsType(source, R.id.second_percentage, "field 'secondPercentageView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_third_percentage, "field 'btnThirdPercentage' and method 'onBtn25PercentClick'");
    target.btnThirdPercentage = Utils.castView(view, R.id.btn_third_percentage, "field 'btnThirdPercentage'", RelativeLayout.class);
    view7f0800a6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtn25PercentClick();
      }
    });
    target.thirdPercentageAmountView = Utils.findRequiredViewAsType(source, R.id.third_percentage_amount, "field 'thirdPercentageAmountView'", TextView.class);
    target.thirdPercentageView = Utils.findRequiredViewAsType(source, R.id.third_percentage, "field 'thirdPercentageView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_clear, "field 'btnClear' and method 'onBtnClearClick'");
    target.btnClear = Utils.castView(view, R.id.btn_clear, "field 'btnClear'", Button.class);
    view7f080078 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnClearClick();
      }
    });
    target.labelAmount = Utils.findRequiredViewAsType(source, R.id.label_amount, "field 'labelAmount'", TextView.class);
    // The EditText with id tip_amount lands in the field named inputTip.
    target.inputTip = Utils.findRequiredViewAsType(source, R.id.tip_amount, "field 'inputTip'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_custom, "field 'btnCustom' and method 'onCustomClick'");
    target.btnCustom = Utils.castView(view, R.id.btn_custom, "field 'btnCustom'", Button.class);
    view7f08006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onCustomClick();
      }
    });
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailLayout'", LinearLayout.class);
    target.emailAddressView = Utils.findRequiredViewAsType(source, R.id.email_address_text, "field 'emailAddressView'", TextView.class);
    target.emailAddressInput = Utils.findRequiredViewAsType(source, R.id.email_address_input, "field 'emailAddressInput'", EditText.class);
    target.printOptionsRadioGroup = Utils.findRequiredViewAsType(source, R.id.print_options, "field 'printOptionsRadioGroup'", RadioGroup.class);
    target.optionNoReceipt = Utils.findRequiredViewAsType(source, R.id.option_no_receipt, "field 'optionNoReceipt'", RadioButton.class);
    target.optionPrint = Utils.findRequiredViewAsType(source, R.id.option_print, "field 'optionPrint'", RadioButton.class);
    target.optionEmail = Utils.findRequiredViewAsType(source, R.id.option_email, "field 'optionEmail'", RadioButton.class);
    // The view with id btn_ok is stored as positiveButton, and its clicks go to onOKClick.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    view7f0800aa = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onOKClick();
      }
    });
    target.customTipHolder = Utils.findRequiredViewAsType(source, R.id.custom_tip_holder, "field 'customTipHolder'", LinearLayout.class);
    // btn_cancel is bound only for its click handler and has no field on TipDialog, so
    // view7f0800cb is the only reference this class keeps to it.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f0800cb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and this.target is cleared before any other work, so a
    // repeated call hits the guard and throws IllegalStateException instead of clearing twice.
    TipDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the dialog from holding views of a layout that is being discarded.
    target.imgBannerBranding = null;
    target.grandTotalView = null;
    target.btnFirstAmount = null;
    target.btnSecondAmount = null;
    target.btnThirdAmount = null;
    target.btnFirstPercentage = null;
    target.firstPercentageAmountView = null;
    target.firstPercentageView = null;
    target.btnSecondPercentage = null;
    target.secondPercentageAmountView = null;
    target.secondPercentageView = null;
    target.btnThirdPercentage = null;
    target.thirdPercentageAmountView = null;
    target.thirdPercentageView = null;
    target.btnClear = null;
    target.labelAmount = null;
    target.inputTip = null;
    target.btnCustom = null;
    target.emailLayout = null;
    target.emailAddressView = null;
    target.emailAddressInput = null;
    target.printOptionsRadioGroup = null;
    target.optionNoReceipt = null;
    target.optionPrint = null;
    target.optionEmail = null;
    target.positiveButton = null;
    target.customTipHolder = null;

    // Listeners must be removed explicitly: each captured the target parameter at construction, so
    // clearing this.target alone would leave the views referencing the dialog.
    view7f08008a.setOnClickListener(null);
    view7f08008a = null;
    view7f08009b.setOnClickListener(null);
    view7f08009b = null;
    view7f0800a1.setOnClickListener(null);
    view7f0800a1 = null;
    view7f08007d.setOnClickListener(null);
    view7f08007d = null;
    view7f080090.setOnClickListener(null);
    view7f080090 = null;
    view7f0800a6.setOnClickListener(null);
    view7f0800a6 = null;
    view7f080078.setOnClickListener(null);
    view7f080078 = null;
    view7f08006b.setOnClickListener(null);
    view7f08006b = null;
    view7f0800aa.setOnClickListener(null);
    view7f0800aa = null;
    view7f0800cb.setOnClickListener(null);
    view7f0800cb = null;
  }
}
