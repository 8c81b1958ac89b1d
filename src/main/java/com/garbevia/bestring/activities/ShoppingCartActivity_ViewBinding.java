/*
 * Wires a ShoppingCartActivity to its cart screen layout. The constructor looks up each required
 * view by resource ID, stores it in the activity's fields and attaches debounced click listeners
 * that forward to the activity's handler methods. Each view that gets a listener is also kept in a
 * private field here, so unbind can later detach it. unbind may run once, after a completed
 * construction: it clears the activity's view fields and every listener, and a second call throws.
 * Several controls share one handler, and two listeners sit on views that have no activity field.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Implements Unbinder so the owner can release every view reference and listener through a single
 * unbind call; the activity stays held here until then.
 */
public class ShoppingCartActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and reset to null by unbind; a null value is how unbind detects a
   * repeated call.
   */
  private ShoppingCartActivity target;

  /**
   * Each field ending in Click keeps the exact view that received a listener, so unbind can call
   * setOnClickListener(null) on it without searching the view tree again.
   */
  private View btnCashClick;

  private View btnSolanaPayClick;

  private View btnScanQRCClick;

  private View btnCloseOutClick;

  private View btnManualCCClick;

  private View btnApplyCouponClick;

  private View btnGratuityClick;

  private View btnServiceFeeClick;

  private View btnPrintTabSummaryClick;

  private View btnCreditClick;

  private View btnWristbandClick;

  private View gratuityRowClick;

  private View btnDiningPreferenceClick;

  private View ibtnDiningPreferenceClick;

  private View btnOrderNoteClick;

  /**
   * This view has no matching activity field and only gets a listener, so this reference is the
   * only handle unbind has for detaching it.
   */
  private View expandOrderDetailsClick;

  /**
   * Like expandOrderDetailsClick, this view is bound for its click only; unbind relies on this
   * field to clear that listener.
   */
  private View ibtnOrderNoteClick;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set; otherwise the required lookups below find nothing and throw.
   */
  public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * source is the root under which every ID is resolved. Lookups run in order, so the first
   * missing or mistyped view aborts construction, and the activity keeps any fields assigned
   * before it.
   */
  public ShoppingCartActivity_ViewBinding(final ShoppingCartActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException naming the quoted field when the ID is
    // absent or the view has another class. A layout change therefore fails here at bind time
    // rather than later as a null field.
    target.orderTotalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'orderTotalView'", TextView.class);
    target.totalTaxView = Utils.findRequiredViewAsType(source, R.id.total_tax, "field 'totalTaxView'", TextView.class);
    // No class check on this one: the view is assigned as found.
    target.roundUpDonationView = Utils.findRequiredView(source, R.id.round_up_donation_layout, "field 'roundUpDonationView'");
    target.roundUpDonationTextView = Utils.findRequiredViewAsType(source, R.id.round_up_donation, "field 'roundUpDonationTextView'", TextView.class);
    target.multiProductDiscountLayout = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_layout, "field 'multiProductDiscountLayout'", LinearLayout.class);
    target.multiProductDiscountListView = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_list, "field 'multiProductDiscountListView'", ListView.class);
    target.exoTotalView = Utils.findRequiredViewAsType(source, R.id.exo_total, "field 'exoTotalView'", TextView.class);
    target.itemsListView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'itemsListView'", ListView.class);
    // Pattern used for each clickable field: find the view once, cast it for the activity field,
    // remember it for unbind, then attach the listener to that same object. The quoted text names
    // both the field and the method and only appears in the error message.
    view = Utils.findRequiredView(source, R.id.btn_cash, "field 'btnCash' and method 'onCashClick'");
    target.btnCash = Utils.castView(view, R.id.btn_cash, "field 'btnCash'", Button.class);
    btnCashClick = view;
    // DebouncingOnClickListener filters rapid repeat taps before calling doClick, which guards the
    // payment actions against being triggered twice. The anonymous listener captures target, so it
    // must be detached in unbind or the view keeps the activity reachable.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCashClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_solana_pay, "field 'btnSolanaPay' and method 'onSolanaPayClick'");
    target.btnSolanaPay = Utils.castView(view, R.id.btn_solana_pay, "field 'btnSolanaPay'", ImageButton.class);
    btnSolanaPayClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSolanaPayClick(p0);
      }
    });
    // This handler takes no arguments, so the clicked view is not forwarded. The same holds for
    // onPrintTabSummaryClick, onWristbandClick, onFixedTipClick, onDiningPreferenceClick and
    // onOrderNoteClick.
    view = Utils.findRequiredView(source, R.id.btn_scan_qr_code, "field 'btnScanQRC' and method 'onScanBarcodeClick'");
    target.btnScanQRC = Utils.castView(view, R.id.btn_scan_qr_code, "field 'btnScanQRC'", Button.class);
    btnScanQRCClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanBarcodeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_out, "field 'btnCloseOut' and method 'onCloseOutClick'");
    target.btnCloseOut = Utils.castView(view, R.id.btn_close_out, "field 'btnCloseOut'", Button.class);
    btnCloseOutClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseOutClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_manual_cc, "field 'btnManualCC' and method 'onManualCCEntryClick'");
    target.btnManualCC = Utils.castView(view, R.id.btn_manual_cc, "field 'btnManualCC'", Button.class);
    btnManualCCClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onManualCCEntryClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply_coupon, "field 'btnApplyCoupon' and method 'onApplyCouponClick'");
    target.btnApplyCoupon = Utils.castView(view, R.id.btn_apply_coupon, "field 'btnApplyCoupon'", Button.class);
    btnApplyCouponClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyCouponClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gratuity, "field 'btnGratuity' and method 'onGratuityClick'");
    target.btnGratuity = Utils.castView(view, R.id.btn_gratuity, "field 'btnGratuity'", Button.class);
    btnGratuityClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGratuityClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_service_fee, "field 'btnServiceFee' and method 'onServiceFeeClick'");
    target.btnServiceFee = Utils.castView(view, R.id.btn_service_fee, "field 'btnServiceFee'", Button.class);
    btnServiceFeeClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onServiceFeeClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_tab_summary, "field 'btnPrintTabSummary' and method 'onPrintTabSummaryClick'");
    target.btnPrintTabSummary = Utils.castView(view, R.id.btn_print_tab_summary, "field 'btnPrintTabSummary'", Button.class);
    btnPrintTabSummaryClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintTabSummaryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_credit, "field 'btnCredit' and method 'onCreditClick'");
    target.btnCredit = Utils.castView(view, R.id.btn_credit, "field 'btnCredit'", Button.class);
    btnCreditClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreditClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_wristband, "field 'btnWristband' and method 'onWristbandClick'");
    target.btnWristband = Utils.castView(view, R.id.btn_wristband, "field 'btnWristband'", Button.class);
    btnWristbandClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWristbandClick();
      }
    });
    // btnSaveTab gets a field but no listener here, so any click behaviour for it has to come from
    // the activity itself. That is also why unbind has no listener to clear for it.
    target.btnSaveTab = Utils.findRequiredViewAsType(source, R.id.btn_save_tab, "field 'btnSaveTab'", Button.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.subtotal, "field 'subtotalView'", TextView.class);
    target.serviceFeeRow = Utils.findRequiredViewAsType(source, R.id.service_fee_layout, "field 'serviceFeeRow'", TableRow.class);
    target.labelServiceFee = Utils.findRequiredViewAsType(source, R.id.label_service_fee, "field 'labelServiceFee'", TextView.class);
    target.viewServiceFee = Utils.findRequiredViewAsType(source, R.id.service_fee, "field 'viewServiceFee'", TextView.class);
    // The whole gratuity row is clickable, apart from btnGratuity: tapping the row calls
    // onFixedTipClick, while the button calls onGratuityClick.
    view = Utils.findRequiredView(source, R.id.gratuity_layout, "field 'gratuityRow' and method 'onFixedTipClick'");
    target.gratuityRow = Utils.castView(view, R.id.gratuity_layout, "field 'gratuityRow'", TableRow.class);
    gratuityRowClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFixedTipClick();
      }
    });
    target.gratuityLabelView = Utils.findRequiredViewAsType(source, R.id.gratuity_label, "field 'gratuityLabelView'", TextView.class);
    target.gratuityView = Utils.findRequiredViewAsType(source, R.id.gratuity, "field 'gratuityView'", TextView.class);
    target.ccNumberView = Utils.findRequiredViewAsType(source, R.id.cc_number, "field 'ccNumberView'", TextView.class);
    target.ccIcon = Utils.findRequiredViewAsType(source, R.id.cc_icon, "field 'ccIcon'", ImageView.class);
    target.ccNameView = Utils.findRequiredViewAsType(source, R.id.cc_name, "field 'ccNameView'", TextView.class);
    target.ccExpirationView = Utils.findRequiredViewAsType(source, R.id.cc_expiration, "field 'ccExpirationView'", TextView.class);
    target.creditDisclaimerView = Utils.findRequiredViewAsType(source, R.id.disclaimer_swipe, "field 'creditDisclaimerView'", TextView.class);
    target.summaryDetailsLayout = Utils.findRequiredViewAsType(source, R.id.summary_details_layout, "field 'summaryDetailsLayout'", TableLayout.class);
    target.cashlessTapMessageView = Utils.findRequiredViewAsType(source, R.id.message_cashless_tap, "field 'cashlessTapMessageView'", TextView.class);
    target.paymentsView = Utils.findRequiredViewAsType(source, R.id.payments_view, "field 'paymentsView'", LinearLayout.class);
    target.paymentsListView = Utils.findRequiredViewAsType(source, R.id.payments_list, "field 'paymentsListView'", ListView.class);
    target.customFeesListView = Utils.findRequiredViewAsType(source, R.id.custom_fee_list, "field 'customFeesListView'", ListView.class);
    // This button and the image button bound next both call onDiningPreferenceClick, so either
    // control triggers the same action.
    view = Utils.findRequiredView(source, R.id.btn_dining_preference, "field 'btnDiningPreference' and method 'onDiningPreferenceClick'");
    target.btnDiningPreference = Utils.castView(view, R.id.btn_dining_preference, "field 'btnDiningPreference'", Button.class);
    btnDiningPreferenceClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDiningPreferenceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_dining_preference, "field 'ibtnDiningPreference' and method 'onDiningPreferenceClick'");
    target.ibtnDiningPreference = Utils.castView(view, R.id.ibtn_dining_preference, "field 'ibtnDiningPreference'", ImageButton.class);
    ibtnDiningPreferenceClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDiningPreferenceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_order_note, "field 'btnOrderNote' and method 'onOrderNoteClick'");
    target.btnOrderNote = Utils.castView(view, R.id.btn_order_note, "field 'btnOrderNote'", Button.class);
    btnOrderNoteClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOrderNoteClick();
      }
    });
    // No activity field exists for this view. The description names only the method, and like the
    // others it is used only in the error thrown when the ID is missing.
    view = Utils.findRequiredView(source, R.id.btn_expand_order_details, "method 'onExpandOrderDetailsCLick'");
    expandOrderDetailsClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onExpandOrderDetailsCLick(p0);
      }
    });
    // Second trigger for onOrderNoteClick besides btnOrderNote; both listeners reach the same
    // handler.
    view = Utils.findRequiredView(source, R.id.ibtn_order_note, "method 'onOrderNoteClick'");
    ibtnOrderNoteClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOrderNoteClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copies target to a local before clearing the field, so the activity's views can still be
    // nulled after the binding is marked released.
    ShoppingCartActivity target = this.target;
    // A second unbind fails fast here instead of dereferencing the listener-holding fields, which
    // the first call already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references lets the discarded layout be garbage collected even if the
    // activity object outlives it. The activity must not touch these fields after unbind.
    target.orderTotalView = null;
    target.totalTaxView = null;
    target.roundUpDonationView = null;
    target.roundUpDonationTextView = null;
    target.multiProductDiscountLayout = null;
    target.multiProductDiscountListView = null;
    target.exoTotalView = null;
    target.itemsListView = null;
    target.btnCash = null;
    target.btnSolanaPay = null;
    target.btnScanQRC = null;
    target.btnCloseOut = null;
    target.btnManualCC = null;
    target.btnApplyCoupon = null;
    target.btnGratuity = null;
    target.btnServiceFee = null;
    target.btnPrintTabSummary = null;
    target.btnCredit = null;
    target.btnWristband = null;
    target.btnSaveTab = null;
    target.subtotalView = null;
    target.serviceFeeRow = null;
    target.labelServiceFee = null;
    target.viewServiceFee = null;
    target.gratuityRow = null;
    target.gratuityLabelView = null;
    target.gratuityView = null;
    target.ccNumberView = null;
    target.ccIcon = null;
    target.ccNameView = null;
    target.ccExpirationView = null;
    target.creditDisclaimerView = null;
    target.summaryDetailsLayout = null;
    target.cashlessTapMessageView = null;
    target.paymentsView = null;
    target.paymentsListView = null;
    target.customFeesListView = null;
    target.btnDiningPreference = null;
    target.ibtnDiningPreference = null;
    target.btnOrderNote = null;

    // Detaches the listener from each stored view, including the two with no activity field, so no
    // anonymous listener keeps the activity reachable. The view is cleared before its own field is
    // nulled, because the field is the only remaining path to it.
    btnCashClick.setOnClickListener(null);
    btnCashClick = null;
    btnSolanaPayClick.setOnClickListener(null);
    btnSolanaPayClick = null;
    btnScanQRCClick.setOnClickListener(null);
    btnScanQRCClick = null;
    btnCloseOutClick.setOnClickListener(null);
    btnCloseOutClick = null;
    btnManualCCClick.setOnClickListener(null);
    btnManualCCClick = null;
    btnApplyCouponClick.setOnClickListener(null);
    btnApplyCouponClick = null;
    btnGratuityClick.setOnClickListener(null);
    btnGratuityClick = null;
    btnServiceFeeClick.setOnClickListener(null);
    btnServiceFeeClick = null;
    btnPrintTabSummaryClick.setOnClickListener(null);
    btnPrintTabSummaryClick = null;
    btnCreditClick.setOnClickListener(null);
    btnCreditClick = null;
    btnWristbandClick.setOnClickListener(null);
    btnWristbandClick = null;
    gratuityRowClick.setOnClickListener(null);
    gratuityRowClick = null;
    btnDiningPreferenceClick.setOnClickListener(null);
    btnDiningPreferenceClick = null;
    ibtnDiningPreferenceClick.setOnClickListener(null);
    ibtnDiningPreferenceClick = null;
    btnOrderNoteClick.setOnClickListener(null);
    btnOrderNoteClick = null;
    expandOrderDetailsClick.setOnClickListener(null);
    expandOrderDetailsClick = null;
    ibtnOrderNoteClick.setOnClickListener(null);
    ibtnOrderNoteClick = null;
  }
}
