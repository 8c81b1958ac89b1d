/*
 * Sends a chip, tap or swipe card payment for the cloud tab held in the shared shopping cart to
 * the server for online approval, then acts on the server's answer. When the parent dialog asks
 * for online verification, the code builds a payment request from the cart and stored preferences.
 * It may first delete the tab's last stored payment, then pushes an updated tab summary and
 * finally posts the payment. Each of those network steps starts the next one from both its success
 * and its error callbacks, so the payment post goes out even if the earlier steps fail. The reply
 * or network error is mapped to one result type, which drives the card reader reply, local cleanup
 * and listener callbacks. A server timeout instead re-fetches the tab to work out whether the
 * payment went through.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTab;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToPay;
import com.garbevia.bestring.models.cloudtabs.CloudTabToUpdate;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CloudTabProcessPaymentResponse;
import com.garbevia.bestring.webservices.responses.DeleteCloudTabPaymentResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.bestring.webservices.responses.UpdateCloudTabResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds on EMVDialog and uses fields this class does not declare (displayTextView, progressBar,
 * negativeButton, inputType, mTip, mListener, processingStarted), so changes to the base dialog's
 * state affect every step here.
 */
public class CloudTabEMVDialog extends EMVDialog {

    private static final String TAG = CloudTabEMVDialog.class.getName();
    /**
     * Holds the payment wrapper made for the current verification; the same object is appended to
     * the request's payment list, so its generated id is what reSyncTab later searches for.
     */
    private CloudTabPayment tempPayment;


    /**
     * The hosting activity must implement this: onEMVOrderApproved runs after a confirmed
     * approval, and onEMVTimedOut runs when the outcome could not be confirmed after a timeout.
     */
    public interface CloudTabEMVDialogListener {
        void onEMVOrderApproved(CloudTabToPay orderToSend);

        void onEMVTimedOut(CloudTabToPay orderToSend);
    }

    private CloudTabEMVDialogListener listener;


    /**
     * Stores the tip, payment and reader flags in the fragment arguments under fixed keys.
     * setCancelable(false) stops back presses and outside taps from closing the dialog while a
     * card transaction is under way.
     */
    public static CloudTabEMVDialog newInstance(boolean swipeEnabled, boolean emvEnabled,
                                                BigDecimal tip, OrderPayment payment) {
        Bundle args = new Bundle();
        args.putSerializable("tip", tip);
        args.putParcelable("payment", payment);
        args.putBoolean("swipe_enabled", swipeEnabled);
        args.putBoolean("emv_enabled", emvEnabled);
        CloudTabEMVDialog fragment = new CloudTabEMVDialog();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_onAttach", new HashMap<String, Object>());

        super.onAttach(activity);

        // The cast throws ClassCastException at attach time if the activity does not implement
        // CloudTabEMVDialogListener, rather than failing later when a payment completes.
        listener = (CloudTabEMVDialogListener) activity;
    }

    @Override
    protected void doOnlineVerification(OrderPayment payment) {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_doOnlineVerification", new HashMap<String, Object>());

        // The request is built first with an empty payment list; the single payment for this
        // attempt is added below.
        CloudTabToPay cloudTabToPay = generateCloudTabToPay();
        tempPayment = new CloudTabPayment(payment);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        CloudTab cloudTab = ((CloudTab) ShoppingCart.getInstance().getTab());

        // The id joins the tab's generated order id, the stored tablet id (0 when none is saved)
        // and the next payment position. For example, order id A12, tablet 7 and a tab with 2
        // payments give "A12-7-3". reSyncTab matches on this value to find the payment on the
        // server.
        String orderPaymentTabletGeneratedId = cloudTab.getOrderTabletGeneratedId() + "-" +
                prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0) + "-" + (cloudTab.getPayments().size() + 1);

        tempPayment.setOrderPaymentTabletGeneratedId(orderPaymentTabletGeneratedId);
        cloudTabToPay.getPayments().add(tempPayment);

        // With no connection, no request is sent; the attempt is reported as a no-internet result,
        // which shows the no-connection alert and cancels through the base listener.
        if (BaseActivity.isInternetConnected()) {
            // When the tab already has stored payments, the last one is deleted first; that path
            // also ends in sendPaymentsAndPay whether the delete succeeds or not.
            if (cloudTab.getPayments() != null && !cloudTab.getPayments().isEmpty()) {
                sendToDeleteStoredPayments(cloudTab, cloudTabToPay);
            } else {
                sendPaymentsAndPay(cloudTabToPay);
            }
        } else {
            ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET);
            handlePaymentResult(result, cloudTabToPay);
        }
    }

    /**
     * Copies ids, version stamp, totals and applied fees into a fresh request. The tablet and user
     * ids fall back to 0 when missing from preferences. Tip and timestamp are left for
     * sendPaymentsAndPay to set at send time.
     */
    private CloudTabToPay generateCloudTabToPay() {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_generateCloudTabToPay", new HashMap<String, Object>());

        CloudTab cloudTab = (CloudTab) ShoppingCart.getInstance().getTab();
        SharedPreferences prefs = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        CloudTabToPay cloudTabToPay = new CloudTabToPay();
        cloudTabToPay.setId(cloudTab.getId());
        cloudTabToPay.setOrderId(cloudTab.getOrderId());
        cloudTabToPay.setTabletId(prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        cloudTabToPay.setUserId(prefs.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        cloudTabToPay.setPayments(new ArrayList<>());
        cloudTabToPay.setUpdatedAt(cloudTab.getUpdatedAt());
        // The donation total is sent as zero whenever round-up donation is switched off, whatever
        // total the cart still holds.
        cloudTabToPay.setRoundUpDonationTotal(ShoppingCart.getInstance().isRoundUpDonationEnabled() ? ShoppingCart.getInstance().getRoundUpDonationTotal() : BigDecimal.ZERO);

        cloudTabToPay.setGrandTotalBeforeVariableCharges(ShoppingCart.getInstance().getTotalWithoutTip());

        ArrayList<AppliedCustomFee> appliedCustomFees = new ArrayList<>();
        // getCustomFeesAmount returns the fee total and also fills the passed list with the
        // applied fees; that list is then wrapped in a new ArrayList for the request.
        cloudTabToPay.setCustomFeeTotal(cloudTab.getCustomFeesAmount(appliedCustomFees));
        cloudTabToPay.setCustomFees(new ArrayList<>(appliedCustomFees));
        return cloudTabToPay;
    }

    private void sendPaymentsAndPay(final CloudTabToPay cloudTabToPay) {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_sendPaymentsAndPay");

        // Marks processing as started and locks the dialog: the cancel button is disabled so the
        // user cannot back out while requests are in flight.
        processingStarted = true;

        displayTextView.setText(R.string.dlg_msg_processing_order);
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        negativeButton.setEnabled(false);

        // Timestamp and tip are set here rather than when the request was built, so they reflect
        // the moment of sending.
        cloudTabToPay.setTimestamp(Calendar.getInstance().getTimeInMillis());
        cloudTabToPay.setTip(mTip);

        // Adjusts the surcharge total and grand total on the request in place, after the tip has
        // been set and before it is posted.
        CreditCardUtils.adjustSurchargeTotalAndGrandTotalWithCustomFees(cloudTabToPay);

        // Locale.US keeps the tab id in plain ASCII digits on any device locale; tab 42 gives
        // "/api/v1/tabs/42/payments".
        final String url = String.format(Locale.US, "/api/v1/tabs/%d/payments", cloudTabToPay.getId());

        updateTabOrder(url, cloudTabToPay);
    }

    /**
     * PUTs the cart's current totals, fees and notes to the tab before paying. On success, a
     * non-null updatedAt from the server replaces the request's own, so the payment post carries
     * the newer version. On failure, the payment still goes out with the version it already had.
     */
    private void updateTabOrder(final String paymentsAndPayUrl, final CloudTabToPay cloudTabToPay) {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        CloudTab cloudTab = (CloudTab) ShoppingCart.getInstance().getTab();

        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate();
        cloudTabToUpdate.setTabletId(prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        cloudTabToUpdate.setUserId(prefs.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        cloudTabToUpdate.setGrandTotal(ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees());
        cloudTabToUpdate.setCustomFeeTotal(ShoppingCart.getInstance().getCustomFeesAmount(new ArrayList<AppliedCustomFee>()));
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
        cloudTabToUpdate.setRoundUpDonationTotal(ShoppingCart.getInstance().isRoundUpDonationEnabled() ? ShoppingCart.getInstance().getRoundUpDonationTotal(): BigDecimal.ZERO);
        cloudTabToUpdate.setTransactionStartTime(ShoppingCart.getInstance().getTransactionStartTime());

        //Custom Fees
        ArrayList<AppliedCustomFee> appliedCustomFees = new ArrayList<>();
        // Only the filled fee list is used here; the returned total is ignored because the fee
        // total was already taken from the cart above.
        cloudTab.getCustomFeesAmount(appliedCustomFees);
        cloudTabToUpdate.setCustomFees(appliedCustomFees);

        // %b renders the boolean as text, so tab 42 gives "/api/v1/tabs/42?unlock=false".
        String orderUpdateUrl = String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b", cloudTabToPay.getId(), false);

        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT, orderUpdateUrl, UpdateCloudTabResponse.class, cloudTabToUpdate,
                response -> {
                    Log.e(TAG, "Success to send the order update");
                    if (response.content != null)
                        cloudTabToPay.setUpdatedAt(response.content);
                    sendPaymentsAndPayRequest(paymentsAndPayUrl, cloudTabToPay);
                },
                error -> {
                    Log.e(TAG, "Failed to send the order update", error);
                    sendPaymentsAndPayRequest(paymentsAndPayUrl, cloudTabToPay);
                });
    }

    /**
     * Posts the payment and turns the reply into one result. An OK code with approval becomes
     * processed, with decline becomes declined, and with any other payment result becomes a
     * process error. A non-OK code becomes a server error carrying the server's message.
     */
    private void sendPaymentsAndPayRequest(final String url, final CloudTabToPay cloudTabToPay) {
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.POST, url, CloudTabProcessPaymentResponse.class, cloudTabToPay,
                new Response.Listener<CloudTabProcessPaymentResponse>() {
                    @Override
                    public void onResponse(CloudTabProcessPaymentResponse response) {
                        ProcessOrderResult result;

                        if (response.code == FCSResponse.Code.OK) {
                            ((CloudTab) ShoppingCart.getInstance().getTab()).setUpdatedAt(response.content.getUpdatedAt());
                            if (response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                                // EMV data from the server is passed on as the result message only
                                // when it is non-empty; handlePaymentResult decodes it for dipped
                                // cards.
                                if (response.content.getEmvData() != null && !response.content.getEmvData().isEmpty()) {
                                    result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED, response.content.getEmvData());
                                } else {
                                    result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED);
                                }
                            } else if (response.content.getPaymentResult() == ProcessedPaymentResult.DECLINED) {
                                result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED, response.content.getResultMessage());
                            } else {
                                result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR, response.content.getResultMessage());
                            }
                        } else {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR, response.message);
                        }

                        handlePaymentResult(result, cloudTabToPay);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Starts as a process error so any VolleyError not matched below, and the
                        // server, network and parse cases, all end up as a generic failure. In
                        // Volley, NoConnectionError is a subclass of NetworkError, so it must be
                        // checked before the NetworkError branch to yield the no-internet result.
                        ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);

                        if (error instanceof NoConnectionError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET);
                        } else if (error instanceof TimeoutError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT);
                        } else if (error instanceof AuthFailureError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
                        } else if (error instanceof ServerError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);

                        } else if (error instanceof NetworkError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);

                        } else if (error instanceof ParseError) {
                            result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
                        }

                        handlePaymentResult(result, cloudTabToPay);
                    }
                });
    }

    /**
     * Handles three outcomes: a processed payment is finalised, a server timeout starts a re-sync,
     * and every other result tells the reader to decline and then shows a decline alert, a
     * connection alert or the base dialog's not-processed handling.
     */
    private void handlePaymentResult(ProcessOrderResult result, final CloudTabToPay cloudTabToPay) {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_handlePaymentResult", new HashMap<String, Object>());

        if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
            // Detaches the reader's EMV listener before dismissing, so later reader events do not
            // reach this dialog.
            FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);

            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
            summarizedCloudTab.setId(cloudTabToPay.getId());
            CloudTabDao cloudTabDao = new CloudTabDao(getActivity());
            // The tab is paid, so its local copy is deleted by id; only the id is set on the
            // summary because that is all the delete needs here.
            cloudTabDao.delete(summarizedCloudTab);

            // For a dipped card, the server's Base64 EMV data is decoded and hex-encoded for the
            // reader; if the data is missing or fails to decode, null is sent. Other non-swipe
            // inputs get a fixed reply, and a swiped card gets no reader reply.
            if (inputType == InputType.DIP) {
                String processResult = null;
                if (result.getMessage() != null) {
                    try {
                        byte[] decoded = Base64.decode(result.getMessage(), Base64.DEFAULT);
                        processResult = ByteUtils.byteArrayToHexString(decoded, decoded.length);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to decode the emv data from the response", e);
                    }
                }
                EmvSwipeReader.sendOnlineProcessResult(processResult);
            } else if (inputType != InputType.SWIPE) {
                EmvSwipeReader.sendOnlineProcessResult("8A023030");
            }
            // The dialog is dismissed before the approval callback runs.
            dismiss();
            listener.onEMVOrderApproved(cloudTabToPay);

        } else if (result.getType() == ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT) {
            // A timeout leaves the outcome unknown, so the tab is fetched again instead of
            // reporting success or failure.
            reSyncTab(cloudTabToPay);

        } else {
            // For every non-approved result except a timeout, the reader receives the base
            // dialog's decline reply unless the card was swiped.
            if (inputType != InputType.SWIPE) {
                EmvSwipeReader.sendOnlineProcessResult(DECLINED_RESULT);
            }

            if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                CreditCardDao creditCardDao = new CreditCardDao(getActivity());
                // Each EMV payment with a masked card number is stored locally as a declined card;
                // payments without a masked number are skipped. For example, "123456******7890"
                // gives first six "123456" and last four "7890".
                for (OrderPayment temp : cloudTabToPay.getPayments()) {
                    if (temp instanceof OrderPaymentEMV) {
                        OrderPaymentEMV emvPayment = (OrderPaymentEMV) temp;
                        CreditCard creditCard = new CreditCard();
                        String maskedCardNumber = emvPayment.getEmvData().getMaskedPAN();
                        if (maskedCardNumber == null) {
                            continue;
                        }
                        creditCard.setFirstSix(maskedCardNumber.substring(0, 6));
                        creditCard.setLastFour(maskedCardNumber.substring(maskedCardNumber.length() - 4, maskedCardNumber.length()));
                        creditCard.setExpiryMonth(emvPayment.getEmvData().getExpirationMonth());
                        creditCard.setExpiryYear(emvPayment.getEmvData().getExpirationYear());
                        creditCard.setEmail(temp.getEmail());
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        creditCard.setLocationGroupId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                        creditCard.setStatus(CreditCardStatus.DECLINED);
                        creditCard.setType(emvPayment.getEmvData().getType());
                        creditCardDao.save(creditCard);
                    }
                }

                // The dialog stays open until the user taps OK, then closes and reports the
                // cancellation reason to the base listener.
                DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_card_declined, R.string.dlg_title_card_declined, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        mListener.onEMVCancelled("CLOUDTABEMVDIALOG_CARD_ORDER_DECLINED");
                    }
                });
            } else {
                switch (result.getType()) {
                    case RESPONSE_NO_INTERNET:
                    case RESPONSE_APP_SERVER_CONNECT_FAILED:
                        // The swipe-specific no-connection message is shown only when credit swipe
                        // is enabled and local order sending is BATCH or AUTO; otherwise the plain
                        // EMV message is used.
                        String message = ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled() &&
                                (ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.BATCH ||
                                        ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(getActivity()) == OrderSendingType.AUTO) ?
                                getString(R.string.dlg_msg_no_connection_for_emv_swipe) : getString(R.string.dlg_msg_no_connection_for_emv);

                        DialogHelper.showOKAlert(getActivity(), message, R.string.title_error_no_connection,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                        mListener.onEMVCancelled("CLOUDTABEMVDIALOG_NETWORK_ERROR");
                                    }
                                });
                        break;
                    default:
                        // Every other failure type, including server and process errors, goes to
                        // the base dialog's not-processed handling.
                        orderNotProcessed();
                }
            }
        }
    }

    /**
     * After a timeout, fetches the tab again and infers the payment outcome, then feeds a matching
     * result back through handlePaymentResult. A failed fetch reports a timeout to the host
     * instead.
     */
    private void reSyncTab(final CloudTabToPay cloudTabToPay) {
        FirebaseLogUtils.getInstance().logEvent("CloudTabEmvDialog_reSyncTab");

        SharedPreferences prefs = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Locale.US, "/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b", cloudTabToPay.getId(),
                prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), prefs.getLong("com.garbevia.bestring.pref.USER_ID", 0), Calendar.getInstance().getTimeInMillis(), false),
                FullCloudTabResponse.class, new Response.Listener<FullCloudTabResponse>() {
                    @Override
                    public void onResponse(FullCloudTabResponse response) {
                        if (response.code == FCSResponse.Code.OK) {

                            CloudTab tab = new CloudTab(getActivity(), response.content);

                            // A PAID tab means the payment went through even though its reply was
                            // lost, so it is finalised as processed.
                            if (tab.getStatus() == TabStatus.PAID) {
                                ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED);
                                handlePaymentResult(result, cloudTabToPay);
                            } else {
                                //assuming the order was not processed
                                if (tab.getUpdatedAt() == cloudTabToPay.getUpdatedAt()) {
                                    ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET);
                                    handlePaymentResult(result, cloudTabToPay);
                                } else {
                                    // Searches the server's stored payments for this attempt's
                                    // generated id, taken from the first and only payment added in
                                    // doOnlineVerification. A match with DECLINED status becomes a
                                    // decline, and a match with any other status becomes a process
                                    // error. No match, or no stored payments at all, becomes a
                                    // connection failure, which shows the no-connection alert.
                                    if (tab.getPayments() != null && tab.getPayments().size() > 0) {
                                        boolean found = false;
                                        boolean containsDeclineState = false;

                                        for (StoredCloudTabPayment temp : tab.getPayments()) {
                                            if (cloudTabToPay.getPayments().get(0).getOrderPaymentTabletGeneratedId().equals(temp.getOrderPaymentTabletGeneratedId())) {
                                                found = true;
                                                if (temp.getStatus() == StoredCloudTabPaymentStatus.DECLINED) {
                                                    containsDeclineState = true;
                                                }

                                                break;
                                            }
                                        }

                                        if (found && containsDeclineState) {
                                            ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED);
                                            handlePaymentResult(result, cloudTabToPay);
                                        } else if (found) {
                                            ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR);
                                            handlePaymentResult(result, cloudTabToPay);
                                        } else {
                                            ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
                                            handlePaymentResult(result, cloudTabToPay);
                                        }
                                    } else {
                                        ProcessOrderResult result = new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
                                        handlePaymentResult(result, cloudTabToPay);
                                    }
                                }

                            }
                        } else {
                            // When the fetch returns a non-OK code, non-swipe reads get the fixed
                            // reader reply and the host is told the payment timed out. Here the
                            // callback runs before dismissing, the reverse of the approval path.
                            if (inputType != InputType.SWIPE) {
                                EmvSwipeReader.sendOnlineProcessResult("8A023030");
                            }
                            listener.onEMVTimedOut(cloudTabToPay);
                            dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // A failed re-sync request is handled the same way as a non-OK reply.
                        if (inputType != InputType.SWIPE) {
                            EmvSwipeReader.sendOnlineProcessResult("8A023030");
                        }
                        listener.onEMVTimedOut(cloudTabToPay);
                        dismiss();
                    }
                });
    }

    /**
     * Deletes only the last stored payment on the tab, sending the tab's current updatedAt. For
     * example, tab 42 with last payment 9 gives "/api/v1/tabs/42/payments/9?userId=…".
     */
    private void sendToDeleteStoredPayments(final CloudTab cloudTab, final CloudTabToPay cloudTabToPay) {

        SharedPreferences prefs = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        final List<StoredCloudTabPayment> payments = cloudTab.getPayments();
        // An empty list skips the delete and goes straight to the payment.
        if (!payments.isEmpty()) {
            try {
                StoredCloudTabPayment payment = payments.get(payments.size() - 1);
                String url = String.format(Locale.US, "/api/v1/tabs/%d/payments/%d?userId=%d&tabletId=%d&updatedAt=%d&timestamp=%d", cloudTab.getId(), payment.getId(), prefs.getLong("com.garbevia.bestring.pref.USER_ID", 0),
                        prefs.getLong("com.garbevia.bestring.pref.TABLET_ID", 0), cloudTab.getUpdatedAt(), Calendar.getInstance().getTimeInMillis());

                VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE, url, DeleteCloudTabPaymentResponse.class, null,
                        response -> {
                            // The cart tab's version stamp is updated only when the reply is OK
                            // and carries content.
                            if (response.code == FCSResponse.Code.OK && response.content != null) {
                                cloudTab.setUpdatedAt(response.content);
                            }
                            sendPaymentsAndPay(cloudTabToPay);
                        },
                        error -> {
                            Log.e(TAG, "Unable to delete the stored payment", error);
                            sendPaymentsAndPay(cloudTabToPay);
                        });
            } catch (Exception e) {
                e.printStackTrace();
                sendPaymentsAndPay(cloudTabToPay);
            }

        } else {
            sendPaymentsAndPay(cloudTabToPay);
        }
    }
}
