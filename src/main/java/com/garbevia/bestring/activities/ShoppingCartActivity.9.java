package com.garbevia.bestring.activities;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.PromotionApplication;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShoppingCartActivity extends BaseActivity implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener, CreditCardEntryDialog.CreditCardEntryDialogListener,
        TipDialog.TipDialogListener, CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener,
        PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener,
        ReceiptOptionsDialog.ReceiptOptionsDialogListener, EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener,
        OrderNoteDialog.OrderNoteDialogListener, SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
        RoundUpDonationDialog.RoundUpDonationDialogListener {

    @BindView(R.id.cc_number)
    TextView ccNumberView;

    @BindView(R.id.cc_name)
    TextView ccNameView;

    @BindView(R.id.cc_expiration)
    TextView ccExpirationView;

    @BindView(R.id.cc_icon)
    ImageView ccIcon;

    @BindView(R.id.btn_cash)
    Button btnCash;

    @BindView(R.id.btn_credit)
    Button btnCredit;

    protected LocationGroup locationGroup;

    protected Menu menu;

    /**
     * The order and payment being built for the payment in progress. Failure paths null them.
     */
    protected Order tempOrder;
    protected OrderPayment tempPayment;

    /**
     * Payments already taken for the current cart. On-usage promotion payments are added here too.
     */
    protected ArrayList<OrderPayment> currentPayments;

    protected BigDecimal userTip;

    protected boolean clearCreditCardViews;

    /**
     * Set while a payment flow runs. Every end path here clears it, directly or when a dialog is
     * dismissed.
     */
    protected boolean processing;

    protected TenderType currentFlow;

    protected RoundUpDonationFlowType currentRoundUpDonationFlowType;

    // on-usage SLF promotions matched for the current payment
    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

    // all on-usage SLF promotions, used to pick the promotion to display
    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

    /**
     * Once set, on-usage promotions are not applied again by the open loop step.
     */
    private boolean onUsageSLFPromotionUsed;

    private void applyOnUsageSLFPromotion(CashlessTag cashlessTag) {

        // nothing to apply if no promotion was matched
        if (matchedOnUsageSLFPromotionsSortedByAmountDesc.isEmpty()) {
            return;
        }

        // The spend that on-usage promotions can cover is the cart balance without tip, including
        // custom fees, less every payment that is not itself an on-usage promotion payment. For
        // example, a 50.00 balance with a 20.00 patron loaded funds payment leaves 30.00.
        BigDecimal totalSpent = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();
        for (OrderPayment orderPayment : currentPayments) {
            if (orderPayment.getSponsorLoadedFundsPromotion() == null || orderPayment.getSponsorLoadedFundsPromotion().getTriggerType() != PromotionTriggerType.ON_USAGE) {
                totalSpent = totalSpent.subtract(orderPayment.getAmountBeforeTip());
            }
        }

        // Prepare shopping cart map for calculateBestPromotionCombination() - promotions are matched in later step
        Map<Long, Integer> catalogIdToAvailableQuantityMap = new HashMap<>();
        Map<Long, BigDecimal> catalogIdToDisplayPriceMap = new HashMap<>();
        Map<Long, ShoppingCartItem> catalogIdToShoppingCartItemMap = new HashMap<>();
        // Collects the catalog ids of every matched promotion so that cart items outside them are
        // left out of the maps.
        Set<Long> catalogProductIdInPromotions = new HashSet<>();

        for (SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion : matchedOnUsageSLFPromotionsSortedByAmountDesc) {
            catalogProductIdInPromotions.addAll(sponsorLoadedFundsPromotion.getProductCatalogIds());
        }

        for (ShoppingCartItem shoppingCartItem : ShoppingCart.getInstance().getShoppingCartItems()) {
            // cart item with no product
            if (shoppingCartItem.getProduct() == null) {
                continue;
            }

            // skip items not at regular price
            if (shoppingCartItem.getStatus() != ProductStatus.REGULAR_PRICE) {
                continue;
            }

            // filter products not in promotions
            Long cartItemCatalogId = shoppingCartItem.getProduct().getProductCatalogId();
            if (!catalogProductIdInPromotions.contains(cartItemCatalogId)) {
                continue;
            }

            // If two cart items share a catalog id, the later item replaces the earlier one in all
            // three maps.
            catalogIdToAvailableQuantityMap.put(cartItemCatalogId, shoppingCartItem.getQuantity());
            catalogIdToDisplayPriceMap.put(cartItemCatalogId, shoppingCartItem.getProduct().getDisplayPrice());
            catalogIdToShoppingCartItemMap.put(cartItemCatalogId, shoppingCartItem);
        }

        List<PromotionApplication> promotionApplications = PromotionApplicationUtils.calculateBestPromotionCombination(matchedOnUsageSLFPromotionsSortedByAmountDesc,
                catalogIdToAvailableQuantityMap, catalogIdToDisplayPriceMap, catalogIdToShoppingCartItemMap);

        // check if shopping cart price matches each promotion minimum spent total
        for (PromotionApplication promotionApplication : promotionApplications) {
            // Each applied promotion lowers totalSpent, so later promotions are checked against
            // what is left and list order decides which ones fit. For example, with 30.00 spent
            // and two promotions each needing 25.00 and giving 10.00, only the first applies,
            // since 20.00 is then left.
            if (totalSpent.compareTo(promotionApplication.getPromotion().getMinimumSpentTotal()) >= 0) { // Apply promotion
                OrderPaymentSponsorLoadedFunds orderPaymentSLF = PromotionApplicationUtils.createPromotionPayment(this, promotionApplication.getPromotion(), promotionApplication.getAppliedQuantities(),
                        promotionApplication.getTotalSpent(), totalSpent, cashlessTag);

                currentPayments.add(orderPaymentSLF);

                // This flag stops verifyOpenLoopStep from applying on-usage promotions a second
                // time.
                onUsageSLFPromotionUsed = true;
                totalSpent = totalSpent.subtract(orderPaymentSLF.getAmount());
            }
        }
    }

    /**
     * Tries to pay from the tag's patron loaded funds. Every branch that does not open the tip
     * dialog or the second step ends in verifyOpenLoopStep, passing flags that choose its message.
     */
    private void verifyPatronLoadedFunds(CashlessTag cashlessTag, boolean tokenApplied, boolean previousPaymentUsedUp, boolean unusablePromo, ItemTokenPromotion itemTokenPromotion) {
        Map<String, Object> values = new HashMap<>();
        values.put("tagId", cashlessTag.getId());
        values.put("tokenApplied", tokenApplied);
        values.put("previousPaymentUsedUp", previousPaymentUsedUp);
        values.put("unusablePromo", unusablePromo);
        // The balance is logged as an int, so cents are dropped. For example, 12.75 logs as 12.
        values.put("tagPatronLoadedFunds", cashlessTag.getClosedLoop().getPatronLoadedFunds() != null && cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance() != null ? cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance().intValue() : "null");
        FirebaseLogUtils.getInstance().logEvent("verifyPatronLoadedFunds", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, values);

        // The tender type is set before any branch, so it stays set even when the flow moves on to
        // open loop.
        ShoppingCart.getInstance().setTenderType(TenderType.PATRON_LOADED_FUNDS);

        if (menu.getTenderTypes().getClosedLoop().getPatronLoadedFunds().isEnabled() && cashlessTag.getClosedLoop().getPatronLoadedFunds() != null &&
                cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal plfBalance = cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance();

            boolean tagFound = false;

            // Subtracts amounts already charged to this same tag, matched by uid. tagFound means
            // the tag has already paid toward this order.
            if (currentPayments.size() > 0) {
                for (OrderPayment line : currentPayments) {
                    if (line instanceof OrderPaymentPatronLoadedFunds) {
                        OrderPaymentPatronLoadedFunds plfLine = (OrderPaymentPatronLoadedFunds) line;
                        if (plfLine.getPatronLoadedFundsInformation().getUid().equals(cashlessTag.getUid())) {
                            plfBalance = plfBalance.subtract(plfLine.getAmount());
                            tagFound = true;
                        }
                    }
                }
            }

            if (!tagFound && plfBalance.compareTo(BigDecimal.ZERO) > 0) {
                try {
                    BigDecimal remaining = getRemainingBalance();
                    tempOrder = ShoppingCart.getInstance().generateOrder(this);
                    // The tag balance does not cover what is left, so the whole balance is charged
                    // now. The open loop step then tries to cover the rest, with closedLoopUsed
                    // set. For example, with 30.00 remaining and a 20.00 balance, 20.00 is charged
                    // and 10.00 is left open.
                    if (remaining.compareTo(plfBalance) >= 0) {
                        OrderPaymentPatronLoadedFunds payment = new OrderPaymentPatronLoadedFunds();
                        payment.setType(TenderType.PATRON_LOADED_FUNDS);

                        payment.setAmount(plfBalance);
                        payment.setAmountBeforeTip(plfBalance);
                        payment.setEmail(cashlessTag.getPatron().getEmail());
                        payment.getPatronLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
                        payment.getPatronLoadedFundsInformation().setPatronLoadedFundsId(cashlessTag.getClosedLoop().getPatronLoadedFunds().getId());
                        payment.getPatronLoadedFundsInformation().setPin(cashlessTag.getPin());
                        payment.getPatronLoadedFundsInformation().setUid(cashlessTag.getUid());
                        payment.setCashlessTag(cashlessTag);
                        currentPayments.add(payment);
                        updateTotalViews();
                        verifyOpenLoopStep(cashlessTag, true, previousPaymentUsedUp, unusablePromo, itemTokenPromotion);
                    } else {
                        // The tag balance covers what is left, so only the remaining amount is
                        // charged. This payment stays pending in tempPayment until the tip step or
                        // the second step completes it.
                        tempPayment = new OrderPaymentPatronLoadedFunds();
                        tempPayment.setType(TenderType.PATRON_LOADED_FUNDS);

                        tempPayment.setAmount(remaining);
                        tempPayment.setAmountBeforeTip(remaining);
                        tempPayment.setEmail(cashlessTag.getPatron().getEmail());
                        ((OrderPaymentPatronLoadedFunds) tempPayment).getPatronLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
                        ((OrderPaymentPatronLoadedFunds) tempPayment).getPatronLoadedFundsInformation().setPatronLoadedFundsId(cashlessTag.getClosedLoop().getPatronLoadedFunds().getId());
                        ((OrderPaymentPatronLoadedFunds) tempPayment).getPatronLoadedFundsInformation().setPin(cashlessTag.getPin());
                        ((OrderPaymentPatronLoadedFunds) tempPayment).getPatronLoadedFundsInformation().setUid(cashlessTag.getUid());
                        ((OrderPaymentPatronLoadedFunds) tempPayment).setCashlessTag(cashlessTag);

                        currentFlow = TenderType.PATRON_LOADED_FUNDS;

                        // The order carries the payments already taken; the pending tempPayment is
                        // not among them.
                        tempOrder.getPayments().addAll(currentPayments);

                        if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
                            if (menu.getTenderTypes().getOpenLoop().isEnabled() && cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.ACTIVE) {
                                showTipDialog(tempPayment, null, itemTokenPromotion);
                            } else {
                                // The minimum passed is the tag balance left after this payment.
                                // For example, a 25.00 balance against 20.00 remaining gives 5.00.
                                // No minimum is passed when the tag has an active open loop.
                                BigDecimal minimum = plfBalance.subtract(remaining);
                                showTipDialog(tempPayment, minimum, itemTokenPromotion);
                            }
                        } else {
                            continueSecondStep();
                        }

                    }

                } catch (DataIntegrityException e) {
                    DialogHelper.showDataIntegrityErrorDialog(this);
                }
            } else if (tagFound && plfBalance.compareTo(BigDecimal.ZERO) > 0) {
                verifyOpenLoopStep(cashlessTag, tokenApplied, true, unusablePromo, itemTokenPromotion);
            } else {
                verifyOpenLoopStep(cashlessTag, tokenApplied, previousPaymentUsedUp, unusablePromo, itemTokenPromotion);
            }
        } else if (menu.getTenderTypes().getClosedLoop().getPatronLoadedFunds().isEnabled() && cashlessTag.getClosedLoop().getPatronLoadedFunds() != null) {
            verifyOpenLoopStep(cashlessTag, tokenApplied, true, unusablePromo, itemTokenPromotion);
        } else if (!menu.getTenderTypes().getClosedLoop().getPatronLoadedFunds().isEnabled() && cashlessTag.getClosedLoop().getPatronLoadedFunds() != null) {
            verifyOpenLoopStep(cashlessTag, tokenApplied, previousPaymentUsedUp, true, itemTokenPromotion);
        } else {
            verifyOpenLoopStep(cashlessTag, tokenApplied, previousPaymentUsedUp, unusablePromo, itemTokenPromotion);
        }
    }

    /**
     * Charges the tag's open loop if the menu enables it and its status is ACTIVE. Otherwise it
     * ends processing, either silently after a closed loop payment or with a dialog explaining
     * why.
     */
    private void verifyOpenLoopStep(CashlessTag cashlessTag, boolean closedLoopUsed, boolean previousPaymentUsedUp, boolean unusablePromo, ItemTokenPromotion itemTokenPromotion) {
        Map<String, Object> values = new HashMap<>();
        values.put("tagId", cashlessTag.getId());
        values.put("closedLoopUsed", closedLoopUsed);
        values.put("previousPaymentUsedUp", previousPaymentUsedUp);
        values.put("unusablePromo", unusablePromo);
        values.put("menuOpenLoopEnabled", menu.getTenderTypes().getOpenLoop().isEnabled());
        values.put("tagOpenLoopStatus", cashlessTag.getOpenLoop() != null ? cashlessTag.getOpenLoop().getStatus() : "null");
        FirebaseLogUtils.getInstance().logEvent("verifyOpenLoopStep", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, values);

        if (menu.getTenderTypes().getOpenLoop().isEnabled() && cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.ACTIVE) {
            currentFlow = TenderType.OPEN_LOOP;
            try {
                ShoppingCart.getInstance().setTenderType(TenderType.OPEN_LOOP);
                tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());

                Map<String, Object> customFeeValues = new HashMap<>();
                // The first custom fee name is read only for the log event below.
                String customFeeName = tempOrder.getCustomFees().size() > 0 ? ((AppliedCustomFee) tempOrder.getCustomFees().get(0)).getName() : null;
                customFeeValues.put("customFeeName", customFeeName);
                FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_1", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customFeeValues);

                // prepare on-usage SLF promotion
                setupOnUsageSLFPromotions(cashlessTag, null, null, null);

                SponsorLoadedFundsPromotion onUsageSLFPromotionToDisplay = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc);

                // apply on-usage SLF promotion once, if it accepts open loop payments
                if (onUsageSLFPromotionToDisplay != null && !onUsageSLFPromotionUsed && onUsageSLFPromotionToDisplay.getPaymentTypes().contains(PromotionPaymentType.RFID_Open_Loop)) {
                    applyOnUsageSLFPromotion(cashlessTag);
                }

                // Payments are attached after any promotion payment is added and before the
                // remaining balance is read for the new payment.
                tempOrder.setPayments(currentPayments);
                tempPayment = new OrderPaymentOpenLoop();
                tempPayment.setType(TenderType.OPEN_LOOP);

                tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
                tempPayment.setAmount(tempOrder.getRemainingBalance());
                tempPayment.setTip(tempOrder.getTip());
                ((OrderPaymentOpenLoop) tempPayment).setEmail(cashlessTag.getPatron().getEmail());

                // Set Sponsor Loaded Funds Promotion
                ((OrderPaymentOpenLoop) tempPayment).setSponsorLoadedFundsPromotion(onUsageSLFPromotionToDisplay);

                // The surcharge is computed after the amounts above are set.
                if (menu.getTenderTypes().getOpenLoop().isSurchargeEnabled()) {
                    tempPayment.setSurchargePercentage(menu.getTenderTypes().getOpenLoop().getSurchargePercentage());
                    CreditCardUtils.calculateSurcharge(tempPayment);
                }

                ((OrderPaymentOpenLoop) tempPayment).setOpenLoopInformation(new OpenLoopInformation());
                ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setCashlessTagId(cashlessTag.getId());
                ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setUid(cashlessTag.getUid());
                ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setPatronCreditCardPaymentProfileId(cashlessTag.getOpenLoop().getPatronPaymentProfileId());
                ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setPin(cashlessTag.getPin());

                if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
                    showTipDialog(tempPayment, null, itemTokenPromotion);
                } else {
                    // With nothing left to pay, processing is only cleared and the second step is
                    // skipped.
                    if (tempOrder.getRemainingBalanceWithoutTip().compareTo(BigDecimal.ZERO) > 0) {
                        continueSecondStep();
                    } else {
                        processing = false;
                    }
                }

            } catch (DataIntegrityException e) {
                DialogHelper.showDataIntegrityErrorDialog(this);
            }
        } else if (closedLoopUsed) {
            processing = false;
        } else if (cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() != OpenLoopStatus.ACTIVE) {
            String message;
            int title;
            switch (cashlessTag.getOpenLoop().getStatus()) {
                case DECLINED:
                    message = getString(R.string.dlg_msg_uid_declined, cashlessTag.getUid());
                    title = R.string.dlg_title_uid_declined;
                    break;
                case DE_REGISTERED:
                    message = getString(R.string.dlg_msg_uid_de_registered, cashlessTag.getUid());
                    title = R.string.dlg_title_uid_de_registered;
                    break;
                case INACTIVE:
                    message = getString(R.string.dlg_msg_uid_inactive, cashlessTag.getUid());
                    title = R.string.dlg_title_uid_inactive;
                    break;
                default:
                    message = getString(R.string.dlg_msg_uid_status_unknown, cashlessTag.getUid());
                    title = R.string.dlg_title_uid_status_unknown;
                    break;
            }

            // processing is cleared only when the dialog is dismissed.
            DialogHelper.showOKAlert(this, message, title, (dialog, which) -> processing = false);
        } else {
            String message;

            // The message depends on whether funds on the tag were unusable and whether an earlier
            // payment used them up.
            if (unusablePromo && !previousPaymentUsedUp) {
                message = getString(R.string.dlg_msg_uid_unusable_payments);
            } else if (unusablePromo && previousPaymentUsedUp) {
                message = getString(R.string.dlg_msg_uid_no_more_usable_payments);
            } else if (!unusablePromo && previousPaymentUsedUp) {
                message = getString(R.string.dlg_msg_uid_no_more_payments);
            } else if (!unusablePromo && !previousPaymentUsedUp) {
                message = getString(R.string.dlg_msg_uid_no_payments);
            } else {
                message = "";
            }

            // The tag uid is used as the dialog title.
            DialogHelper.showOKAlert(this, message, cashlessTag.getUid(), (dialog, which) -> processing = false);
        }
    }

    /**
     * Shows why the order failed. State is cleared only after the user dismisses the dialog, so
     * nothing is retried meanwhile.
     */
    protected void orderNotProcessed(ProcessOrderResult result) {
        // These defaults are kept by the connect-failed and no-internet cases. A timeout keeps
        // only the default message.
        String message = getString(R.string.error_volley_error);
        int title = R.string.title_error_no_connection;

        switch (result.getType()) {
            case RESPONSE_ORDER_DECLINED:
                title = R.string.dlg_title_order_declined;
                message = getString(R.string.dlg_msg_order_declined);
                break;
            case RESPONSE_ORDER_BATCH_ERROR:
                title = R.string.dlg_title_order_not_batched;
                message = getString(R.string.dlg_msg_order_not_batched);
                break;
            case RESPONSE_SERVER_TIMEOUT:
                title = R.string.title_error_timeout;
                break;
            case RESPONSE_APP_SERVER_CONNECT_FAILED:
            case RESPONSE_NO_INTERNET:
                break;
            // This case falls through to default. It keeps its own message but takes the server
            // error title.
            case RESPONSE_PROCESS_ERROR:
                message = getString(R.string.dlg_msg_order_error, result.getMessage());
            default:
                title = R.string.title_error_server;
                break;
        }

        DialogHelper.showOKAlert(this, message, title, (dialog, which) -> {
            Map<String, Object> values = new HashMap<>();
            values.put("processOrderResult", result.getType());
            // Logged before the reset below, so the event records the failed order and payment.
            FirebaseLogUtils.getInstance().logEvent("orderNotProcessed1", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, values);

            tempPayment = null;
            tempOrder = null;
            processing = false;

            btnCredit.setEnabled(true);
            btnCash.setEnabled(true);
            // Buttons are re-enabled and payments reset only once processing is cleared.
            resetPayments();
        });
    }

    /**
     * Same reset as above, but with a fixed server error message when no result is available.
     */
    protected void orderNotProcessed() {
        DialogHelper.showOKAlert(this, getString(R.string.error_volley_error), R.string.title_error_server, (dialog, which) -> {
            Map<String, Object> values = new HashMap<>();
            FirebaseLogUtils.getInstance().logEvent("orderNotProcessed2", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, values);

            tempPayment = null;
            tempOrder = null;
            processing = false;

            btnCredit.setEnabled(true);
            btnCash.setEnabled(true);
            resetPayments();
        });
    }

    protected void clearCreditCardViews() {
        ccNumberView.setText("");
        ccNameView.setText("");
        ccExpirationView.setText("");
        // Resource id 0 clears the card icon.
        ccIcon.setImageResource(0);
    }

    /**
     * Does nothing unless a round-up donation flow type is set. When checkAndShowRoundUpDonation
     * returns true, this method stops there and does not continue to the decision step.
     */
    protected void continueSecondStep() {
        // Step 2 Round up Donations
        // Determine if round up donation information should be displayed
        if (currentRoundUpDonationFlowType != null) {
            if (checkAndShowRoundUpDonation(userTip)) {
                return;
            }
            continueSecondStepAfterRoundUpDonationDecision();
        }
    }

}
