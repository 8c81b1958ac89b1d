package com.garbevia.bestring.activities;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import butterknife.BindView;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.ItemTokenDao;
import com.garbevia.bestring.daos.PatronLoadedFundsDao;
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
import com.garbevia.bestring.dialogs.ProgressDialogFragment;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.RoundUpDonationDialog;
import com.garbevia.bestring.dialogs.SFTQRCodeDialog;
import com.garbevia.bestring.dialogs.ServiceFeeDialog;
import com.garbevia.bestring.dialogs.SignatureDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.dialogs.WristbandDialog;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShoppingCartActivity extends BaseActivity
        implements
        // Dialogs
        ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener, PaymentCompleteDialog.PaymentCompleteDialogListener,
        CashCalculatorDialogListener,
        CreditCardEntryDialog.CreditCardEntryDialogListener,
        TipDialog.TipDialogListener,
        CouponDialog.CouponDialogListener,
        SignatureDialog.SignatureDialogListener,
        PinVerificationDialog.PinVerificationDialogListener,
        ServiceFeeDialog.ServiceFeeDialogListener,
        GratuityDialog.GratuityDialogListener,
        ReceiptOptionsDialog.ReceiptOptionsDialogListener,
        EMVDialog.EMVDialogListener,
        WristbandDialog.WristbandDialogListener,
        OrderNoteDialog.OrderNoteDialogListener,
        SFTQRCodeDialog.SFTQRCodeDialogListener,
        // Adapters
        ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
        // Listeners
        RoundUpDonationDialog.RoundUpDonationDialogListener {
    private static final String TAG = ShoppingCartActivity.class.getSimpleName();
    protected Menu menu;

    // Credit card buttons
    @BindView(R.id.btn_credit)
    Button btnCredit;

    // Cash
    @BindView(R.id.btn_cash)
    Button btnCash;

    // Flags
    protected boolean clearCreditCardViews;

    // Credit card
    protected TenderType currentFlow;
    /**
     * Used together with currentFlow to force real-time sending for gift cards swiped in the
     * credit flow.
     */
    private boolean isGiftCard;

    // Order/Payment
    protected Order tempOrder;
    protected OrderPayment tempPayment;

    protected boolean printEnabled;
    protected boolean processing;
    protected boolean isRemoteMode;

    /**
     * These lists are sorted by amount, largest first. They are used to choose the on-usage SLF
     * promotion shown after approval.
     */
    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

    protected void processOrder(final Order order) {
        final ProgressDialog dlg = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_processing_order));
        CreditCardUtils.adjustSurchargeTotal(order);
        final OrderManager orderManager = new OrderManager(this);
        OrderSendingType orderSendingType = menu.getLocalOrderSendingType(this);

        // A gift card swiped through the credit flow is always sent in real time, and a Solana Pay
        // token order is only stored on the server. Every other flow uses the menu's local sending
        // type.
        if (currentFlow == TenderType.CREDIT_SWIPE && isGiftCard) {
            orderSendingType = OrderSendingType.REAL_TIME;
        } else if (currentFlow == TenderType.SOLANA_PAY_TOKEN) {
            orderSendingType = OrderSendingType.SERVER_STORE_ONLY;
        }

        // The exo order id from the shared cart is copied only when it is set, so an existing id
        // on the order is never cleared.
        if (ShoppingCart.getInstance().getExoOrderId() != null) {
            order.setExoOrderId(ShoppingCart.getInstance().getExoOrderId());
        }

        orderManager.processOrder(this, order, orderSendingType).observeOn(AndroidSchedulers.mainThread()).subscribe(
                result -> {
                    // Success
                    if (currentFlow == TenderType.SOLANA_PAY_TOKEN) {
                        // Solana Pay token results go to their own handler before the result type
                        // is checked, so the approved and declined branches below never run for
                        // that flow.
                        processSolanaPayTokenResponse(dlg, result, order);
                    } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED
                            || result.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
                        onOrderApproved(order, dlg);
                    } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                        // On a decline, each manual or swiped credit payment is saved locally as a
                        // DECLINED card record. Other tender types are skipped.
                        for (OrderPayment payment : order.getPayments()) {
                            if (payment.getType() == TenderType.CREDIT_MANUAL ||
                                    payment.getType() == TenderType.CREDIT_SWIPE) {

                                if (payment instanceof OrderPaymentCreditCard) {
                                    // Store credit card info
                                    OrderPaymentCreditCard creditCardPayment = (OrderPaymentCreditCard) payment;
                                    CreditCardDao creditCardDao = new CreditCardDao(this);
                                    CreditCard creditCard = new CreditCard();
                                    creditCard.setFirstSix(creditCardPayment.getCreditCardInfo().getFirstSix());
                                    creditCard.setLastFour(creditCardPayment.getCreditCardInfo().getLastFour());

                                    // If decryption fails, the failure is only logged and the card
                                    // is still saved, without an expiry month or year.
                                    try {
                                        Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                                        creditCard.setExpiryMonth(crypter.decrypt(creditCardPayment.getCreditCardInfo().getEncryptedExpirationMonth()));
                                        creditCard.setExpiryYear(crypter.decrypt(creditCardPayment.getCreditCardInfo().getEncryptedExpirationYear()));
                                    } catch (KeyczarException e) {
                                        Log.wtf(TAG, "Unable to decrypt expiry date", e);
                                    }

                                    creditCard.setEmail(payment.getEmail());
                                    // The location group id falls back to 0 when the preference
                                    // has never been stored.
                                    creditCard.setLocationGroupId(getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                                            .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                                    creditCard.setStatus(CreditCardStatus.DECLINED);
                                    creditCard.setType(creditCardPayment.getCreditCardInfo().getType());
                                    creditCardDao.save(creditCard);
                                } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                                    // Store credit card info
                                    OrderPaymentAnywhereCommerce ccPayment = (OrderPaymentAnywhereCommerce) payment;
                                    CreditCardDao creditCardDao = new CreditCardDao(this);
                                    CreditCard creditCard = new CreditCard();
                                    // This assumes the masked PAN keeps the first six and last
                                    // four digits readable. For example, "411111******1111" yields
                                    // 411111 and 1111.
                                    String pan = ccPayment.getEmvSwipeData().getMaskedPAN();
                                    creditCard.setFirstSix(pan.substring(0, 6));
                                    creditCard.setLastFour(pan.substring(pan.length() - 4,
                                            pan.length()));
                                    creditCard.setExpiryMonth(ccPayment.getEmvSwipeData().getExpiryMonth());
                                    creditCard.setExpiryYear(ccPayment.getEmvSwipeData().getExpiryYear());
                                    creditCard.setEmail(ccPayment.getEmail());
                                    creditCard.setLocationGroupId(getSharedPreferences(
                                            "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                                            .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                                    creditCard.setStatus(CreditCardStatus.DECLINED);
                                    creditCard.setType(ccPayment.getEmvSwipeData().getType());
                                    creditCardDao.save(creditCard);
                                }
                            }
                        }

                        // Dismissal is guarded so that a failure to close the progress dialog
                        // cannot stop the cleanup that follows.
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        clearCreditCardViews();

                        orderNotProcessed(result);
                    } else if (result.getType() == ProcessOrderResultType.RESPONSE_CAN_NOT_PROCESS_EMPTY_ORDER) {
                        // Clear shopping cart
                        DialogHelper.showOKAlert(ShoppingCartActivity.this,
                                R.string.dlg_msg_empty_order_cart_will_be_cleared, R.string.dlg_title_empty_order,
                                (dialog, which) -> {
                                    // Clearing happens only after the cashier acknowledges the
                                    // alert. The activity then closes.
                                    ShoppingCart.getInstance().clear();
                                    updateDisplayItems();
                                    finish();
                                });
                    } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR) {
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        clearCreditCardViews();

                        // A validation error clears the pending payment and order and re-enables
                        // both tender buttons without calling orderNotProcessed. The cart stays
                        // intact so the cashier can try again.
                        tempPayment = null;
                        tempOrder = null;
                        processing = false;
                        btnCredit.setEnabled(true);
                        btnCash.setEnabled(true);
                        resetPayments();
                    } else {
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        clearCreditCardViews();

                        orderNotProcessed(result);
                    }
                },
                e -> {
                    // A stream error is treated as an unprocessed order with no result attached.
                    Log.e(TAG, "Order not processed", e);

                    try {
                        dlg.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    clearCreditCardViews();
                    orderNotProcessed();
                }
        );
    }

    private void onOrderApproved(Order order, ProgressDialog dlg) {
        // A tab is removed from local storage only once its order is approved.
        if (order.isTab()) {
            TabDao tabDao = new TabDao(this);
            tabDao.delete(ShoppingCart.getInstance().getTab());
        }

        if (menu.getTenderTypes().getClosedLoop().getAllItemTokens().isEnabled()) {
            // Quantities are summed per cashless tag promotion id. Only the first discount of a
            // DISCOUNTED item is checked for TOKEN_DISCOUNTED. For example, items with quantities
            // 2 and 1 on promotion 7 give 7 -> 3.
            Map<Long, Integer> tokenQuantityMap = new HashMap<>();

            for (OrderItem item : order.getItems()) {
                if (item.getStatus() == ProductStatus.DISCOUNTED) {
                    if (item.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED) {
                        // A missing key counts as 0, so the first item for a promotion starts the
                        // sum.
                        int quantity = tokenQuantityMap.get(item.getDiscounts().get(0)
                                .getAppliedCashlessTagPromotionId()) == null ? 0 : tokenQuantityMap
                                .get(item.getDiscounts().get(0).getAppliedCashlessTagPromotionId());
                        tokenQuantityMap.put(item.getDiscounts().get(0).getAppliedCashlessTagPromotionId(),
                                quantity + item.getQuantity());
                    }
                }
            }

            if (tokenQuantityMap.size() > 0) {
                ItemTokenDao itemTokenDao = new ItemTokenDao(this);

                for (Long tagId : tokenQuantityMap.keySet()) {
                    // Purchased Item Tokens
                    ItemToken promotionExample = new ItemToken();
                    promotionExample.setId(tagId);
                    ItemToken previousPurchasedItemToken = itemTokenDao.findOneByExample(promotionExample);
                    // Each token balance is reduced by the summed quantity for its promotion id.
                    // The record found by that id is updated in place.
                    previousPurchasedItemToken.setQuantity(previousPurchasedItemToken.getQuantity() - tokenQuantityMap.get(tagId));
                    itemTokenDao.save(previousPurchasedItemToken);
                }
            }
        }

        try {
            dlg.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if there is an on-usage SLF promotion applied.
        if (order.getSponsorLoadedFundsPromotion() == null) {
            // The on-usage SLF promotion chosen from the matched and all lists takes precedence. A
            // promotion already on the order is left unchanged.
            order.setSponsorLoadedFundsPromotion(PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(
                    matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc));

            // Otherwise copy the first SLF promotion found on a payment
            if (order.getSponsorLoadedFundsPromotion() == null) {
                // The fallback takes only the first payment carrying an SLF promotion and marks it
                // as matched.
                for (final OrderPayment payment : order.getPayments()) {
                    if (payment.getSponsorLoadedFundsPromotion() != null) {
                        order.setSponsorLoadedFundsPromotion(payment.getSponsorLoadedFundsPromotion());
                        order.getSponsorLoadedFundsPromotion().setMatched(true);
                        break;
                    }
                }
            }
        }

        // An item token promotion already set on the order is kept. Otherwise the best matched one
        // is used.
        if (order.getItemTokenPromotion() == null) {
            order.setItemTokenPromotion(getBestMatchedItemTokenPromotion());
        }

        final PaymentCompleteDialog dialog = PaymentCompleteDialog.newInstance(order);
        dialog.show(getFragmentManager(), "PaymentCompleteDialog");

        // In remote mode, the completion dialog closes itself after 3000 ms.
        if (isRemoteMode) {
            // Dismiss in 3 seconds
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may already have been closed by hand, so dismiss is
                            // called only while it is still showing.
                            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    },
                    3000
            );
        }

        if (printEnabled) {
            // Print receipts
            printReceipts(order);
        }

        // Kitchen and bar tickets are skipped for tab orders.
        if (!order.isTab()) {
            // Print kitchen and bar receipts
            printKitchenBarReceipts(order);
        }

        boolean openCashDrawer = false;

        // Updating Sponsor Loaded Amount
        for (OrderPayment payment : order.getPayments()) {
            if (payment instanceof OrderPaymentSponsorLoadedFunds) {
                SponsorLoadedFunds sponsorLoadedFundsExample = new SponsorLoadedFunds();
                sponsorLoadedFundsExample.setId(((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorLoadedFundsId());

                OrderPaymentSponsorLoadedFunds sponsorLoadedFunds = (OrderPaymentSponsorLoadedFunds) payment;
                SponsorLoadedFundsDao sponsorLoadedFundsDao = new SponsorLoadedFundsDao(this);
                SponsorLoadedFunds previousSponsorLoadedFunds = sponsorLoadedFundsDao.findOneByExample(sponsorLoadedFundsExample);

                if (previousSponsorLoadedFunds != null) {
                    // The new balance is rounded to two places, HALF_UP. If it would drop below
                    // zero it is set to zero. For example, 5.00 - 7.25 gives 0.00.
                    BigDecimal newBalance = previousSponsorLoadedFunds.getBalance().subtract(sponsorLoadedFunds.getAmount()).setScale(2, RoundingMode.HALF_UP);

                    if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
                        // Replacing balance with ZERO if previous balance was not according to new transaction
                        newBalance = BigDecimal.ZERO;
                    }

                    previousSponsorLoadedFunds.setBalance(newBalance);
                    sponsorLoadedFundsDao.update(previousSponsorLoadedFunds);

                }
            } else if (payment instanceof OrderPaymentPatronLoadedFunds) {
                PatronLoadedFunds patronLoadedFundsExample = new PatronLoadedFunds();
                patronLoadedFundsExample.setId(((OrderPaymentPatronLoadedFunds)
                        payment).getPatronLoadedFundsInformation().getPatronLoadedFundsId());

                OrderPaymentPatronLoadedFunds patronLoadedFunds = (OrderPaymentPatronLoadedFunds) payment;
                PatronLoadedFundsDao patronLoadedFundsDao = new PatronLoadedFundsDao(this);
                PatronLoadedFunds previousPatronLoadedFunds = patronLoadedFundsDao.findOneByExample(
                        patronLoadedFundsExample);

                if (previousPatronLoadedFunds != null) {
                    // This balance is rounded to two places with the same subtraction but is not
                    // floored at zero.
                    BigDecimal newBalance = previousPatronLoadedFunds.getBalance().subtract(
                            patronLoadedFunds.getAmount()).setScale(2, RoundingMode.HALF_UP);
                    previousPatronLoadedFunds.setBalance(newBalance);
                    patronLoadedFundsDao.update(previousPatronLoadedFunds);
                }
            }

            // The drawer opens at most once per order, for the first payment whose tender type is
            // listed in the menu's open-cash-drawer tenders.
            if (!openCashDrawer && menu.getOpenCashDrawerTenders().contains(payment.getType())) {
                // Opens cash drawer once per order
                openCashDrawer();
                openCashDrawer = true;
            }
        }
    }

    /**
     * Prints the customer receipt using the menu's receipt options. On a failed job or an error,
     * the retry action calls this method again, which shows a new progress dialog.
     */
    protected void printReceipts(final Order order) {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(getString(R.string.dlg_msg_printing_receipts));
        dialogFragment.show(getFragmentManager(), "ProgressDialogFragment");

        ReceiptPrinterManager.printReceipt(this, order, menu.getReceiptOptions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            try {
                                dialogFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Any result other than SUCCESS offers a retry. A successful print
                            // shows nothing further.
                            if (result.getType() != PrintingJobResult.SUCCESS) {
                                DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this, result,
                                        (dialog, which) -> printReceipts(order), null);
                            }
                        },
                        e -> {
                            try {
                                dialogFragment.dismiss();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this,
                                    new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
                                    (dialog, which) -> printReceipts(order), null);
                            Log.e(TAG, "Unable to print", e);
                        }
                );
    }

    /**
     * Prints only when a kitchen or bar printer is configured and the menu has receipt options
     * that are enabled. The copy counts come from those options.
     */
    protected void printKitchenBarReceipts(final Order order) {
        if (ReceiptPrinterManager.isKitchenPrinterConfigured(this)
                || ReceiptPrinterManager.isBarPrinterConfigured(this)) {
            ReceiptOptions receiptOptions = menu.getReceiptOptions();

            if (receiptOptions == null || !receiptOptions.isEnabled()) {
                return;
            }

            printKitchenBarReceipts(order, receiptOptions.getKitchenPrinterCopies(),
                    receiptOptions.getBarPrinterCopies());
        }
    }

    /**
     * Prints kitchen and bar tickets. A count of 0 for either printer skips that printer on this
     * pass.
     */
    protected void printKitchenBarReceipts(final Order order, final int kitchenPrinterCopies,
                                           final int barPrinterCopies) {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(getString(R.string.dlg_msg_printing_kitchen_bar_receipts));
        dialogFragment.show(getFragmentManager(), "KitchenBarProgressDialogFragment");

        // The print job runs on the AsyncTask thread pool, and its result is delivered back on the
        // main thread for the dialogs.
        ReceiptPrinterManager.printKitchenAndBarItems(this, order, kitchenPrinterCopies, barPrinterCopies)
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            try {
                                dialogFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (result.getType() != PrintingJobResult.SUCCESS) {
                                // The retry resends only to the printer that failed. For example,
                                // with 2 kitchen and 1 bar copies and only the bar failing, the
                                // retry prints (0, 1).
                                DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this, result,
                                        (dialog, which) -> printKitchenBarReceipts(order,
                                                result.isPrintKitchenFailed() ? kitchenPrinterCopies : 0,
                                                result.isPrintBarFailed() ? barPrinterCopies : 0), null);
                            }
                        },
                        e -> {
                            try {
                                dialogFragment.dismiss();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            // After an error there is no per-printer result, so the retry sends
                            // the full copy counts to both printers.
                            DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this,
                                    new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
                                    (dialog, which) -> printKitchenBarReceipts(order, kitchenPrinterCopies,
                                            barPrinterCopies), null);
                            Log.e(TAG, "Unable to print", e);
                        }
                );
    }

    /**
     * Opens the cash drawer. Any failure offers a retry that calls this method again.
     */
    protected void openCashDrawer() {
        ReceiptPrinterManager.openCashDrawer(this).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            if (result.getType() != PrintingJobResult.SUCCESS) {
                                DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this, result,
                                        (dialog, which) -> openCashDrawer(), null);
                            }
                        },
                        e -> {
                            DialogHelper.showPrinterErrorDialog(ShoppingCartActivity.this,
                                    new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
                                    (dialog, which) -> openCashDrawer(), null);
                            Log.e(TAG, "Unable to open drawer", e);
                        }
                );
    }
}
