package com.garbevia.bestring.activities;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ImageView;

import butterknife.BindView;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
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
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the callbacks of every payment dialog and keeps the in-progress payment state between
 * them.
 */
public class ShoppingCartActivity extends BaseActivity implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener,
        CreditCardEntryDialog.CreditCardEntryDialogListener, TipDialog.TipDialogListener,
        CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener, PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener,
        GratuityDialog.GratuityDialogListener, ReceiptOptionsDialog.ReceiptOptionsDialogListener,
        EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener, SFTQRCodeDialog.SFTQRCodeDialogListener,
        ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener, RoundUpDonationDialog.RoundUpDonationDialogListener {

    protected boolean clearCreditCardViews;
    protected boolean processing;
    protected TenderType currentFlow;
    /**
     * Order and payment being built for the current attempt; they are added to the order only when
     * it is processed.
     */
    protected Order tempOrder;
    protected OrderPayment tempPayment;
    protected Menu menu;
    protected LocationGroup locationGroup;
    protected BigDecimal userTip;
    /**
     * Payments already accepted for this cart when it is split across several tenders.
     */
    protected ArrayList<OrderPayment> currentPayments;

    private boolean isGiftCard;

    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    private List<ItemTokenPromotion> allActiveItemTokenPromotions = new ArrayList<>();
    private boolean onUsageSLFPromotionUsed;
    private boolean roundUpDonationEnabled = false;
    private boolean roundUpDonationDialogShown = false;
    protected RoundUpDonationFlowType currentRoundUpDonationFlowType;

    @BindView(R.id.cc_icon)
    ImageView ccIcon;

    /**
     * Clearing processing on dismiss lets the user start another payment after a card error.
     */
    DialogInterface.OnClickListener ccErrorDialogDismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            processing = false;
        }
    };

    /**
     * Picks the next dialog for the pending payment from currentFlow. Tender types not listed here
     * leave the switch without showing anything, and a null currentFlow throws when switched on.
     */
    protected void continueSecondStepAfterRoundUpDonationDecision() {
        Map<String, Object> customParams = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("continueSecondStep", currentFlow, tempOrder, tempPayment, clearCreditCardViews,
                currentPayments, processing, customParams);
        // A missing location group counts as not forcing signatures off; the menu setting then
        // decides alone.
        int signatureDisabled = 0;
        if (locationGroup != null) {
            signatureDisabled = locationGroup.isForceDisableSignature() ? 1 : 0;
        }
        switch (currentFlow) {
            case OPEN_LOOP:
                PinVerificationDialog.newInstance(((OrderPaymentOpenLoop)tempPayment).getOpenLoopInformation().getPin(),
                        tempPayment.getAmount(), tempOrder.getTip(), tempOrder.getServiceFee()).show(getFragmentManager(), "PinVerificationDialog");
                break;
            case CREDIT_SWIPE:
            case STORED_CREDIT_SWIPE:
                // The location group's force-disable overrides the menu: the payment is attached
                // and the order processed at once, with no signature step.
                if (signatureDisabled > 0 || !menu.getTenderTypes().getCredit().getSwipe().isSignatureEnabled()) {
                    tempOrder.getPayments().add(tempPayment);
                    processOrder(tempOrder);
                } else {
                    SignatureDialog.newInstance(tempPayment.getAmount()).show(getFragmentManager(), "SignatureDialog");
                }
                break;
            case CREDIT_MANUAL:
                if (signatureDisabled > 0 || !menu.getTenderTypes().getCredit().getManual().isSignatureEnabled()){
                    tempOrder.getPayments().add(tempPayment);
                    processOrder(tempOrder);
                } else {
                    SignatureDialog.newInstance(tempPayment.getAmount()).show(getFragmentManager(), "SignatureDialog");
                }
                break;
            case CREDIT_DIP:
                Map<String, Object> paymentFlowLog = new HashMap<>();
                paymentFlowLog.put("isCashlessEnabled", menu.getTenderTypes() != null ? menu.getTenderTypes().isCashlessEnabled() : "EMPTY");
                paymentFlowLog.put("swipeEnabled", menu.getTenderTypes() != null && menu.getTenderTypes().getCredit() != null && menu.getTenderTypes().getCredit().getSwipe() != null ?
                        menu.getTenderTypes().getCredit().getSwipe().isEnabled() : "EMPTY");
                paymentFlowLog.put("isLocallyEnabled", menu.getTenderTypes() != null && menu.getTenderTypes().getCredit() != null && menu.getTenderTypes().getCredit().getChip() != null ?
                        menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) : "EMPTY");
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_open_in_shopping", paymentFlowLog);
                EMVDialog emvDialog = EMVDialog.newInstance(menu.getTenderTypes().getCredit().getSwipe().isEnabled(), menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this),
                        tempOrder.getTip(), tempPayment, currentPayments, EMVDialog.FlowType.NORMAL);
                // Both branches show the same dialog; cashless being enabled only adds the extra
                // log event.
                if (menu.getTenderTypes().isCashlessEnabled()) {
                    Map<String, Object> rfidOptions = new HashMap<>();
                    rfidOptions.put("swipeEnabled", menu.getTenderTypes().getCredit().getSwipe().isEnabled());
                    FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_stopRfidReader", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, rfidOptions);
                    emvDialog.show(getFragmentManager(), "EMVDialog");
                } else {
                    emvDialog.show(getFragmentManager(), "EMVDialog");
                }
                break;
            case SPONSOR_LOADED_FUNDS:
                // Cashless tag flows pass the order grand total to the PIN dialog, while the open
                // loop flow passes the pending payment amount.
                PinVerificationDialog.newInstance(((OrderPaymentSponsorLoadedFunds)tempPayment).getCashlessTag().getPin(),
                        tempOrder.getGrandTotal(), tempOrder.getTip(), tempOrder.getServiceFee()).show(getFragmentManager(), "PinVerificationDialog");
                break;
            case PATRON_LOADED_FUNDS:
                PinVerificationDialog.newInstance(((OrderPaymentPatronLoadedFunds)tempPayment).getCashlessTag().getPin(),
                        tempOrder.getGrandTotal(), tempOrder.getTip(), tempOrder.getServiceFee()).show(getFragmentManager(), "PinVerificationDialog");
                break;
        }
    }

    /**
     * Card types other than these four leave the current icon unchanged.
     */
    protected void setCreditCardIcon(CreditCardType creditCardType) {
        switch (creditCardType) {
            case AMERICAN_EXPRESS:
                ccIcon.setImageResource(R.drawable.ic_amex);
                break;
            case DISCOVER:
                ccIcon.setImageResource(R.drawable.ic_discover);
                break;
            case MASTER_CARD:
                ccIcon.setImageResource(R.drawable.ic_mastercard);
                break;
            case VISA:
                ccIcon.setImageResource(R.drawable.ic_visa);
                break;
        }
    }

    /**
     * The result is always upper case. With the preference on, the byte order of the id is
     * reversed first; with it off, a null id returns null.
     */
    protected String reverseUid(String id) {
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        boolean reverseFlag = sharedPref.getBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", false);

        if(reverseFlag) {
            return ByteUtils.reverseByteString(id).toUpperCase();
        } else {
            return id != null ? id.toUpperCase() : null;
        }
    }

    /**
     * Returns the grand total with tip minus every recorded payment, rounded half up to two
     * places; for example 20.00 minus 7.505 gives 12.50. With no payments the total is returned
     * unrounded, and overpayment yields a negative value.
     */
    protected BigDecimal getRemainingBalance() {
        if (currentPayments.size() > 0) {
            BigDecimal remainingBalance = ShoppingCart.getInstance().getGrandTotalWithTip();
            for (OrderPayment payment : currentPayments) {
                remainingBalance = remainingBalance.subtract(payment.getAmount());
            }
            return remainingBalance.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            return ShoppingCart.getInstance().getGrandTotalWithTip();
        }
    }

    /**
     * Does nothing unless the tab holds EMV payment data. A stored card marked declined stops the
     * flow with an error dialog, whose dismissal clears processing.
     */
    protected void processStoredCreditCard(boolean continueSecondStep) {
        Map<String, Object> customParams = new HashMap<>();
        currentFlow = TenderType.CREDIT_SWIPE;
        ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_SWIPE);
        FirebaseLogUtils.getInstance().logEvent("processStoredCreditCard", currentFlow, tempOrder, tempPayment, clearCreditCardViews,
                currentPayments, processing, customParams);
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
            EmvSwipeData emvPayment = ShoppingCart.getInstance().getTab().getEmvPayment();
            final CreditCard storedCreditCardData = CreditCardUtils.findCreditCard(this,
                    sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), emvPayment);
            tempPayment = new OrderPaymentAnywhereCommerce();
            ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
            if (storedCreditCardData != null && storedCreditCardData.getStatus() == CreditCardStatus.DECLINED) {
                DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
            } else {
                try {
                    ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_SWIPE);
                    tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
                    // Logs the first custom fee name, or null when the order has none.
                    customParams.put("customFeeName", tempOrder.getCustomFees().size() > 0 ? ((AppliedCustomFee) tempOrder.getCustomFees().get(0)).getName() : null);
                    FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_8", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customParams);
                    setupOnUsageSLFPromotions(null, null, storedCreditCardData, null);
                    SponsorLoadedFundsPromotion onUsageSLFPromotion = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc);
                    // The promotion is applied only once per payment set and only when it accepts
                    // credit cards; it is applied before the amounts below are copied from
                    // tempOrder.
                    if (onUsageSLFPromotion != null && !onUsageSLFPromotionUsed && onUsageSLFPromotion.getPaymentTypes().contains(PromotionPaymentType.Credit_Card)) {
                        applyOnUsageSLFPromotion(null);
                    }
                    // Card info on the tab takes precedence over its EMV data, replacing the
                    // payment built above.
                    if (ShoppingCart.getInstance().getTab().getCreditCardInfo() != null) {
                        tempPayment = new OrderPaymentCreditCard();
                        ((OrderPaymentCreditCard)tempPayment).setCreditCardInfo(ShoppingCart.getInstance().getTab().getCreditCardInfo());
                    } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
                        tempPayment = new OrderPaymentAnywhereCommerce();
                        ((OrderPaymentAnywhereCommerce)tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
                    }
                    tempPayment.setType(TenderType.CREDIT_SWIPE);
                    tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
                    tempPayment.setTip(tempOrder.getTip());
                    tempPayment.setAmount(tempOrder.getRemainingBalance());
                    tempPayment.setEmail(storedCreditCardData != null ? storedCreditCardData.getEmail() : null);
                    tempPayment.setSponsorLoadedFundsPromotion(onUsageSLFPromotion);

                    currentFlow = TenderType.CREDIT_SWIPE;
                    isGiftCard = false;

                    // Runs after amount and tip are set on the payment, so the surcharge is
                    // calculated on those values.
                    if (menu.getTenderTypes().getCredit().isSurchargeEnabled()) {
                        tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
                        CreditCardUtils.calculateSurcharge(tempPayment);
                    }
                    // The tip dialog is offered only with a known location group, fixed tip off
                    // and tips enabled in the menu; otherwise receipt options are shown.
                    if (continueSecondStep) {
                        continueSecondStep();
                    } else if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
                        showTipDialog(tempPayment, null, null);
                    } else {
                        ReceiptOptionsDialog dialog = ReceiptOptionsDialog.newInstance(tempPayment);
                        dialog.show(getFragmentManager(), "ReceiptOptionsDialog");
                    }
                } catch (DataIntegrityException e) {
                    DialogHelper.showDataIntegrityErrorDialog(this);
                }
            }
        }
    }

    /**
     * Also clears round-up donation state, since both flags are passed as false.
     */
    protected void resetPayments() {
        resetPayments(false, false);
    }

    /**
     * Clears recorded payments and promotion matches so a new payment attempt starts from the full
     * balance.
     */
    protected void resetPayments(boolean roundUpDonationEnabled, boolean updateRoundUpEnabled) {
        if (!currentPayments.isEmpty()) {
            currentPayments.clear();
        }
        onUsageSLFPromotionUsed = false;
        matchedOnUsageSLFPromotionsSortedByAmountDesc.clear();
        allOnUsageSLFPromotionsSortedByAmountDesc.clear();
        updateRoundUpDonationData(roundUpDonationEnabled, updateRoundUpEnabled);

        // Item token promotions are kept when the first one is matched and dropped otherwise; only
        // the first entry is checked.
        if (!allActiveItemTokenPromotions.isEmpty() && !allActiveItemTokenPromotions.get(0).isMatched()) {
            allActiveItemTokenPromotions.clear();
        }
        updateTotalViews();
        Map<String, Object> customParams = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("resetPaymentsFinished", currentFlow, tempOrder, tempPayment, clearCreditCardViews,
                currentPayments, processing, customParams);
    }

    /**
     * Each enabled call adds the donation on top of the order's current totals rather than a fresh
     * base, so calling it twice with true adds the donation twice. Turning it off only zeroes the
     * donation total and leaves the grand and order totals as they are.
     */
    protected void updateRoundUpDonationData(boolean roundUpDonationEnabledToTransfer, boolean roundUpDonationDialogShownToTransfer) {
        roundUpDonationEnabled = roundUpDonationEnabledToTransfer;
        roundUpDonationDialogShown = roundUpDonationDialogShownToTransfer;
        // When the dialog has not been shown, the flow type and user tip are cleared before the
        // donation is calculated, so the donation is then computed with a null user tip.
        if (!roundUpDonationDialogShownToTransfer) {
            currentRoundUpDonationFlowType = null;
            userTip = null;
        }
        ShoppingCart.getInstance().setRoundUpDonationEnabled(roundUpDonationEnabledToTransfer);
        BigDecimal roundUpDonationInCents = ShoppingCart.getInstance().calculateRoundUpDonation(tempOrder, userTip);
        if (tempOrder != null) {
            tempOrder.setRoundUpDonationEnabled(roundUpDonationEnabledToTransfer);
            if (roundUpDonationEnabledToTransfer) {
                tempOrder.setRoundUpDonationTotal(roundUpDonationInCents);
                tempOrder.setGrandTotal(tempOrder.getGrandTotal().add(roundUpDonationInCents));
                tempOrder.setGrandTotalBeforeVariableCharges(tempOrder.getGrandTotalBeforeVariableCharges().add(roundUpDonationInCents));
                tempOrder.setOrderTotal(tempOrder.getOrderTotal().add(roundUpDonationInCents));
            } else {
                tempOrder.setRoundUpDonationTotal(BigDecimal.ZERO);
            }
        }
        if (tempPayment != null && roundUpDonationEnabledToTransfer) {
            // The donation is added to the pending payment only if no earlier payment already carries it
            boolean donationAdded = false;
            for(OrderPayment payment : currentPayments) {
                if (payment.getRoundUpDonationAmount().compareTo(BigDecimal.ZERO) > 0) {
                    donationAdded = true;
                }
            }
            if (!donationAdded) {
                // The amount and the amount before tip both grow by the donation, so the tip
                // portion of the payment is unchanged.
                tempPayment.setAmount(tempPayment.getAmount().add(roundUpDonationInCents));
                tempPayment.setAmountBeforeTip(tempPayment.getAmountBeforeTip().add(roundUpDonationInCents));
                tempPayment.setRoundUpDonationAmount(roundUpDonationInCents);
            }
        }
    }

    /**
     * True only when a recorded sponsor funds payment has the same uid, compared case-sensitively,
     * and the same sponsor id.
     */
    private boolean checkSponsorLoadedFundsInUse(final String uid, final long sponsorId) {
        boolean result = false;
        if (currentPayments.size() > 0) {
            for (OrderPayment payment : currentPayments) {
                if (payment instanceof OrderPaymentSponsorLoadedFunds &&
                        ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getUid().equals(uid) &&
                        ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorId() == sponsorId) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
