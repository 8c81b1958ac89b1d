package com.garbevia.bestring.activities;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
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
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import com.garbevia.tools.devices.DeviceNFCReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Cart screen that starts every payment flow and acts as the listener for all the dialogs those
 * flows open. The processing flag keeps a second flow from starting while one is still open.
 */
public class ShoppingCartActivity extends BaseActivity implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener, PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener, CreditCardEntryDialog.CreditCardEntryDialogListener, TipDialog.TipDialogListener, CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener, PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener, ReceiptOptionsDialog.ReceiptOptionsDialogListener, EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener, SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener, RoundUpDonationDialog.RoundUpDonationDialogListener {
    private static final String TAG;

    ////////////////////////////////////////////////////
    //  Views.

    @BindView(R.id.summary_details_layout)
    TableLayout summaryDetailsLayout;

    @BindView(R.id.btn_apply_coupon)
    Button btnApplyCoupon;

    @BindView(R.id.btn_cash)
    Button btnCash;

    ////////////////////////////////////////////////////
    //  Members.

    protected boolean clearCreditCardViews;

    /**
     * Tender type of the flow in progress. The fixed tip path sets it to null.
     */
    protected TenderType currentFlow;

    /**
     * Payments collected before close out. When the list is not empty, close out attaches all of
     * them to one generated order.
     */
    protected ArrayList<OrderPayment> currentPayments;

    protected RoundUpDonationFlowType currentRoundUpDonationFlowType;

    protected boolean expanded;

    protected boolean isItemTokenEnoughPay;

    protected LocationGroup locationGroup;

    protected Menu menu;

    /**
     * Set to true when a flow starts and checked first by the click handlers. The cash
     * confirmation cancel and the empty coupon list set it back to false here.
     */
    protected boolean processing;

    protected Order tempOrder;

    protected OrderPayment tempPayment;

    protected boolean useCashOnCloseOut;

    /**
     * Both promotion lists start empty, so a promotion can be looked up before they are ever
     * filled. The fixed tip path does this.
     */
    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

    ////////////////////////////////////////////////////
    //  Activity method overrides.

    @Override
    protected void onNewIntent(Intent intent) {
        // The same map is reused for the end event, so that event holds the values seen at entry
        // plus the uid.
        Map<String, Object> logProperties = new HashMap<>();
        logProperties.put("isFinishing", isFinishing());
        logProperties.put("processing", processing);
        FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivityOnNewIntentBegin", logProperties);

        super.onNewIntent(intent);
        String uid = "";
        // A tap while finishing or during another flow is ignored, and uid stays empty in the end
        // event. The flag is set before reading the tag so a second tap is dropped.
        if (!isFinishing() && !processing) {
            processing = true;
            uid = DeviceNFCReader.handleIntent(intent);
            startCashlessFlow(uid, "onNewIntent");
        }

        logProperties.put("uid", uid);
        FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivityOnNewIntentEnd", logProperties);
    }

    @Override
    public void onBackPressed() {
        // An applied coupon is removed on leaving the cart and the removal is confirmed to the user.
        if (ShoppingCart.getInstance().getCoupon() != null) {
            ShoppingCart.getInstance().removeCoupon();
            if (ShoppingCart.getInstance().isCurrentlyTab()) {
                ShoppingCart.getInstance().clear();
            }

            updateDisplayItems();

            DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed, R.string.dlg_title_coupon_removed, (dialogInterface, which) -> finish());
        } else {

            if (ShoppingCart.getInstance().isCurrentlyTab()) {
                ShoppingCart.getInstance().clear();
                updateDisplayItems();
            }

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity was successful.
        if (resultCode == RESULT_OK) {
            // Request code 2 comes from the barcode scanner started in onScanBarcodeClick.
            if (requestCode == 2) {
                String uid = data.getStringExtra("com.garbevia.bestring.extra.BARCODE_RAW_VALUE");
                startCashlessFlow(uid, "onActivityResult");
            } else if (requestCode == 3) {
                // A missing extra gives product id 0. The lookup then finds no product and nothing
                // changes.
                long productId = data.getLongExtra("com.garbevia.bestring.extra.PRODUCT_ID", 0);
                DisplayProduct product = (DisplayProduct) ShoppingCart.getInstance().getMenu().getProductMap().get(productId);
                int position = data.getIntExtra("com.garbevia.bestring.extra.PRODUCT_POSITION", -1);
                int quantity = data.getIntExtra("com.garbevia.bestring.extra.PRODUCT_QUANTITY", 0);
                if (product != null) {
                    ShoppingCartItem shoppingCartItem = (ShoppingCartItem) ShoppingCart.getInstance().getShoppingCartItems().get(position);
                    shoppingCartItem.setQuantity(quantity);
                    updateComboSelections(product, shoppingCartItem, position);
                }
            } else if (requestCode == 4) {
                ArrayList modifiers = data.getParcelableArrayListExtra("com.garbevia.bestring.extra.SELECTED_MODIFIERS");
                int position = data.getIntExtra("com.garbevia.bestring.extra.PRODUCT_POSITION", -1);
                // Modifiers are applied only when the list is present and the position is 0 or
                // more. The default of -1 means the position extra was missing.
                if (modifiers != null && position >= 0) {
                    onModifiersAccepted(modifiers, position);
                } else {
                    Log.wtf(TAG, "Modifier screen sending wrong data back");
                }
            } else {
                // Any other successful result completes the payment flow.
                onPaymentCompleteDialogDismiss();
            }
        }
    }

    ////////////////////////////////////////////////////
    //  Onclick listeners.

    @OnClick(R.id.btn_expand_collapse)
    void onExpandOrderDetailsCLick(View b) {
        // Flips the arrow between 0 and 180 degrees. The expanded flag separately tracks whether
        // the summary is shown, starting hidden.
        float rotation = b.getRotation() == 180 ? 0 : 180;
        b.animate().rotation(rotation)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        if (expanded) {
            summaryDetailsLayout.setVisibility(View.GONE);
        } else {
            summaryDetailsLayout.setVisibility(View.VISIBLE);
        }
        expanded = !expanded;
    }

    @OnClick(R.id.btn_cash)
    void onCashClick(View view) {
        System.out.println("onCashClick");
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            currentRoundUpDonationFlowType = RoundUpDonationFlowType.CASH;

            // if it returns true, stop the flow and continue later after a RoundUpDonationDialog decision.
            if (checkAndShowRoundUpDonation(BigDecimal.ZERO)) {
                return;
            }

            continueCashFlowAfterRoundUpDonationDecision();
        }
    }

    void continueCashFlowAfterRoundUpDonationDecision() {
        if (ShoppingCart.getInstance().isCurrentlyTab()) {
            // Ask for confirmation before paying the tab with cash; the message depends on whether a card is attached.
            DialogHelper.showOKCancelAlert(this,
                    ShoppingCart.getInstance().getTab().getCreditCardInfo() == null && ShoppingCart.getInstance().getTab().getEmvPayment() == null ? R.string.dialog_cash_confirmation_message_no_cc : R.string.dialog_cash_confirmation_message,
                    0,
                    (dialog, which) -> processCashCalculator(),
                    (dialog, which) -> {
                        // Cancelling undoes everything onCashClick locked: the flag, the cash
                        // button and the collected payments.
                        processing = false;
                        btnCash.setEnabled(true);
                        resetPayments();
                    }
            );
        } else {
            // Not a tab, so show the cash calculator right away.
            processCashCalculator();
        }
    }

    @OnClick(R.id.btn_close_out)
    void onCloseOutClick(View view) {
        performCloseOutButtonClickLogic();
    }

    void performCloseOutButtonClickLogic() {
        if (!processing) {
            processing = true;

            try {
                // Cash close out uses the order and payment that populateCashOrderAndPayment fills
                // into tempOrder and tempPayment.
                if (useCashOnCloseOut) {
                    // Cash close out: build the cash order and payment and process them.
                    populateCashOrderAndPayment();
                    tempOrder.getPayments().add(tempPayment);
                    processOrder(tempOrder);
                } else if (currentPayments.size() > 0) {
                    // Generate the order and apply all the payments collected so far to it.
                    Order order = ShoppingCart.getInstance().generateOrder(this);
                    order.getPayments().addAll(currentPayments);
                    processOrder(order);
                } else {
                    // When item tokens cover the order, the tender type is set on the cart before
                    // the order is generated from it.
                    if (isItemTokenEnoughPay) {
                        ShoppingCart.getInstance().setTenderType(TenderType.NO_PAYMENT_NEEDED);
                    }
                    processOrder(ShoppingCart.getInstance().generateOrder(this));
                }
            } catch (DataIntegrityException die) {
                DialogHelper.showDataIntegrityErrorDialog(this);
            }
        }
    }

    @OnClick(R.id.btn_barcode)
    void onScanBarcodeClick() {
        startActivityForResult(new Intent(this, QRCodeScannerActivity.class), 2);
    }

    @OnClick(R.id.btn_manually_enter_cc)
    void onManualCCEntryClick(View view) {
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            currentRoundUpDonationFlowType = RoundUpDonationFlowType.CREDIT_CARD_MANUAL;
            CreditCardEntryDialog.newInstance().show(getFragmentManager(), "CreditCardEntryDialog");
        }
    }

    @OnClick(R.id.btn_apply_coupon)
    void onApplyCouponClick(View view) {
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            ArrayList<Coupon> allowedCoupons = getAllowedCoupons();
            if (allowedCoupons.isEmpty()) {
                String msg = getString(R.string.err_no_coupons_available);
                SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
                // The span covers the whole message. With true, 30 is read as dip rather than
                // pixels.
                ssb.setSpan(new AbsoluteSizeSpan(30, true), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Toast toast = Toast.makeText(this, ssb, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // No coupon dialog opens, so the lock taken above is released here.
                processing = false;
                btnApplyCoupon.setEnabled(true);
            } else {
                CouponDialog.newInstance(allowedCoupons).show(getFragmentManager(), "CouponDialog");
            }
        }
    }

    @OnClick(R.id.btn_service_fee)
    void onServiceFeeClick(View view) {
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            ServiceFeeDialog.newInstance(ShoppingCart.getInstance().getServiceFeeRate()).show(getFragmentManager(), "ServiceFeeDialog");
        }
    }

    @OnClick(R.id.btn_gratuity)
    void onGratuityClick(View view) {
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            GratuityDialog.newInstance(menu.getTipSettings()).show(getFragmentManager(), "GratuityDialog");
        }
    }

    @OnClick(R.id.btn_print_tab_summary)
    void onPrintTabSummaryClick() {
        // Not guarded by processing. Each retry from the printer error dialog runs this method
        // again and generates a fresh order.
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_printing_receipts));
        try {
            Order order = ShoppingCart.getInstance().generateOrder(getApplicationContext());
            Map<String, Object> logProperties = new HashMap<>();
            // Null when the order has no custom fees. Otherwise it is the name of the first one.
            logProperties.put("customFeeName", order.getCustomFees().size() > 0 ? ((AppliedCustomFee) order.getCustomFees().get(0)).getName() : null);
            FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_6", currentFlow, order, tempPayment, clearCreditCardViews, currentPayments, processing, logProperties);
            // The summary is stamped with the print time, not the order's earlier time.
            order.setTimestamp(Calendar.getInstance().getTimeInMillis());
            // Results are observed on the main thread because the handlers dismiss and show
            // dialogs.
            ReceiptPrinterManager.printTabSummary(this, order, menu.getReceiptOptions())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(printJobResult -> {
                        // Each exit dismisses the progress dialog inside its own try. A failing
                        // dismiss then cannot stop the error dialog after it.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (printJobResult.getType() != PrintingJobResult.SUCCESS) {
                            DialogHelper.showPrinterErrorDialog(this, printJobResult, (dialogInterface, i) -> onPrintTabSummaryClick(), null);
                        }
                    }, throwable -> {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DialogHelper.showPrinterErrorDialog(this, new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, throwable.getMessage()), (dialogInterface, i) -> onPrintTabSummaryClick(), null);
                        Log.e(TAG, "Unable to print", throwable);
                    });
        } catch (DataIntegrityException die) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DialogHelper.showDataIntegrityErrorDialog(this);
        }
    }

    @OnClick(R.id.btn_credit)
    void onCreditClick(View view) {
        // Logging is wrapped so any exception while collecting diagnostics cannot block the
        // payment below. The tab checks short-circuit, so getTab is called only for a tab.
        try {
            Map<String, Object> logProperties = new HashMap<>();
            logProperties.put("isLocallyEnabled", menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this));
            logProperties.put("swipe_enabled", menu.getTenderTypes().getCredit().getSwipe().isEnabled());
            logProperties.put("isCurrentlyTab", ShoppingCart.getInstance().isCurrentlyTab());
            logProperties.put("EmvPaymentNotNull", ShoppingCart.getInstance().isCurrentlyTab() && ShoppingCart.getInstance().getTab().getEmvPayment() != null);
            logProperties.put("CreditCardInfoNotNull", ShoppingCart.getInstance().isCurrentlyTab() && ShoppingCart.getInstance().getTab().getCreditCardInfo() != null);
            logProperties.put("isInternetConnected", isInternetConnected());
            logProperties.put("processing", processing);
            FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_onCreditClick", logProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!processing) {
            processing = true;
            view.setEnabled(false);

            currentRoundUpDonationFlowType = RoundUpDonationFlowType.CREDIT_CARD;

            // With neither chip nor swipe enabled, the stored card flow is used.
            if (!menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && !menu.getTenderTypes().getCredit().getSwipe().isEnabled()) {
                // Neither chip nor swipe is enabled here, so use the stored credit card flow.
                processStoredCreditCard(false);

            } else if (ShoppingCart.getInstance().isCurrentlyTab() && (ShoppingCart.getInstance().getTab().getEmvPayment() != null || ShoppingCart.getInstance().getTab().getCreditCardInfo() != null)) {
                // The tab already has a card stored with it, so use the stored credit card flow.
                processStoredCreditCard(false);

            } else {
                // There is a credit card reader and no card associated with this payment so lets dip.
                try {
                    currentFlow = TenderType.CREDIT_DIP;
                    // The cart's tender type is set before the order is generated from it.
                    ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_DIP);
                    tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
                    Map<String, Object> logProperties = new HashMap<>();
                    logProperties.put("customFeeName", tempOrder.getCustomFees().size() > 0 ? ((AppliedCustomFee) tempOrder.getCustomFees().get(0)).getName() : null);
                    FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_5", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logProperties);
                    // Earlier split payments are attached so the remaining balance excludes what
                    // is already paid. For example, a 30.00 total with 10.00 paid leaves 20.00.
                    tempOrder.setPayments(currentPayments);

                    tempPayment = new OrderPaymentAnywhereCommerce();
                    tempPayment.setTip(ShoppingCart.getInstance().getTip());
                    // The amount before tip is the balance without tip. The amount is the full
                    // remaining balance.
                    tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
                    tempPayment.setAmount(tempOrder.getRemainingBalance());
                    tempPayment.setType(TenderType.CREDIT_DIP);

                    if (menu.getTenderTypes().getCredit().isSurchargeEnabled()) {
                        // The percentage is set on the payment before the surcharge is calculated
                        // for it.
                        tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
                        CreditCardUtils.calculateSurcharge(tempPayment);
                    }

                    // The tip dialog opens only with a location group, fixed tip off and tipping
                    // enabled. Otherwise the flow goes straight to receipt options. The on-usage
                    // promotions are set up first so the one to display is chosen from current
                    // data.
                    if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
                        setupOnUsageSLFPromotions(null, null, null, null);
                        tempPayment.setSponsorLoadedFundsPromotion(PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc));
                        showTipDialog(tempPayment, null, null);
                    } else {
                        ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
                    }
                } catch (DataIntegrityException die) {
                    DialogHelper.showDataIntegrityErrorDialog(this);
                }
            }
        }
    }

    @OnClick(R.id.btn_fixed_tip)
    void onFixedTipClick() {
        // Fixed tip is ignored unless the location group enables it. The manager code must be
        // entered before the tip dialog opens.
        if (locationGroup != null && locationGroup.isFixedTipEnabled()) {
            AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(), R.string.dlg_title_manager_code, getString(R.string.manager_code), dialogFragment -> {
                currentFlow = null;
                OrderPayment payment = new OrderPayment();
                // This payment covers the whole cart, tip included, not a remaining balance.
                payment.setAmount(ShoppingCart.getInstance().getGrandTotalWithTip());
                payment.setTip(ShoppingCart.getInstance().getTip());
                payment.setAmountBeforeTip(ShoppingCart.getInstance().getTotalWithoutTip());
                SponsorLoadedFundsPromotion onUsagePromotionsToDisplay = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc);
                ItemTokenPromotion bestMatchedItemTokenPromotion = getBestMatchedItemTokenPromotion();
                TipDialog.newInstance(menu.getTipSettings(), payment, null, onUsagePromotionsToDisplay, bestMatchedItemTokenPromotion,true).show(getFragmentManager(), "TipDialog");
            }).show(getFragmentManager(), "AdminCodeEntryDialog");
        }
    }

    @OnClick({R.id.btn_dining_preference, R.id.btn_dining_preference_icon})
    protected void onDiningPreferenceClick() {
        changeDiningPreference();
    }

    @OnClick({R.id.btn_order_note, R.id.btn_order_note_icon})
    protected void onOrderNoteClick() {
        OrderNoteDialog.newInstance(ShoppingCart.getInstance().getOrderNote()).show(getFragmentManager(), "OrderNoteDialog");
    }

    @OnClick(R.id.btn_solana_pay)
    protected void onSolanaPayClick(View view) {
        // Unlike the other payment buttons, this one does not check or set processing. Disabling
        // the view is the only guard.
        view.setEnabled(false);
        try {
            currentFlow = TenderType.SOLANA_PAY_TOKEN;
            tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
            // The order is sent without a tip: tip is 0 and the grand total equals the total
            // without tip.
            tempOrder.setTip(BigDecimal.ZERO);
            tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip());
            processOrder(tempOrder);

        } catch (DataIntegrityException die) {
            DialogHelper.showDataIntegrityErrorDialog(this);
        }
    }
}
