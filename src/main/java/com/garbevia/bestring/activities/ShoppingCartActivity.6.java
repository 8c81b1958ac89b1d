package com.garbevia.bestring.activities;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.MultiProductDiscountAdapter;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.adapters.ShoppingCartPaymentAdapter;
import com.garbevia.bestring.dialogs.CashCalculatorButtonsDialog;
import com.garbevia.bestring.dialogs.CashCalculatorInputDialog;
import com.garbevia.bestring.dialogs.CouponDialog;
import com.garbevia.bestring.dialogs.CreditCardEntryDialog;
import com.garbevia.bestring.dialogs.EMVDialog;
import com.garbevia.bestring.dialogs.GratuityDialog;
import com.garbevia.bestring.dialogs.ModifyShoppingCartItemDialog;
import com.garbevia.bestring.dialogs.OrderNoteDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.dialogs.PinVerificationDialog;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.RoundUpDonationDialog;
import com.garbevia.bestring.dialogs.SFTQRCodeDialog;
import com.garbevia.bestring.dialogs.ServiceFeeDialog;
import com.garbevia.bestring.dialogs.SignatureDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.dialogs.WristbandDialog;
import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.CoinRoundingMode;
import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.MathUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the current Shopping Cart contents.
 */
public class ShoppingCartActivity extends BaseActivity
    implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener, PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener,
    CreditCardEntryDialog.CreditCardEntryDialogListener, TipDialog.TipDialogListener, CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener,
    PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener,
    ReceiptOptionsDialog.ReceiptOptionsDialogListener, EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener,
    SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener, RoundUpDonationDialog.RoundUpDonationDialogListener {

  private static final String TAG = ShoppingCartActivity.class.getName();

  protected Menu menu;
  protected LocationGroup locationGroup;

  protected BigDecimal userTip;
  @BindView(R.id.round_up_donation)
  TextView roundUpDonationTextView;

  @BindView(R.id.round_up_donation_layout)
  View roundUpDonationView;

  @BindView(R.id.service_fee)
  TextView viewServiceFee;

  @BindView(R.id.label_service_fee) TextView labelServiceFee;
  @BindView(R.id.gratuity) TextView gratuityView;

  @BindView(R.id.subtotal) TextView subtotalView;
  @BindView(R.id.total_tax) TextView totalTaxView;
  @BindView(R.id.order_total) TextView orderTotalView;
  @BindView(R.id.exo_total) TextView exoTotalView;

  @BindView(R.id.btn_cash) Button btnCash;
  @BindView(R.id.btn_close_out) Button btnCloseOut;
  @BindView(R.id.btn_apply_coupon) Button btnApplyCoupon;
  @BindView(R.id.payments_view) LinearLayout paymentsView;
  @BindView(R.id.btn_solana_pay) ImageButton btnSolanaPay;

  @BindView(R.id.multi_product_discount_layout) LinearLayout multiProductDiscountLayout;
  @BindView(R.id.multi_product_discount_list) ListView multiProductDiscountListView;

  protected TenderType currentFlow;
  protected Order tempOrder;
  protected OrderPayment tempPayment;
  protected ArrayList<OrderPayment> currentPayments;
  protected boolean useCashOnCloseOut;
  protected boolean clearCreditCardViews;
  protected boolean processing;

  private MultiProductDiscountAdapter multiProductDiscountAdapter;

  protected ShoppingCartGroupedAdapter adapter;
  protected ShoppingCartPaymentAdapter paymentAdapter;

  private boolean roundUpDonationEnabled = false;


  private BroadcastReceiver getEMVSwipeReceiver() {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Map<String, Object> customKeys = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent(
          "getEMVSwipeReceiver",
          currentFlow,
          tempOrder,
          tempPayment,
          clearCreditCardViews,
          currentPayments,
          processing,
          customKeys
        );

        // Swipes are ignored while a payment is processing. After a bad swipe, the flag is cleared
        // by ccErrorDialogDismissListener.
        if (!processing) {
          BBDeviceController.CheckCardResult checkCardResult = (BBDeviceController.CheckCardResult) intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT");
          Map<String, String> tags = null;

          Serializable serializable = intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
          if (serializable != null) {
            try {
              // The unchecked cast fails only if the extra is not a Map. In that case tags stays
              // null and the swipe is not validated.
              tags = (Map<String, String>) serializable;
            }
            catch (ClassCastException cce) {
              Log.e(TAG, "Unable to cast the C2X Walker answer", cce);
            }
          }

          // Only a magnetic-stripe read with card data is validated here. Any other result besides
          // BAD_SWIPE is dropped without feedback.
          if (checkCardResult == BBDeviceController.CheckCardResult.MSR && tags != null) {
            EmvSwipeData data = new EmvSwipeData(tags);
            validateTracks(data);
          }
          else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
            batchLog(LogType.CARD_READ_FAILED, "Bad swipe");
            DialogHelper.showCreditCardErrorDialog(ShoppingCartActivity.this, CreditCardValidationResult.BAD_SWIPE, ccErrorDialogDismissListener);
          }
        }
      }
    };
  }

  /**
   * Clears the processing flag once the credit card error dialog is dismissed.
   */
  DialogInterface.OnClickListener ccErrorDialogDismissListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int id) {
      processing = false;
    }
  };

  /**
   * Wrapper for creating the CashCalculatorDialog and showing it
   */
  protected void processCashCalculator() {
    try {
      populateCashOrderAndPayment();

      // Only the INPUT display type gets the input dialog; every other type gets the buttons
      // dialog. Both receive the tempPayment built just above.
      if (menu.getTenderTypes().getCash().getDisplayType() == CashCalculatorDisplayType.INPUT) {
        CashCalculatorInputDialog.newInstance(tempPayment).show(getFragmentManager(), "CashCalculatorInputDialog");
      }
      else {
        CashCalculatorButtonsDialog.newInstance(tempPayment).show(getFragmentManager(), "CashCalculatorInputDialog");
      }
    }
    catch (DataIntegrityException e) {
      DialogHelper.showDataIntegrityErrorDialog(ShoppingCartActivity.this);
    }
  }

  private void populateCashOrderAndPayment() throws DataIntegrityException {
    tempPayment = new OrderPayment();
    ShoppingCart.getInstance().setTenderType(TenderType.CASH);
    tempPayment.setType(TenderType.CASH);

    //only generate cash-discounted order if we're sending the first partial/full payment
    if (menu.getTenderTypes().getCash().isCashDiscountEnabled() && currentPayments.isEmpty()) {
      tempOrder = ShoppingCart.getInstance().generateCashDiscountedOrder(this);
    }
    else {
      tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
      // Outside the first cash-discounted payment, the grand total is replaced with the cart total
      // without tip but with custom fees.
      tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTipWithCustomFees());
    }
    // Earlier partial payments are attached before the remaining balance is read below.
    tempOrder.setPayments(currentPayments);

    BigDecimal paymentTotal = tempOrder.getRemainingBalance();

    if (menu.getTenderTypes().getCash().isCoinRoundingEnabled() && menu.getTenderTypes().getCash().getCoinRoundingType() != CoinRoundingType.NONE) {
      tempPayment.setCoinRoundingType(menu.getTenderTypes().getCash().getCoinRoundingType());

      BigDecimal denomination = menu.getTenderTypes().getCash().getCoinRoundingType().getDenomination();

      // The remainder is taken against the rounding denomination and snapped to cents. For
      // example, with a denomination of 0.05, a total of 10.03 leaves 0.03, so ROUND_UP adds 0.02
      // to reach 10.05, and any other mode adds -0.03 to reach 10.00.
      BigDecimal remainder = paymentTotal.remainder(denomination).setScale(2, BigDecimal.ROUND_HALF_UP);

      // A total that is already a multiple of the denomination needs no adjustment, so the rounded
      // amount is recorded as zero and not left unset.
      if (remainder.compareTo(BigDecimal.ZERO) > 0) {
        BigDecimal coinRoundedAmount = menu.getTenderTypes().getCash().getCoinRoundingMode() == CoinRoundingMode.ROUND_UP
          ? denomination.subtract(remainder)
          : BigDecimal.ZERO.subtract(remainder);

        paymentTotal = paymentTotal.add(coinRoundedAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
        tempPayment.setCoinRoundedAmount(coinRoundedAmount);
      }
      else {
        tempPayment.setCoinRoundedAmount(BigDecimal.ZERO);
      }
    }
    else {
      tempPayment.setCoinRoundingType(CoinRoundingType.NONE);
    }

    tempPayment.setAmount(paymentTotal);
    tempPayment.setAmountBeforeTip(paymentTotal);

    // The round-up donation goes on only one payment per order. If any earlier partial payment
    // already carries a positive donation, this payment gets none.
    if(tempOrder.isRoundUpDonationEnabled() && tempOrder.getRoundUpDonationTotal().compareTo(BigDecimal.ZERO) > 0){
      boolean containsRoundUpDonationInPayments = false;
      for(OrderPayment payment: currentPayments){
         if(payment.getRoundUpDonationAmount().compareTo(BigDecimal.ZERO) > 0){
           containsRoundUpDonationInPayments = true;
         }
      }
      if(!containsRoundUpDonationInPayments){
        tempPayment.setRoundUpDonationAmount(tempOrder.getRoundUpDonationTotal());
      }

    }
  }

  private void updateMultiProductDiscountDisplay() {
    List<DisplayMultiProductDiscountPromotion> multiProductDiscounts = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
    
    // The layout is checked for null, so a screen without the discount section is left alone.
    if (multiProductDiscounts != null && !multiProductDiscounts.isEmpty() && multiProductDiscountLayout != null) {
      List<DisplayMultiProductDiscountPromotion> discounts = new ArrayList<>();
      
      for (DisplayMultiProductDiscountPromotion discount : multiProductDiscounts) {
        // Only discounts with a positive cached amount are listed; null or zero amounts are
        // skipped.
        if (discount.getCachedDiscountAmount() != null && discount.getCachedDiscountAmount().compareTo(BigDecimal.ZERO) > 0) {
          discounts.add(discount);
        }
      }
      
      if (!discounts.isEmpty()) {
        // A new adapter is built on every refresh from the filtered list.
        multiProductDiscountAdapter = new MultiProductDiscountAdapter(this, R.layout.item_multi_product_discount, discounts);
        multiProductDiscountListView.setAdapter(multiProductDiscountAdapter);
        multiProductDiscountAdapter.notifyDataSetChanged();
        multiProductDiscountLayout.setVisibility(View.VISIBLE);
      } else {
        multiProductDiscountLayout.setVisibility(View.GONE);
      }
    } else if (multiProductDiscountLayout != null) {
      multiProductDiscountLayout.setVisibility(View.GONE);
    }
  }

  protected void updateTotalViews() {
    BigDecimal dueAmount;
    boolean hasSponsorLoadedFunds = false;
    // Reset on every refresh so the flag is true only when this pass finds an adjusted cash amount
    // of zero.
    useCashOnCloseOut = false;

    updateMultiProductDiscountDisplay();

    if(roundUpDonationEnabled){
      roundUpDonationTextView.setText(DisplayPriceFormatter.format(
        ShoppingCart.getInstance().calculateRoundUpDonation(tempOrder, userTip), MenuCurrency.USD));
      roundUpDonationView.setVisibility(View.VISIBLE);
    } else {
      roundUpDonationView.setVisibility(View.GONE);
    }

    if (currentPayments.size() > 0) {

      // Each payment's full amount is subtracted from the grand total with tip and custom fees,
      // and the result is snapped to cents. For example, 25.00 less payments of 10.00 and 5.50
      // leaves 9.50.
      dueAmount =  new BigDecimal(ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees().toString());
      paymentAdapter.notifyDataSetChanged();
      paymentsView.setVisibility(View.VISIBLE);
      for (OrderPayment payment : currentPayments) {
        dueAmount = dueAmount.subtract(payment.getAmount());

        if(payment.getType() == TenderType.SPONSOR_LOADED_FUNDS){
          hasSponsorLoadedFunds = true;
        }
      }

      dueAmount = dueAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

    }
    else {
      dueAmount = ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees();
      paymentsView.setVisibility(View.GONE);
    }

    orderTotalView.setText(DisplayPriceFormatter.format(dueAmount, menu.getCurrency()));
    if (exoTotalView.getVisibility() == View.VISIBLE) {
      exoTotalView.setText(getString(R.string.label_total_items) + " " + ShoppingCart.getInstance().getItemsCounter());

      // shrink the total text for large amounts
      float textSize = 60f;
      // Thresholds: above 999,999,999 uses 30, above 9,999 uses 50, and anything else keeps 60.
      if(dueAmount.compareTo(BigDecimal.valueOf(999999999))  > 0)
        textSize = 30f;

      else if(dueAmount.compareTo(BigDecimal.valueOf(9999)) > 0)
        textSize = 50f;

      exoTotalView.setTextSize(textSize);
    }

    subtotalView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getItemsTotal(), menu.getCurrency()));
    totalTaxView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTaxesTotal(), menu.getCurrency()));

    if (ShoppingCart.getInstance().isCurrentlyTab()) {
      viewServiceFee.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getServiceFee(), menu.getCurrency()));

      if(ShoppingCart.getInstance().getServiceFeeRate() > 0)
        labelServiceFee.setText(getString(R.string.label_service_fee_rate, ShoppingCart.getInstance().getServiceFeeRate()));
      else
        labelServiceFee.setText(getString(R.string.label_service_fee));
    }

    if (menu.getTenderTypes().getCash().isEnabled() && dueAmount.compareTo(BigDecimal.ZERO) > 0) {
      boolean isAdjusted = false;
      // The cash discount applies only before the first payment, matching the rule in
      // populateCashOrderAndPayment.
      boolean isCashDiscounted = menu.getTenderTypes().getCash().isCashDiscountEnabled() && currentPayments.isEmpty();

      if (menu.getTenderTypes().getCash().isCoinRoundingEnabled()) {
        isAdjusted = true;
        // With coin rounding, the due amount is rebuilt from the total without tip, minus each
        // payment's pre-tip amount. The tip is added back only when the button text is built, so
        // rounding never applies to the tip. For example, 20.00 without tip, a 7.50 payment and a
        // 2.00 tip show 12.50 plus 2.00.
        dueAmount = ShoppingCart.getInstance().getTotalWithoutTip();

        for (OrderPayment payment : currentPayments) {
          dueAmount = dueAmount.subtract(payment.getAmountBeforeTip());
        }

        //set values to 0 if total is less than 0, and round to the coin rounding level if it is enabled
        if(dueAmount.compareTo(BigDecimal.ZERO) < 0) {
          dueAmount = BigDecimal.ZERO;
        }
        else if (menu.getTenderTypes().getCash().getCoinRoundingType() != CoinRoundingType.NONE) {
          dueAmount = MathUtils.getCoinRoundedAmount(dueAmount, menu.getTenderTypes().getCash().getCoinRoundingType().getDenomination(), menu.getTenderTypes().getCash().getCoinRoundingMode());
        }
      }
      else if (isCashDiscounted) {
        isAdjusted = true;
        dueAmount = ShoppingCart.getInstance().getCashDiscountedGrandTotalWithCustomFees();
      }

      if (isAdjusted) {
        String text = getString(R.string.btn_cash_with_amount,
          DisplayPriceFormatter.format(dueAmount.add(ShoppingCart.getInstance().getTip()), menu.getCurrency()));
        btnCash.setText(text);

        if(dueAmount.compareTo(BigDecimal.ZERO) == 0) {
          // Set only on the adjusted path, so an unadjusted zero balance leaves it false.
          useCashOnCloseOut = true;
        }
      }
      else {
        btnCash.setText(getString(R.string.btn_cash));
      }
    }

    // When cash is enabled, dueAmount may by now hold the cash-adjusted value. A coin-rounded or
    // clamped zero therefore also shows close-out and hides the cash button.
    if (dueAmount.compareTo(BigDecimal.ZERO) == 0) {
      btnCloseOut.setVisibility(View.VISIBLE);
      btnCash.setVisibility(View.INVISIBLE);
    }
    else {
      btnCloseOut.setVisibility(View.INVISIBLE);

      if (menu.getTenderTypes().getCash().isEnabled()) {
        btnCash.setVisibility(View.VISIBLE);
      }
    }

    // This must stay after the close-out and cash visibility logic, because when Solana Pay is
    // enabled it hides both buttons.
    if (BrandingUtils.isSolanaPayEnabled(this, menu.getName())) {
      btnSolanaPay.setVisibility(View.VISIBLE);
      btnCloseOut.setVisibility(View.INVISIBLE);
      btnCash.setVisibility(View.INVISIBLE);
    }

    
    // The coupon button is enabled only when no payment used sponsor-loaded funds, no coupon is
    // applied yet, and some items are coupon-eligible.
    boolean isLoyaltyAndRewardsOnTab = (ShoppingCart.getInstance().getCouponEligibleItemsTotal().compareTo(BigDecimal.ZERO) > 0);

    if (!hasSponsorLoadedFunds && ShoppingCart.getInstance().getCoupon() == null && isLoyaltyAndRewardsOnTab){
      btnApplyCoupon.setEnabled(true);
    } else {
      btnApplyCoupon.setEnabled(false);
    }

    if(locationGroup != null && locationGroup.isFixedTipEnabled()){
      gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
    }
  }

  /**
   * Shows the dialog for the product at the specified index.
   *
   * @param position The index of the product.
   */
  protected void showProductChangeDialog(int position) {
    // Out-of-range positions in either direction are ignored and no dialog is shown.
    if (position < 0) {
      return;
    }

    if (position >= ShoppingCart.getInstance().getShoppingCartItems().size()) {
      return;
    }

    ModifyShoppingCartItemDialog.newInstance(position).show(getFragmentManager(), "ModifyShoppingCartItemDialog");
  }
}
