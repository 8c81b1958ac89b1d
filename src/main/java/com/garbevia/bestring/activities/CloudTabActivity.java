/*
 * Lets the user edit and settle a tab that is held on a server, on top of the shopping-cart screen
 * it extends. Cart edits are made locally and pushed to the server with a PUT that keeps the tab
 * locked. The tab is then downloaded again and installed in the ShoppingCart singleton. Every way
 * of paying (cash, fast cash, closing out at zero, manual or swiped card, stored card, signature,
 * EMV dip) builds a CloudTabToPay with one payment and passes it through checkPaymentStorage,
 * sendPaymentsAndPay, updateTabOrder, sendPaymentsAndPayRequest and handlePaymentResult. The
 * inherited tabChanged flag drives updateButtonStatus, which disables paying while edits are
 * unsaved, and reSyncTab settles payments whose request timed out.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.dialogs.CloudTabEMVDialog;
import com.garbevia.bestring.dialogs.ModifyCloudTabItemDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartDisplayItem;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTab;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToPay;
import com.garbevia.bestring.models.cloudtabs.CloudTabToUpdate;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CloudTabProcessPaymentResponse;
import com.garbevia.bestring.webservices.responses.DeleteCloudTabPaymentResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.UpdateCloudTabResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Also serves as the listener for ModifyCloudTabItemDialog and CloudTabEMVDialog. Their results
 * come back through onModifyCloudTabItem, onEMVOrderApproved and onEMVTimedOut.
 */
public class CloudTabActivity extends ShoppingCartActivity implements ModifyCloudTabItemDialog.ModifyCloudTabItemDialogListener,
        CloudTabEMVDialog.CloudTabEMVDialogListener {
    private static final String TAG = CloudTabActivity.class.getName();

    /**
     * Cart items removed since the screen was last built, added by onModifyCloudTabItem and
     * onCancelMultiProductClicked. generateCloudTabToUpdate sends each entry in the delete list.
     * buildScreen replaces it with an empty list, which includes the rebuild inside reSyncTab.
     */
    private ArrayList<ShoppingCartItem> deletedItems;

    /**
     * Working copy of the tab. It is read from the cart in buildScreen and replaced by
     * downloadCloudTab and reSyncTab. Its updatedAt goes out with every update, payment and delete
     * request and is refreshed from their replies. The size of its payments list sets the suffix
     * of new payment ids, and its first entry is the stored payment that gets deleted (step 1) or
     * reused (step 2).
     */
    private CloudTab cloudTab;

    /**
     * The parent's setup runs first so the inherited buttons exist. Coupons are hidden, and the
     * save button stays invisible until updateButtonStatus shows it. The cast assumes the cart's
     * current tab is a CloudTab and throws ClassCastException otherwise.
     */
    @Override
    protected void buildScreen() {
        super.buildScreen();

        deletedItems = new ArrayList<>();

        btnApplyCoupon.setVisibility(View.GONE);
        btnSaveTab.setVisibility(View.INVISIBLE);
        cloudTab = (CloudTab) ShoppingCart.getInstance().getTab();
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits the user is asked to confirm. The dialog's listener unlocks the tab
        // without sending the edits, so those edits are dropped.
        if (tabChanged) {
            DialogHelper.showOKCancelAlert(this, R.string.dlg_msg_pending_cloud_tab_changes, R.string.dlg_title_pending_cloud_tab_changes, (dialog, which) -> {
                unlockTab();
            });
        } else {
            // Without edits, the tab is unlocked on the server before leaving. The screen closes
            // only after an OK reply.
            try {
                ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_unlocking_tab));
                SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                // The v2 unlock URL carries the cart tab's id, the tablet id (0 when the
                // preference is unset) and the current time in milliseconds.
                VolleyManager.executeNewGsonRequest(Request.Method.PUT, String.format(Locale.US, "/api/v2/tabs/%d?tabletId=%d&timestamp=%d", ShoppingCart.getInstance().getTab().getId(), preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), Calendar.getInstance().getTimeInMillis()), GenericResponse.class, response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        // A successful unlock restarts CloudTabService before the screen closes.
                        Intent intent = new Intent(CloudTabActivity.this, CloudTabService.class);
                        startService(intent);

                        // Dismissal is guarded by isShowing and a non-null window, so a dialog
                        // that is already closed or has lost its window is left alone.
                        if (dialog.isShowing() && dialog.getWindow() != null) {
                            dialog.dismiss();
                        }

                        // This is the only place the parent's back handling runs on this path, so
                        // any failed unlock keeps the screen open.
                        super.onBackPressed();
                    } else {
                        if (dialog.isShowing() && dialog.getWindow() != null) {
                            dialog.dismiss();
                        }
                        // The result is set to cancelled, but the screen stays open so the user
                        // can press back again to retry.
                        setResult(Activity.RESULT_CANCELED, new Intent());
                        DialogHelper.showOKAlert(CloudTabActivity.this, getString(R.string.dlg_msg_unlock_error, response.message), R.string.dlg_title_unlock_error);
                    }
                }, e -> {
                    // A network-level failure also cancels the result and stays on screen, showing
                    // the Volley error.
                    Log.e(TAG, "Unable to unlock tab", e);
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    if (dialog.isShowing() && dialog.getWindow() != null) {
                        dialog.dismiss();
                    }
                    DialogHelper.showVolleyError(CloudTabActivity.this, e);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both actions leave through onBackPressed, so the unlock or the pending-changes prompt always
     * comes first. action_menu also sets RESULT_OK with close_tabs=true. If the unlock then fails,
     * onBackPressed overwrites it with RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("close_tabs", true);
                setResult(RESULT_OK, returnIntent);
                onBackPressed();
                return true;
            case R.id.action_tab:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The button is disabled to block a second tap while the request runs. sendCloudTabToUpdate
     * enables it again on failure. On success updateButtonStatus hides it, because tabChanged is
     * cleared by then.
     */
    @OnClick(R.id.btn_save_tab)
    void onSaveTabClick(View view) {
        view.setEnabled(false);
        CloudTabToUpdate tabToUpdate = generateCloudTabToUpdate();
        sendCloudTabToUpdate(tabToUpdate);
    }

    /**
     * Closes the tab with no charge. Every total, the tip, the surcharge and the donation are
     * zero, and one NO_PAYMENT_NEEDED payment of zero is sent. It always uses step 1, so a payment
     * already stored on the tab is deleted first.
     */
    @Override
    void onCloseOutClick(View view) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToPay cloudTabToPay = new CloudTabToPay();
        cloudTabToPay.setId(cloudTab.getId());
        cloudTabToPay.setOrderId(cloudTab.getOrderId());
        // Tablet and user ids come from shared preferences and default to 0 when unset.
        cloudTabToPay.setTabletId(preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        cloudTabToPay.setUserId(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        cloudTabToPay.setUpdatedAt(cloudTab.getUpdatedAt());
        cloudTabToPay.setTip(BigDecimal.ZERO);
        cloudTabToPay.setGrandTotalBeforeVariableCharges(BigDecimal.ZERO);
        cloudTabToPay.setSurchargeTotal(BigDecimal.ZERO);
        cloudTabToPay.setGrandTotal(BigDecimal.ZERO);
        cloudTabToPay.setPayments(new ArrayList<>());
        cloudTabToPay.setRoundUpDonationTotal(BigDecimal.ZERO);

        CloudTabPayment cloudTabPayment = new CloudTabPayment();
        cloudTabPayment.setType(TenderType.NO_PAYMENT_NEEDED);
        cloudTabPayment.setAmount(BigDecimal.ZERO);
        cloudTabPayment.setAmountBeforeTip(BigDecimal.ZERO);
        cloudTabPayment.setTip(BigDecimal.ZERO);
        // Payment ids take the form orderTabletGeneratedId-tabletId-(stored payments + 1). For
        // example, generated order id 57, tablet 12 and one stored payment give 57-12-2. reSyncTab
        // finds the payment on the server by this id.
        cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));

        cloudTabToPay.getPayments().add(cloudTabPayment);

        int step = 1;
        checkPaymentStorage(cloudTabToPay, step);
    }

    /**
     * Replaces the parent's open-loop processing. tempPayment is copied into a CloudTabPayment and
     * sent as a new payment (step 1) with totals taken from tempOrder.
     */
    @Override
    protected void addOpenLoopPaymentAndProcessOrder() {
        CloudTabToPay cloudTabToPay = generateCloudTabToPay();
        CloudTabPayment cloudTabPayment = new CloudTabPayment(tempPayment);
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));
        cloudTabToPay.getPayments().add(cloudTabPayment);

        int step = 1;
        checkPaymentStorage(cloudTabToPay, step);
    }

    /**
     * Marking the tab changed disables paying until the tab is saved. The rate is written to the
     * cart and to its tab; generateCloudTabToUpdate reads it from the cart.
     */
    @Override
    public void onServiceFeeChosen(int serviceFeeRate) {
        tabChanged = true;
        updateButtonStatus();

        ShoppingCart.getInstance().setServiceFeeRate(serviceFeeRate);
        ShoppingCart.getInstance().getTab().setServiceFeeRate(serviceFeeRate);
        btnServiceFee.setEnabled(true);
        updateTotalViews();
    }

    @Override
    public void onGratuityEntered(BigDecimal gratuity) {
        tabChanged = true;
        updateButtonStatus();

        // The entered amount is added to the existing gratuity rather than replacing it. For
        // example, 2.00 already set plus 3.00 entered gives 5.00. The label and the tab's tips are
        // then set from getTip.
        ShoppingCart.getInstance().setGratuity(ShoppingCart.getInstance().getGratuity().add(gratuity));
        gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        ShoppingCart.getInstance().getTab().setTips(ShoppingCart.getInstance().getTip());
        updateTotalViews();
        btnGratuity.setEnabled(true);
    }

    /**
     * printEnabled holds the receipt choice; showPaymentCompleteDialog checks it before printing.
     */
    @Override
    public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeLeft, boolean isReceiptNeeded) {
        printEnabled = isReceiptNeeded;

        tempPayment.setChangeDue(changeLeft);
        dialog.dismiss();

        continueCashPayment();
    }


    /**
     * Takes an email instead of a receipt flag. printEnabled keeps whatever value it already had.
     */
    @Override
    public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeLeft, String email) {
        tempPayment.setChangeDue(changeLeft);
        tempPayment.setEmail(email);
        dialog.dismiss();

        continueCashPayment();
    }

    /**
     * Fast cash changes the tender type to FAST_CASH. It prints only when a printer is configured,
     * receipts are enabled in the menu and FAST_CASH is a printable tender.
     */
    @Override
    public void onFastCashClick(Dialog dialog, String email) {
        processing = true;
        tempPayment.setEmail(email);
        tempPayment.setType(TenderType.FAST_CASH);
        printEnabled = ReceiptPrinterManager.isPrinterConfigured(this) && menu.getReceiptOptions().isEnabled() && menu.getReceiptOptions().getPrintableTenders().contains(TenderType.FAST_CASH);
        dialog.dismiss();

        continueCashPayment();
    }

    /**
     * When an item of tempOrder ends with a cash discount, the cart applies the cash discount to
     * its items. The tab is then saved and downloaded again before the payment is built, so the
     * server holds the discounted prices. Otherwise the payment is built and sent at once.
     */
    private void continueCashPayment() {
        if (isOrderCashDiscounted(tempOrder)) {
            ShoppingCart.getInstance().applyCashDiscountToItems();
            adapter.notifyDataSetChanged();
            // tabChanged disables the payment buttons until sendCloudTabToUpdate succeeds and
            // clears the flag.
            tabChanged = true;
            updateButtonStatus();
            updateTotalViews();
            CloudTabToUpdate tabToUpdate = generateCloudTabToUpdate();
            // This listener runs only after both the PUT and the download succeed. The payment's
            // totals still come from tempOrder, while its updatedAt and stored-payment count come
            // from the downloaded tab.
            sendCloudTabToUpdate(tabToUpdate, dialog -> {
                CloudTabToPay cloudTabToPay = generateCloudTabToPay();
                CloudTabPayment cloudTabPayment = new CloudTabPayment(tempPayment);
                SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));
                cloudTabToPay.getPayments().add(cloudTabPayment);
                dialog.dismiss();

                int step = 1;

                checkPaymentStorage(cloudTabToPay, step);
            });

        } else {
            CloudTabToPay cloudTabToPay = generateCloudTabToPay();
            CloudTabPayment cloudTabPayment = new CloudTabPayment(tempPayment);
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));

            cloudTabToPay.getPayments().add(cloudTabPayment);

            int step = 1;
            checkPaymentStorage(cloudTabToPay, step);
        }
    }

    /**
     * The signature is set on tempPayment before it is copied, so the outgoing payment carries it.
     * A stored-card flow uses step 2, reusing the payment already stored on the tab. Every other
     * flow uses step 1.
     */
    @Override
    public void onSignatureEntered(DialogFragment dialog, String imageData) {
        tempPayment.setSignature(imageData);

        CloudTabToPay cloudTabToPay = generateCloudTabToPay();
        CloudTabPayment cloudTabPayment = new CloudTabPayment(tempPayment);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));

        cloudTabToPay.getPayments().add(cloudTabPayment);

        dialog.dismiss();

        int step;
        if (currentFlow == TenderType.STORED_CREDIT_SWIPE) {
            step = 2;
        } else {
            step = 1;
        }
        checkPaymentStorage(cloudTabToPay, step);
    }

    @Override
    public void onEMVOrderApproved(CloudTabToPay cloudTabToPay) {
        showPaymentCompleteDialog(cloudTabToPay);
    }

    @Override
    public void onEMVTimedOut(CloudTabToPay cloudTabToPay) {
        DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_error_re_syncing_tab), R.string.dlg_title_error_fetching_tab, (dialog, which) -> {
            ProgressDialog progressDialog = DialogHelper.showProgressDialog(CloudTabActivity.this, getString(R.string.dlg_msg_re_syncing_cloud_tab));
            reSyncTab(cloudTabToPay, progressDialog);
        }, R.string.btn_retry, (dialog, which) -> {
            ShoppingCart.getInstance().clear();
            adapter.notifyDataSetChanged();
            finish();
        }, R.string.btn_exit);


    }

    @Override
    protected void continueSecondStep() {
        if (currentRoundUpDonationFlowType != null) {
            if (checkAndShowRoundUpDonation(userTip)) {
                return;
            }
            continueSecondStepAfterRoundUpDonationDecision();
        }
    }

    @Override
    protected void continueSecondStepAfterRoundUpDonationDecision() {
        Map<String, Object> customData = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("CloudTabActivity_continueSecondStep", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customData);
        boolean isForceDisabledSignature = false;

        if (locationGroup != null) {
            isForceDisabledSignature = locationGroup.isForceDisableSignature();
        }

        // Signature is skipped when the tender's setting is off or the location group forces it
        // off. For example, a swipe with signature enabled in the menu but forced off by the
        // location group still skips it. A null locationGroup never forces it off.
        if (((currentFlow == TenderType.CREDIT_MANUAL) && (!menu.getTenderTypes().getCredit().getManual().isSignatureEnabled() || isForceDisabledSignature)) ||
                (((currentFlow == TenderType.CREDIT_SWIPE || currentFlow == TenderType.STORED_CREDIT_SWIPE)) && (!menu.getTenderTypes().getCredit().getSwipe().isSignatureEnabled() || isForceDisabledSignature))) {

            CloudTabToPay cloudTabToPay = generateCloudTabToPay();
            CloudTabPayment cloudTabPayment = new CloudTabPayment(tempPayment);
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            cloudTabPayment.setOrderPaymentTabletGeneratedId(cloudTab.getOrderTabletGeneratedId() + "-" + preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1));
            cloudTabToPay.getPayments().add(cloudTabPayment);

            int step;
            // Step 2 makes sendPaymentsAndPay reuse the id of the tab's first stored payment
            // instead of deleting it.
            if (currentFlow == TenderType.STORED_CREDIT_SWIPE) {
                step = 2;
            } else {
                step = 1;
            }

            checkPaymentStorage(cloudTabToPay, step);

        } else if (currentFlow == TenderType.CREDIT_DIP) {
            // When the menu has cashless enabled, the RFID reader is stopped before the EMV dialog
            // opens. The state of the swipe setting is logged first.
            if (menu != null
                    && menu.getTenderTypes() != null
                    && menu.getTenderTypes().isCashlessEnabled()) {
                Map<String, Object> logData = new HashMap<>();

                logData.put("swipeEnabled", menu.getTenderTypes().getCredit().getSwipe().isEnabled());
                FirebaseLogUtils.getInstance().logEvent("stopRfidReader", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logData);
                FCSDeviceManager.stopRfidReader(true);
            }

            // Each flag is false when any link of the menu chain is null. The dialog also gets the
            // order's tip and tempPayment.
            CloudTabEMVDialog.newInstance(menu != null
            && menu.getTenderTypes() != null
            && menu.getTenderTypes().getCredit() != null
            && menu.getTenderTypes().getCredit().getSwipe() != null
            && menu.getTenderTypes().getCredit().getSwipe().isEnabled(),
                    menu != null
                    && menu.getTenderTypes() != null
                    && menu.getTenderTypes().getCredit() != null
                    && menu.getTenderTypes().getCredit().getChip() != null
                    && menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this),
                    tempOrder.getTip(), tempPayment).show(getFragmentManager(), "CloudTabEMVDialog");
        } else {
            super.continueSecondStepAfterRoundUpDonationDecision();
        }
    }

    @Override
    protected void orderNotProcessed(ProcessOrderResult result) {
        // After the parent's handling, tempPayment is dropped, tempOrder's payments are cleared
        // and the payment buttons are enabled again for another attempt.
        super.orderNotProcessed(result);
        resetPaymentProcess();
        processing = false;
    }

    @Override
    protected void processStoredCreditCard(boolean skipTip) {
        Map<String, Object> customData = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("CloudTabActivity_processStoredCreditCard", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customData);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CreditCard cc = null;

        if (ShoppingCart.getInstance().getTab().getCreditCardInfo() != null) {
            CreditCardInfo selectedCreditCard = ShoppingCart.getInstance().getTab().getCreditCardInfo();
            // The card is looked up locally for the location group (0 when unset). A null result
            // passes the declined check below.
            cc = CreditCardUtils.findCreditCard(this, sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), selectedCreditCard);

            tempPayment = new OrderPaymentCreditCard();
            ((OrderPaymentCreditCard) tempPayment).setCreditCardInfo(ShoppingCart.getInstance().getTab().getCreditCardInfo());
        } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
            EmvSwipeData emvSwipeData = ShoppingCart.getInstance().getTab().getEmvPayment();
            cc = CreditCardUtils.findCreditCard(this, sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), emvSwipeData);

            tempPayment = new OrderPaymentAnywhereCommerce();
            ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
        } else {
            return;
        }

        if (cc != null && (cc.getStatus() == CreditCardStatus.DECLINED)) {
            DialogHelper.showCreditCardErrorDialog(CloudTabActivity.this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
        } else {
            try {
                ShoppingCart.getInstance().setTenderType(TenderType.STORED_CREDIT_SWIPE);

                // The order is generated after the tender type is set, so its totals reflect the
                // stored-card tender.
                tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
                customData.put("customFeeName", tempOrder.getCustomFees().size() > 0 ? tempOrder.getCustomFees().get(0).getName() : null);

                FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_3", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customData);

                // tempPayment is rebuilt from the same source as above, now for the generated
                // order.
                if (ShoppingCart.getInstance().getTab().getCreditCardInfo() != null) {
                    tempPayment = new OrderPaymentCreditCard();
                    ((OrderPaymentCreditCard) tempPayment).setCreditCardInfo(ShoppingCart.getInstance().getTab().getCreditCardInfo());
                } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
                    tempPayment = new OrderPaymentAnywhereCommerce();
                    ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
                }
                // The payment type is CREDIT_SWIPE even though currentFlow becomes
                // STORED_CREDIT_SWIPE. handlePaymentResult checks the payment type and currentFlow
                // separately, so both values matter.
                tempPayment.setType(TenderType.CREDIT_SWIPE);
                // Amount and amount-before-tip come from the order's remaining balance, taken with
                // and without tip.
                tempPayment.setAmount(tempOrder.getRemainingBalance());
                tempPayment.setTip(tempOrder.getTip());
                tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
                // The email is copied from the local card record when one was found.
                tempPayment.setEmail(cc != null ? cc.getEmail() : null);


                // When surcharging is on, the menu's percentage is stored on the payment and
                // calculateSurcharge derives the surcharge from it.
                if (menu.getTenderTypes().getCredit().isSurchargeEnabled()) {
                    tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());

                    CreditCardUtils.calculateSurcharge(tempPayment);
                }

                currentFlow = TenderType.STORED_CREDIT_SWIPE;

                if (skipTip) {
                    Map<String, Object> logData = new HashMap<>();
                    FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_2", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logData);
                    continueSecondStep();
                } else {
                    // The tip dialog appears only when a location group is loaded, fixed tips are
                    // off and tips are enabled in the menu. Otherwise the receipt options dialog
                    // is shown.
                    if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
                        TipDialog.newInstance(menu.getTipSettings(), tempPayment, null, null, null, true).show(getFragmentManager(), "TipDialog");
                    } else {
                        ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
                    }
                }
            } catch (DataIntegrityException e) {
                DialogHelper.showDataIntegrityErrorDialog(CloudTabActivity.this);
            }
        }
    }

    /**
     * Item changes on this screen go through ModifyCloudTabItemDialog, whose result arrives in
     * onModifyCloudTabItem.
     */
    @Override
    protected void showProductChangeDialog(int position) {
        ModifyCloudTabItemDialog.newInstance(position).show(getFragmentManager(), "ModifyCloudTabItemDialog");
    }

    @Override
    public void onModifyCloudTabItem(DialogFragment dialog, ArrayList<ShoppingCartItem> deletedItems) {
        tabChanged = true;
        updateDisplayItems();
        updateButtonStatus();
        updateTotalViews();
        this.deletedItems.addAll(deletedItems);
        dialog.dismiss();

        if (ShoppingCart.getInstance().getItemsCounter() == 0) {
            onSaveTabClick(btnSaveTab);
        }
    }

    /**
     * Every amount is read from tempOrder, so tempOrder must be generated before this is called.
     * Ids and updatedAt come from cloudTab, and tablet and user ids come from preferences (0 when
     * unset). The payments list starts empty, and every caller adds exactly one payment.
     */
    private CloudTabToPay generateCloudTabToPay() {
        HashMap<String, Object> logData = new HashMap<>();
        // The log records the custom fee total as text, or 0 when it is null, and the fee count,
        // or -1 when the list is null.
        logData.put("customFeeTotal", tempOrder.getCustomFeeTotal() != null ? tempOrder.getCustomFeeTotal().toString() : 0);
        logData.put("customFeesSize", tempOrder.getCustomFees() != null ? tempOrder.getCustomFees().size() : -1);

        FirebaseLogUtils.getInstance().logEvent("CloudTabActivity_generateCloudTabToPay", logData);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToPay payment = new CloudTabToPay();
        payment.setId(cloudTab.getId());
        payment.setOrderId(cloudTab.getOrderId());
        payment.setTabletId(preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        payment.setUserId(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        payment.setUpdatedAt(cloudTab.getUpdatedAt());
        payment.setTip(tempOrder.getTip());
        payment.setSurchargeTotal(tempOrder.getSurchargeTotal());
        payment.setCustomFeeTotal(tempOrder.getCustomFeeTotal());
        payment.setGrandTotalBeforeVariableCharges(tempOrder.getGrandTotalBeforeVariableCharges());
        payment.setGrandTotal(tempOrder.getGrandTotal());
        payment.setCustomFees(tempOrder.getCustomFees());
        payment.setPayments(new ArrayList<>());
        payment.setRoundUpDonationTotal(tempOrder.getRoundUpDonationTotal());
        return payment;
    }

    /**
     * Before a payment goes out, the current cart is written to the tab with a PUT that keeps it
     * locked. The payment request follows whether this update succeeds or fails. Only on success
     * is cloudTabToPay's updatedAt replaced with the returned value.
     */
    private void updateTabOrder(int step, String url, CloudTabToPay cloudTabToPay, ProgressDialog dialog) {
        CloudTabToUpdate cloudTabToUpdate = generateCloudTabToUpdate();
        String updateUrl = String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b", cloudTab.getId(), false);
        Response.Listener<UpdateCloudTabResponse> success = (UpdateCloudTabResponse response) -> {
            Log.e(TAG, "Success to send the order update");
            if (response.content != null) {
                // The new updatedAt lets the payment request refer to the tab version just
                // written.
                cloudTabToPay.setUpdatedAt(response.content);
            }
            sendPaymentsAndPayRequest(step, url, cloudTabToPay, dialog);
        };

        Response.ErrorListener error = e -> {
            Log.e(TAG, "Failed to send the order update", e);
            sendPaymentsAndPayRequest(step, url, cloudTabToPay, dialog);
        };

        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT, updateUrl, UpdateCloudTabResponse.class, cloudTabToUpdate, success, error);
    }

    /**
     * Turns the server's answer into a ProcessOrderResult for handlePaymentResult. An OK reply
     * refreshes cloudTab's updatedAt. Approval carries EMV data when present. A decline or any
     * other result records the returned payment id in cloudTab's payments, so the next step-1
     * attempt deletes it first. A non-OK code becomes a server error that carries the message.
     */
    private void sendPaymentsAndPayRequest(int step, String url, CloudTabToPay cloudTabToPay, ProgressDialog dialog) {
        // The step value doubles as the HTTP method: 1 posts a new payment, 2 updates the stored one
        VolleyManager.executeSingleTryOrderServerRequest(step, url, CloudTabProcessPaymentResponse.class, cloudTabToPay, response -> {
            ProcessOrderResult processOrderResult;
            if (response.code == FCSResponse.Code.OK) {
                cloudTab.setUpdatedAt(response.content.getUpdatedAt());
                if (response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                    if (response.content.getEmvData() != null && !response.content.getEmvData().isEmpty()) {
                        processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED, response.content.getEmvData());
                    } else {
                        processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED);
                    }
                } else if (response.content.getPaymentResult() == ProcessedPaymentResult.DECLINED) {
                    StoredCloudTabPayment storedCloudTabPayment = new StoredCloudTabPayment();
                    storedCloudTabPayment.setId(response.content.getPaymentId());
                    cloudTab.getPayments().add(storedCloudTabPayment);
                    processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED, response.content.getResultMessage());
                } else {
                    StoredCloudTabPayment storedCloudTabPayment = new StoredCloudTabPayment();
                    storedCloudTabPayment.setId(response.content.getPaymentId());
                    cloudTab.getPayments().add(storedCloudTabPayment);

                    processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR, response.content.getResultMessage());
                }
            } else {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR, response.message);
            }

            handlePaymentResult(processOrderResult, cloudTabToPay, dialog);

        }, error -> {
            // Only a timeout leads to reSyncTab. No connection and auth failure get their own
            // types; server, network, parse and any other error become a process error.
            // NoConnectionError is tested before NetworkError because Volley makes it a subclass
            // of NetworkError, so the reverse order would report it as a process error.
            ProcessOrderResult processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
            if (error instanceof NoConnectionError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET);
            } else if (error instanceof TimeoutError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT);
            } else if (error instanceof AuthFailureError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
            } else if (error instanceof ServerError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
            } else if (error instanceof NetworkError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
            } else if (error instanceof ParseError) {
                processOrderResult = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
            }

            handlePaymentResult(processOrderResult, cloudTabToPay, dialog);
        });
    }

    /**
     * Every payment path comes through here. Offline, only an alert is shown; its button reapplies
     * the button state and clears processing. Online, the progress dialog opened here is passed
     * along to handlePaymentResult or to an error branch, which dismisses it.
     */
    private void checkPaymentStorage(CloudTabToPay cloudTabToPay, int step) {
        if (BaseActivity.isInternetConnected()) {
            ProgressDialog dialog = DialogHelper.showProgressDialog(CloudTabActivity.this, getString(R.string.dlg_msg_processing_order));

            // At step 1, an existing stored payment (only the first one) is deleted before the new
            // payment is sent. Step 2 sends at once because it reuses that payment.
            if (step == 1) {
                if (cloudTab.getPayments() != null && cloudTab.getPayments().size() > 0) {
                    sendToDeleteStoredPayments(() -> sendPaymentsAndPay(cloudTabToPay, 1, dialog), dialog);
                } else {
                    sendPaymentsAndPay(cloudTabToPay, step, dialog);
                }
            } else {
                sendPaymentsAndPay(cloudTabToPay, step, dialog);
            }
        } else {
            DialogHelper.showOKAlert(CloudTabActivity.this, "Please verify your connectivity and try again later.", R.string.title_error_no_connection, (dialog, which) -> {
                updateButtonStatus();
                processing = false;
            });
        }
    }

    private void sendPaymentsAndPay(CloudTabToPay cloudTabToPay, int step, ProgressDialog progressDialog) {

        // The request is stamped with the current time. The same time later becomes the recorded
        // order's timestamp.
        cloudTabToPay.setTimestamp(Calendar.getInstance().getTimeInMillis());
        // At step 2, the single outgoing payment takes the id and tablet-generated id of the tab's
        // first stored payment, so the tab must hold at least one stored payment.
        if (step == 2) {
            cloudTabToPay.getPayments().get(0).setId(cloudTab.getPayments().get(0).getId());
            cloudTabToPay.getPayments().get(0).setOrderPaymentTabletGeneratedId(cloudTab.getPayments().get(0).getOrderPaymentTabletGeneratedId());
        }
        // Surcharge and grand totals are adjusted for custom fees before the tab update and the
        // payment POST to /api/v1/tabs/{id}/payments.
        CreditCardUtils.adjustSurchargeTotalAndGrandTotalWithCustomFees(cloudTabToPay);
        updateTabOrder(step, String.format(Locale.US, "/api/v1/tabs/%d/payments", cloudTabToPay.getId()), cloudTabToPay, progressDialog);
    }

    /**
     * A processed result goes to the completion dialog. A declined result saves each declined card
     * locally and resets. A server timeout keeps the progress dialog open with a verifying message
     * and re-reads the tab. Every other result dismisses the dialog, clears the card views and
     * resets through orderNotProcessed.
     */
    private void handlePaymentResult(ProcessOrderResult processOrderResult, CloudTabToPay cloudTabToPay, ProgressDialog progressDialog) {
        if (processOrderResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
            progressDialog.dismiss();
            showPaymentCompleteDialog(cloudTabToPay, progressDialog);
        } else if (processOrderResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
            // Only CREDIT_MANUAL and CREDIT_SWIPE payments are recorded, each saved as a DECLINED
            // card, which processStoredCreditCard then refuses. A CREDIT_DIP payment leaves no
            // local record.
            for (CloudTabPayment payment : cloudTabToPay.getPayments()) {
                if (payment.getType() == TenderType.CREDIT_MANUAL || payment.getType() == TenderType.CREDIT_SWIPE) {
                    if (payment.getCreditCardInfo() != null) {
                        CreditCardDao dao = new CreditCardDao(this);
                        CreditCard cc = new CreditCard();
                        cc.setFirstSix(payment.getCreditCardInfo().getFirstSix());
                        cc.setLastFour(payment.getCreditCardInfo().getLastFour());
                        try {
                            // Expiry month and year are stored encrypted and are decrypted with
                            // Keyczar keys read from the app's resources under keys. If decryption
                            // fails, the card is still saved, just without an expiry.
                            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                            cc.setExpiryMonth(crypter.decrypt(payment.getCreditCardInfo().getEncryptedExpirationMonth()));
                            cc.setExpiryYear(crypter.decrypt(payment.getCreditCardInfo().getEncryptedExpirationYear()));
                        } catch (KeyczarException e) {
                            Log.wtf(TAG, "Unable to decrypt expiry date", e);
                        }
                        cc.setEmail(payment.getEmail());
                        cc.setLocationGroupId(getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                        cc.setStatus(CreditCardStatus.DECLINED);
                        cc.setType(payment.getCreditCardInfo().getType());
                        dao.save(cc);
                    } else if (payment.getEmvSwipeData() != null) {
                        CreditCardDao dao = new CreditCardDao(this);
                        CreditCard cc = new CreditCard();
                        // For EMV data, the first six and last four characters of the masked PAN
                        // become the card's first six and last four. For example, a 16-character
                        // value gives characters 0 to 5 and 12 to 15.
                        String maskedPAN = payment.getEmvSwipeData().getMaskedPAN();
                        cc.setFirstSix(maskedPAN.substring(0, 6));
                        cc.setLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        cc.setExpiryMonth(payment.getEmvSwipeData().getExpiryMonth());
                        cc.setExpiryYear(payment.getEmvSwipeData().getExpiryYear());
                        cc.setEmail(payment.getEmail());
                        cc.setLocationGroupId(getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                        cc.setStatus(CreditCardStatus.DECLINED);
                        cc.setType(payment.getEmvSwipeData().getType());
                        dao.save(cc);
                    }

                    // After a decline, the credit button is hidden when chip is not locally
                    // enabled.
                    if (!ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                        btnCredit.setVisibility(View.INVISIBLE);
                    }

                    // In the stored-card flow the tab's card info is cleared, so
                    // processStoredCreditCard no longer picks that card.
                    if (currentFlow == TenderType.STORED_CREDIT_SWIPE) {
                        ShoppingCart.getInstance().getTab().setCreditCardInfo(null);
                    }
                }
            }

            progressDialog.dismiss();
            clearCreditCardViews();
            orderNotProcessed(processOrderResult);
        } else if (processOrderResult.getType() == ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT) {
            // The outcome of a timeout is unknown, so the same dialog stays open while reSyncTab
            // asks the server.
            DialogHelper.updateProgressDialogMessage(this, progressDialog, getString(R.string.dlg_msg_verifying_payment));
            reSyncTab(cloudTabToPay, progressDialog);
        } else {
            progressDialog.dismiss();
            clearCreditCardViews();
            orderNotProcessed(processOrderResult);
        }
    }

    /**
     * tempOrder itself is kept, with its payments cleared. The save and close-out buttons are not
     * touched here.
     */
    private void resetPaymentProcess() {
        tempPayment = null;
        if (tempOrder != null) {
            tempOrder.setPayments(null);
        }
        processing = false;
        btnCredit.setEnabled(true);
        btnCash.setEnabled(true);
        btnManualCC.setEnabled(true);
    }

    /**
     * With unsaved edits, processing is set, the cash, manual-card, credit and close-out buttons
     * are disabled, and save is shown. Without edits, save is hidden, close-out is enabled and the
     * payment state is reset.
     */
    private void updateButtonStatus() {
        if (tabChanged) {
            processing = true;
            btnCash.setEnabled(false);
            btnManualCC.setEnabled(false);
            btnCredit.setEnabled(false);
            btnSaveTab.setEnabled(true);
            btnSaveTab.setVisibility(View.VISIBLE);
            btnCloseOut.setEnabled(false);
        } else {
            btnSaveTab.setVisibility(View.INVISIBLE);
            btnCloseOut.setEnabled(true);
            resetPaymentProcess();
        }
    }

    /**
     * Runs after both the tab update and the download succeed. The progress dialog is still open,
     * and each implementation dismisses it.
     */
    private interface CloudTabUpdateListener {
        void onUpdateSuccess(ProgressDialog progressDialog);
    }

    /**
     * Runs after the stored payment is deleted and cloudTab's updatedAt is refreshed. The progress
     * dialog is still open.
     */
    private interface PaymentDeletionListener {
        void onPaymentDeleted();
    }

    /**
     * Default save. After the update, the tab's local summary row takes the downloaded grand total
     * and product count, and CloudTabService is started. The screen is left when the cart has no
     * items.
     */
    private void sendCloudTabToUpdate(CloudTabToUpdate cloudTabToUpdate) {
        sendCloudTabToUpdate(cloudTabToUpdate, dialog -> {
            updateButtonStatus();
            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
            summarizedCloudTab.setId(cloudTab.getId());
            CloudTabDao cloudTabsDao = new CloudTabDao(CloudTabActivity.this);
            // The summary row is looked up by tab id, given the new totals and written back, so
            // the row must already exist locally.
            summarizedCloudTab = cloudTabsDao.findOneByExample(summarizedCloudTab);
            summarizedCloudTab.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
            summarizedCloudTab.setTotalItemsCount(cloudTab.getProductsCounter());
            cloudTabsDao.update(summarizedCloudTab);

            Intent cloudTabServiceIntent = new Intent(CloudTabActivity.this, CloudTabService.class);
            startService(cloudTabServiceIntent);

            dialog.dismiss();

            if (ShoppingCart.getInstance().getItemsCounter() == 0) {
                onBackPressed();
            }
        });
    }

    /**
     * Sends the update with a fresh timestamp and keeps the lock. Success needs an OK code and
     * non-null content. tabChanged is then cleared before the download, so a failed download still
     * leaves the flag cleared. On failure the dialog closes and the save button is enabled again.
     */
    private void sendCloudTabToUpdate(CloudTabToUpdate cloudTabToUpdate, CloudTabUpdateListener listener) {
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dialog_please_wait_title));
        cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT, String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b", cloudTab.getId(), false), UpdateCloudTabResponse.class, cloudTabToUpdate, response -> {
            if (response.code == FCSResponse.Code.OK && response.content != null) {
                tabChanged = false;
                downloadCloudTab(listener, progressDialog);
            } else {
                progressDialog.dismiss();
                btnSaveTab.setEnabled(true);
                DialogHelper.showOKAlert(CloudTabActivity.this, getString(R.string.dlg_msg_error_tab_update_response_message, response.message), R.string.dlg_title_error_updating_cloud_tab);
            }
        }, e -> {
            Log.e(TAG, "Failed to send the items", e);
            progressDialog.dismiss();
            btnSaveTab.setEnabled(true);
            DialogHelper.showVolleyError(CloudTabActivity.this, R.string.dlg_title_error_updating_cloud_tab, e);
        });
    }

    /**
     * Builds the whole update from the cart singleton: totals, tip, service fee and its tax, and
     * the donation (zero when round-up is off). Dining preference, note and updatedAt come from
     * cloudTab.
     */
    private CloudTabToUpdate generateCloudTabToUpdate() {
        boolean hasTaxableItemWithZeroTax = false;
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate();
        cloudTabToUpdate.setTabletId(preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        cloudTabToUpdate.setUserId(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        cloudTabToUpdate.setGrandTotal(ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees());
        cloudTabToUpdate.setCustomFeeTotal(ShoppingCart.getInstance().getCustomFeesAmount(new ArrayList<>()));
        cloudTabToUpdate.setTotalItemsCount(ShoppingCart.getInstance().getItemsCounter());
        cloudTabToUpdate.setTaxesTotal(ShoppingCart.getInstance().getTaxesTotal());
        cloudTabToUpdate.setSubTotal(ShoppingCart.getInstance().getItemsTotal());
        cloudTabToUpdate.setStatus(TabStatus.REGULAR_PRICE);
        cloudTabToUpdate.setTip(ShoppingCart.getInstance().getGratuity());
        cloudTabToUpdate.setServiceFee(ShoppingCart.getInstance().getServiceFee());
        cloudTabToUpdate.setServiceFeeRate(ShoppingCart.getInstance().getServiceFeeRate());
        cloudTabToUpdate.setServiceFeeTax(ShoppingCart.getInstance().getServiceFeeTax());
        cloudTabToUpdate.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
        cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
        cloudTabToUpdate.setDiningPreference(cloudTab.getDiningPreference());
        cloudTabToUpdate.setOrderNote(cloudTab.getOrderNote());
        cloudTabToUpdate.setUpdatedAt(cloudTab.getUpdatedAt());
        cloudTabToUpdate.setRoundUpDonationTotal(ShoppingCart.getInstance().isRoundUpDonationEnabled() ? ShoppingCart.getInstance().getRoundUpDonationTotal() : BigDecimal.ZERO);
        cloudTabToUpdate.setTransactionStartTime(ShoppingCart.getInstance().getTransactionStartTime());
        // The applied custom fees are collected by cloudTab into the list passed in, not by the
        // cart.
        ArrayList<AppliedCustomFee> list = new ArrayList<>();
        cloudTab.getCustomFeesAmount(list);
        cloudTabToUpdate.setCustomFees(list);

        // Items are sorted by id. A positive id updates an existing tab item, and id 0 creates a
        // new one. A negative id goes into neither list.
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            CloudTabItem cloudTabItem = new CloudTabItem(item);
            if (item.getId() > 0) {
                cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
            } else if (item.getId() == 0) {
                cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
            }

            // Only taxable items with a positive total count toward hasTaxableItemWithZeroTax. The
            // finding is only reported to Crashlytics; the update is sent anyway.
            if (item.getProduct().getTaxRate() > 0 && cloudTabItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                if (cloudTabItem.getTax().compareTo(BigDecimal.ZERO) == 0) {
                    hasTaxableItemWithZeroTax = true;
                }
            }
        }

        // At most one exception is recorded per update, however many items match.
        if (hasTaxableItemWithZeroTax) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Cloud tab with id " + cloudTab.getId() + " has order items with tax in 0"));
        }

        // Every item removed since the last buildScreen is sent for deletion.
        for (ShoppingCartItem item : deletedItems) {
            CloudTabItem cloudTabItem = new CloudTabItem(item);
            cloudTabToUpdate.getItemsToDelete().add(cloudTabItem);
        }

        return cloudTabToUpdate;
    }

    /**
     * Runs from the pending-changes prompt. The unlock PUT is the same as in onBackPressed, but
     * success closes the screen through the parent without starting CloudTabService. A non-OK
     * reply shows a fixed message resource instead of the server's message.
     */
    private void unlockTab() {
        ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_unlocking_tab));
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        VolleyManager.executeNewGsonRequest(Request.Method.PUT, String.format(Locale.US, "/api/v2/tabs/%d?tabletId=%d&timestamp=%d", cloudTab.getId(), preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), Calendar.getInstance().getTimeInMillis()), GenericResponse.class, response -> {
            dialog.dismiss();
            if (response.code == FCSResponse.Code.OK) {
                super.onBackPressed();
            } else {
                DialogHelper.showOKAlert(CloudTabActivity.this, R.string.dlg_msg_unlock_error_contact_admin, R.string.dlg_title_unlock_error);
            }
        }, e -> {
            Log.e(TAG, "Unable to unlock tab", e);
            dialog.dismiss();
            DialogHelper.showVolleyError(CloudTabActivity.this, R.string.dlg_title_unlock_error, e);
        });
    }

    /**
     * Deletes only the first stored payment, even when more exist. The DELETE carries user,
     * tablet, the tab's updatedAt and the current time. An OK reply with content stores the new
     * updatedAt and continues through the listener. Any failure closes the dialog, resets the
     * buttons and shows an error.
     */
    private void sendToDeleteStoredPayments(PaymentDeletionListener paymentDeletionListener, ProgressDialog progressDialog) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        StoredCloudTabPayment storedCloudTabPayment = cloudTab.getPayments().get(0);
        String url = String.format(Locale.US, "/api/v1/tabs/%d/payments/%d?userId=%d&tabletId=%d&updatedAt=%d&timestamp=%d", cloudTab.getId(), storedCloudTabPayment.getId(), preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0), preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), cloudTab.getUpdatedAt(), Calendar.getInstance().getTimeInMillis());
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE, url, DeleteCloudTabPaymentResponse.class, null, response -> {
            if (response.code == FCSResponse.Code.OK && response.content != null) {
                cloudTab.setUpdatedAt(response.content);
                paymentDeletionListener.onPaymentDeleted();
            } else {
                progressDialog.dismiss();
                updateButtonStatus();
                DialogHelper.showOKAlert(CloudTabActivity.this, getString(R.string.dlg_msg_error_deleting_payment_and_response, response.message), R.string.dlg_title_error_deleting_payment);
            }
        }, e -> {
            Log.e(TAG, "Unable to delete the stored payment", e);
            progressDialog.dismiss();
            DialogHelper.showVolleyError(CloudTabActivity.this, R.string.dlg_title_error_deleting_payment, e);
            updateButtonStatus();
        });
    }

    /**
     * The EMV path has no progress dialog of its own. An empty one is opened so the two-argument
     * version can dismiss it like the others.
     */
    private void showPaymentCompleteDialog(CloudTabToPay cloudTabToPay) {
        showPaymentCompleteDialog(cloudTabToPay, DialogHelper.showProgressDialog(CloudTabActivity.this, ""));
    }

    /**
     * Removes the tab's local summary row. It then builds the order to record: tempOrder when
     * present, otherwise a fresh one from the cart. The totals, payments, timestamp and custom
     * fees that were sent are laid over it, and the tab's tablet-generated order id, as text,
     * becomes the order id.
     */
    private void showPaymentCompleteDialog(CloudTabToPay cloudTabToPay, ProgressDialog progressDialog) {
        SummarizedCloudTab example = new SummarizedCloudTab();
        example.setId(cloudTabToPay.getId());
        new CloudTabDao(this).delete(example);
        try {
            Order order;
            if (tempOrder != null) {
                order = tempOrder;
            } else {
                order = ShoppingCart.getInstance().generateOrder(CloudTabActivity.this);
            }
            order.setSurchargeTotal(cloudTabToPay.getSurchargeTotal());
            order.setGrandTotal(cloudTabToPay.getGrandTotal());
            order.setRoundUpDonationTotal(cloudTabToPay.getRoundUpDonationTotal());
            order.setOrderId(String.valueOf(cloudTab.getOrderTabletGeneratedId()));
            order.setPayments(new ArrayList<>());
            order.getPayments().addAll(cloudTabToPay.getPayments());
            order.setTimestamp(cloudTabToPay.getTimestamp());
            order.setCustomFees(cloudTabToPay.getCustomFees());
            // The order is saved as a historical order before the dialog opens or any receipt
            // prints.
            generateCloudTabHistoricalOrder(order);

            progressDialog.dismiss();
            PaymentCompleteDialog dialog = PaymentCompleteDialog.newInstance(order);
            try {
                dialog.show(getFragmentManager(), "PaymentCompleteDialog");
            } catch (Exception e) {
                e.printStackTrace();

                // If showing the dialog throws, it is tried once more after 1500 ms through a
                // Handler on the current thread.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    dialog.show(getFragmentManager(), "PaymentCompleteDialog");
                }, 1500);
            }

            // printEnabled was set by the cash calculator or fast-cash choice.
            if (printEnabled) {
                printReceipts(order);
            }
            // The break stops at the first payment whose tender is in the menu's drawer list, so
            // the drawer opens at most once per order.
            for (OrderPayment pay : order.getPayments()) {
                if (menu.getOpenCashDrawerTenders().contains(pay.getType())) {
                    openCashDrawer();
                    break;
                }
            }
        } catch (DataIntegrityException e) {
            DialogHelper.showDataIntegrityErrorDialog(this);
        }
    }

    /**
     * Re-reads the tab after a timeout to learn what happened to the payment. PAID means the
     * payment went through. Otherwise the outgoing payment's tablet-generated id is looked up
     * among the stored payments. Found and declined counts as a decline; found in any other state
     * counts as a process error.
     */
    private void reSyncTab(CloudTabToPay cloudTabToPay, ProgressDialog progressDialog) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String url = String.format(Locale.US, "/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b", cloudTab.getId(), preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0), Calendar.getInstance().getTimeInMillis(), false);
        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, FullCloudTabResponse.class, response -> {
            if (response.code == FCSResponse.Code.OK) {
                CloudTab cloudTabTemp = new CloudTab(this, response.content);
                if (cloudTabTemp.getStatus() == TabStatus.PAID) {
                    handlePaymentResult(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED), cloudTabToPay, progressDialog);
                } else {
                    // If the server's updatedAt still equals the local one, the tab was not
                    // written after the request, and the result is treated as no internet.
                    if (cloudTabTemp.getUpdatedAt() == cloudTab.getUpdatedAt()) {
                        handlePaymentResult(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET), cloudTabToPay, progressDialog);
                    } else {
                        boolean paymentFound = false;
                        boolean isPaymentDeclined = false;
                        if (cloudTabTemp.getPayments() != null && cloudTabTemp.getPayments().size() > 0) {
                            for (StoredCloudTabPayment storedCloudTabPayment : cloudTabTemp.getPayments()) {
                                if (cloudTabToPay.getPayments().get(0).getOrderPaymentTabletGeneratedId().equals(storedCloudTabPayment.getOrderPaymentTabletGeneratedId())) {
                                    paymentFound = true;
                                    if (storedCloudTabPayment.getStatus() == StoredCloudTabPaymentStatus.DECLINED) {
                                        isPaymentDeclined = true;
                                    }
                                    break;
                                }
                            }

                            if (paymentFound && isPaymentDeclined) {
                                handlePaymentResult(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED), cloudTabToPay, progressDialog);
                            } else if (paymentFound) {
                                handlePaymentResult(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR), cloudTabToPay, progressDialog);
                            } else {
                                // The payment is not on the tab, so the downloaded tab replaces
                                // the screen. buildScreen empties deletedItems and reloads
                                // cloudTab from the cart.
                                this.cloudTab = cloudTabTemp;
                                ShoppingCart.getInstance().addTab(cloudTab);
                                buildScreen();
                                progressDialog.dismiss();
                                DialogHelper.showOKAlert(this, R.string.dlg_msg_payment_not_processed, R.string.dlg_title_payment_not_processed, (dialog, which) -> {
                                    updateButtonStatus();
                                    processing = false;
                                });
                            }

                        } else {
                            // With no stored payments at all, the same rebuild happens as when the
                            // payment is not found.
                            this.cloudTab = cloudTabTemp;
                            ShoppingCart.getInstance().addTab(cloudTab);
                            buildScreen();
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(this, R.string.dlg_msg_payment_not_processed, R.string.dlg_title_payment_not_processed, (dialog, which) -> {
                                updateButtonStatus();
                                processing = false;
                            });

                        }
                    }
                }
            } else {
                // After a non-OK reply, retry opens a new progress dialog and calls reSyncTab
                // again with the same payment. Exit clears the cart and finishes.
                progressDialog.dismiss();
                DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_error_re_syncing_tab), R.string.dlg_title_error_fetching_tab, (dialog, which) -> {
                    ProgressDialog progressDialog2 = DialogHelper.showProgressDialog(CloudTabActivity.this, getString(R.string.dlg_msg_re_syncing_cloud_tab));
                    reSyncTab(cloudTabToPay, progressDialog2);
                }, R.string.btn_retry, (dialog, which) -> {
                    ShoppingCart.getInstance().clear();
                    adapter.notifyDataSetChanged();
                    finish();
                }, R.string.btn_exit);
            }
        }, e -> {
            // A network failure offers the same retry or exit choice.
            progressDialog.dismiss();
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_error_re_syncing_tab), R.string.dlg_title_error_fetching_tab, (dialog, which) -> {
                ProgressDialog progressDialog2 = DialogHelper.showProgressDialog(CloudTabActivity.this, getString(R.string.dlg_msg_re_syncing_cloud_tab));
                reSyncTab(cloudTabToPay, progressDialog2);
            }, R.string.btn_retry, (dialog, which) -> {
                ShoppingCart.getInstance().clear();
                adapter.notifyDataSetChanged();
                finish();
            }, R.string.btn_exit);
        });
    }

    /**
     * Saves the paid tab's order locally through OrderManager as a real-time historical order.
     */
    private void generateCloudTabHistoricalOrder(Order order) {
        OrderManager orderManager = new OrderManager(this);
        orderManager.saveRealTimeHistoricalOrder(this, order);
    }

    /**
     * Only the last discount of each DISCOUNTED item is checked, so an earlier cash discount
     * followed by another type does not count. A DISCOUNTED item must have at least one discount.
     * An order with no items gives false.
     */
    private boolean isOrderCashDiscounted(Order order) {
        for (OrderItem item : order.getItems()) {
            if (item.getStatus() == ProductStatus.DISCOUNTED) {
                OrderItemDiscount discount = item.getDiscounts().get(item.getDiscounts().size() - 1);
                if (discount.getType() == DiscountType.CASH_DISCOUNTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fetches the full tab from the v3 endpoint, rebuilds cloudTab, puts it in the cart and
     * refreshes the list, then passes the open dialog to the listener. On failure the dialog
     * closes with an error and the listener never runs, so the caller's follow-up step is skipped.
     */
    private void downloadCloudTab(CloudTabUpdateListener listener, ProgressDialog progressDialog) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Locale.US, "/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b", cloudTab.getId(), preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0), Calendar.getInstance().getTimeInMillis(), false), FullCloudTabResponse.class, response -> {
            if (response.code == FCSResponse.Code.OK) {
                cloudTab = new CloudTab(this, response.content);
                ShoppingCart.getInstance().addTab(cloudTab);
                adapter.notifyDataSetChanged();

                listener.onUpdateSuccess(progressDialog);
            } else {
                progressDialog.dismiss();
                DialogHelper.showOKAlert(CloudTabActivity.this, getString(R.string.dlg_msg_error_fetching_tab, response.message), R.string.dlg_title_error_fetching_tab);
            }
        }, e -> {
            progressDialog.dismiss();
            DialogHelper.showVolleyError(CloudTabActivity.this, e);
        });
    }

    @Override
    protected void changeDiningPreference() {
        tabChanged = true;
        if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.TO_GO);
        } else {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
        }

        cloudTab.setDiningPreference(ShoppingCart.getInstance().getDiningPreference());

        // Portrait-only layouts show an icon. Other layouts show the preference's text and a
        // matching background colour.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
                ibtnDiningPreference.setImageDrawable(getResources().getDrawable(R.drawable.ic_dine_in));
            } else {
                ibtnDiningPreference.setImageDrawable(getResources().getDrawable(R.drawable.ic_to_go));
            }
        } else {
            DiningPreference preference = ShoppingCart.getInstance().getDiningPreference();
            btnDiningPreference.setText(preference.getStringResourceId());
            if (preference == DiningPreference.DINE_IN) {
                btnDiningPreference.setBackgroundColor(ContextCompat.getColor(this, R.color.dine_in_background));
            } else if (preference == DiningPreference.TO_GO) {
                btnDiningPreference.setBackgroundColor(ContextCompat.getColor(this, R.color.to_go_background));
            }
        }

        updateButtonStatus();
    }

    @Override
    public void onOrderNoteEntered(String orderNote) {
        // The parent stores the note in the cart. It is then copied onto cloudTab, which
        // generateCloudTabToUpdate reads from.
        super.onOrderNoteEntered(orderNote);
        tabChanged = true;
        cloudTab.setOrderNote(ShoppingCart.getInstance().getOrderNote());
        updateButtonStatus();
    }

    @Override
    protected void verifyPaymentsAndPayGratuity() {
        Map<String, Object> customData  = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("CloudTabActivity_verifyPaymentsAndPayGratuity", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customData);
        CloudTabToUpdate tabToUpdate = generateCloudTabToUpdate();
        sendCloudTabToUpdate(tabToUpdate, dialog -> {
            updateButtonStatus();
            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
            summarizedCloudTab.setId(cloudTab.getId());
            CloudTabDao cloudTabsDao = new CloudTabDao(CloudTabActivity.this);
            summarizedCloudTab = cloudTabsDao.findOneByExample(summarizedCloudTab);
            summarizedCloudTab.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
            summarizedCloudTab.setTotalItemsCount(cloudTab.getProductsCounter());
            cloudTabsDao.update(summarizedCloudTab);

            // Checking if the tab does not have any payment info
            if (ShoppingCart.getInstance().getTab().getEmvPayment() == null && ShoppingCart.getInstance().getTab().getCreditCardInfo() == null) {
                try {
                    currentFlow = TenderType.CREDIT_DIP;
                    ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_DIP);
                    tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
                    customData.put("customFeeName", tempOrder.getCustomFees().size() > 0 ? tempOrder.getCustomFees().get(0).getName() : null);

                    FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_4", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, customData);
                    // currentPayments are attached to tempOrder before the remaining balance is
                    // read for the payment.
                    tempOrder.setPayments(currentPayments);
                    tempPayment = new OrderPaymentAnywhereCommerce();
                    tempPayment.setTip(ShoppingCart.getInstance().getTip());
                    tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
                    tempPayment.setAmount(tempOrder.getRemainingBalance());
                    tempPayment.setType(TenderType.CREDIT_DIP);

                    if (menu.getTenderTypes().getCredit().isSurchargeEnabled()) {
                        tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
                        CreditCardUtils.calculateSurcharge(tempPayment);
                    }
                    dialog.dismiss();
                    // continueSecondStep reaches the CREDIT_DIP branch and opens the EMV dialog,
                    // provided a round-up donation flow type is set.
                    continueSecondStep();
                } catch (DataIntegrityException e) {
                    DialogHelper.showDataIntegrityErrorDialog(CloudTabActivity.this);
                }
            } else {
                dialog.dismiss();
                processStoredCreditCard(true);
            }
        });

    }

    @Override
    public void onCancelMultiProductClicked(ShoppingCartDisplayItem item) {
        // The cart items are copied before the parent removes any. Every copied item no longer in
        // the cart, compared with equals, is added to deletedItems.
        List<ShoppingCartItem> oldList = new ArrayList<>(ShoppingCart.getInstance().getShoppingCartItems());

        super.onCancelMultiProductClicked(item);

        List<ShoppingCartItem> shoppingCartItems = ShoppingCart.getInstance().getShoppingCartItems();
        for (ShoppingCartItem product : oldList) {
            if (!shoppingCartItems.contains(product)) {
                deletedItems.add(product);
            }
        }

        // Button state is refreshed only when the parent marked the tab as changed.
        if (tabChanged) {
            updateButtonStatus();
        }
    }
}
