package com.garbevia.bestring.activities;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checkout screen that also receives the results of every payment dialog it opens.
 * currentWalkerMode records which reader path onResume chose, and onPause uses it to decide what
 * to tear down.
 */
public class ShoppingCartActivity extends BaseActivity implements
        ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener,
        CashCalculatorDialogListener, CreditCardEntryDialog.CreditCardEntryDialogListener,
        TipDialog.TipDialogListener, CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener,
        PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener,
        GratuityDialog.GratuityDialogListener, ReceiptOptionsDialog.ReceiptOptionsDialogListener,
        EMVDialog.EMVDialogListener, WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener, SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener, RoundUpDonationDialog.RoundUpDonationDialogListener {
    @BindView(R.id.message_cashless_tap)
    TextView cashlessTapMessageView;
    @BindView(R.id.btn_credit)
    Button btnCredit;
    @BindView(R.id.disclaimer_swipe)
    TextView creditDisclaimerView;
    @BindView(R.id.btn_wristband)
    Button btnWristband;
    protected TenderType currentFlow;
    protected boolean processing;
    protected Order tempOrder;
    protected OrderPayment tempPayment;
    protected Menu menu;
    protected ArrayList<OrderPayment> currentPayments;
    protected NfcAdapter mNfcAdapter;
    protected boolean clearCreditCardViews;
    protected boolean compAndPayGratuity;
    protected boolean isRemoteMode;
    private BroadcastReceiver emvSwipeReceiver;
    private BroadcastReceiver rfidReceiver;
    private EmvReaderStateMachine.StateChangeListener stateMachineListener;
    /**
     * Set only in onResume. onPause detaches the EMV listener and receivers only for SWIPE or NFC,
     * so a null or NONE mode skips that teardown.
     */
    private enum WalkerMode {
        NONE,
        SWIPE,
        NFC
    }
    private WalkerMode currentWalkerMode;

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here also skips registering the state machine listener, so onPause then finds
        // stateMachineListener null and does not try to remove it.
        if (menu == null)
            return; // shouldn't happen but just in case, to avoid a crash

        // Refresh devices before the branches below read isWisePOSE, isConnected and isValidKey,
        // so they see the current hardware.
        FCSDeviceManager.refresh("ShoppingCartActivity_onResume");

        // Add state machine listener for credit button visibility
        stateMachineListener = new EmvReaderStateMachine.StateChangeListener() {
            @Override
            public void onStateChanged(EmvReaderStateMachine.State previousState, 
                                       EmvReaderStateMachine.State newState, 
                                       EmvReaderStateMachine.Event event) {
                // State changes may arrive off the main thread, so the views are only touched
                // inside runOnUiThread.
                runOnUiThread(() -> {
                    // Update credit button visibility based on state
                    if (newState == EmvReaderStateMachine.State.DISCONNECTED ||
                        newState == EmvReaderStateMachine.State.USB_DETACHING ||
                        newState == EmvReaderStateMachine.State.ERROR) {
                        // Hide credit button if disconnected/error
                        if (btnCredit != null) {
                            btnCredit.setVisibility(View.INVISIBLE);
                        }
                        if (creditDisclaimerView != null) {
                            creditDisclaimerView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        updateCreditButtonVisibility();
                    }
                });
            }

            @Override
            public void onError(Object error) {
            }

            @Override
            public void onTransactionComplete(Object data) {
            }
        };
        EmvReaderStateMachine.addListener(stateMachineListener);

        // Same flag as isCashlessEnabled. It only controls whether the swipe branches show the
        // wristband button.
        boolean enterCCManuallyWhenNoRFID = menu.getTenderTypes().isCashlessEnabled();
        // Branch order matters: a WisePOS E device is handled first, then a connected RFID
        // peripheral, then a bare EMV reader. A device matching none of these leaves the walker
        // mode unchanged.
        if (EmvSwipeReader.isWisePOSE()) {
            // Swipe mode applies only when swipe is on and chip is not locally enabled. Otherwise
            // the chip and cashless setup below runs.
            if (menu.getTenderTypes().getCredit().getSwipe().isEnabled() && !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                currentWalkerMode = WalkerMode.SWIPE;
                if(ShoppingCart.getInstance().isCurrentlyTab()){
                    // For a tab, the event is posted 1500 ms later on this thread's looper.
                    // Otherwise it is logged immediately. The numeric suffixes (1 to 5) tell the
                    // branches apart in the logs.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Map<String, Object> params = new HashMap<>();
                            FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startEmvSwipeReader4", params);
                        }
                    }, 1500);
                } else {
                    Map<String, Object> params = new HashMap<>();
                    FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startEmvSwipeReader5", params);
                }
                btnCredit.setVisibility(View.VISIBLE);
                if (enterCCManuallyWhenNoRFID) btnWristband.setVisibility(View.VISIBLE);
            } else {
                if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                    btnCredit.setVisibility(View.VISIBLE);
                    creditDisclaimerView.setVisibility(View.INVISIBLE);
                }
                if (menu.getTenderTypes().isCashlessEnabled()) {
                    if(ShoppingCart.getInstance().isCurrentlyTab()){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("startWalker", false);

                                FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startRfidReader4", params);
                            }
                        }, 1500);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("startWalker", false);

                        FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startRfidReader5", params);
                    }
                    currentWalkerMode = WalkerMode.NFC;
                    cashlessTapMessageView.setText(R.string.msg_cashless_tap_on_nfc_symbol);
                }
            }
        } else if (RFIDPeripheral.isConnected() && !menu.getTenderTypes().getOpenLoop().isRfidReaderDisabled()) {
            // Swipe mode applies if swipe is on without local chip, or if chip is on but no EMV
            // reader is connected.
            if ((menu.getTenderTypes().getCredit().getSwipe().isEnabled() && !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) || (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && !EmvSwipeReader.isConnected())) {
                HashMap<String, Object> params = new HashMap<>();
                FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startEmvSwipeReader1", params);
                currentWalkerMode = WalkerMode.SWIPE;
                btnCredit.setVisibility(View.VISIBLE);
            }
            // The else branch runs only when credit (chip or swipe) is enabled, a reader is
            // connected and its key is not valid. In that case both views are hidden and the alert
            // is shown.
            if (!(menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) || menu.getTenderTypes().getCredit().getSwipe().isEnabled()) || !EmvSwipeReader.isConnected() || EmvSwipeReader.isValidKey()) {

                if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && EmvSwipeReader.isConnected()) {
                    btnCredit.setVisibility(View.VISIBLE);
                }

            } else {
                // connected reader without a valid key
                btnCredit.setVisibility(View.INVISIBLE);
                creditDisclaimerView.setVisibility(View.INVISIBLE);
                DialogHelper.showOKAlert(this, R.string.dlg_msg_bad_keys, R.string.dlg_title_device_error);
            }

        } else if (EmvSwipeReader.isConnected()) {
            // Chip handling applies when swipe is disabled or chip is locally enabled. Only
            // swipe-enabled, non-chip configurations use the swipe branch.
            if (!menu.getTenderTypes().getCredit().getSwipe().isEnabled() || menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) { //if swipe not enabled, or if it's explicitly set to chip reader then treat as chip
                if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                    btnCredit.setVisibility(View.VISIBLE);
                }
                if (menu.getTenderTypes().isCashlessEnabled()) {
                    if(ShoppingCart.getInstance().isCurrentlyTab()){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("startWalker", true);

                                FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startRfidReader2", params);
                            }
                        }, 1500);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("startWalker", true);

                        FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startRfidReader3", params);
                    }
                    currentWalkerMode = WalkerMode.NFC;
                    cashlessTapMessageView.setText(R.string.msg_cashless_tap_on_nfc_symbol);
                }
            } else {
                //use swipe
                currentWalkerMode = WalkerMode.SWIPE;
                if(ShoppingCart.getInstance().isCurrentlyTab()){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Map<String, Object> params = new HashMap<>();
                            FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startEmvSwipeReader2", params);
                        }
                    }, 1500);
                } else {
                    Map<String, Object> params = new HashMap<>();
                    FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_startEmvSwipeReader3", params);
                }
                btnCredit.setVisibility(View.VISIBLE);
                creditDisclaimerView.setVisibility(View.INVISIBLE);
                cashlessTapMessageView.setVisibility(View.INVISIBLE); //hide cashless card rfid scan message
                if (enterCCManuallyWhenNoRFID)
                    btnWristband.setVisibility(View.VISIBLE);
            }
        }
        if (compAndPayGratuity) {
            // Cleared before scheduling, so a later resume does not pay the gratuity a second
            // time.
            compAndPayGratuity = false; //consume
            // The sleep runs on a background thread so the UI thread is not blocked.
            // verifyPaymentsAndPayGratuity still runs on the UI thread 1500 ms later.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1500);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                verifyPaymentsAndPayGratuity();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }
        // When cashless is enabled, the wristband button is always shown here, whatever the
        // branches above decided. The message keeps the swipe text only in SWIPE mode.
        if (menu.getTenderTypes().isCashlessEnabled()) {
            btnWristband.setVisibility(View.VISIBLE);
            if(currentWalkerMode == WalkerMode.SWIPE) {
                //don't need to change text, keep swipe text
            } else {
                cashlessTapMessageView.setText(R.string.msg_choose_payment_method);
            }
        }
        // Diagnostics only. Any exception is caught so logging cannot abort onResume.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("isCashlessEnabled", menu.getTenderTypes().isCashlessEnabled());
            params.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
            // Logged after the consume step above, so the value here is false even when a gratuity
            // payment was scheduled.
            params.put("compAndPayGratuity", compAndPayGratuity);
            params.put("EmvSwipeReader_isConnected", EmvSwipeReader.isConnected());
            params.put("RFIDPeripheral_isConnected", RFIDPeripheral.isConnected());
            params.put("isRfidReaderDisabled", menu.getTenderTypes().getOpenLoop().isRfidReaderDisabled());
            params.put("swipeEnabled", menu.getTenderTypes().getCredit().getSwipe().isEnabled());
            params.put("currentWalkerMode", currentWalkerMode);
            params.put("isLocallyEnabled", menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this));
            params.put("isCurrentlyTab", ShoppingCart.getInstance().isCurrentlyTab());
            params.put("tab_exist_credit_card_info", ShoppingCart.getInstance().isCurrentlyTab() && ShoppingCart.getInstance().getTab().getCreditCardInfo() != null);
            params.put("tab_payment_exist_credit_card_info", ShoppingCart.getInstance().isCurrentlyTab() && ShoppingCart.getInstance().getTab().getEmvPayment() != null);
            // 0 is View.VISIBLE.
            params.put("btnWristband_visible", btnWristband.getVisibility() == 0);
            params.put("btnCredit_visible", btnCredit.getVisibility() == 0);
            FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_onResume_done", params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the credit card button visibility based on connection state and menu configuration.
     */
    private void updateCreditButtonVisibility() {
        // Guards against a callback arriving when there is no menu or no bound button.
        if (menu == null || btnCredit == null) return;
        
        boolean isConnected = EmvSwipeReader.isConnected();
        
        // Wise POSE - visible if swipe or chip is configured
        if (EmvSwipeReader.isWisePOSE()) {
            if (menu.getTenderTypes().getCredit().getSwipe().isEnabled() && 
                !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                btnCredit.setVisibility(View.VISIBLE);
            } else if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                btnCredit.setVisibility(View.VISIBLE);
            }
            return;
        }
        
        // RFID device connected
        if (RFIDPeripheral.isConnected() && !menu.getTenderTypes().getOpenLoop().isRfidReaderDisabled()) {
            // Hide if the connected reader has an invalid key
            if ((menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) || 
                 menu.getTenderTypes().getCredit().getSwipe().isEnabled()) && 
                isConnected && !EmvSwipeReader.isValidKey()) {
                btnCredit.setVisibility(View.INVISIBLE);
                creditDisclaimerView.setVisibility(View.INVISIBLE);
                return;
            }
            
            // Show button if configured and appropriate
            if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && isConnected) {
                btnCredit.setVisibility(View.VISIBLE);
            } else if (menu.getTenderTypes().getCredit().getSwipe().isEnabled() && 
                      !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                btnCredit.setVisibility(View.VISIBLE);
            } else if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && 
                      !isConnected) {
                btnCredit.setVisibility(View.VISIBLE);
            }
            return;
        }
        
        // Non-RFID device - respect locally configured tender types only
        if (isConnected) {
            if (menu.getTenderTypes().getCredit().getSwipe().isEnabled() && 
                !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                btnCredit.setVisibility(View.VISIBLE);
            } else if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
                btnCredit.setVisibility(View.VISIBLE);
            }
        } else {
            // If locally configured for chip-only and not swipe, hide the button
            if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && 
                !menu.getTenderTypes().getCredit().getSwipe().isEnabled()) {
                btnCredit.setVisibility(View.INVISIBLE);
            }
            // Otherwise the button is left as it is
        }
    }

    @Override
    protected void onPause() {

        // The receiver and adapter state is captured before teardown so the log shows what was
        // live at pause.
        Map<String, Object> params = new HashMap<>();
        params.put("emvSwipeReceiver_isnull", emvSwipeReceiver == null);
        params.put("rfidReceiver_isnull", rfidReceiver == null);
        params.put("mNfcAdapter_isnull", mNfcAdapter == null);
        params.put("currentWalkerMode", currentWalkerMode);

        FirebaseLogUtils.getInstance().logEvent("onPause", currentFlow, tempOrder, tempPayment,
                clearCreditCardViews, currentPayments, processing, params);
        if (currentWalkerMode == WalkerMode.SWIPE || currentWalkerMode == WalkerMode.NFC) {
            // Detach the EMV listener while the cart is not in the foreground
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);

            // The receiver is set to null even if unregistering throws, so a later pause does not
            // try again.
            if (emvSwipeReceiver != null) {
                try {
                    unregisterReceiver(emvSwipeReceiver);
                } catch (RuntimeException e) {
                    params.put("error", e.toString());
                    FirebaseLogUtils.getInstance().logEvent("unregisterEmvSwipeReceiverFailed", currentFlow, tempOrder, tempPayment,
                            clearCreditCardViews, currentPayments, processing, params);
                    e.printStackTrace();
                }
                emvSwipeReceiver = null;
            }
            if (rfidReceiver != null) {
                // Foreground NFC dispatch is stopped before the RFID receiver is unregistered.
                // stopNFCDetection runs only if unregisterReceiver did not throw.
                if (mNfcAdapter != null) {
                    DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
                }
                try {
                    unregisterReceiver(rfidReceiver);
                    FCSDeviceManager.getEmvSwipeReader().stopNFCDetection();
                } catch (RuntimeException e) {
                    params.put("error", e.toString());
                    FirebaseLogUtils.getInstance().logEvent("unregisterRFIDReceiverFailed", currentFlow, tempOrder, tempPayment,
                            clearCreditCardViews, currentPayments, processing, params);
                    e.printStackTrace();
                }
                rfidReceiver = null;
            }
        }
        
        // Remove state machine listener
        if (stateMachineListener != null) {
            EmvReaderStateMachine.removeListener(stateMachineListener);
            stateMachineListener = null;
        }
        
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onRoundUpEnabled(RoundUpDonationFlowType type) {
        // Round-up data and totals are updated before continuing, so the next payment step sees
        // the adjusted total.
        updateRoundUpDonationData(true, true);
        updateTotalViews();
        continuePaymentAfterRoundUpDonationDecision(type);
    }

    @Override
    public void onRoundUpDialogDisabled(RoundUpDonationFlowType type) {
        updateRoundUpDonationData(false, true);
        updateTotalViews();
        continuePaymentAfterRoundUpDonationDecision(type);
    }

    /**
     * CASH resumes the cash flow. The two credit card types and CASHLESS resume the second step.
     * Any other type does nothing.
     */
    private void continuePaymentAfterRoundUpDonationDecision(RoundUpDonationFlowType type) {
        if (type == RoundUpDonationFlowType.CASH) {
            continueCashFlowAfterRoundUpDonationDecision();
        } else if (type == RoundUpDonationFlowType.CREDIT_CARD ||
                type == RoundUpDonationFlowType.CREDIT_CARD_MANUAL ||
                type == RoundUpDonationFlowType.CASHLESS) {
            continueSecondStepAfterRoundUpDonationDecision();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The tab action is hidden only when the cart has a menu, tabs are disabled and the screen
        // is not in remote mode. With no menu, it stays visible.
        if(ShoppingCart.getInstance().getMenu() != null && !ShoppingCart.getInstance().getMenu().isTabEnabled() && !isRemoteMode)
            menu.findItem(R.id.action_tab).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_menu:{
                // If coupon is applied, remove it when exiting cart without order
                if(ShoppingCart.getInstance().getCoupon() != null) {
                    ShoppingCart.getInstance().removeCoupon();
                    updateDisplayItems();
                    DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
                        R.string.dlg_title_coupon_removed, (dialog1, which) -> {
                            if (ShoppingCart.getInstance().isCurrentlyTab()) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("close_tabs", true);
                                setResult(Activity.RESULT_OK, returnIntent);
                                ShoppingCart.getInstance().clear();
                            }
                            finish();
                        });
                    // break, not fall through, so the code below does not finish the activity
                    // before the alert is answered.
                    break;
                }
                // A tab cart reports close_tabs to the caller and is cleared before the activity
                // finishes.
                if (ShoppingCart.getInstance().isCurrentlyTab()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("close_tabs", true);
                    setResult(Activity.RESULT_OK, returnIntent);

                    ShoppingCart.getInstance().clear();
                    updateDisplayItems();
                }
                finish();
                break;
            }
            case R.id.action_tab:{
                // If coupon is applied, remove it when exiting cart without order
                if(ShoppingCart.getInstance().getCoupon() != null) {
                    ShoppingCart.getInstance().removeCoupon();
                    updateDisplayItems();
                    DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
                        R.string.dlg_title_coupon_removed, (dialog1, which) -> {
                            // From a normal cart this opens the tabs screen. From a tab it clears
                            // the cart and just finishes.
                            if (!ShoppingCart.getInstance().isCurrentlyTab()) {
                                Intent intent = new Intent(ShoppingCartActivity.this,
                                    TabsHomeActivity.class);
                                startActivity(intent);
                            } else {
                                ShoppingCart.getInstance().clear();
                                updateDisplayItems();
                            }
                            finish();
                        });
                    break;
                }
                if (!ShoppingCart.getInstance().isCurrentlyTab()) {
                    startActivity(new Intent(ShoppingCartActivity.this, TabsHomeActivity.class));
                } else {
                    ShoppingCart.getInstance().clear();
                    updateDisplayItems();
                }
                finish();
                break;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
        // Both handled actions return true; everything else goes to the base class.
        return true;
    }

}
