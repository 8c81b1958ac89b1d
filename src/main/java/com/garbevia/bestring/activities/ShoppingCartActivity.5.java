package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.SponsorLoadedFundsDao;
import com.garbevia.bestring.daos.TabDao;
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
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checkout screen that receives the callbacks of every payment dialog. One payment runs as a chain
 * of dialogs, and the fields below carry its state from one callback to the next.
 */
public class ShoppingCartActivity extends BaseActivity implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener, PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener,
        CreditCardEntryDialog.CreditCardEntryDialogListener, TipDialog.TipDialogListener, CouponDialog.CouponDialogListener,
        SignatureDialog.SignatureDialogListener, PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener, ReceiptOptionsDialog.ReceiptOptionsDialogListener,
        EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener, SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener, RoundUpDonationDialog.RoundUpDonationDialogListener {

    @BindView(R.id.gratuity)
    TextView gratuityView;
    @BindView(R.id.btn_gratuity)
    Button btnGratuity;
    @BindView(R.id.btn_service_fee)
    Button btnServiceFee;
    @BindView(R.id.btn_credit)
    Button btnCredit;
    @BindView(R.id.btn_manual_cc)
    Button btnManualCC;
    @BindView(R.id.btn_apply_coupon)
    Button btnApplyCoupon;
    @BindView(R.id.btn_solana_pay)
    ImageButton btnSolanaPay;

    protected Menu menu;
    protected LocationGroup locationGroup;
    protected BigDecimal userTip;
    /**
     * In-progress payment and order, kept between dialog callbacks and cleared on cancel.
     */
    protected OrderPayment tempPayment;
    protected Order tempOrder;
    /**
     * Tender of the payment in progress, or null when no payment is under way.
     */
    protected TenderType currentFlow;
    /**
     * True while a payment or dialog flow is active. It blocks new tag reads and button flows.
     */
    protected boolean processing;
    protected boolean printEnabled;
    protected boolean clearCreditCardViews;
    protected ArrayList<OrderPayment> currentPayments;

    @Override
    public void onTipPositiveClick(final BigDecimal userTip, boolean printReceiptEnabled) {
        this.userTip = userTip;
        // A zero tip on an order with nothing left to pay skips the payment dialogs and closes out
        // directly. Processing is released first so the close-out is not blocked.
        if (userTip.compareTo(BigDecimal.ZERO) == 0 &&
                ShoppingCart.getInstance().getBalanceWithoutTip() != null && ShoppingCart.getInstance().getBalanceWithoutTip().compareTo(BigDecimal.ZERO) == 0 && ShoppingCart.getInstance().getGrandTotalWithTip().compareTo(BigDecimal.ZERO) == 0) {
            processing = false;
            performCloseOutButtonClickLogic();
            return;
        }

        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onTipPositiveClick", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        this.printEnabled = printReceiptEnabled;
        // No payment is under way, so the tip is stored as cart gratuity and marked as set by the
        // manager.
        if (currentFlow == null) {
            ShoppingCart.getInstance().setGratuity(userTip);
            ShoppingCart.getInstance().setFixedTipDisabledByManager(true);
            updateTotalViews();
        } else if (currentFlow == TenderType.OPEN_LOOP  &&
                tempOrder.getRemainingBalanceWithoutTip().compareTo(BigDecimal.ZERO) == 0 && userTip.compareTo(BigDecimal.ZERO) == 0) {
            processOrder(tempOrder);
        }else
        {
            //split up amount so it does not exceed balance
            if (currentFlow == TenderType.SPONSOR_LOADED_FUNDS) {
                // Split the tip when the sponsor balance cannot cover it. Example: amount 20, tip
                // 5, balance 22 gives amountWithTip 25, which is over 22. The sponsor payment
                // becomes 22 with a tip of 22 - 20 = 2, and the other 3 is charged to open loop.
                final OrderPaymentSponsorLoadedFunds sponsorPayment = (OrderPaymentSponsorLoadedFunds) tempPayment;
                BigDecimal amountWithTip = sponsorPayment.getAmount().add(userTip);
                Long sponsorId = sponsorPayment.getSponsorLoadedFundsInformation().getSponsorId();
                Long cashlessTagId = sponsorPayment.getSponsorLoadedFundsInformation().getCashlessTagId();
                SponsorLoadedFundsDao sponsorLoadedFundsDao = new SponsorLoadedFundsDao(this, FetchType.EAGER);
                SponsorLoadedFunds slf = new SponsorLoadedFunds();
                slf.setCashlessTagId(cashlessTagId);
                SponsorLoadedFunds actualSL = null;
                List<SponsorLoadedFunds> sponsorLoadedFunds = sponsorLoadedFundsDao.findByExample(slf);
                for (SponsorLoadedFunds s : sponsorLoadedFunds) {
                    // Takes the first funds record on this tag whose sponsor matches the payment's
                    // sponsor.
                    if (s.getSponsorId() == sponsorId) {
                        actualSL = s;
                        break;
                    }
                }

                // With no funds record for this tag and sponsor, the tip is not applied to the
                // sponsor payment and the flow continues with it unchanged.
                if( actualSL != null) {
                    if (amountWithTip.compareTo(actualSL.getBalance()) <= 0) {
                        tempPayment.setTip(userTip);
                        tempPayment.setAmount(amountWithTip);
                        tempOrder.setTip(userTip);
                        // The order total always uses the full tip, even when part of that tip is
                        // later charged to open loop.
                        tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(userTip));
                    } else {
                        tempPayment.setAmount(actualSL.getBalance());

                        tempPayment.setTip(tempPayment.getAmount().subtract(tempPayment.getAmountBeforeTip()));

                        // The sponsor payment is added to the order here because tempPayment is
                        // replaced by the open-loop payment below. Only the open-loop payment is
                        // added later.
                        tempOrder.getPayments().add(tempPayment);
                        tempOrder.setTip(userTip);
                        tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(userTip));
                        BigDecimal chargeToOpenLoop = userTip.subtract(tempPayment.getTip());

                        OrderPaymentOpenLoop openLoopPayment = new OrderPaymentOpenLoop();
                        openLoopPayment.setType(TenderType.OPEN_LOOP);
                        openLoopPayment.setAmount(chargeToOpenLoop);
                        // The whole open-loop charge is tip, so amount and tip are equal.
                        openLoopPayment.setTip(chargeToOpenLoop);
                        openLoopPayment.setSurchargePercentage(menu.getTenderTypes().getOpenLoop().getSurchargePercentage());
                        openLoopPayment.getOpenLoopInformation().setCashlessTagId(cashlessTagId);
                        openLoopPayment.getOpenLoopInformation().setPatronCreditCardPaymentProfileId(sponsorPayment.getCashlessTag().getOpenLoop().getPatronPaymentProfileId());
                        openLoopPayment.getOpenLoopInformation().setPin(sponsorPayment.getCashlessTag().getPin());
                        openLoopPayment.getOpenLoopInformation().setUid(sponsorPayment.getCashlessTag().getUid());
                        // Must run after the amount and surcharge percentage are set, since the
                        // surcharge is calculated from them.
                        CreditCardUtils.calculateSurcharge(openLoopPayment);

                        // Switching the flow to OPEN_LOOP sends the next steps down the open-loop
                        // path. After PIN verification that means a signature or
                        // addOpenLoopPaymentAndProcessOrder, not the sponsor branch.
                        tempPayment = openLoopPayment;
                        currentFlow = TenderType.OPEN_LOOP;
                    }
                    continueSecondStep();
                }else
                {
                    continueSecondStep();
                }
            } else if (currentFlow == TenderType.PATRON_LOADED_FUNDS) {
                // Same split as the sponsor case. Here the balance comes from the tag's patron
                // loaded funds, not from a database lookup.
                final OrderPaymentPatronLoadedFunds sponsorPayment = (OrderPaymentPatronLoadedFunds) tempPayment;
                BigDecimal amountWithTip = sponsorPayment.getAmount().add(userTip);
                if (amountWithTip.compareTo(sponsorPayment.getCashlessTag().getClosedLoop().getPatronLoadedFunds().getBalance()) <= 0) {
                    tempPayment.setTip(userTip);
                    tempPayment.setAmount(amountWithTip);
                    tempOrder.setTip(userTip);
                    tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(userTip));
                } else {
                    tempPayment.setAmount(sponsorPayment.getCashlessTag().getClosedLoop().getPatronLoadedFunds().getBalance());

                    tempPayment.setTip(tempPayment.getAmount().subtract(tempPayment.getAmountBeforeTip()));

                    tempOrder.getPayments().add(tempPayment);
                    tempOrder.setTip(userTip);
                    tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(userTip));
                    BigDecimal chargeToOpenLoop = userTip.subtract(tempPayment.getTip());

                    OrderPaymentOpenLoop openLoopPayment = new OrderPaymentOpenLoop();
                    openLoopPayment.setType(TenderType.OPEN_LOOP);
                    openLoopPayment.setAmount(chargeToOpenLoop);
                    openLoopPayment.setTip(chargeToOpenLoop);
                    openLoopPayment.setSurchargePercentage(menu.getTenderTypes().getOpenLoop().getSurchargePercentage());
                    openLoopPayment.getOpenLoopInformation().setCashlessTagId(sponsorPayment.getCashlessTag().getId());
                    openLoopPayment.getOpenLoopInformation().setPatronCreditCardPaymentProfileId(sponsorPayment.getCashlessTag().getOpenLoop().getPatronPaymentProfileId());
                    openLoopPayment.getOpenLoopInformation().setPin(sponsorPayment.getCashlessTag().getPin());
                    openLoopPayment.getOpenLoopInformation().setUid(sponsorPayment.getCashlessTag().getUid());
                    CreditCardUtils.calculateSurcharge(openLoopPayment);

                    tempPayment = openLoopPayment;
                    currentFlow = TenderType.OPEN_LOOP;
                }
                continueSecondStep();
            }else {
                if (tempOrder != null) {
                    tempOrder.setTip(userTip);
                    tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(userTip));
                }
                if (tempPayment != null) {
                    tempPayment.setTip(userTip);
                    // The amount is reset to the pre-surcharge total so calculateSurcharge works
                    // from it rather than from an amount that already carries a surcharge.
                    tempPayment.setAmount(tempPayment.getTotalBeforeSurcharge());
                    CreditCardUtils.calculateSurcharge(tempPayment);
                }
                continueSecondStep();
            }
        }
    }

    /**
     * Cancelling ends the payment: temporary state is dropped, payments reset, and processing
     * released last.
     */
    @Override
    public void onTipCancelled() {

        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onTipCancelled", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        if (clearCreditCardViews) {
            clearCreditCardViews();
            clearCreditCardViews = false;
        }
        currentFlow = null;
        tempOrder = null;
        tempPayment = null;
        btnCredit.setEnabled(true);

        resetPayments();
        processing = false;
    }

    @Override
    public void onPrintedReceiptChosen() {

        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onPrintedReceiptChosen", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        printEnabled = true;
        continueSecondStep();
    }

    @Override
    public void onEmailReceiptChosen(String email) {

        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onEmailReceiptChosen", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        printEnabled = false;
        // Email is stored on the in-progress payment, so tempPayment must be set when this dialog
        // is shown.
        tempPayment.setEmail(email);
        continueSecondStep();
    }

    @Override
    public void onNoReceiptChosen() {
        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onNoReceiptChosen", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        printEnabled = false;
        continueSecondStep();
    }

    @Override
    public void onReceiptCancelled() {
        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onReceiptCancelled", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        if (clearCreditCardViews) {
            clearCreditCardViews();
            clearCreditCardViews = false;
        }
        currentFlow = null;
        tempOrder = null;
        tempPayment = null;
        btnCredit.setEnabled(true);

        resetPayments();

        processing = false;
    }

    @Override
    public void onCouponPositiveClick(DialogFragment dialog, Coupon coupon) {
        ShoppingCart.getInstance().applyCoupon(coupon);
        updateTotalViews();
        updateDisplayItems();
        try {
            // A failed dismissal is only logged so the cart state is still updated.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        processing = false;
    }

    @Override
    public void onCouponNegativeClick() {
        btnApplyCoupon.setEnabled(true);
        processing = false;
    }

    @Override
    public void onSignatureEntered(DialogFragment dialog, String signature) {
        // Attach the signature before adding the payment to the order, then process it.
        tempPayment.setSignature(signature);
        tempOrder.getPayments().add(tempPayment);

        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        processOrder(tempOrder);
    }

    @Override
    public void onSignatureCancelled(DialogFragment dialog) {
        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onSignatureCancelled", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clearCreditCardViews) {
            clearCreditCardViews();
            clearCreditCardViews = false;
        }
        btnManualCC.setEnabled(true);
        btnCredit.setEnabled(true);
        currentFlow = null;
        tempOrder = null;
        tempPayment = null;
        processing = false;
        resetPayments();
    }

    @Override
    public void onPinVerified(DialogFragment dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (currentFlow == TenderType.OPEN_LOOP) {

            // A signature is needed only if the location group does not force it off and open-loop
            // tender has it enabled. A null location group does not force it off.
            boolean locationGroupForcedSignatureDisabled = locationGroup != null && locationGroup.isForceDisableSignature();
            boolean signatureRequired = !locationGroupForcedSignatureDisabled && menu.getTenderTypes().getOpenLoop().isSignatureEnabled();
            if (signatureRequired) {
                // collect signature
                SignatureDialog dialog1 = SignatureDialog.newInstance(tempPayment.getAmount());
                dialog1.show(getFragmentManager(), "SignatureDialog");
            } else {
                addOpenLoopPaymentAndProcessOrder();
            }
        } else if (currentFlow == TenderType.PATRON_LOADED_FUNDS) {
            tempOrder.getPayments().add(tempPayment);
            processOrder(tempOrder);
        } else if (currentFlow == TenderType.SPONSOR_LOADED_FUNDS) {
            // The sponsor flow adds every collected payment, not just tempPayment.
            tempOrder.getPayments().addAll(currentPayments);
            processOrder(tempOrder);
        }
    }

    protected void addOpenLoopPaymentAndProcessOrder() {
        tempOrder.getPayments().add(tempPayment);

        processOrder(tempOrder);
    }

    @Override
    public void onPinVerificationCancelled(DialogFragment dialog) {
        Map<String, Object> m = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onPinVerificationCancelled", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        currentFlow = null;
        tempOrder = null;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        processing = false;
        resetPayments();
    }

    @Override
    public void onServiceFeeChosen(final int rate) {
        // The rate is stored on both the cart and its tab, and the tab is saved so the rate
        // persists.
        ShoppingCart.getInstance().setServiceFeeRate(rate);
        ShoppingCart.getInstance().getTab().setServiceFeeRate(rate);
        (new TabDao(this)).update(ShoppingCart.getInstance().getTab());
        btnServiceFee.setEnabled(true);
        updateTotalViews();
        processing = false;
    }

    @Override
    public void onServiceFeeCancelled() {
        btnServiceFee.setEnabled(true);
        processing = false;
    }

    @Override
    public void onGratuityEntered(final BigDecimal gratuity) {
        // Gratuity is cumulative: each entry adds to the existing amount instead of replacing it.
        ShoppingCart.getInstance().setGratuity(ShoppingCart.getInstance().getGratuity().add(gratuity));

        gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        ShoppingCart.getInstance().getTab().setTips(ShoppingCart.getInstance().getTip());
        (new TabDao(this)).update(ShoppingCart.getInstance().getTab());
        updateTotalViews();
        btnGratuity.setEnabled(true);
        processing = false;
    }

    @Override
    public void onGratuityCancelled() {
        btnGratuity.setEnabled(true);
        processing = false;
    }

    @Override
    public void onEMVOrderApproved(Order order) {
        onOrderApproved(order, null);
    }


    @Override
    public void onEMVCancelled(String source) {
        // Flow state is cleared before the event is logged, so the log records the cleared values.
        processing = false;
        tempOrder = null;
        tempPayment = null;
        btnCredit.setEnabled(true);
        Map<String, Object> m = new HashMap<>();
        m.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
        m.put("isCashlessEnabled", menu.getTenderTypes().isCashlessEnabled());
        m.put("RFIDPeripheral", !RFIDPeripheral.isConnected());
        m.put("isCurrentlyTab", ShoppingCart.getInstance().isCurrentlyTab());
        m.put("source", source);
        FirebaseLogUtils.getInstance().logEvent("onEMVCancelled", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
        resetPayments();
    }

    @Override
    public void onEMVOrderEmpty() {
        // An empty EMV order empties the cart and closes this screen.
        ShoppingCart.getInstance().clear();
        updateDisplayItems();
        finish();
    }

    @Override
    public void onOrderNoteEntered(String note) {
        // An empty note is stored as null so the order carries no blank name.
        if (note.isEmpty()) {
            ShoppingCart.getInstance().setOrderName(null);
        } else {
            ShoppingCart.getInstance().setOrderName(note);
        }
    }

    @Override
    public void onSFTVerificationSuccess() {
        onOrderApproved(tempOrder, null);
    }

    @Override
    public void onSFTDialogCancelled() {
        btnSolanaPay.setEnabled(true);
    }

    // RFID Listener
    private BroadcastReceiver getRfidReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Map<String, Object> m = new HashMap<>();
                FirebaseLogUtils.getInstance().logEvent("getRfidReceiver", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, m);
                // The processing flag drops tag reads while a flow is running. It is cleared by
                // the flow's completion or cancel callbacks, or by the bad-read alert's OK.
                if (!processing) {
                    processing = true;
                    String uidStr = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
                    // A missing UID or one of 4 characters or fewer is treated as a bad read.
                    if (uidStr != null && uidStr.length() > 4) {
                        startCashlessFlow(uidStr, "getRfidReceiver");
                    } else {
                        batchLog(LogType.RFID_SCAN_FAILED, "RFID scan failed");
                        DialogHelper.showOKAlert(ShoppingCartActivity.this, R.string.dlg_msg_bad_tag_read, R.string.dlg_title_bad_tag_read, (dialog, which) -> {
                            processing = false;
                        });
                    }
                }
                // NFC detection is restarted after every broadcast, including reads ignored while
                // processing.
                FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startNFCDetection9");
                FCSDeviceManager.getEmvSwipeReader().startNFCDetection();
            }
        };
    }
}
