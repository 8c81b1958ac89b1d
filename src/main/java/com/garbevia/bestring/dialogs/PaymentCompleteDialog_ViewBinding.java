/*
 * Connects PaymentCompleteDialog's bound view fields and its dismiss click handler to views found
 * in an inflated layout, and releases them again in unbind. The constructor looks up each id in
 * the source view, casts it to the field's type and writes it into the dialog's fields, then
 * attaches a click listener to the dismiss button that calls onDismissClick. It keeps the dialog
 * and that button until unbind, which clears every field, removes the listener, and may run only
 * once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * One instance serves one bound dialog and one inflated view tree.
 */
public class PaymentCompleteDialog_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, which is how a second unbind is detected.
   */
  private PaymentCompleteDialog target;

  /**
   * Kept only so unbind can remove the click listener set on the dismiss button.
   */
  private View view7f0900c7;

  public PaymentCompleteDialog_ViewBinding(PaymentCompleteDialog target, View source) {
    this.target = target;

    View view;
    // Every lookup is required: a missing id or a view of another type throws, and the quoted text
    // names the field in that error.
    target.itemsListView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'itemsListView'", ListView.class);
    target.productsSectionContainer = Utils.findRequiredViewAsType(source, R.id.products_section_container, "field 'productsSectionContainer'", LinearLayout.class);
    target.paymentDetailsSectionContainer = Utils.findRequiredViewAsType(source, R.id.payment_details_section_container, "field 'paymentDetailsSectionContainer'", LinearLayout.class);
    target.grandTotalLabelView = Utils.findRequiredViewAsType(source, R.id.label_grand_total, "field 'grandTotalLabelView'", TextView.class);
    // The field is declared as a plain View, so no cast is needed.
    target.roundUpDonationView = Utils.findRequiredView(source, R.id.round_up_donation_row, "field 'roundUpDonationView'");
    target.roundUpDonationTextView = Utils.findRequiredViewAsType(source, R.id.round_up_donation, "field 'roundUpDonationTextView'", TextView.class);
    target.grandTotalView = Utils.findRequiredViewAsType(source, R.id.grand_total, "field 'grandTotalView'", TextView.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.subtotal, "field 'subtotalView'", TextView.class);
    target.taxesView = Utils.findRequiredViewAsType(source, R.id.taxes, "field 'taxesView'", TextView.class);
    target.rowTip = Utils.findRequiredViewAsType(source, R.id.row_tip, "field 'rowTip'", TableRow.class);
    target.tipView = Utils.findRequiredViewAsType(source, R.id.tip, "field 'tipView'", TextView.class);
    target.rowCoupon = Utils.findRequiredViewAsType(source, R.id.row_coupon, "field 'rowCoupon'", TableRow.class);
    target.couponView = Utils.findRequiredViewAsType(source, R.id.coupon, "field 'couponView'", TextView.class);
    target.rowServiceFee = Utils.findRequiredViewAsType(source, R.id.row_service_fee, "field 'rowServiceFee'", TableRow.class);
    target.serviceFeeView = Utils.findRequiredViewAsType(source, R.id.service_fee, "field 'serviceFeeView'", TextView.class);
    target.labelServiceFee = Utils.findRequiredViewAsType(source, R.id.label_service_fee, "field 'labelServiceFee'", TextView.class);
    target.customFeesListView = Utils.findRequiredViewAsType(source, R.id.custom_fee_list, "field 'customFeesListView'", ListView.class);
    target.imgLeftBranding = Utils.findRequiredViewAsType(source, R.id.left_branding, "field 'imgLeftBranding'", ImageView.class);
    target.imgRightBranding = Utils.findRequiredViewAsType(source, R.id.right_branding, "field 'imgRightBranding'", ImageView.class);
    target.imgBannerBranding = Utils.findRequiredViewAsType(source, R.id.banner_branding, "field 'imgBannerBranding'", ImageView.class);
    target.paymentsContainer = Utils.findRequiredViewAsType(source, R.id.payments_container, "field 'paymentsContainer'", LinearLayout.class);
    target.surchargeTotalRow = Utils.findRequiredViewAsType(source, R.id.row_surcharge_total, "field 'surchargeTotalRow'", TableRow.class);
    target.labelSurcharge = Utils.findRequiredViewAsType(source, R.id.surcharge_label, "field 'labelSurcharge'", TextView.class);
    target.surchargeTotalView = Utils.findRequiredViewAsType(source, R.id.surcharge_total, "field 'surchargeTotalView'", TextView.class);
    // Found once as a plain view because the same view gets both the field cast and the click
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_dismiss, "field 'btnDismiss' and method 'onDismissClick'");
    target.btnDismiss = Utils.castView(view, R.id.btn_dismiss, "field 'btnDismiss'", Button.class);
    view7f0900c7 = view;
    // The debouncing listener drops clicks that come in quick succession, so a double tap calls
    // onDismissClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDismissClick();
      }
    });
  }

  @Override
  public void unbind() {
    PaymentCompleteDialog target = this.target;
    // Calling unbind a second time is an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The dialog must not use these fields after unbind, since every one is now null.
    target.itemsListView = null;
    target.productsSectionContainer = null;
    target.paymentDetailsSectionContainer = null;
    target.grandTotalLabelView = null;
    target.roundUpDonationView = null;
    target.roundUpDonationTextView = null;
    target.grandTotalView = null;
    target.subtotalView = null;
    target.taxesView = null;
    target.rowTip = null;
    target.tipView = null;
    target.rowCoupon = null;
    target.couponView = null;
    target.rowServiceFee = null;
    target.serviceFeeView = null;
    target.labelServiceFee = null;
    target.customFeesListView = null;
    target.imgLeftBranding = null;
    target.imgRightBranding = null;
    target.imgBannerBranding = null;
    target.paymentsContainer = null;
    target.surchargeTotalRow = null;
    target.labelSurcharge = null;
    target.surchargeTotalView = null;
    target.btnDismiss = null;

    // Removing the listener ends the button's reference back to this binding and, through it, to
    // the dialog.
    view7f0900c7.setOnClickListener(null);
    view7f0900c7 = null;
  }
}
