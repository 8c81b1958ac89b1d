/*
 * Runs the card-reader payment dialog. On resume it checks server health, then starts the reader
 * in swipe, dip/tap or combined mode and reacts to reader callbacks from the BestRingEMVListener
 * interface. A swipe goes through validateTracks and a chip or tap read through
 * onRequestOnlineProcess; both build a card payment, may collect a signature through
 * SignatureDialog, and then call doOnlineVerification. That method builds an order from the shared
 * ShoppingCart, applies on-usage sponsor-loaded-funds promotions and passes the order to
 * processOrder. The result goes back to the reader for chip and tap reads and to the hosting
 * activity through EMVDialogListener, while fields such as inputType, currentMode,
 * processingStarted and afterOnPause carry state between these callbacks.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.util.Base16;
import com.android.volley.Request;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.daos.SponsorLoadedFundsPromotionDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.OrderSource;
import com.garbevia.bestring.enums.PANCaptureMethod;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.EMVData;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.PromotionApplication;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;

/**
 * A dialog for entering card data using EMV.
 */

public class EMVDialog extends DialogFragment implements EmvSwipeReader.BestRingEMVListener, SignatureDialog.SignatureDialogListener {
    private static final String TAG = EMVDialog.class.getName();
    /**
     * Sent to the reader through sendOnlineProcessResult after a successful order when the read
     * was neither a dip nor a swipe. Dips send the decoded server response instead.
     */
    protected static final String APPROVED_RESULT = "8A023030";
    /**
     * Shared by the card-error dialogs in validateTracks. Dismissing the error restarts the reader
     * so the customer can present a card again.
     */
    protected DialogInterface.OnClickListener ccErrorDialogDismissListener = (di, which) -> startWalker("ccErrorDialogDismissListener");

    protected static final String ARG_PAYMENT = "payment";
    protected static final String ARG_SWIPE_ENABLED = "swipe_enabled";
    protected static final String ARG_TIP = "tip";
    protected static final String ARG_EMV_ENABLED = "emv_enabled";
    /**
     * Passed to sendOnlineProcessResult whenever the online step fails, both in
     * onRequestOnlineProcess (bad or missing expiry) and in processOrder (any result other than
     * processed or batched).
     */
    protected static final String DECLINED_RESULT = null;
    private static final String ARG_FLOW_TYPE = "flow_type";
    private static final String ARG_OTHER_PAYMENTS = "other_payments";

    /**
     * Tip read from the arguments in onCreate and set on the order in createOrderFromCart. The
     * card payments take their tip from mPayment, not from this field.
     */
    protected BigDecimal mTip;

    /**
     * How the current card was read. It is reset to null in onWaitingForCard, set to SWIPE in
     * validateTracks, to DIP in onRequestFinalConfirm, and to TAP in onRequestOnlineProcess unless
     * it is already DIP. It decides the signature path, the order sending type and what
     * processOrder reports back to the reader.
     */
    protected enum InputType {
        DIP,
        TAP,
        SWIPE
    }

    /**
     * The reader start-up that startWalker chose. It selects the prompt text in onWaitingForCard
     * and onRequestDisplayText, and which start call is repeated after a bad swipe.
     */
    protected enum CurrentMode {
        SWIPE_DIP_TAP,
        SWIPE,
        DIP_TAP
    }

    /**
     * Bound by ButterKnife in onCreateDialog and null before that, which is why the showWaiting
     * helpers check each view before using it.
     */
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.btn_cancel) Button negativeButton;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.display_text) TextView displayTextView;

    /**
     * Payment from the arguments. Its amount, tip, surcharge, email and round-up donation are
     * copied into the card-specific payment. A swipe that needs a signature replaces it with the
     * new swipe payment, so onSignatureEntered verifies that one, and a dip's signature is read
     * back from it in onRequestOnlineProcess.
     */
    protected OrderPayment mPayment;
    protected InputType inputType;
    protected CurrentMode currentMode;
    /**
     * Set as soon as processOrder starts; onError ignores every reader error while it is true. It
     * is cleared only when a network failure leads to a swipe-only restart.
     */
    protected boolean processingStarted;
    /**
     * Result of the health check in onResume. When false, startWalker offers only swipe, or no
     * reader at all if swipe is disabled.
     */
    protected boolean internetAvailable;
    /**
     * True when track validation returned ONLINE_ONLY_CARD. processOrder then sends the order in
     * real time even for a swipe.
     */
    protected boolean isGiftCard;
    boolean swipeEnabled;
    boolean emvEnabled;
    /**
     * Set in onPause and cleared at the end of onResume. The health-check callbacks test it, so a
     * response that arrives after the dialog paused does not start the reader.
     */
    protected boolean afterOnPause;
    /**
     * Kept only while the combined-mode animation runs, so startWalker can stop it before choosing
     * a new image.
     */
    private AnimationDrawable imageAnimation;
    private FlowType flowType;
    /**
     * Masked card number from the latest read. Its first six characters become the BIN compared
     * with each promotion's bins in setupOnUsageSLFPromotions.
     */
    private String maskedPAN;
    /**
     * Card brand from the latest read, compared with each promotion's card type in
     * setupOnUsageSLFPromotions.
     */
    private CreditCardType cardType;
    /**
     * Hosting activity, cast in onAttach. Every exit from the dialog reports through it.
     */
    protected EMVDialogListener mListener;
    /**
     * Copied onto the order only in the STANDALONE flow.
     */
    private DiningPreference diningPreference;

    //prepare for split payments
    private ArrayList<OrderPayment> otherPayments;
    /**
     * Filled by setupOnUsageSLFPromotions before each online verification. The matched list drives
     * applyOnUsageSLFPromotion; both lists are passed on to choose the promotion recorded on the
     * order.
     */
    private List<SponsorLoadedFundsPromotion> matchedSLFPromotionsOnUsageSortedByAmountDesc = new ArrayList<>();
    private List<SponsorLoadedFundsPromotion> allSLFPromotionsOnUsageSortedByAmountDesc = new ArrayList<>();
    /**
     * Set by the first onUsbDisconnected and cleared only in startWalker, so one disconnect is
     * handled at most once per reader start.
     */
    private boolean usbDisconnectHandled = false;  // Prevent double handling

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    /**
     * SPLIT_PAYMENT hands a swiped card back to the listener instead of charging it. STANDALONE
     * cancels without the admin code and sets the order source and dining preference. The ordinal
     * is what is stored in the arguments, so reordering the constants changes how stored arguments
     * are read back.
     */
    public enum FlowType {NORMAL, SPLIT_PAYMENT, STANDALONE}

    /**
     * Packs every setting into the arguments Bundle so it survives re-creation; onCreate reads
     * them back. Because the dialog is made non-cancelable, it closes only through the cancel
     * button or a listener callback followed by dismiss.
     */
    public static EMVDialog newInstance(boolean swipe, boolean emv, BigDecimal tip, OrderPayment payment, ArrayList<OrderPayment> otherPayments, FlowType ft) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TIP, tip);
        bundle.putParcelable(ARG_PAYMENT, payment);
        bundle.putInt(ARG_FLOW_TYPE, ft.ordinal());
        bundle.putParcelableArrayList(ARG_OTHER_PAYMENTS, otherPayments);
        bundle.putBoolean(ARG_SWIPE_ENABLED, swipe);
        bundle.putBoolean(ARG_EMV_ENABLED, emv);

        EMVDialog dlg = new EMVDialog();
        dlg.setArguments(bundle);
        dlg.setCancelable(false);
        Map<String, Object> data2 = new HashMap<>();
        data2.put("swipe_enabled", swipe);
        data2.put("emv_enabled", emv);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_newInstance", data2);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPayment = getArguments().getParcelable(ARG_PAYMENT);
        mTip = (BigDecimal) getArguments().getSerializable(ARG_TIP);
        // Turns the stored ordinal back into the constant. An index outside the enum would throw
        // here.
        flowType = FlowType.values()[getArguments().getInt(ARG_FLOW_TYPE)];
        otherPayments = getArguments().getParcelableArrayList(ARG_OTHER_PAYMENTS);

        // A missing list becomes an empty one, so doOnlineVerification can always add it to the
        // order.
        if (otherPayments == null) {
            otherPayments = new ArrayList<>();
        }

        swipeEnabled = getArguments().getBoolean(ARG_SWIPE_ENABLED);
        emvEnabled = getArguments().getBoolean(ARG_EMV_ENABLED);
        Map<String, Object> data = new HashMap<>();
        data.put("afterOnPause", afterOnPause);
        data.put("swipeEnabled", swipeEnabled);
        data.put("flowType", flowType);
        data.put("emvEnabled", emvEnabled);
        data.put("emvEnabled2", getArguments().getString(ARG_EMV_ENABLED));
        data.put("swipeEnabled2", getArguments().getString(ARG_SWIPE_ENABLED));
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onCreate", data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Map<String, Object> data = new HashMap<>();
        data.put("afterOnPause", afterOnPause);
        data.put("swipeEnabled", swipeEnabled);
        data.put("flowType", flowType);
        data.put("emvEnabled", emvEnabled);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onCreateDialog", data);
        // Inflated with a null parent because the AlertDialog supplies the container. ButterKnife
        // then binds the view fields and the cancel click handler to this layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_emv, null);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_use_emv).setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        HashMap<String, Object> lookup3 = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EmvDialog_onAttach", lookup3);
        super.onAttach(activity);
        // The hosting activity must implement EMVDialogListener, or this cast throws
        // ClassCastException.
        mListener = (EMVDialogListener) activity;
    }

    @Override
    public void onResume() {
        Map<String, Object> data = new HashMap<>();
        Log.d(TAG, "@@@@@@@@@onResume with afterOnPause: " + afterOnPause);
        data.put("afterOnPause", afterOnPause);
        data.put("step", 1);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onResume", data);

        super.onResume();

        data.put("step", 2);
        data.put("getEmvSwipeReader", FCSDeviceManager.getEmvSwipeReader() != null);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onResume", data);
        // Routes reader callbacks to this dialog while it is resumed; onPause removes it again.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);

        data.put("step", 3);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onResume", data);
        // The health check sets internetAvailable before the reader starts. An UP status allows
        // chip and tap; any other status, or a request error, limits startWalker to swipe. In both
        // branches the reader is started from the callback, not directly in onResume.
        VolleyManager.executeOrderServerRequest(Request.Method.GET, "/management/health", ServerHealthResponse.class, (resp) -> {
                    data.put("step", 4.1);
                    data.put("status", resp.status);
                    FirebaseLogUtils.getInstance().logEvent("EMVDialog_onResume", data);
                    internetAvailable = resp.status == ServerStatus.UP;

                    // Starts nothing if the dialog was detached or paused before the response came
                    // back.
                    if (!isDetached() && !afterOnPause) {
                        startWalker("onResume_serverUp");
                    } else {
                        FirebaseLogUtils.getInstance().logEvent("EMVDialog_startWalkerFailed", data);
                    }

                },
                (e) -> {
                    data.put("step", 4.2);
                    data.put("error", e.getMessage());
                    FirebaseLogUtils.getInstance().logEvent("EMVDialog_onResume", data);
                    internetAvailable = false;

                    if (!isDetached() && !afterOnPause) {
                        startWalker("onResume_serverError");
                    } else {
                        FirebaseLogUtils.getInstance().logEvent("EMVDialog_startWalkerFailed", data);
                    }

                });
        // Cleared after the request is queued. The callbacks read the flag when they run, so a
        // pause in between still keeps the reader from starting.
        afterOnPause = false;
    }

    @Override
    public void onPause() {
        Map<String, Object> data = new HashMap<>();
        data.put("afterOnPause", afterOnPause);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onPause", data);
        Log.d(TAG, "@@@@@@@@@ EMVDialog_onPause");
        // Set first, so that any health-check response still pending sees the pause.
        afterOnPause = true;
        // Builds diagnostic data only. Every step is wrapped so a failure here never keeps the
        // listener from being removed below.
        try {
            // Log detailed pause reason for debugging
            String pauseReason = "unknown";
            try {
                if (getActivity() != null) {
                    // Check various possible reasons
                    if (getActivity().isFinishing()) {
                        pauseReason = "Activity is finishing";
                    } else if (getActivity().isChangingConfigurations()) {
                        pauseReason = "Activity is changing configurations";
                    } else if (isRemoving()) {
                        pauseReason = "Fragment is being removed";
                    } else if (isDetached()) {
                        pauseReason = "Fragment is detached";
                    } else {
                        pauseReason = "Another dialog/activity is showing or system event";
                    }
                } else {
                    pauseReason = "Activity is null";
                }
            } catch (Exception e) {
                pauseReason = "Error checking state: " + e.getMessage();
                Log.e(TAG, "Error checking pause reason state", e);
            }
            Log.d(TAG, "@@@@@@@@@onPause - Reason: " + pauseReason);
            try {
                data.put("pauseReason", pauseReason);
                data.put("isRemoving", isRemoving());
                data.put("isDetached", isDetached());
                if (getActivity() != null) {
                    data.put("activityIsFinishing", getActivity().isFinishing());
                    data.put("activityIsChangingConfigurations", getActivity().isChangingConfigurations());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error logging pause event to Firebase", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onPause debug logging", e);
        }
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onPause", data);

        // Stops reader callbacks from reaching the dialog while it is paused. onResume attaches it
        // again and runs a fresh health check.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
        super.onPause();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        Map<String, Object> data = new HashMap<>();
        data.put("flowType", flowType);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onCancelClick", data);
        // Don't allow cancel while transaction is being processed by Bbpos terminal
        if (EmvSwipeReader.isTransactionProcessing()) {
            Activity activity = getActivity();
            if (activity != null) {
                DialogHelper.showOKAlert(activity,
                        R.string.dlg_msg_transaction_is_processing,
                        R.string.dialog_error_title,
                        (dialog, which) -> {
                            // No action needed
                        });
            }
            return;
        }

        // Outside the standalone flow, cancelling needs the menu's admin code. In the STANDALONE
        // flow, or with no menu loaded, the dialog cancels at once.
        if (flowType != FlowType.STANDALONE && ShoppingCart.getInstance().getMenu() != null) {
            AdminCodeEntryDialog dlg = AdminCodeEntryDialog.newInstance(
                    ShoppingCart.getInstance().getMenu().getAdminCode(), R.string.dlg_title_admin_code,
                    getString(R.string.admin_code), (dlg1) -> {
                        // Double-check transaction is still not processing (race condition protection)
                        if (EmvSwipeReader.isTransactionProcessing()) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                DialogHelper.showOKAlert(activity,
                                        R.string.dlg_msg_transaction_is_processing,
                                        R.string.dialog_error_title,
                                        (dialog, which) -> {
                                            // No action needed
                                        });
                            }
                            return;
                        }
                        // User confirmed - cancel card reading
                        EmvSwipeReader.cancelCheckCard("EMVDialog.onCancelClick");
                        mListener.onEMVCancelled("EMVDIALOG_ADMIN_CODE_CONFIRMED");
                        dismiss();
                    });
            // Backing out of the admin code prompt restarts the reader in the mode startWalker
            // chooses.
            dlg.setCancelListener(() -> startWalker("adminCodeDialogCancel"));
            dlg.show(getFragmentManager(), "CancelEMVDialog");
        } else {
            mListener.onEMVCancelled("STANDALONE_OR_NO_MENU");
            dismiss();
        }
    }

    @Override
    public void onSignatureEntered(DialogFragment dialog, String signature) {
        HashMap<String, Object> data = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onSignatureEntered", data);
        mPayment.setSignature(signature);
        dialog.dismiss();

        if (inputType == InputType.SWIPE || inputType == InputType.TAP) {
            doOnlineVerification(mPayment);
        } else {
            EmvSwipeReader.sendFinalConfirmResult(true);
        }
    }

    @Override
    public void onSignatureCancelled(DialogFragment dialog) {
        HashMap<String, Object> data = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onSignatureCancelled", data);
        EmvSwipeReader.sendFinalConfirmResult(false);
        dialog.dismiss();

        DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_remove_card, R.string.emv_remove_card,
                (dialog1, which) -> {
                    mListener.onEMVCancelled("EMVDIALOG_SIGNATURE_CANCELLED");
                    dismiss();
                });
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        Map<String, Object> data = new HashMap<>();
        data.put("checkCardMode", checkCardMode.toString());
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onWaitingForCard", data);
        Log.d(TAG, "@@@@@@@@@ EMVDialog_onWaitingForCard: " + checkCardMode);
        inputType = null;
        if (currentMode == CurrentMode.SWIPE_DIP_TAP) {
            displayTextView.setText(R.string.emv_swipe_insert_or_tap_card);
        } else if (currentMode == CurrentMode.DIP_TAP) {
            displayTextView.setText(R.string.emv_insert_or_tap_card);
        } else {
            displayTextView.setText(R.string.emv_swipe_card);
        }
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Map<String, Object> data = new HashMap<>();
        data.put("checkCardResult", checkCardResult != null ? checkCardResult.toString() : "");
        data.put("currentMode", currentMode != null ? currentMode.toString() : "");
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onReturnCheckCardResult", data);
        Log.d(TAG, "@@@@@@@@@onReturnCheckCardResult: " + checkCardResult);
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            EmvSwipeData dat = new EmvSwipeData(decodeData);
            cardType = dat.getType();
            maskedPAN = dat.getMaskedPAN();
            validateTracks(dat);
        } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
            DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.BAD_SWIPE, (dialog1, which) -> {
                // Repeats the same start call that startWalker made, so a bad swipe in swipe-only
                // mode does not switch the reader to chip or tap.
                switch (currentMode) {
                    case DIP_TAP:
                        FCSDeviceManager.startEmvDipTapReader("EMVDialog.onReturnCheckCardResult_BAD_SWIPE_DIP_TAP");
                        break;
                    case SWIPE:
                        FCSDeviceManager.startEmvSwipeReader("EMVDialog.onReturnCheckCardResult_BAD_SWIPE_SWIPE");
                        break;
                    default:
                        FCSDeviceManager.startEmvReader("EMVDialog.onReturnCheckCardResult_BAD_SWIPE_DEFAULT");
                        break;
                }
            });
        } else if (EmvSwipeReader.isCheckCardMode()) {
            startWalker("onReturnCheckCardResult_notMSR_notBAD_SWIPE");
        }
    }

    @Override
    public void onRequestSetAmount() {
        HashMap<String, Object> data = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestSetAmount", data);
        Log.d(TAG, "@@@@@@@@@onRequestSetAmount");
        BBDeviceController.CurrencyCharacter[] currencyCharacters;
        String currencyCode;
        // The cart currency picks both the symbol shown on the reader and the numeric currency
        // code sent with it. Any currency other than GBP or EUR falls back to the dollar symbol
        // and its code.
        switch (ShoppingCart.getInstance().getShoppingCartCurrency()) {
            case GBP:
                currencyCharacters = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.POUND};
                currencyCode = "826";
                break;
            case EUR:
                currencyCharacters = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.EURO};
                currencyCode = "978";
                break;
            default:
                currencyCharacters = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR};
                currencyCode = "840";
                break;
        }
        String amt = DisplayPriceFormatter.formatNoCurrency(mPayment.getAmount());
        Log.d("@@@@@@@@@@@@@@", "Amount: " + amt);
        Hashtable<String, Object> amountData = new Hashtable<String, Object>();
        amountData.put("amount", amt);
        amountData.put("cashbackAmount", "0");
        amountData.put("transactionType", BBDeviceController.TransactionType.GOODS);
        amountData.put("currencyCode", currencyCode);
        amountData.put("currencyCharacters", currencyCharacters);
        boolean result = EmvSwipeReader.setAmount(amountData);

        if (result) {
            Log.i(TAG, "Set amount succeeded. Amount: " + amt);
        } else {
            Log.i(TAG, "Set amount failed. Amount: " + amt);
            displayTextView.setText(getString(R.string.error_unable_to_set_amount, amt));
        }
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        Log.d(TAG, "@@@@@@@@@onRequestOnlineProcess");

        // Assume we are set to TAP unless other indicated.
        if (inputType != InputType.DIP) {
            inputType = InputType.TAP;
        }

        // Show progress while the card data is processed
        imageView.setVisibility(View.INVISIBLE);
        // Swaps the card image for the spinner while the order goes out.
        progressBar.setVisibility(View.VISIBLE);
        displayTextView.setText(R.string.dlg_msg_processing_order);

        Hashtable<String, String> map = BBDeviceController.decodeTlv(tlv);
        Map<String, Object> data = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestOnlineProcess", data);

        // The expiry tag is tried in lower case and then upper case, so either key form in the
        // decoded map is found.
        String expDate = map.get("5f24");

        if (expDate == null) {
            expDate = map.get("5F24");
        }

        if (expDate != null) {
            // A six-digit year-month-day value keeps only its first four digits, year then month,
            // which is the form isExpirationDateValid receives.
            if (expDate.length() == 6) {
                expDate = expDate.substring(0, 4);
            }

            CreditCardValidationResult ccValResult = CreditCardUtils.isExpirationDateValid(expDate);

            if (ccValResult == CreditCardValidationResult.VALID) {
                EMVData ecrData = new EMVData();
                ecrData.setOnlineMessageKsn(map.get("onlineMessageKsn"));
                // The reader delivers the encrypted message as hex. It is decoded to bytes and
                // re-encoded as Base64 for the payment.
                ecrData.setEncOnlineMessage(Base64.encodeToString(Base16.decode(map.get("encOnlineMessage")), Base64.DEFAULT));
                maskedPAN = map.get("maskedPAN");

                // The masked PAN and card type go on the payment only when the PAN is longer than
                // ten characters. maskedPAN keeps the short value otherwise, and cardType keeps
                // what an earlier read set.
                if (maskedPAN != null && maskedPAN.length() > 10) {
                    ecrData.setMaskedPAN(maskedPAN);
                    ecrData.setType(CreditCardUtils.getCreditCardType(maskedPAN));
                    cardType = ecrData.getType();
                }

                // With the expiry in YYMM form, the first two characters are the year and the next
                // two the month.
                ecrData.setExpirationMonth(expDate.substring(2, 4));
                ecrData.setExpirationYear(expDate.substring(0, 2));

                // For taps, the second byte of tag 82 (Application Interchange Profile) tells a
                //  contactless chip read ("80") from a contactless swipe read.
                String tapIndicator = map.get("82");
                // Only non-dip reads get a capture method, and only when tag 82 has at least four
                // characters. A dip leaves the method unset.
                if (inputType != InputType.DIP && tapIndicator != null && tapIndicator.length() >= 4) {
                    if (tapIndicator.substring(2, 4).equals("80")) {
                        ecrData.setPanCaptureMethod(PANCaptureMethod.CONTACTLESS_CHIP);
                    } else {
                        ecrData.setPanCaptureMethod(PANCaptureMethod.CONTACTLESS_SWIPE);
                    }
                }

                // Copies every amount field from mPayment, so the EMV payment carries the same
                // totals, surcharge and round-up donation as the payment the dialog was opened
                // for.
                OrderPaymentEMV payment = new OrderPaymentEMV();
                payment.setType(TenderType.CREDIT_DIP);
                payment.setAmount(mPayment.getAmount());
                payment.setTip(mPayment.getTip());
                payment.setAmountBeforeTip(mPayment.getAmountBeforeTip());
                payment.setSurchargeAmount(mPayment.getSurchargeAmount());
                payment.setSurchargePercentage(mPayment.getSurchargePercentage());
                payment.setEmail(mPayment.getEmail());
                payment.setEmvData(ecrData);
                payment.setRoundUpDonationAmount(mPayment.getRoundUpDonationAmount());
                Map<String, Object> data2 = new HashMap<>();
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestOnlineProcess0", data2);
                // if signature was captured, make sure to put it in order payment
                payment.setSignature(mPayment.getSignature());
                doOnlineVerification(payment);
            } else {
                HashMap<String, Object> data2 = new HashMap<>();
                data2.put("result", ccValResult.toString());
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestOnlineProcess1", data2);
                // The reader is told the result before the error dialog opens; the dialog's
                // dismissal then restarts reading.
                EmvSwipeReader.sendOnlineProcessResult(DECLINED_RESULT);
                DialogHelper.showCreditCardErrorDialog(getActivity(), ccValResult,
                        (dialog1, which) -> startWalker("creditCardErrorDialog_onlineProcess1"));
            }
        } else {
            HashMap<String, Object> data2 = new HashMap<>();
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestOnlineProcess2", data2);
            EmvSwipeReader.sendOnlineProcessResult(DECLINED_RESULT);
            DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.BAD_READ,
                    (dialog1, which) -> startWalker("creditCardErrorDialog_onlineProcess2"));
        }
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String s) {
        Map<String, Object> data = new HashMap<>();
        data.put("displayText", displayText.toString());
        data.put("s", s);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestDisplayText", data);
        Log.d(TAG, "@@@@@@@@@onRequestDisplayText: " + displayText + " - " + s);
        boolean needToBatchLog = false;
        String disp = "";
        switch (displayText) {
            case APPROVED:
                disp = getString(R.string.emv_approved);
                break;
            case CALL_YOUR_BANK:
                needToBatchLog = true;
                disp = getString(R.string.emv_call_your_bank);
                break;
            case DECLINED:
                disp = getString(R.string.emv_decline);
                break;
            case ENTER_AMOUNT:
                disp = getString(R.string.emv_enter_amount);
                break;
            case ENTER_PIN:
                disp = getString(R.string.emv_enter_pin);
                break;
            case INCORRECT_PIN:
                disp = getString(R.string.emv_incorrect_pin);
                break;
            case INSERT_CARD:
                disp = getString(R.string.msg_emv_use_card);
                break;
            case NOT_ACCEPTED:
                disp = getString(R.string.emv_not_accepted);
                break;
            case PIN_OK:
                disp = getString(R.string.emv_pin_ok);
                break;
            case PLEASE_WAIT:
                disp = getString(R.string.emv_wait);
                break;
            case REMOVE_CARD:
                disp = getString(R.string.emv_remove_card);
                break;
            case USE_MAG_STRIPE:
                disp = getString(R.string.emv_use_mag_stripe);
                break;
            case TRY_AGAIN:
                disp = getString(R.string.emv_try_again);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                disp = getString(R.string.emv_refer_payment_device);
                break;
            case TRANSACTION_TERMINATED:
                disp = getString(R.string.emv_transaction_terminated);
                break;
            case PROCESSING:
                disp = getString(R.string.emv_processing);
                break;
            case LAST_PIN_TRY:
                disp = getString(R.string.emv_last_pin_try);
                break;
            case SELECT_ACCOUNT:
                disp = getString(R.string.emv_select_account);
                break;
            case APPROVED_PLEASE_SIGN:
                disp = getString(R.string.emv_approved_please_sign);
                break;
            case AUTHORISING:
                disp = getString(R.string.emv_authorising);
                break;
            case INSERT_OR_SWIPE_CARD:
                disp = getString(R.string.emv_insert_or_swipe_card);
                break;
            case MULTIPLE_CARDS_DETECTED:
                // Log to backend for troubleshooting
                needToBatchLog = true;
                disp = getString(R.string.emv_multiple_cards_detected);
                break;
            case TIMEOUT:
                disp = getString(R.string.emv_emv_timeout);
                break;
            case APPLICATION_EXPIRED:
                disp = getString(R.string.emv_application_expired);
                break;
            case FINAL_CONFIRM:
                disp = getString(R.string.emv_final_confirm);
                break;
            case SHOW_THANK_YOU:
                disp = getString(R.string.emv_show_thank_you);
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                disp = getString(R.string.emv_pin_try_limit_exceeded);
                break;
            case PRESENT_CARD:
                // PRESENT_CARD uses the same mode-specific prompt as onWaitingForCard.
                if (currentMode == CurrentMode.SWIPE_DIP_TAP) {
                    disp = getString(R.string.emv_swipe_insert_or_tap_card);
                } else if (currentMode == CurrentMode.DIP_TAP) {
                    disp = getString(R.string.emv_insert_or_tap_card);
                } else {
                    disp = getString(R.string.emv_swipe_card);
                }
                break;
            case PRESENT_CARD_AGAIN:
                needToBatchLog = true;
                disp = getString(R.string.emv_tap_card_again);
                break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                // Opens a separate alert instead of changing the text, so disp stays empty and the
                // status text is cleared below.
                DialogHelper.showOKAlert(getActivity(),
                        R.string.emv_insert_swipe_or_try_another_card,
                        R.string.dlg_title_card_error);
                break;
            case CARD_INSERTED:
                disp = getString(R.string.emv_card_inserted);
                break;
            case CARD_REMOVED:
                disp = getString(R.string.emv_card_removed);
                break;
            case NOT_ICC_CARD:
                disp = getString(R.string.emv_not_icc_card);
                break;
            case CARD_ERROR:
                disp = getString(R.string.emv_card_error);
                break;
            case CTL_APP_NOT_SUPPORTED:
                disp = getString(R.string.emv_ctl_app_not_supported);
                break;
            case CTL_NO_EMV_APPS:
                disp = getString(R.string.emv_ctl_no_emv_apps);
                break;
            case CTL_TRANSACTION_LIMIT_EXCEEDED:
                disp = getString(R.string.emv_ctl_transaction_limit_exceeded);
                break;
            case NO_EMV_APPS:
                disp = getString(R.string.emv_no_emv_apps);
                break;
            case INVALID_INPUT:
                disp = getString(R.string.emv_invalid_input);
                break;
            // The text shown and logged is the readable enum name, not the resource string.
            case TOO_MANY_TAPS:
                getString(R.string.emv_too_many_taps);
                needToBatchLog = true;
                disp = convertToCamelCase(displayText.name());
                break;
            default:
                disp = convertToCamelCase(displayText.name());
                break;
        }
        displayTextView.setText(disp);

        if (needToBatchLog) {
            batchLog(disp);
        }
    }

    /**
     * Turns an upper-case, underscore-separated name into space-separated lower-case words with
     * only the first letter capitalized. For example, TOO_MANY_TAPS becomes "Too many taps". Null
     * or empty input is returned unchanged.
     */
    public static String convertToCamelCase(String upperCaseString) {
        if (upperCaseString == null || upperCaseString.isEmpty()) {
            return upperCaseString;
        }

        String[] words = upperCaseString.split("_");
        StringBuilder camelCaseString = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i].toLowerCase();
            if (i == 0) {
                // Capitalize the first letter of the first word
                word = word.substring(0, 1).toUpperCase() + word.substring(1);
            }
            camelCaseString.append(word);
            if (i < words.length - 1) {
                camelCaseString.append(" ");
            }
        }

        return camelCaseString.toString();
    }

    @Override
    public void onRequestClearDisplay() {
        Log.d(TAG, "@@@@@@@@@onRequestClearDisplay");
        displayTextView.setText("");
    }

    @Override
    public void onRequestFinalConfirm() {
        HashMap<String, Object> data = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onRequestFinalConfirm", data);
        Log.d(TAG, "@@@@@@@@@onRequestFinalConfirm");
        inputType = InputType.DIP;
        SharedPreferences pref = getActivity()
                                         .getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        LocationGroup query = new LocationGroup();
        // The location group id comes from shared preferences with 0 as the default. If no group
        // is found, signatures stay enabled.
        query.setId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroup = new LocationGroupDao(getActivity()).findOneByExample(query);
        boolean forceDisable = locationGroup != null && locationGroup.isForceDisableSignature();

        if (!forceDisable) {
            SignatureDialog dialog = SignatureDialog.newInstance(mPayment.getAmount());
            dialog.setSignatureDialogListener(this);
            dialog.show(getFragmentManager(), "SignatureDialog");
        } else {
            EmvSwipeReader.sendFinalConfirmResult(true);
        }
    }


    /**
     * Counts consecutive INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE errors. Any other error that
     * gets past the processingStarted check resets it to zero.
     */
    private int mInvalidFunctionCount = 0;

    @Override
    public void onError(BBDeviceController.Error error, String s) {
        Log.d(TAG, "@@@@@@@@@onError: " + error + " - " + s);

        // Ignore errors once order processing has started
        if (processingStarted) {
            return;
        }

        // Repeated INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE errors:
        // after 5 in a row, reset the device.
        if (error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
            mInvalidFunctionCount++;
            Map<String, Object> invalidData = new HashMap<>();
            invalidData.put("count", mInvalidFunctionCount);
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_onError_invalid_function", invalidData);
            Log.d(TAG, "@@@@@@@@@@@@@@@@ INVALID_FUNCTION count=" + mInvalidFunctionCount);

            // With a threshold of 5, the first four errors are only logged. The fifth resets the
            // device and restarts the count, and none of them shows an alert.
            if (mInvalidFunctionCount >= 5) {
                mInvalidFunctionCount = 0;
                Log.d(TAG, "@@@@@@@@@@@@@@@@ INVALID_FUNCTION cascade -- calling resetDevice");
                FCSDeviceManager.getEmvSwipeReader().resetDevice();
            }
            return;
        }

        // Reset counter on any other error
        mInvalidFunctionCount = 0;

        // USB-related errors are treated as a disconnect unless they come from onReturnTransactionResult
        boolean isUsbError = error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED ||
                error == BBDeviceController.Error.FAIL_TO_START_USB ||
                error == BBDeviceController.Error.USB_DEVICE_NOT_FOUND;

        // A USB error whose message mentions onReturnTransactionResult falls through to the normal
        // alert path. A null message counts as a disconnect.
        if (isUsbError && (s == null || !s.contains("onReturnTransactionResult"))) {
            Log.d(TAG, "@@@@@@@@@onError: USB-related error, treating as disconnect");
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_onError_usb_disconnect");
            onUsbDisconnected();
            return;
        }

        String errorMessage = null;
        // Only device and connection errors restart the reader on retry
        boolean needToRetry = false;

        try {
            // Check if fragment is still attached before accessing string resources
            if (!isAdded() || getActivity() == null) {
                Log.e(TAG, "Fragment not attached to activity, ignoring error: " + error);
                return;
            }

            switch (error) {
                case BLUETOOTH_PERMISSION_DENIED:
                    errorMessage = getString(R.string.bluetooth_permission_denied);
                    break;
                case CASHBACK_NOT_SUPPORTED:
                    errorMessage = getString(R.string.cashback_not_supported);
                    break;
                case CHANNEL_BUFFER_FULL:
                    errorMessage = getString(R.string.channel_buffer_full);
                    needToRetry = true;
                    break;
                case CMD_NOT_AVAILABLE:
                    errorMessage = getString(R.string.command_not_available);
                    needToRetry = true;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    // If the message indicates USB disconnect, show that instead
                    if (s != null && s.contains("USB disconnected")) {
                        errorMessage = getString(R.string.usb_disconnected);
                    } else {
                        errorMessage = getString(R.string.comm_link_uninitialized);
                    }
                    needToRetry = true;
                    break;
                case DEVICE_BUSY:
                    errorMessage = getString(R.string.device_busy);
                    needToRetry = true;
                    break;
                case FAIL_TO_START_AUDIO:
                    errorMessage = getString(R.string.fail_to_start_audio);
                    needToRetry = true;
                    break;
                case FAIL_TO_START_BT:
                    errorMessage = getString(R.string.fail_to_start_bluetooth);
                    needToRetry = true;
                    break;
                case FAIL_TO_START_SERIAL:
                    errorMessage = getString(R.string.fail_to_start_serial);
                    needToRetry = true;
                    break;
                // An unsupported-hardware error shows an empty detail. Errors without a case below
                // show the reader's own text s.
                case HARDWARE_NOT_SUPPORTED:
                    errorMessage = "";
                    break;
                case INPUT_INVALID:
                    errorMessage = getString(R.string.input_invalid);
                    break;
                case INPUT_INVALID_FORMAT:
                    errorMessage = getString(R.string.invalid_format);
                    break;
                case INPUT_OUT_OF_RANGE:
                    errorMessage = getString(R.string.out_of_range);
                    break;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    errorMessage = getString(R.string.invalid_function);
                    break;
                case COMM_ERROR:
                    errorMessage = getString(R.string.device_no_response);
                    needToRetry = true;
                    break;
                case UNKNOWN:
                    errorMessage = getString(R.string.unknown_error);
                    needToRetry = true;
                    break;
                case USB_DEVICE_NOT_FOUND:
                    errorMessage = getString(R.string.usb_device_not_found);
                    break;
                case USB_DEVICE_PERMISSION_DENIED:
                    errorMessage = getString(R.string.usb_device_permission_denied);
                    break;
                case USB_NOT_SUPPORTED:
                    errorMessage = getString(R.string.usb_not_supported);
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    errorMessage = getString(R.string.volume_warning_not_accepted);
                    break;
                default:
                    errorMessage = s;
                    break;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Fragment not attached to activity", e);
            errorMessage = s;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("error", errorMessage);
        data.put("error_message", s);
        data.put("restart_walker", needToRetry);
        data.put("walker_firmware_version", EmvSwipeReader.getFirmwareVersion());
        data.put("walker_serial_number", EmvSwipeReader.getSerialNumber());
        data.put("walker_terminal_setting_version", EmvSwipeReader.getTerminalSettingVersion());
        data.put("swipe_enabled", swipeEnabled);
        data.put("emv_enabled", emvEnabled);
        data.put("flow_type", flowType);
        data.put("log_level", "ERROR");
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onError", data);

        // For a retryable error, further reader callbacks do not reach this dialog while the alert
        // is up. Retry attaches the listener again before restarting the reader.
        if (needToRetry) {
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
        }

        final boolean finalNeedToRetry = needToRetry;
        DialogHelper.showRetryCancelAlert(getActivity(), getString(R.string.error_from_walker, errorMessage),
                R.string.dialog_error_title,
                (dialog1, which) -> {
                    // Any captured signature is dropped on Retry, so it cannot be copied onto a
                    // payment from a later read.
                    mPayment.setSignature(null);
                    if (finalNeedToRetry) {
                        FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);
                        HashMap<String, Object> lookup = new HashMap<>();
                        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onError_startEmvReader", lookup);
                        FCSDeviceManager.startEmvReader("EMVDialog.onError_restart");
                    }
                },
                (dialog1, which) -> {
                    dialog1.dismiss();
                });
    }

    @Override
    public void onUsbDisconnected() {
        Log.d(TAG, "@@@@@@@@@ EMVDialog_onUsbDisconnected");

        // Prevent double handling - this callback can fire multiple times
        if (usbDisconnectHandled) {
            Log.d(TAG, "@@@@@@@@@ EMVDialog_onUsbDisconnected already handled, skipping");
            return;
        }
        usbDisconnectHandled = true;

        Map<String, Object> data = new HashMap<>();
        data.put("afterOnPause", afterOnPause);
        data.put("processingStarted", processingStarted);
        FirebaseLogUtils.getInstance().logEvent("EMVDialog_onUsbDisconnected", data);

        // Check if activity is still available
        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        // Cancel the order and show dialog
        mListener.onEMVCancelled("EMVDIALOG_USB_DISCONNECTED");
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
        dismiss();

        DialogHelper.showOKAlert(activity,
                R.string.usb_disconnected,
                R.string.dialog_error_title,
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Puts the dialog in a busy state with the cancelling text and disables cancel.
     */
    private void showWaitingForDeviceResponse() {
        if (displayTextView != null) {
            displayTextView.setText(R.string.emv_cancelling);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        if (negativeButton != null) {
            negativeButton.setEnabled(false);
        }
    }

    /**
     * Shows a visual indicator while waiting to resume card reading
     */
    private void showWaitingToResumeCardReading() {
        // Same busy state as the cancelling view, but with the wait text.
        if (displayTextView != null) {
            displayTextView.setText(R.string.emv_wait);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        if (negativeButton != null) {
            negativeButton.setEnabled(false);
        }
    }

    /**
     * Starts the reader in the mode allowed by internetAvailable, swipeEnabled and emvEnabled, and
     * sets the image, currentMode and prompt to match. With internet, both flags give the combined
     * animated mode, EMV alone gives dip/tap, and otherwise swipe is used. Without internet only
     * swipe can run. If swipe is disabled too, no reader starts and the dialog says no card
     * payment is available. The source string is used only for logging.
     */
    protected void startWalker(String source) {
        // A logging failure is caught here so it never stops the reader from starting.
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("internetAvailable", internetAvailable);
            data.put("swipeEnabled", swipeEnabled);
            data.put("emvEnabled", emvEnabled);
            data.put("source", source);
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_startWalker", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset disconnect handled flag so we can detect new disconnects
        usbDisconnectHandled = false;

        // While the reader is still connecting, the call reschedules itself one second later on
        // the main thread and adds _retry to the source each time. It stops once the fragment is
        // no longer added.
        if (EmvSwipeReader.isConnecting()) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ startWalker: reader isConnecting, retrying in 1s (source=" + source + ")");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isAdded()) {
                    startWalker(source + "_retry");
                }
            }, 1000);
            return;
        }
        displayTextView.setText(R.string.dlg_msg_starting_credit_card_reader);
        if (imageAnimation != null) {
            imageAnimation.stop();
            imageAnimation = null;
        }
        if (internetAvailable) {
            imageView.setVisibility(View.VISIBLE);
            if (swipeEnabled && emvEnabled) {
                // Pick the image for the detected device type
                if (EmvSwipeReader.isWisePOSE()) {
                    imageView.setBackgroundResource(R.drawable.emv_and_swipe_animation_handheld);
                } else {
                    imageView.setBackgroundResource(R.drawable.emv_and_swipe_animation);
                }
                // The background set just above is cast to an animation; only this combined mode
                // keeps and starts one.
                imageAnimation = (AnimationDrawable) imageView.getBackground();
                imageAnimation.start();
                currentMode = CurrentMode.SWIPE_DIP_TAP;
                Map<String, Object> data = new HashMap<>();
                data.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_startWalker1", data);
                FCSDeviceManager.startEmvReader("EMVDialog.startWalker(" + source + ")"); // handles both swipe and emv
            } else if (emvEnabled) {
                if (EmvSwipeReader.isWisePOSE()) {
                    imageView.setBackgroundResource(R.drawable.img_handheld_dip);
                } else {
                    imageView.setBackgroundResource(R.drawable.img_walker_dip);
                }
                currentMode = CurrentMode.DIP_TAP;
                Map<String, Object> data = new HashMap<>();
                data.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_startWalker2", data);
                FCSDeviceManager.startEmvDipTapReader("EMVDialog.startWalker(" + source + ")");
            } else {
                if (EmvSwipeReader.isWisePOSE()) {
                    imageView.setBackgroundResource(R.drawable.img_handheld_swipe);
                } else {
                    imageView.setBackgroundResource(R.drawable.img_walker_swipe);
                }
                imageView.setVisibility(View.VISIBLE);
                currentMode = CurrentMode.SWIPE;
                Map<String, Object> data = new HashMap<>();
                data.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
                FirebaseLogUtils.getInstance().logEvent("EMVDialog_startEmvSwipeReader1", data);
                FCSDeviceManager.startEmvSwipeReader("EMVDialog.startWalker(" + source + ")");
            }
        } else if (swipeEnabled) {
            if (EmvSwipeReader.isWisePOSE()) {
                imageView.setBackgroundResource(R.drawable.img_handheld_swipe);
            } else {
                imageView.setBackgroundResource(R.drawable.img_walker_swipe);
            }
            imageView.setVisibility(View.VISIBLE);
            currentMode = CurrentMode.SWIPE;
            Map<String, Object> data = new HashMap<>();
            data.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_startEmvSwipeReader2", data);
            FCSDeviceManager.startEmvSwipeReader("EMVDialog.startWalker(" + source + ")");
        } else {
            displayTextView.setText(R.string.dlg_msg_no_cc_payment_available);
            imageView.setVisibility(View.INVISIBLE);
        }
        // Each path that reaches here hides the spinner and enables cancel, undoing the busy state
        // set during processing or waiting.
        progressBar.setVisibility(View.INVISIBLE);
        displayTextView.setVisibility(View.VISIBLE);
        negativeButton.setEnabled(true);
    }

    /**
     * Checks the swipe tracks and the locally stored card list for this location group. A card
     * stored as DECLINED is refused before any network call. In the split-payment flow, the swipe
     * data and any stored email go back to the listener without a charge. Otherwise a swipe
     * payment is built and verified at once, or held in mPayment until SignatureDialog returns if
     * a signature is required.
     */
    protected void validateTracks(EmvSwipeData swipeData) {
        CreditCardValidationResult result = CreditCardUtils.validateWalkerC2XData(swipeData);

        if (result == CreditCardValidationResult.VALID ||
                result == CreditCardValidationResult.ONLINE_ONLY_CARD) {
            // Online-only cards pass validation but are flagged so that processOrder never batches
            // them.
            isGiftCard = result == CreditCardValidationResult.ONLINE_ONLY_CARD;
            SharedPreferences pref = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE);
            CreditCard card = CreditCardUtils.findCreditCard(getActivity(),
                    pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), swipeData);

            if (card != null && card.getStatus() == CreditCardStatus.DECLINED) {
                DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.DECLINED,
                        ccErrorDialogDismissListener);
            } else if (flowType == FlowType.SPLIT_PAYMENT) {
                mListener.onCreditCardSwiped(swipeData, card != null ? card.getEmail() : null);
                dismiss();
            } else {
                inputType = InputType.SWIPE;
                OrderPaymentAnywhereCommerce payment = new OrderPaymentAnywhereCommerce();
                payment.setType(TenderType.CREDIT_SWIPE);
                payment.setAmount(mPayment.getAmount());
                payment.setTip(mPayment.getTip());
                payment.setAmountBeforeTip(mPayment.getAmountBeforeTip());
                payment.setSurchargeAmount(mPayment.getSurchargeAmount());
                payment.setSurchargePercentage(mPayment.getSurchargePercentage());
                payment.setEmail(mPayment.getEmail());
                payment.setEmvSwipeData(swipeData);
                payment.setRoundUpDonationAmount(mPayment.getRoundUpDonationAmount());
                LocationGroup query = new LocationGroup();
                query.setId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                LocationGroup locationGroup = new LocationGroupDao(getActivity()).findOneByExample(query);
                boolean forceDisable = locationGroup != null && locationGroup.isForceDisableSignature();
                // A signature is needed when the menu's swipe settings enable it and the location
                // group does not force signatures off.
                boolean requiresSignature = !forceDisable && ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit()
                        .getSwipe().isSignatureEnabled();

                if (!requiresSignature) {
                    doOnlineVerification(payment);
                } else {
                    // mPayment is replaced so onSignatureEntered puts the signature on this swipe
                    // payment and verifies it.
                    mPayment = payment;
                    SignatureDialog dialog = SignatureDialog.newInstance(payment.getAmount());
                    dialog.setSignatureDialogListener(this);
                    dialog.show(getFragmentManager(), "SignatureDialog");
                }
            }
        } else {
            DialogHelper.showCreditCardErrorDialog(getActivity(), result, ccErrorDialogDismissListener);
        }
    }

    /**
     * Locks the UI and sends the order through OrderManager, handling the result on the main
     * thread. Non-swipe reads and online-only cards are always sent in real time; plain swipes use
     * the menu's local sending type. Processed or batched orders stop reader callbacks, delete a
     * paid tab, report to the reader and notify the listener. Any other result is declined on the
     * reader (except for swipes) and shows a dialog for that result.
     */
    protected void processOrder(Order order) {
        processingStarted = true;
        displayTextView.setText(R.string.dlg_msg_processing_order);
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        negativeButton.setEnabled(false);

        // Surcharge totals are adjusted on the finished order, after every payment, including
        // promotion payments, has been added.
        CreditCardUtils.adjustSurchargeTotal(order);

        OrderManager orderManager = new OrderManager(getActivity());
        OrderSendingType sendingType = inputType != InputType.SWIPE || isGiftCard
                ? OrderSendingType.REAL_TIME
                : ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity());
        // The cart's exo order id, when set, is copied onto the order.
        if (ShoppingCart.getInstance().getExoOrderId() != null) {
            order.setExoOrderId(ShoppingCart.getInstance().getExoOrderId());
        }
        orderManager.processOrder(getActivity(), order, sendingType).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Both PROCESSED and BATCHED count as success. The listener is removed first,
                    // so later reader callbacks do not reach the dismissed dialog.
                    if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED || result.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
                        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
                        Map<String, Object> data = new HashMap<>();
                        data.put("orderType", result.getType());
                        FirebaseLogUtils.getInstance().logEvent("EMVDialog_processOrder1", data);
                        if (order.isTab()) {
                            new TabDao(getActivity()).delete(ShoppingCart.getInstance().getTab());
                        }
                        // For a dip, the server message is decoded from Base64 and passed to the
                        // reader as hex; if it is missing or fails to decode, null is sent. Taps
                        // get APPROVED_RESULT. Swipes send nothing because the reader is not
                        // waiting for an online result.
                        if (inputType == InputType.DIP) {
                            byte[] bytes = null;
                            String decodedString = null;
                            if (result.getMessage() != null) {
                                try {
                                    bytes = Base64.decode(result.getMessage(), Base64.DEFAULT);
                                    decodedString = ByteUtils.byteArrayToHexString(bytes,
                                            bytes.length);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to decode the emv data from the response", e);
                                }
                            }
                            EmvSwipeReader.sendOnlineProcessResult(decodedString);
                        } else if (inputType != InputType.SWIPE) {
                            EmvSwipeReader.sendOnlineProcessResult(APPROVED_RESULT);
                        }
                        dismiss();
                        mListener.onEMVOrderApproved(order);
                    } else {
                        // The reader is told of the decline first, for every failed result, before
                        // the specific dialog below opens.
                        if (inputType != InputType.SWIPE) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("inputType", inputType);
                            FirebaseLogUtils.getInstance().logEvent("EMVDialog_processOrder2", data);
                            EmvSwipeReader.sendOnlineProcessResult(DECLINED_RESULT);
                        }

                        if (result.getType() == ProcessOrderResultType.RESPONSE_CAN_NOT_PROCESS_EMPTY_ORDER) {
                            DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_empty_order_cart_will_be_cleared,
                                    R.string.dlg_title_empty_order,
                                    (dialog, which) -> {
                                        dismiss();
                                        mListener.onEMVOrderEmpty();
                                    });
                        } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                            // Each declined card payment is saved locally as a DECLINED card for
                            // this location group, built from the first six and last four
                            // characters of its masked PAN. validateTracks then refuses a swipe
                            // whose stored card has that status. EMV payments without a masked PAN
                            // are skipped.
                            CreditCardDao ccdao = new CreditCardDao(getActivity());

                            for (OrderPayment payment : order.getPayments()) {
                                if (payment instanceof OrderPaymentEMV) {
                                    OrderPaymentEMV p = (OrderPaymentEMV) payment;
                                    CreditCard card = new CreditCard();
                                    String mPAN = p.getEmvData().getMaskedPAN();
                                    if (mPAN == null) {
                                        continue;
                                    }
                                    card.setFirstSix(mPAN.substring(0, 6));
                                    card.setLastFour(mPAN.substring(mPAN.length() - 4));
                                    card.setExpiryMonth(p.getEmvData().getExpirationMonth());
                                    card.setExpiryYear(p.getEmvData().getExpirationYear());
                                    card.setEmail(payment.getEmail());
                                    card.setLocationGroupId(getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                            Context.MODE_PRIVATE)
                                            .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                                    card.setStatus(CreditCardStatus.DECLINED);
                                    card.setType(p.getEmvData().getType());
                                    ccdao.save(card);
                                } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                                    OrderPaymentAnywhereCommerce p = (OrderPaymentAnywhereCommerce) payment;
                                    CreditCard card = new CreditCard();
                                    String mPAN = p.getEmvSwipeData().getMaskedPAN();
                                    card.setFirstSix(mPAN.substring(0, 6));
                                    card.setLastFour(mPAN.substring(mPAN.length() - 4));
                                    card.setExpiryMonth(p.getEmvSwipeData().getExpiryMonth());
                                    card.setExpiryYear(p.getEmvSwipeData().getExpiryYear());
                                    card.setEmail(payment.getEmail());
                                    card.setLocationGroupId(getActivity()
                                            .getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                                    Context.MODE_PRIVATE)
                                            .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                                    card.setStatus(CreditCardStatus.DECLINED);
                                    card.setType(p.getEmvSwipeData().getType());
                                    ccdao.save(card);
                                }
                            }

                            DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_card_declined,
                                    R.string.dlg_title_card_declined,
                                    (dialog, which) -> {
                                        dismiss();
                                        mListener.onEMVCancelled("EMVDIALOG_ORDER_DECLINED");
                                    });
                        } else if (result.getType() == ProcessOrderResultType.RESPONSE_NO_INTERNET
                                || result.getType() == ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT
                                || result.getType() == ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED) {
                            String message;
                            boolean allowCancel;

                            // When swipes are enabled and the menu sends swipes in BATCH or AUTO
                            // mode, acknowledging the alert restarts the reader with
                            // internetAvailable false. That limits startWalker to swipe, which can
                            // then be sent by the local sending type. Otherwise acknowledging the
                            // alert cancels the payment.
                            if (swipeEnabled && (
                                    ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.BATCH
                                            || ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.AUTO)) {
                                message = getString(R.string.dlg_msg_no_connection_for_emv_swipe);
                                allowCancel = false;
                            } else {
                                message = getString(R.string.dlg_msg_no_connection_for_emv);
                                allowCancel = true;
                            }

                            DialogHelper.showOKAlert(getActivity(), message,
                                    R.string.title_error_no_connection, (dialog, which) -> {
                                        if (allowCancel) {
                                            this.dismiss();
                                            mListener.onEMVCancelled("EMVDIALOG_NETWORK_ERROR");
                                        } else {
                                            processingStarted = false;
                                            internetAvailable = false;
                                            startWalker("networkError_retry");
                                        }
                                    });
                        } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR) {
                            // A validation error cancels at once, with no dialog.
                            this.dismiss();
                            mListener.onEMVCancelled("EMVDIALOG_ORDER_VALIDATION_ERROR");
                        } else {
                            orderNotProcessed();
                        }
                    }
                }, throwable -> {
                    // An error from the order stream is handled like any result that has no
                    // specific dialog.
                    Log.wtf(TAG, "Order not processed", throwable);
                    Map<String, Object> data = new HashMap<>();
                    data.put("throwable", throwable.getMessage());
                    FirebaseLogUtils.getInstance().logEvent("EMVDialog_processOrder3", data);

                    orderNotProcessed();
                });
    }

    /**
     * After a dip, the message also asks for the card to be removed. Acknowledging it dismisses
     * the dialog and reports a cancel.
     */
    protected void orderNotProcessed() {
        int messageId = inputType == InputType.DIP ? R.string.dlg_msg_order_not_processed_remove
                : R.string.dlg_msg_order_not_processed;
        DialogHelper.showOKAlert(getActivity(),
                messageId,
                R.string.dlg_title_order_not_processed,
                (dialog12, which) -> {
                    dismiss();
                    mListener.onEMVCancelled("EMVDIALOG_OR_CLOUDTABEMVDIALOG_ORDER_NOT_PROCESSED");
                });
    }

    /**
     * Builds the order from the shared cart, then sets the grand total (including tip and custom
     * fees), the source for the flow, and the tip from the arguments.
     */
    protected Order createOrderFromCart() throws DataIntegrityException {
        Order order;

        try {
            order = ShoppingCart.getInstance().generateOrder(getActivity().getApplicationContext());
        } catch (Exception e) {
            // On Android 6.0 and above, retry with the fragment's context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below Android 6.0, the first failure is rethrown unchanged.
                throw e;
            }

            order = ShoppingCart.getInstance().generateOrder(getContext().getApplicationContext());
        }

        order.setGrandTotal(ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees());

        if (flowType == FlowType.STANDALONE) {
            order.setSource(OrderSource.STANDALONE);
            order.setDiningPreference(diningPreference);
        } else {
            order.setSource(OrderSource.NORMAL);
        }
        order.setTip(mTip);
        return order;
    }

    /**
     * Assembles the payment list in a fixed order: the other split payments, then any on-usage
     * promotion payments (which reduce the card payment), then the card payment itself.
     * setupOnUsageSLFPromotions must run first because the steps after it read the lists it fills.
     * A DataIntegrityException shows an error dialog, and no order is sent.
     */
    protected void doOnlineVerification(OrderPayment payment) {
        try {
            Order order = createOrderFromCart();
            order.getPayments().addAll(otherPayments);
            setupOnUsageSLFPromotions();
            applyOnUsageSLFPromotion(order, payment);
            SponsorLoadedFundsPromotion recommendedPromo = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(
                    matchedSLFPromotionsOnUsageSortedByAmountDesc,
                    allSLFPromotionsOnUsageSortedByAmountDesc
            );
            order.setSponsorLoadedFundsPromotion(recommendedPromo);
            order.getPayments().add(payment);
            processOrder(order);
        } catch (DataIntegrityException e) {
            DialogHelper.showDataIntegrityErrorDialog(getActivity());
        }
    }

    /**
     * Does nothing when there are no matched promotions, or when the order already holds a
     * sponsor-loaded-funds payment with an ON_USAGE promotion. Otherwise it gathers regular-price
     * cart items whose catalog ids appear in a matched promotion, gets the best combination from
     * PromotionApplicationUtils and turns each application into a payment. Each payment is
     * subtracted from the card payment and from the balance given to the next one; a 20.00 card
     * payment with promotions of 5.00 and 3.00 ends at 12.00.
     */
    private void applyOnUsageSLFPromotion(Order order, OrderPayment payment) {
        if (matchedSLFPromotionsOnUsageSortedByAmountDesc.isEmpty()) {
            // No matching promotion, nothing to apply
            return;
        }

        // Check if order already has any SLF payment
        boolean hasExistingSLFPromotionApplied = false;

        for (OrderPayment existingPayment : order.getPayments()) {
            if (existingPayment instanceof OrderPaymentSponsorLoadedFunds) {
                if (((OrderPaymentSponsorLoadedFunds) existingPayment).getSponsorLoadedFundsInformation() != null) {
                    // There is already a sponsor loaded funds payment with promotion applied.
                    if (existingPayment.getSponsorLoadedFundsPromotion().getTriggerType() == PromotionTriggerType.ON_USAGE) {
                        // An ON_USAGE promotion is already applied
                        hasExistingSLFPromotionApplied = true;
                        break;
                    }

                }
            }
        }

        if (hasExistingSLFPromotionApplied) {
            return;
        }
        // Populate context to find the best promotion
        Map<Long, Integer> quantitiesByProductCatalogId = new HashMap<>();
        Map<Long, BigDecimal> pricesByProductCatalogId = new HashMap<>();
        Map<Long, ShoppingCartItem> cartItemsByProductCatalogId = new HashMap<>();

        // Collect hashset of product catalog IDs from all SLF promotions
        Set<Long> allPromoProductCatalogIds = new HashSet<>();

        for (SponsorLoadedFundsPromotion promo : matchedSLFPromotionsOnUsageSortedByAmountDesc) {
            allPromoProductCatalogIds.addAll(promo.getProductCatalogIds());
        }

        // Collect REGULAR PRICED items with promotion-eligible product catalog IDs
        List<ShoppingCartItem> items = ShoppingCart.getInstance().getShoppingCartItems();
        for (ShoppingCartItem item : items) {
            if (item.getProduct() != null && item.getStatus() == ProductStatus.REGULAR_PRICE) {
                Long productCatalogId = item.getProduct().getProductCatalogId();
                if (allPromoProductCatalogIds.contains(productCatalogId)) {
                    // Keyed by catalog id, so when two cart lines share an id, the later line
                    // replaces the earlier one's quantity, price and item.
                    quantitiesByProductCatalogId.put(productCatalogId, item.getQuantity());
                    pricesByProductCatalogId.put(productCatalogId, item.getProduct().getDisplayPrice());
                    cartItemsByProductCatalogId.put(productCatalogId, item);
                }
            }
        }
        List<PromotionApplication> applications = PromotionApplicationUtils.calculateBestPromotionCombination(
                matchedSLFPromotionsOnUsageSortedByAmountDesc,
                quantitiesByProductCatalogId,
                pricesByProductCatalogId,
                cartItemsByProductCatalogId
        );

        // Now, apply all the applications and reduce the incoming payment by the promotion amount
        BigDecimal availableBalanceWithoutTipWithFees = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();
        for (PromotionApplication application : applications) {
            OrderPaymentSponsorLoadedFunds promoPayment = PromotionApplicationUtils.createPromotionPayment(
                    getActivity(),
                    application.getPromotion(),
                    application.getAppliedQuantities(),
                    application.getTotalSpent(),
                    availableBalanceWithoutTipWithFees,
                    null //email
            );
            // A null result adds nothing and leaves the card payment and the remaining balance
            // unchanged.
            if (promoPayment != null) {
                // reduce the incoming payment by the promotion amount
                payment.setAmount(payment.getAmount().subtract(promoPayment.getAmount()));
                payment.setAmountBeforeTip(payment.getAmountBeforeTip().subtract(promoPayment.getAmountBeforeTip()));
                // Add the promotion payment
                order.getPayments().add(promoPayment);
                availableBalanceWithoutTipWithFees = availableBalanceWithoutTipWithFees.subtract(promoPayment.getAmount());
            }
        }
    }

    /**
     * Builds one sponsor-loaded-funds payment for a promotion. A percentage promotion pays that
     * share of the eligible spend: 15 becomes a factor of 0.15, so 40.00 gives 6.00. The factor is
     * rounded to two places, so 12.5 becomes 0.13. A fixed promotion pays its amount, capped at
     * the cart balance without tip, so 10.00 on a 7.50 balance pays 7.50.
     */
    private OrderPaymentSponsorLoadedFunds generateSLFPromotionPayment(SponsorLoadedFundsPromotion promotion, String email) {
        BigDecimal balanceWithoutTipWithFees = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();
        OrderPaymentSponsorLoadedFunds payment = new OrderPaymentSponsorLoadedFunds();
        payment.setType(TenderType.SPONSOR_LOADED_FUNDS);
        payment.setEmail(email);
        payment.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
        payment.getSponsorLoadedFundsInformation().setSponsorId(promotion.getId());
        payment.getSponsorLoadedFundsInformation().setSponsorName(getSponsorName(promotion.getId()));

        if (promotion.getAmountType() == PromotionAmountType.PERCENTAGE) {
            BigDecimal percentageFactor = BigDecimal.valueOf(promotion.getPercentage()).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
            //total spent that clients are eligible for
            BigDecimal productCatalogIdTotalSpent = PromotionApplicationUtils.getTotalSpentInCartThatMeetProductCatalogIds(promotion.getProductCatalogIds(), promotion);
            BigDecimal quotient = productCatalogIdTotalSpent.multiply(percentageFactor);
            quotient = quotient.setScale(2, BigDecimal.ROUND_HALF_UP);
            payment.setAmount(quotient);
            payment.setAmountBeforeTip(quotient);
        } else {
            if (balanceWithoutTipWithFees.compareTo(promotion.getAmount()) >= 0) {
                payment.setAmount(promotion.getAmount());
                payment.setAmountBeforeTip(promotion.getAmount());
            } else {
                payment.setAmount(balanceWithoutTipWithFees);
                payment.setAmountBeforeTip(balanceWithoutTipWithFees);
            }
        }
        payment.setSponsorLoadedFundsPromotion(ShoppingCart.getInstance().getSponsorLoadedFundsPromotion(getActivity(), promotion.getId()));
        return payment;
    }

    /**
     * Looks up the stored promotion with this id in the current location group and returns its
     * name, or null when none is found. Callers pass the promotion id as the sponsor id.
     */
    private String getSponsorName(long sponsorId) {
        PromotionDao dao = new PromotionDao(getActivity());
        Promotion example = new Promotion();
        example.setId(sponsorId);
        example.setLocationGroupId(getActivity()
                .getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        Promotion promotion = dao.findOneByExample(example);

        return promotion != null ? promotion.getName() : null;
    }

    /**
     * Saves a card read log and starts its upload, for troubleshooting purposes.
     */
    private void batchLog(String message) {
        // Any failure is logged and swallowed, so a logging problem never interrupts the card
        // flow.
        try {
            TabletStatusReport report = NetworkUtils.generateTabletStatusReport(getActivity(), LogType.CARD_READ_FAILED);
            report.setEventTabletMessage(message);
            BatchedLog log = new BatchedLog();
            log.setJson(new Gson().toJson(report));
            // Save log to local database so we don't lose the log.
            BatchedLogDao dao = new BatchedLogDao(getActivity());
            dao.save(log);
            // The upload service is started only after the save succeeds.
            getActivity().startService(new Intent(getActivity(), BatchedLogUploadService.class));
        } catch (Exception e) {
            Log.e(TAG, "Unable to save a batched log for cashless registration", e);
        }
    }

    /**
     * Rebuilds both promotion lists from the location group's stored promotions. A promotion is
     * considered only if its amount is not negative; it is ACTIVE and ON_USAGE; its id is in the
     * menu's accepted sponsor ids; it accepts credit cards; the remaining balance reaches its
     * minimum spend; and it shares a catalog id with the cart. On any exception both lists keep
     * their previous contents.
     */
    private void setupOnUsageSLFPromotions() {
        try {
            // remaining balance after the other payments, not counting ON_USAGE sponsor loaded funds
            BigDecimal amount = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();

            // For example, a 30.00 balance with a 10.00 other payment leaves 20.00 for the
            // minimum-spend check. Payments that carry an ON_USAGE promotion are not subtracted.
            for (OrderPayment payment : otherPayments) {
                if (payment.getSponsorLoadedFundsPromotion() != null &&
                        payment.getSponsorLoadedFundsPromotion().getTriggerType() == PromotionTriggerType.ON_USAGE) {
                    continue;
                }
                amount = amount.subtract(payment.getAmountBeforeTip());
            }

            // retrieve product catalog ids
            List<Long> productCatalogIds = ShoppingCart.getInstance().getItemProductCatalogIds();

            // basic setup.
            SponsorLoadedFundsPromotionDao dao = new SponsorLoadedFundsPromotionDao(getActivity());
            SponsorLoadedFundsPromotion example = new SponsorLoadedFundsPromotion();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            LocationGroup locationGroup = new LocationGroup();
            locationGroup.setId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
            locationGroup = new LocationGroupDao(getActivity()).findOneByExample(locationGroup);
            example.setLocationGroupId(locationGroup.getId());

            Map<Long, SponsorLoadedFundsPromotion> tabletPromotions = dao.getPromotionsByLocationGroupIdAsMap(locationGroup.getId());
            List<SponsorLoadedFundsPromotion> filteredPromotions = new ArrayList<>(tabletPromotions.values());
            List<Long> acceptableSponsorIds = ShoppingCart.getInstance().getMenu().getTenderTypes().getClosedLoop().getSponsorLoadedFunds().getSponsorIds();
            List<SponsorLoadedFundsPromotion> promotions = new ArrayList<>(filteredPromotions);

            List<SponsorLoadedFundsPromotion> allSponsorLoadedFundsOnUsagePromotion = new ArrayList<>();
            List<SponsorLoadedFundsPromotion> matchedSponsorLoadedFundsOnUsagePromotion = new ArrayList<>();
            Map<Long, BigDecimal> promoIdTotalSpentCache = new HashMap<>();
            String bin = null;

            // Without a masked PAN of at least six characters, bin stays null and is looked up as
            // null in each promotion's bin list.
            if (maskedPAN != null && maskedPAN.length() >= 6) {
                bin = maskedPAN.substring(0, 6);
            }

            for (SponsorLoadedFundsPromotion promotion : promotions) {
                // Check basic conditions first
                if (promotion.getAmount().compareTo(BigDecimal.ZERO) < 0 ||
                        promotion.getStatus() != PromotionStatus.ACTIVE ||
                        !acceptableSponsorIds.contains(promotion.getId()) ||
                        promotion.getTriggerType() != PromotionTriggerType.ON_USAGE ||
                        !promotion.getPaymentTypes().contains(PromotionPaymentType.Credit_Card) ||
                        amount.compareTo(promotion.getMinimumSpentTotal()) < 0) {
                    continue;
                }

                // Check if there are any matching product catalog ids
                List<Long> promotedProductCatalogIds = new ArrayList<>(promotion.getProductCatalogIds());
                // retainAll keeps only the ids the promotion and the cart share. The total-spent
                // check below uses that reduced list.
                promotedProductCatalogIds.retainAll(productCatalogIds);

                if (promotedProductCatalogIds.isEmpty()) {
                    continue;
                }

                // Conditions are met - evaluate the promotion
                boolean matchedCardType = cardType != null && promotion.getCardType() == cardType;
                boolean matchedBin = promotion.getPromotionBins() != null && promotion.getPromotionBins().contains(bin);
                boolean matchedTrackable = true;

                // ---- here is the totalSpent logic to justify the sponsor
                if (promotion.getMinimumSpentTotal() != null && promotion.getMinimumSpentTotal().compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal totalSpent = PromotionApplicationUtils.getTotalSpentInCartThatMeetProductCatalogIds(promotedProductCatalogIds, promotion);
                    promoIdTotalSpentCache.put(promotion.getId(), totalSpent);  // Cache the total
                    if (totalSpent.compareTo(promotion.getMinimumSpentTotal()) < 0) {
                        matchedTrackable = false;
                    }
                }

                // The match flag is stored on the promotion object itself, so later readers of the
                // same object see it.
                promotion.setMatched((matchedCardType || matchedBin) && matchedTrackable);

                if (promotion.isMatched()) {
                    matchedSponsorLoadedFundsOnUsagePromotion.add(promotion);
                }

                allSponsorLoadedFundsOnUsagePromotion.add(promotion);
            }

            // Sort by the amount total, using the cached totals
            matchedSLFPromotionsOnUsageSortedByAmountDesc = PromotionApplicationUtils.sortSLFPromotionsByAmountDesc(matchedSponsorLoadedFundsOnUsagePromotion, promoIdTotalSpentCache);
            allSLFPromotionsOnUsageSortedByAmountDesc = PromotionApplicationUtils.sortSLFPromotionsByAmountDesc(allSponsorLoadedFundsOnUsagePromotion, promoIdTotalSpentCache);

        } catch (Exception ex) {
            ex.printStackTrace();
            Map<String, Object> data = new HashMap<>();
            data.put("error", ex.toString());
            FirebaseLogUtils.getInstance().logEvent("EMVDialog_setupSLFPromotionsOnUsage_error", data);
        }
    }

    /**
     * Implemented by the hosting activity. onCreditCardSwiped is used in the split-payment flow,
     * onEMVOrderApproved after a processed or batched order, and onEMVOrderEmpty when the order
     * cannot be processed because it is empty. onEMVCancelled covers the cancel paths, with a
     * stage string naming where the cancel came from.
     */
    public interface EMVDialogListener {
        void onCreditCardSwiped(EmvSwipeData data, String email);

        void onEMVOrderApproved(Order order);
        void onEMVOrderEmpty();
        void onEMVCancelled(String stage);
    }
}
