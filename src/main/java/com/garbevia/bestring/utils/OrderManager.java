/*
 * Turns a finished order into one of three outcomes: sent to the order server in real time, stored
 * locally as a batched order for a background upload service, or recorded as voided. processOrder
 * stamps the order, then returns an Observable whose work runs on the AsyncTask thread pool: it
 * validates with OrderValidator, probes the server's health endpoint, and picks a path from the
 * sending type and the payment tenders. sendRealTimeOrder maps the server reply or failure to a
 * ProcessOrderResult, while batchOrder, voidOrder and saveRealTimeHistoricalOrder persist the
 * outcome through the DAOs. Most outcomes also write a batched log entry, and caught failures
 * increase an error count through MathUtils.
 */
package com.garbevia.bestring.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.models.ValidationResult;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.ProcessPaymentResponse;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Provides utility functions to validate, send, and void orders to the cloud
 */
public class OrderManager {
    /**
     * Order DAOs are built once per manager and reused by every call; the voided-order and log
     * DAOs are instead created fresh inside voidOrder and batchLog.
     */
    private HistoricalOrderDao historicalOrderDao;
    private BatchedOrderDao batchedOrderDao;
    private static final String TAG = OrderManager.class.getCanonicalName();

    public OrderManager(Context context) {
        batchedOrderDao = new BatchedOrderDao(context);
        historicalOrderDao = new HistoricalOrderDao(context);
    }

    /**
     * Returns a cold Observable that emits exactly one ProcessOrderResult and then completes, or
     * errors. The timestamp, the zero-total payment and the payment ids below are applied to the
     * order immediately on the calling thread, before anyone subscribes; validation, network and
     * storage work only run on subscription.
     */
    public Observable<ProcessOrderResult> processOrder(final Context context,
                                                               final Order order, final OrderSendingType orderSendingType) {

        // This timestamp is the start point for the processing time that batchLog reports, so it
        // must be set before any log is written.
        order.setTimestamp(Calendar.getInstance().getTimeInMillis());

        // A tab is closed at the same instant the order is stamped.
        if(order.isTab()) {
            order.getTab().setCloseTimestamp(order.getTimestamp());
        }

        // compareTo is used rather than equals so that a total of 0.00 still counts as zero
        // despite its scale. A free order gets a NO_PAYMENT_NEEDED tender so it still carries one
        // payment record.
        if (order.getGrandTotalBeforeVariableCharges().compareTo(BigDecimal.ZERO) == 0) {
            OrderPayment orderPayment = new OrderPayment();
            orderPayment.setType(TenderType.NO_PAYMENT_NEEDED);

            // The placeholder copies the order's send type as it is now; later branches overwrite
            // payment send types again.
            orderPayment.setSendType(order.getSendType());
            order.getPayments().add(orderPayment);
        }

        int counter = 1;
        for(OrderPayment payment:order.getPayments()) {
            // Payment ids are the order id plus a 1-based position, so order "A7" with two
            // payments yields "A7-1" and "A7-2". Running this after the zero-total payment is
            // added means that payment gets an id too.
            payment.setOrderPaymentTabletGeneratedId(order.getOrderId() + "-" + counter++);
        }

        // The work inside blocks on network calls (health check and upload), which is why it is
        // moved off the caller's thread by subscribeOn below.
        return Observable.create(new Observable.OnSubscribe<ProcessOrderResult> (){
            @Override
            public void call(Subscriber<? super ProcessOrderResult> subscriber) {

                // Validation runs before any network or storage work, so an invalid order is never
                // sent, batched or voided.
                ValidationResult validationResult = OrderValidator.validate(order);
                if(!validationResult.isValid()) {
                    batchLog(context,order,"Order validation failed: "+validationResult.getAllErrorMessages());

                    // The result carries the combined validator messages so the caller can show
                    // them.
                    subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR,
                            validationResult.getAllErrorMessages()));

                } else if (order.getItems() == null || order.getItems().isEmpty()) {
                    // The order must have line items
                    batchLog(context,order,"Order has no items, no attempt to send it.");
                    subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_CAN_NOT_PROCESS_EMPTY_ORDER));
                } else {

                    // Starts true, so an order with no payments, or a null payment list, is
                    // treated as cash-only and takes the batching path unless the sending type is
                    // SERVER_STORE_ONLY.
                    boolean onlyCash = true;

                    boolean hasInternet;

                    if(order.getPayments() != null){
                        for(OrderPayment orderPayment:order.getPayments()) {
                            // Only CASH, FAST_CASH and COUPON_VARIABLE_VALUE count as cash; one
                            // other tender ends the scan. For example CASH plus a credit card
                            // makes onlyCash false.
                            if (orderPayment.getType() != TenderType.CASH
                                    && orderPayment.getType() != TenderType.FAST_CASH
                                    && orderPayment.getType() != TenderType.COUPON_VARIABLE_VALUE) {
                                onlyCash = false;
                                break;
                            }
                        }
                    }

                    // Both conditions are needed; the health request is only made when a network
                    // connection exists, thanks to short-circuit evaluation, and it can block for
                    // up to 10 seconds.
                    hasInternet = NetworkUtils.hasNetworkConnection(context)
                            && OrderManager.this.isOrderServerAvailable(context);

                    // Store-only is tested before the cash check, so even a cash-only order goes
                    // straight to the server here, and on failure it is neither batched nor
                    // voided, only logged.
                    if (orderSendingType == OrderSendingType.SERVER_STORE_ONLY) {
                        // Just send the order to the server to store, won't process a payment
                        if (hasInternet) {
                            ProcessOrderResult result = OrderManager.this.sendRealTimeOrder(context, order,
                                    Order.SendType.STORE_ONLY);

                            // Only a fully processed result is recorded as PROCESSED history; any
                            // other result is reported to the subscriber unchanged.
                            if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
                                saveRealTimeHistoricalOrder(context, order);
                                batchLog(context, order, "Order successfully sent to store");
                            } else {
                                batchLog(context, order, "Could not send order to store: " + result.getType());
                            }

                            subscriber.onNext(result);
                        } else {
                            batchLog(context, order, "Could not send order to store, no internet");
                            subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET));
                        }

                    } else if (onlyCash || orderSendingType == OrderSendingType.BATCH) {
                        // Order is pure cash or meant to be batched, just batch it
                        for(OrderPayment payment:order.getPayments()) {
                            // Payments are marked BATCHED here; batchOrder marks the order itself.
                            payment.setSendType(Order.SendType.BATCHED);
                        }

                        try {
                            OrderManager.this.batchOrder(context, order);
                            batchLog(context, order, "Order batched");

                            subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                        } catch (SQLiteException e) {
                            // A storage failure still emits a result, so the subscriber always
                            // receives a value instead of an error. This branch alone also reports
                            // the failure to Firebase.
                            Log.wtf(TAG, "An error occurred trying to batch an order", e);
                            MathUtils.increaseErrorCount(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("error", e.getMessage());
                            FirebaseLogUtils.getInstance().logEvent("BatchOrderError", params);
                            subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                        }
                    } else if (orderSendingType == OrderSendingType.REAL_TIME) {

                        if (hasInternet) {
                            // Real-time mode has no batching fallback: every failure is either
                            // shown, voided or passed back as declined.
                            ProcessOrderResult result = OrderManager.this.sendRealTimeOrder(context, order, Order.SendType.REAL_TIME);

                            if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
                                saveRealTimeHistoricalOrder(context, order);
                                batchLog(context, order, "Order processed");
                            } else if(result.getType() == ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR) {
                                String message = result.getMessage();
                                if(message == null || message.trim().isEmpty()) {
                                    message = "Server rejected the order";
                                }
                                // The dialog is shown only when the context is an Activity, and
                                // runOnUiThread is needed because this code runs on a pool thread.
                                if(context instanceof Activity) {
                                    Activity activity = (Activity) context;
                                    // A separate variable is needed because message may be
                                    // reassigned above, and the lambda can only capture an
                                    // effectively final value.
                                    String displayMessage = message;
                                    activity.runOnUiThread(() -> {
                                        DialogHelper.showOKAlert(activity,
                                                displayMessage,
                                                "Order Creation Failed",
                                                (dialog, which) -> dialog.dismiss());
                                    });
                                }
                                batchLog(context, order, "Order rejected by server: " + message);
                            }
                            else if (result.getType() == ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR) {
                                // A non-OK response code is voided with SERVER_RESPONSE_IS_ERROR
                                // so it can be told apart from transport failures.
                                OrderManager.this.voidOrder(context, order, VoidReason.SERVER_RESPONSE_IS_ERROR);
                                batchLog(context,order,"Order processing received a server error, the order will be voided");
                            } else if (result.getType() != ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                                OrderManager.this.voidOrder(context, order, VoidReason.COMMUNICATION_FAILED);
                                batchLog(context, order, "Error processing order:" + result.getType() + ", the order will be voided");
                            }

                            subscriber.onNext(result);
                        } else {
                            batchLog(context, order, "Order processing error, no internet");
                            subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET));
                        }
                    } else {
                        // Try real time first, fall back to batching
                        if (hasInternet) {
                            // Fallback mode for non-cash orders that are not store-only or batch:
                            // try the server first, then batch anything that was neither processed
                            // nor declined.
                            ProcessOrderResult result = OrderManager.this.sendRealTimeOrder(context, order,Order.SendType.REAL_TIME);

                            // Here payments still carry the REAL_TIME send type set by
                            // sendRealTimeOrder when they are batched; only the order itself is
                            // switched to BATCHED.
                            Log.i(TAG, "Server result: " + result.getType());

                            if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
                                saveRealTimeHistoricalOrder(context, order);
                                batchLog(context, order, "Order processed");
                                subscriber.onNext(result);
                            } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                                batchLog(context, order, "Order declined");
                                subscriber.onNext(result);
                            } else {
                                try {
                                    // Any result other than processed or declined is batched here,
                                    // including timeouts, server errors and server validation
                                    // errors, and none of them is voided.
                                    OrderManager.this.batchOrder(context, order);
                                    batchLog(context, order, "Order batched");
                                    subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                                } catch (SQLiteException e) {
                                    Log.wtf(TAG, "An error occurred trying to batch an order", e);
                                    MathUtils.increaseErrorCount(context);
                                    subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                                }
                            }
                        } else {
                            // With no connection the order is never sent, so its payments are
                            // marked BATCHED before storing, as in the batch branch.
                            for(OrderPayment payment:order.getPayments()) {
                                payment.setSendType(Order.SendType.BATCHED);
                            }

                            try {
                                OrderManager.this.batchOrder(context, order);
                                batchLog(context, order, "Order batched");
                                subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                            }catch (SQLiteException e) {
                                Log.wtf(TAG, "An error occurred trying to batch an order", e);
                                MathUtils.increaseErrorCount(context);
                                subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                            }
                        }
                    }

                }

                // Every branch above emits exactly one result before this completion.
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).doOnError(throwable -> {
            OrderManager.this.voidOrder(context, order, VoidReason.COMMUNICATION_FAILED);
            Log.wtf(TAG, "An unexpected error occurred trying to process an order", throwable);
        });
    }

    /**
     * Will batch an order and start the batch upload service
     * @param context - caller context
     * @param order - order to batch
     * @throws SQLiteException - if storing the order cant be done
     */
    private void batchOrder(Context context,Order order) throws SQLiteException {
        // The order JSON is serialized before cleanOrderPayments runs, so the batched copy keeps
        // the full payment data that the upload service sends. Only the historical record is saved
        // scrubbed, and the scrub also changes the caller's order object in place.
        order.setSendType(Order.SendType.BATCHED);
        BatchedOrder batchedOrder = new BatchedOrder();
        batchedOrder.setOrderId(order.getOrderId());

        batchedOrder.setMenuId(order.getMenuId());
        batchedOrder.setLocationId(order.getLocationId());

        Gson gson = new GsonBuilder()
                .create();

        batchedOrder.setOrderJson(gson.toJson(order,Order.class));
        // The batched row is saved before the history row; if this save throws, no history is
        // written and the upload service is not started.
        batchedOrderDao.save(batchedOrder);
        cleanOrderPayments(order);

        HistoricalOrder historicalOrder = new HistoricalOrder(context,order);
        historicalOrder.setStatus(OrderStatus.BATCHED);
        historicalOrderDao.save(historicalOrder);
        // The upload service is started only after both rows are saved, so it finds the new
        // batched order.
        context.startService(new Intent(context, BatchedOrderUploadService.class));
    }

    /**
     * Void an order
     * @param context - caller context
     * @param order - order to void
     * @param voidReason - reason of the void
     * @throws SQLiteException
     */
    private void voidOrder(Context context, Order order, VoidReason voidReason) throws SQLiteException {
        VoidedOrder voidedOrder = new VoidedOrder();

        voidedOrder.setOrderId(order.getOrderId());
        voidedOrder.setVoidReason(voidReason);
        voidedOrder.setMenuId(order.getMenuId());
        voidedOrder.setLocationId(order.getLocationId());

        // Created per call, unlike the order DAOs held in fields.
        VoidedOrderDao voidedOrderDao = new VoidedOrderDao(context);

        Gson gson = new GsonBuilder()
                .create();

        // The voided order is stored without its payments
        order.setPayments(null);

        // A send type is filled in only when none is set, which can happen when the void comes
        // from the error handler before any send was tried.
        if(order.getSendType() == null) {
            order.setSendType(Order.SendType.BATCHED);
        }

        voidedOrder.setOrderJson(gson.toJson(order,Order.class));

        voidedOrderDao.save(voidedOrder);
        // The upload service is started after saving so it picks up the new voided row.
        context.startService(new Intent(context, VoidedOrderUploadService.class));
    }

    /**
     * Scrubs card data from the order before saving history with PROCESSED status; unlike
     * batchOrder it starts no upload service, because the order already reached the server.
     */
    public void saveRealTimeHistoricalOrder(Context context, Order order) {
        cleanOrderPayments(order);
        HistoricalOrder historicalOrder = new HistoricalOrder(context, order);
        historicalOrder.setStatus(OrderStatus.PROCESSED);
        historicalOrderDao.save(historicalOrder);
    }


    /**
     *
     * @param context - caller context
     * @return true if the order server reports its status as UP
     */
    private boolean isOrderServerAvailable(Context context) {
        // The future acts as both success and error listener, and get blocks the calling thread,
        // so this must run off the main thread; processOrder calls it on the pool thread.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = context.getString(R.string.server_order_handler_url) + "/management/health";

        JsonObjectRequest request = new JsonObjectRequest(url,
                null,
                future,
                future);

        VolleyHelper.addSingleTryRequest(request);

        try {
            // A timeout, a Volley error or a parse failure all end in the catch below and count as
            // unavailable.
            JSONObject jsonObject = future.get(10, TimeUnit.SECONDS);

            Gson gson = new Gson();

            // The Volley JSONObject is turned back into text so Gson can map it onto
            // ServerHealthResponse.
            ServerHealthResponse response = gson.fromJson(jsonObject.toString(),ServerHealthResponse.class);

            Log.i(TAG,jsonObject.toString());
            // Only a status of exactly UP counts as available; a missing body or any other status
            // gives false.
            return response != null &&
                    response.status == ServerStatus.UP;
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            MathUtils.increaseErrorCount(context);
        }

        return false;
    }

    /**
     *
     * @param context - caller context
     * @param order - order to send
     * @param processOrder - send type set on the order and its payments
     * @return result of the order sending
     */
    private ProcessOrderResult sendRealTimeOrder(Context context, Order order, Order.SendType processOrder) {
        // The send type is stamped on the order and on every payment before upload, so the server
        // sees how it was sent.
        order.setSendType(processOrder);
        for(OrderPayment payment:order.getPayments()) {
            payment.setSendType(processOrder);
        }

        try {
            ProcessPaymentResponse processPaymentResponse = VolleyManager
                    .executeUploadOrderRequest("/api/v2/orders",order);
            // An OK code means the server handled the request; the payment result then decides
            // between processed, declined and a business error.
            if(processPaymentResponse.code == FCSResponse.Code.OK) {
                if(processPaymentResponse.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                    // An approved result prefers EMV data, then a positive server order id with a
                    // non-empty reference, and otherwise falls back to a bare processed result.
                    if(processPaymentResponse.content.getEmvData() != null
                            && !processPaymentResponse.content.getEmvData().isEmpty()) {
                        return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED,
                                processPaymentResponse.content.getEmvData());
                    } else if(processPaymentResponse.content.getOrderId() > 0
                            && processPaymentResponse.content.getReference() != null
                            && !processPaymentResponse.content.getReference().isEmpty())  {
                        return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED,
                                processPaymentResponse.content.getOrderId(),
                                processPaymentResponse.content.getReference());
                    }
                    return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED);
                } else if(processPaymentResponse.content.getPaymentResult() == ProcessedPaymentResult.DECLINED) {
                    return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED,
                            processPaymentResponse.content.getResultMessage());
                }

                // Business error
                return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR,
                        processPaymentResponse.content.getResultMessage());

            } else {
                // Server did not answer with an OK code
                return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR,
                        processPaymentResponse.message);
            }
        } catch (TimeoutException e) {
            // Each catch increases the error count and maps the failure to a result instead of
            // rethrowing, so processOrder always gets a result here.
            Log.e(TAG,e.toString());
            MathUtils.increaseErrorCount(context);
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT);
        } catch (InterruptedException e) {
            Log.e(TAG,e.toString());
            MathUtils.increaseErrorCount(context);
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        } catch (ExecutionException e) {
            Log.e(TAG,e.toString());
            MathUtils.increaseErrorCount(context);
            // Only a Volley error whose parsed body is non-empty becomes a validation error
            // carrying that text; any other execution failure is reported as a connection failure.
            if(e.getCause() instanceof VolleyError) {
                String errorContent = ErrorParser.getErrorMessage((VolleyError) e.getCause());
                if (!errorContent.isEmpty()) {
                    return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR,
                            errorContent);
                }
            }
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            MathUtils.increaseErrorCount(context);
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        }
    }

    /**
     * Strips card secrets in place before an order is kept as history. Credit cards lose the
     * number and encrypted expiry, Anywhere Commerce swipe data is replaced by a copy holding only
     * the cardholder name and masked PAN, and EMV payments lose the encrypted online message and
     * its KSN. Other tenders are left alone.
     */
    private void cleanOrderPayments(Order order) {
        for(OrderPayment payment:order.getPayments()) {
            if(payment instanceof OrderPaymentCreditCard) {
                OrderPaymentCreditCard creditCard = (OrderPaymentCreditCard) payment;
                creditCard.getCreditCardInfo().setEncryptedExpirationYear(null);
                creditCard.getCreditCardInfo().setEncryptedExpirationMonth(null);
                creditCard.getCreditCardInfo().setNumber(null);
            } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                OrderPaymentAnywhereCommerce paymentAnywhereCommerce = (OrderPaymentAnywhereCommerce) payment;

                EmvSwipeData emvSwipeData = new EmvSwipeData();
                emvSwipeData.setCardholderName(paymentAnywhereCommerce.getEmvSwipeData().getCardholderName());
                emvSwipeData.setMaskedPAN(paymentAnywhereCommerce.getEmvSwipeData().getMaskedPAN());

                paymentAnywhereCommerce.setEmvSwipeData(emvSwipeData);
            } else if (payment instanceof OrderPaymentEMV) {
                OrderPaymentEMV orderPaymentEMV = (OrderPaymentEMV) payment;
                orderPaymentEMV.getEmvData().setEncOnlineMessage(null);
                orderPaymentEMV.getEmvData().setOnlineMessageKsn(null);
            }
        }
    }

    /**
     * The whole body is wrapped in a try, so a logging failure never interrupts order processing.
     */
    private void batchLog(Context context, Order order, String message) {
        try {
            long timeNow = Calendar.getInstance().getTimeInMillis();
            TabletStatusReport tabletStatusReport = NetworkUtils.generateTabletStatusReport(context,
                    LogType.ORDER_PROCESSING);

            // Elapsed time since processOrder stamped the order; for a timestamp of 1,000,000 ms
            // and a current time of 1,002,500 ms the report shows 2,500 ms.
            tabletStatusReport.setProcessingTime(timeNow - order.getTimestamp());
            tabletStatusReport.setTabletGeneratedId(order.getOrderId());

            tabletStatusReport.setEventTabletMessage(message);
            // attempt to add the hotspot to the batched log
            try {
                // The application context is used to look up the WifiManager service.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // Any failure here, such as a missing connection info, is caught below and the log
                // is still saved without an SSID.
                String ssid = wifiInfo.getSSID();
                // The SSID is wrapped in double quotes, keep only what is between them
                ssid = ssid.substring(1,ssid.length() - 1);

                // The trimmed value drops the first and last characters, so "\"Shop\"" becomes
                // Shop.
                tabletStatusReport.setWifiSSID(ssid);
            } catch (Exception e) {
                Log.e(TAG,"Could not add SSID to Order Processing Time batched log",e);
                MathUtils.increaseErrorCount(context);
            }

            BatchedLog batchedLog = new BatchedLog();
            Gson gson = new Gson();

            // The report is stored as JSON text in a BatchedLog row.
            batchedLog.setJson(gson.toJson(tabletStatusReport));

            BatchedLogDao batchedLogDao = new BatchedLogDao(context);
            batchedLogDao.save(batchedLog);

            // hand the log to the upload service
            context.startService(new Intent(context, BatchedLogUploadService.class));
        } catch (Exception e) {
            // Problem batching the Order Processing Time log, just keep going
            Log.e(TAG, "Unable to batch the log or start the service for order processing time", e);
            // Failures are counted rather than rethrown, so the caller's flow goes on.
            MathUtils.increaseErrorCount(context);
        }
    }
}
