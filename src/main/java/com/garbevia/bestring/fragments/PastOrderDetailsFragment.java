/*
 * Shows one stored past order and lets staff email, reprint, void or delete it. A HistoricalOrder
 * reaches the fragment through its arguments, and onCreateView builds the adapters before handing
 * the order to onPastOrderSelected. That method parses the stored order JSON with Gson, fills the
 * summary views, and refills the two lists that back the item and payment adapters. Printing
 * rebuilds an Order from the same JSON plus the displayed payments, then sends it to the printer
 * with adjusted copy counts. Voiding and deleting both go through a manager-code dialog and update
 * the local DAOs, so the on-screen status and the stored rows change together.
 */
package com.garbevia.bestring.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.adapters.OrderItemAdapter;
import com.garbevia.bestring.adapters.PastOrderPaymentsAdapter;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.ChooseReceiptTypeDialog;
import com.garbevia.bestring.dialogs.SendEmailOrderDialog;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.VoidOrderResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The fragment passes itself to SendEmailOrderDialog and ChooseReceiptTypeDialog, so those dialogs
 * report back through onSendEmailOrderClick and the five copy-selection callbacks below.
 */
public class PastOrderDetailsFragment extends Fragment implements
        SendEmailOrderDialog.SendEmailOrderDialogListener,
        ChooseReceiptTypeDialog.ChooseReceiptTypeListener {
    private static final String TAG = PastOrderDetailsFragment.class.getName();
    /**
     * newInstance stores the order under this key as a Parcelable, and onCreate reads it back from
     * the same key.
     */
    private static final String ARG_HISTORICAL_ORDER = "historical_order";

    @BindView(R.id.order_id)
    TextView orderIdView;
    @BindView(R.id.order_status)
    TextView statusView;
    @BindView(R.id.order_date)
    TextView dateView;
    @BindView(R.id.order_subtotal)
    TextView subtotalView;
    @BindView(R.id.order_tips)
    TextView tipView;
    @BindView(R.id.order_total_taxes)
    TextView taxesView;
    @BindView(R.id.order_total)
    TextView totalView;
    @BindView(R.id.order_type)
    TextView orderTypeView;
    /**
     * The summary grid is hidden whenever no order is selected and shown again once one is loaded.
     */
    @BindView(R.id.order_summary)
    GridLayout summaryGrid;
    @BindView(R.id.order_items_list)
    ListView itemsListView;
    @BindView(R.id.payments_view)
    RecyclerView paymentsListView;
    @BindView(R.id.order_note)
    TextView orderNoteView;
    @BindView(R.id.order_note_label)
    TextView orderNoteLabel;
    @BindView(R.id.btn_send_email)
    Button btnSendEmail;
    @BindView(R.id.btn_print)
    Button btnPrint;
    @BindView(R.id.btn_void)
    Button btnVoid;
    /**
     * The two upload-error views and the delete button are only shown for an order whose error
     * type is set; otherwise they are GONE.
     */
    @BindView(R.id.upload_error_label)
    TextView uploadErrorLabel;
    @BindView(R.id.upload_error_message)
    TextView uploadErrorMessage;
    @BindView(R.id.btn_delete)
    Button btnDelete;

    /**
     * This list object is handed to OrderItemAdapter once and then cleared and refilled in place,
     * so the adapter sees new contents after notifyDataSetChanged. Assigning a new list here would
     * leave the adapter on the old one.
     */
    private List<OrderItem> orderItems;
    /**
     * This list backs the payments RecyclerView and is also the source that restoreOrderPayments
     * uses when reprinting. Printed receipts therefore get the filtered payments, without
     * NO_PAYMENT_NEEDED entries.
     */
    private List<HistoricalOrderPayment> payments;
    private OrderItemAdapter orderItemsAdapter;
    private PastOrderPaymentsAdapter pastOrderPaymentsAdapter;
    /**
     * Set from the arguments in onCreate and replaced on each call to onPastOrderSelected. A null
     * value means nothing is shown, and the email, print and void paths check for it before
     * acting.
     */
    private HistoricalOrder selectedHistoricalOrder;

    public PastOrderDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param order the selected historical order
     * @return A new instance of fragment PastOrderDetailsFragment.
     */
    public static PastOrderDetailsFragment newInstance(HistoricalOrder order) {
        PastOrderDetailsFragment fragment = new PastOrderDetailsFragment();
        Bundle args = new Bundle();
        // Keeping the order in the arguments bundle means it is still there when the framework
        // recreates the fragment with the empty constructor.
        args.putParcelable(ARG_HISTORICAL_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This may leave the field null. In that case onCreateView skips onPastOrderSelected, and
        // the views keep their layout defaults.
        selectedHistoricalOrder = getArguments().getParcelable(ARG_HISTORICAL_ORDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_past_order_details, container, false);
        // Binding has to happen before any of the view fields are used below, including inside
        // onPastOrderSelected.
        ButterKnife.bind(this, view);

        // The location group id comes from shared preferences and defaults to 0 when the key is
        // absent. That id is set on an otherwise empty template and used for an example-based
        // lookup.
        SharedPreferences pref =
                getContext().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE);
        LocationGroupDao locationGroupDao = new LocationGroupDao(getContext());
        LocationGroup locationGroupTemplate = new LocationGroup();
        locationGroupTemplate.setId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroup =
                locationGroupDao.findOneByExample(locationGroupTemplate);
        // The cash discount label falls back to the string resource. It is replaced by the group's
        // own name only when a group was found and its display-name flag is enabled.
        String cashDiscountDisplayName = getString(R.string.discount_type_cash_discount);
        if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
            cashDiscountDisplayName = locationGroup.getCashDiscountDisplayName();
        }
        orderItems = new ArrayList<>();
        // The adapter receives the same orderItems list that onPastOrderSelected later clears and
        // refills.
        orderItemsAdapter = new OrderItemAdapter(
                getContext(),
                R.layout.item_order_item,
                orderItems,
                cashDiscountDisplayName,
                false
        );
        itemsListView.setAdapter(orderItemsAdapter);

        // Fixed size is off because the number of payments changes with every order shown.
        paymentsListView.setHasFixedSize(false);
        payments = new ArrayList<>();
        pastOrderPaymentsAdapter = new PastOrderPaymentsAdapter(getContext(),
                payments);
        paymentsListView.setAdapter(pastOrderPaymentsAdapter);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        // The horizontal layout manager lays the payment cards out in one row that scrolls
        // sideways.
        paymentsListView.setLayoutManager(linearLayoutManager);

        // This must run after both adapters and lists exist, because onPastOrderSelected clears
        // and refills them and calls notifyDataSetChanged.
        if (selectedHistoricalOrder != null) {
            onPastOrderSelected(selectedHistoricalOrder);
        }

        // The print button shows only when a printer is configured, a menu is loaded and its
        // receipt options are enabled. INVISIBLE keeps its space in the layout.
        // onPastOrderSelected only changes whether the button is enabled, so a button hidden here
        // stays hidden.
        if (ReceiptPrinterManager.isPrinterConfigured(getContext()) &&
                ShoppingCart.getInstance().getMenu() != null &&
                ShoppingCart.getInstance().getMenu().getReceiptOptions().isEnabled()) {
            btnPrint.setVisibility(View.VISIBLE);
        } else {
            btnPrint.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @OnClick(R.id.btn_void)
    void onVoidClick() {
        // The expected manager code comes from the currently loaded menu. When the dialog invokes
        // the lambda, its argument is ignored and voidSelectedOrder runs.
        AdminCodeEntryDialog fragment =
                AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
                        R.string.dlg_title_manager_code,
                        getString(R.string.manager_code),
                        selectedFragment -> voidSelectedOrder());
        fragment.show(getActivity().getFragmentManager(),
                "AdminCodeEntryDialog");
    }

    @OnClick(R.id.btn_send_email)
    void onSendEmailClick() {
        // The actual work is in sendSelectedOrderByEmail, which does nothing when no order is
        // selected.
        sendSelectedOrderByEmail();
    }

    @OnClick(R.id.btn_print)
    void onPrintClick() {
        // The copy-type dialog opens only when an order is selected; the chosen type arrives
        // through one of the *Selected callbacks.
        chooseReceiptCopy();
    }

    @Override
    public void onSendEmailOrderClick(String email) {
        // SendEmailOrderDialog calls this with the address the user confirmed. Both the response
        // and error callbacks dismiss the progress dialog before showing any alert, so it never
        // stays on screen.
        ProgressDialog loadingDialog = DialogHelper.showProgressDialog(getActivity(),
                getString(R.string.dlg_msg_sending_email));
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // The order id is put into the path of a PUT request, and the email address travels in the
        // params map.
        VolleyManager.executeOrderServerRequest(Request.Method.PUT,
                String.format(Locale.US, "/api/v1/orders/%s/sendEmail", selectedHistoricalOrder.getOrderId()),
                GenericResponse.class, params, (response) -> {
                    loadingDialog.dismiss();
                    // Only an OK code counts as success. Any other code logs the server message
                    // and shows the failure alert.
                    if (response.code == FCSResponse.Code.OK) {
                        DialogHelper.showOKAlert(getActivity(),
                                R.string.dlg_msg_send_email_success,
                                R.string.dlg_title_send_email_success);
                    } else {
                        Log.e(TAG, "Server message: " + response.message);
                        DialogHelper.showOKAlert(getActivity(),
                                R.string.dlg_msg_send_email_failed,
                                R.string.dlg_title_send_email_failed);
                    }
                }, (error) -> {
                    loadingDialog.dismiss();
                    // Transport-level failures such as timeouts never reach the response callback;
                    // they are reported here through showVolleyError.
                    DialogHelper.showVolleyError(getActivity(), error);
                });
    }

    @Override
    public void onMerchantCopySelected() {
        // Each print handler clones the menu's receipt options so that changing copy counts leaves
        // the shared menu unchanged. Here everything but one merchant copy is zeroed: a menu set
        // to 2/1/1/1 (customer/merchant/bar/kitchen) prints 0/1/0/0.
        ReceiptOptions receiptOptions =
                ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        receiptOptions.setCustomerCopies(0);
        receiptOptions.setMerchantCopies(1);
        receiptOptions.setBarPrinterCopies(0);
        receiptOptions.setKitchenPrinterCopies(0);

        // The Order is parsed again from the stored JSON on every print, so each reprint starts
        // from a fresh object. Its payments are then replaced by ones rebuilt from the displayed
        // list.
        Order orderToPrint = new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(orderToPrint, payments);

        printOrder(orderToPrint, receiptOptions);
    }

    @Override
    public void onCustomerCopySelected() {
        ReceiptOptions receiptOptions =
                ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        // Customer-only copy: one customer copy is forced and all other counts are zero, so a
        // 2/1/1/1 menu prints 1/0/0/0.
        receiptOptions.setCustomerCopies(1);
        receiptOptions.setMerchantCopies(0);
        receiptOptions.setBarPrinterCopies(0);
        receiptOptions.setKitchenPrinterCopies(0);

        Order orderToPrint = new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(orderToPrint, payments);

        printOrder(orderToPrint, receiptOptions);
    }

    @Override
    public void onBarPrinterCopiesSelected() {
        ReceiptOptions receiptOptions =
                ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        // Bar-only copies keep the menu's configured bar count. For example, a menu with 2 bar
        // copies prints 0/0/2/0.
        receiptOptions.setCustomerCopies(0);
        receiptOptions.setMerchantCopies(0);
        // leave bar printer copies here
        receiptOptions.setKitchenPrinterCopies(0);

        Order orderToPrint = new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(orderToPrint, payments);

        printOrder(orderToPrint, receiptOptions);
    }

    @Override
    public void onKitchenPrinterCopiesSelected() {
        ReceiptOptions receiptOptions =
                ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        // Kitchen-only copies keep the menu's configured kitchen count. A menu with 3 kitchen
        // copies prints 0/0/0/3.
        receiptOptions.setCustomerCopies(0);
        receiptOptions.setMerchantCopies(0);
        receiptOptions.setBarPrinterCopies(0);
        // leave kitchen printer copies on

        Order orderToPrint = new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(orderToPrint, payments);

        printOrder(orderToPrint, receiptOptions);
    }

    @Override
    public void onAllReceiptsSelected() {
        ReceiptOptions receiptOptions =
                ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        // One customer and one merchant copy are forced, while bar and kitchen keep their menu
        // values. A 2/3/1/2 menu therefore prints 1/1/1/2.
        receiptOptions.setCustomerCopies(1);
        receiptOptions.setMerchantCopies(1);

        Order orderToPrint = new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(orderToPrint, payments);

        printOrder(orderToPrint, receiptOptions);
    }

    private void sendSelectedOrderByEmail() {
        if (selectedHistoricalOrder != null) {
            String customerEmail = null;
            // The dialog is pre-filled with the first payment that has a non-empty email, or null
            // when none does. This loop reads the order's full payment list, not the filtered list
            // shown on screen.
            for (HistoricalOrderPayment payment : selectedHistoricalOrder.getPayments()) {
                if (payment.getEmail() != null && !payment.getEmail().isEmpty()) {
                    customerEmail = payment.getEmail();
                    break;
                }
            }
            SendEmailOrderDialog sendEmailOrderDialog =
                    SendEmailOrderDialog.newInstance(customerEmail, this);
            sendEmailOrderDialog.show(getParentFragmentManager(), "SendEmailOrderDialog");
        }
    }

    private void chooseReceiptCopy() {
        if (selectedHistoricalOrder != null) {
            // The dialog answers through exactly one of the five copy-selection methods, each of
            // which ends in printOrder.
            ChooseReceiptTypeDialog dialog = ChooseReceiptTypeDialog.newInstance(this);
            dialog.show(getParentFragmentManager(), "ChooseReceiptTypeDialog");
        }
    }

    private void printOrder(Order orderToPrint, ReceiptOptions receiptOptions) {
        // printReceipt returns an RxJava observable, and observeOn moves the result to the main
        // thread so dismissing the dialog and showing alerts run on the UI thread. A non-SUCCESS
        // result, or a thrown error wrapped as UNKNOWN with its message, opens the printer error
        // dialog. Its retry action calls printOrder again with the same order and options, each
        // time with a new progress dialog.
        ProgressDialog loadingDialog = DialogHelper.showProgressDialog(getContext(),
                getString(R.string.dlg_msg_printing_receipts));
        ReceiptPrinterManager.printReceipt(getContext(), orderToPrint,
                receiptOptions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(processPrintingJobResult -> {
                    loadingDialog.dismiss();
                    if (processPrintingJobResult.getType() != PrintingJobResult.SUCCESS) {
                        DialogHelper.showPrinterErrorDialog(getActivity(),
                                processPrintingJobResult,
                                (dialog, which) -> printOrder(orderToPrint, receiptOptions),
                                null);
                    }
                }, throwable -> {
                    loadingDialog.dismiss();
                    DialogHelper.showPrinterErrorDialog(getActivity(),
                            new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN,
                                    throwable.getMessage()),
                            (dialog, which) -> printOrder(orderToPrint, receiptOptions),
                            null);
                    Log.e(TAG, "Unable to print", throwable);
                });
    }

    /**
     * The order's payment list is replaced only when there is at least one historical payment; for
     * a null or empty input, the payments parsed from JSON stay as they are. Each historical
     * payment becomes the OrderPayment subclass that matches its tender type, and any type without
     * a case here is left out of the rebuilt list.
     */
    private void restoreOrderPayments(Order orderToPrint, List<HistoricalOrderPayment> historicalOrderPayments) {
        if (historicalOrderPayments != null && historicalOrderPayments.size() > 0) {
            orderToPrint.setPayments(new ArrayList<>());
            for (HistoricalOrderPayment historicalPayment : historicalOrderPayments) {
                switch (historicalPayment.getType()) {
                    // Cash and fast cash share one branch and keep their own tender type on the
                    // plain OrderPayment.
                    case CASH:
                    case FAST_CASH:
                        OrderPayment orderPayment = new OrderPayment();
                        orderPayment.setType(historicalPayment.getType());
                        orderPayment.setEmail(historicalPayment.getEmail());
                        orderPayment.setAmount(historicalPayment.getAmount());
                        orderToPrint.getPayments().add(orderPayment);
                        break;
                    case COUPON_VARIABLE_VALUE:
                        orderPayment = new OrderPayment();
                        orderPayment.setType(TenderType.COUPON_VARIABLE_VALUE);
                        orderPayment.setEmail(historicalPayment.getEmail());
                        orderPayment.setAmount(historicalPayment.getAmount());
                        orderToPrint.getPayments().add(orderPayment);
                        break;
                    // Both credit types copy the amount, email, signature and last four digits
                    // into a new CreditCardInfo.
                    case CREDIT_MANUAL:
                    case CREDIT_SWIPE:
                        OrderPaymentCreditCard creditCardOrderPayment = new OrderPaymentCreditCard();
                        creditCardOrderPayment.setType(historicalPayment.getType());
                        creditCardOrderPayment.setAmount(historicalPayment.getAmount());
                        creditCardOrderPayment.setEmail(historicalPayment.getEmail());
                        creditCardOrderPayment.setSignature(historicalPayment.getSignature());
                        creditCardOrderPayment.setCreditCardInfo(new CreditCardInfo());
                        creditCardOrderPayment.getCreditCardInfo().setLastFour(historicalPayment.getCreditCardLastFour());
                        try {
                            // A Keyczar Crypter is built from the keys in the app resources for
                            // each credit payment and encrypts the cardholder name. If loading the
                            // keys or encrypting fails, the exception is logged and sent to
                            // Crashlytics, and the payment is still added without a cardholder
                            // name.
                            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(),
                                    "keys"));
                            creditCardOrderPayment.getCreditCardInfo().setCardholderName(crypter.encrypt(historicalPayment.getCreditCardName()));
                        } catch (KeyczarException e) {
                            Log.d(TAG, "Couldn't load Keyczar keys", e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        orderToPrint.getPayments().add(creditCardOrderPayment);
                        break;
                    // Open-loop payments carry the payment uid in a newly attached
                    // OpenLoopInformation.
                    case OPEN_LOOP:
                        OrderPaymentOpenLoop openLoopOrderPayment = new OrderPaymentOpenLoop();
                        openLoopOrderPayment.setType(historicalPayment.getType());
                        openLoopOrderPayment.setAmount(historicalPayment.getAmount());
                        openLoopOrderPayment.setSignature(historicalPayment.getSignature());
                        openLoopOrderPayment.setEmail(historicalPayment.getEmail());
                        openLoopOrderPayment.setOpenLoopInformation(new OpenLoopInformation());
                        openLoopOrderPayment.getOpenLoopInformation().setUid(historicalPayment.getUid());
                        orderToPrint.getPayments().add(openLoopOrderPayment);
                        break;
                    // For patron-loaded funds, the uid is written into the object returned by
                    // getPatronLoadedFundsInformation.
                    case PATRON_LOADED_FUNDS:
                        OrderPaymentPatronLoadedFunds patronLoadedFundsOrderPayment = new OrderPaymentPatronLoadedFunds();
                        patronLoadedFundsOrderPayment.setType(historicalPayment.getType());
                        patronLoadedFundsOrderPayment.setAmount(historicalPayment.getAmount());
                        patronLoadedFundsOrderPayment.setEmail(historicalPayment.getEmail());
                        patronLoadedFundsOrderPayment.getPatronLoadedFundsInformation().setUid(historicalPayment.getUid());
                        orderToPrint.getPayments().add(patronLoadedFundsOrderPayment);
                        break;
                    // Sponsor-loaded funds copy the uid, sponsor id and sponsor name into a newly
                    // attached SponsorLoadedFundsInformation.
                    case SPONSOR_LOADED_FUNDS:
                        OrderPaymentSponsorLoadedFunds sponsorLoadedFundsOrderPayment = new OrderPaymentSponsorLoadedFunds();
                        sponsorLoadedFundsOrderPayment.setType(historicalPayment.getType());
                        sponsorLoadedFundsOrderPayment.setAmount(historicalPayment.getAmount());
                        sponsorLoadedFundsOrderPayment.setEmail(historicalPayment.getEmail());
                        sponsorLoadedFundsOrderPayment.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
                        sponsorLoadedFundsOrderPayment.getSponsorLoadedFundsInformation().setUid(historicalPayment.getUid());
                        sponsorLoadedFundsOrderPayment.getSponsorLoadedFundsInformation().setSponsorId(historicalPayment.getSponsorId());
                        sponsorLoadedFundsOrderPayment.getSponsorLoadedFundsInformation().setSponsorName(historicalPayment.getSponsorName());
                        orderToPrint.getPayments().add(sponsorLoadedFundsOrderPayment);
                        break;
                }
            }
        }
    }

    /**
     * Gson returns null for null JSON, hence the null check. A missing send type defaults to
     * BATCHED.
     */
    private Order getSelectedOrderObject(HistoricalOrder selectedHistoricalOrder) {
        // The order is parsed fresh from the stored JSON, so setting a default send type changes
        // neither the stored JSON nor the displayed order. The result goes into the void request
        // as the "order" param.
        Order selectedOrder =
                new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);
        if (selectedOrder != null && selectedOrder.getSendType() == null) {
            selectedOrder.setSendType(Order.SendType.BATCHED);
        }
        return selectedOrder;
    }

    /**
     * For a BATCHED order, deletes the queued BatchedOrder row with the same order id.
     */
    private void deleteQueuedBatchedOrder(HistoricalOrder historicalOrder) {
        // Orders with any other status leave the batch queue as it is. Both void outcomes call
        // this before overwriting the status, because after the overwrite the status would no
        // longer be BATCHED.
        if (historicalOrder.getStatus() == OrderStatus.BATCHED) {
            BatchedOrder batchedOrderTemplate = new BatchedOrder();
            batchedOrderTemplate.setOrderId(historicalOrder.getOrderId());
            new BatchedOrderDao(getContext()).delete(batchedOrderTemplate);
        }
    }

    /**
     * This fills the whole screen from one order, or resets it when given null. It is also called
     * after a delete, with null. The selected field is assigned first so that later button
     * handlers act on this order.
     */
    public void onPastOrderSelected(HistoricalOrder order) {
        selectedHistoricalOrder = order;
        // The empty state hides the summary, disables every action, hides the delete button and
        // error views, and empties both adapter lists.
        if (order == null) {
            summaryGrid.setVisibility(View.INVISIBLE);
            btnSendEmail.setEnabled(false);
            btnPrint.setEnabled(false);
            btnVoid.setEnabled(false);
            btnDelete.setVisibility(View.GONE);
            btnDelete.setEnabled(false);
            uploadErrorLabel.setVisibility(View.GONE);
            uploadErrorMessage.setVisibility(View.GONE);
            orderItems.clear();
            orderItemsAdapter.notifyDataSetChanged();
            payments.clear();
            pastOrderPaymentsAdapter.notifyDataSetChanged();
        } else {
            // The stored JSON is parsed again on each selection. Amounts, items and the note come
            // from this parsed Order, while the id, status, timestamp and type come from the
            // HistoricalOrder itself.
            Order selectedOrder =
                    new Gson().fromJson(selectedHistoricalOrder.getOrderJson(), Order.class);

            orderIdView.setText(String.valueOf(selectedHistoricalOrder.getOrderId()));

            // The note and its label are shown only for a non-null, non-empty note; otherwise both
            // are GONE so no empty label is left behind.
            if (selectedOrder.getOrderNote() != null && !selectedOrder.getOrderNote().isEmpty()) {
                orderNoteView.setText(selectedOrder.getOrderNote());
                orderNoteView.setVisibility(View.VISIBLE);
                orderNoteLabel.setVisibility(View.VISIBLE);
            } else {
                orderNoteView.setVisibility(View.GONE);
                orderNoteLabel.setVisibility(View.GONE);
            }

            statusView.setText(selectedHistoricalOrder.getStatus().toString());

            // The timestamp is treated as epoch milliseconds and formatted in the device time
            // zone. A value of 0 shows as 01/01/1970 00:00:00 when that zone is UTC.
            DateFormat format =
                    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
            Date date = new Date(selectedHistoricalOrder.getTimestamp());
            dateView.setText(format.format(date));

            // All four amounts are formatted in the currently loaded menu's currency, or USD when
            // no menu is loaded, not in a currency read from the order.
            subtotalView.setText(DisplayPriceFormatter.format(selectedOrder.getSubtotal(),
                    ShoppingCart.getInstance().getMenu() != null ?
                            ShoppingCart.getInstance().getMenu().getCurrency() :
                            MenuCurrency.USD));
            tipView.setText(DisplayPriceFormatter.format(selectedOrder.getTip(),
                    ShoppingCart.getInstance().getMenu() != null ?
                            ShoppingCart.getInstance().getMenu().getCurrency() :
                            MenuCurrency.USD));
            taxesView.setText(DisplayPriceFormatter.format(selectedOrder.getTaxesTotal(),
                    ShoppingCart.getInstance().getMenu() != null ?
                            ShoppingCart.getInstance().getMenu().getCurrency() :
                            MenuCurrency.USD));
            totalView.setText(DisplayPriceFormatter.format(selectedOrder.getGrandTotal(),
                    ShoppingCart.getInstance().getMenu() != null ?
                            ShoppingCart.getInstance().getMenu().getCurrency() :
                            MenuCurrency.USD));

            orderTypeView.setText(selectedHistoricalOrder.getType().toString());
            orderItems.clear();
            // The list is cleared and refilled in place so the adapter bound in onCreateView keeps
            // the same list object.
            orderItems.addAll(selectedOrder.getItems());
            orderItemsAdapter.notifyDataSetChanged();
            payments.clear();
            // Payments without a real tender (NO_PAYMENT_NEEDED) are dropped before display. This
            // is also the list that is reprinted later.
            payments.addAll(filterPayments(selectedHistoricalOrder.getPayments()));
            pastOrderPaymentsAdapter.notifyDataSetChanged();
            summaryGrid.setVisibility(View.VISIBLE);

            // An order with an upload error can only be deleted: email, print and void are
            // disabled and the delete button is shown. The error type name is shown with
            // underscores turned into spaces, so a type named ABC_DEF reads "ABC DEF"; tapping it
            // opens the stored error message.
            if (selectedHistoricalOrder.getErrorType() != null) {
                btnSendEmail.setEnabled(false);
                btnPrint.setEnabled(false);
                btnVoid.setEnabled(false);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setEnabled(true);
                uploadErrorLabel.setVisibility(View.VISIBLE);
                uploadErrorMessage.setVisibility(View.VISIBLE);
                uploadErrorMessage.setText(selectedHistoricalOrder.getErrorType().name().replace("_", " "));
                uploadErrorMessage.setOnClickListener(view -> showErrorDetailsDialog());
            } else {
                // Without an upload error, email and print are enabled and delete is hidden. Void
                // stays enabled unless the order is already VOIDED, VOID_SENT or VOID_BATCHED.
                btnSendEmail.setEnabled(true);
                btnPrint.setEnabled(true);
                btnDelete.setVisibility(View.GONE);
                btnDelete.setEnabled(false);
                uploadErrorLabel.setVisibility(View.GONE);
                uploadErrorMessage.setVisibility(View.GONE);
                if (selectedHistoricalOrder.getStatus() != OrderStatus.VOIDED &&
                        selectedHistoricalOrder.getStatus() != OrderStatus.VOID_SENT &&
                        selectedHistoricalOrder.getStatus() != OrderStatus.VOID_BATCHED) {
                    btnVoid.setEnabled(true);
                } else {
                    btnVoid.setEnabled(false);
                }
            }
        }
    }

    private List<HistoricalOrderPayment> filterPayments(List<HistoricalOrderPayment> allPayments) {
        // The method returns a new list and leaves the input list unchanged.
        List<HistoricalOrderPayment> filteredPayments = new ArrayList<>();
        for (HistoricalOrderPayment payment : allPayments) {
            if (payment.getType() != TenderType.NO_PAYMENT_NEEDED) {
                filteredPayments.add(payment);
            }
        }
        return filteredPayments;
    }

    private void voidSelectedOrder() {
        // The void request is a PUT with the order id, batch=false, the reason and the re-parsed
        // order. The response callback and the error callback both dismiss the progress dialog
        // first.
        if (selectedHistoricalOrder != null) {
            ProgressDialog loadingDialog = DialogHelper.showProgressDialog(
                    getActivity(), getString(R.string.dlg_msg_voiding_order)
            );
            Map<String, Object> params = new HashMap<>();
            params.put("orderId", selectedHistoricalOrder.getOrderId());
            params.put("batch", false);
            // The reason is sent as the enum's ordinal, so reordering the VoidReason constants
            // would change the number the server receives.
            params.put("reason", VoidReason.MANUAL_VOID.ordinal());
            params.put("order", getSelectedOrderObject(selectedHistoricalOrder));
            VolleyManager.executeOrderServerRequest(Request.Method.PUT, "/api/v1/orders/void",
                    VoidOrderResponse.class, params, (response) -> {
                        loadingDialog.dismiss();
                        // Success requires an OK code, non-null content and an APPROVED payment
                        // result. Any other response shows the failure alert, changes nothing
                        // locally and leaves the void button enabled for another try.
                        if (response.code == FCSResponse.Code.OK &&
                                response.content != null &&
                                response.content.getPaymentResult() ==
                                        ProcessedPaymentResult.APPROVED) {
                            // The queued batch row is removed while the status can still read
                            // BATCHED. The status is then set to VOIDED, saved through the DAO and
                            // shown on screen.
                            deleteQueuedBatchedOrder(selectedHistoricalOrder);
                            selectedHistoricalOrder.setStatus(OrderStatus.VOIDED);
                            new HistoricalOrderDao(getActivity()).update(selectedHistoricalOrder);
                            statusView.setText(selectedHistoricalOrder.getStatus().toString());
                            DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_void_success,
                                    R.string.dlg_title_void_success);
                            btnVoid.setEnabled(false);
                        } else {
                            Log.e(TAG, "Server message: " + response.message);
                            DialogHelper.showOKAlert(getActivity(), R.string.dlg_msg_void_failed,
                                    R.string.dlg_title_void_failed);
                        }
                    }, (error) -> {
                        // Every Volley error, including server errors as well as timeouts, queues
                        // the void for a later attempt. It stores a VoidedOrder built from the
                        // order's ids and JSON with the MANUAL_VOID reason, then marks the order
                        // VOID_BATCHED and saves it.
                        loadingDialog.dismiss();

                        // queue for later attempts
                        VoidedOrder voidedOrder = new VoidedOrder();
                        voidedOrder.setOrderId(selectedHistoricalOrder.getOrderId());
                        voidedOrder.setLocationId(selectedHistoricalOrder.getLocationId());
                        voidedOrder.setMenuId(selectedHistoricalOrder.getMenuId());
                        voidedOrder.setOrderJson(selectedHistoricalOrder.getOrderJson());
                        voidedOrder.setVoidReason(VoidReason.MANUAL_VOID);
                        new VoidedOrderDao(getActivity()).save(voidedOrder);

                        // update status of voided order
                        deleteQueuedBatchedOrder(selectedHistoricalOrder);
                        selectedHistoricalOrder.setStatus(OrderStatus.VOID_BATCHED);
                        new HistoricalOrderDao(getActivity()).update(selectedHistoricalOrder);
                        statusView.setText(selectedHistoricalOrder.getStatus().toString());

                        // The error type only changes which alert text is shown; the queued void
                        // and the new status are the same in both branches.
                        if (error instanceof TimeoutError ||
                                error instanceof NetworkError) {
                            DialogHelper.showOKAlert(getActivity(),
                                    R.string.dlg_msg_void_batch_no_connection,
                                    R.string.dlg_title_void_batch);
                        } else {
                            DialogHelper.showOKAlert(getActivity(),
                                    R.string.dlg_msg_void_batch_server_error,
                                    R.string.dlg_title_void_batch);
                        }

                        // Disabling the button matches onPastOrderSelected, which also keeps void
                        // disabled for a VOID_BATCHED order.
                        btnVoid.setEnabled(false);
                    });
        }
    }

    @OnClick(R.id.btn_delete)
    void onDeleteClick() {
        // Delete is behind the same manager-code check as void, and a confirmation dialog follows
        // before anything is removed.
        AdminCodeEntryDialog fragment =
                AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
                        R.string.dlg_title_manager_code,
                        getString(R.string.manager_code),
                        selectedFragment -> showDeleteConfirmationDialog());
        fragment.show(getActivity().getFragmentManager(),
                "AdminCodeEntryDialog");
    }

    private void showDeleteConfirmationDialog() {
        // On confirm, the order's queued voids, its queued batch row and its historical row are
        // deleted. The screen is then reset and the hosting activity refreshes its list, so a
        // deleted order leaves no pending upload behind.
        DialogHelper.showOKCancelAlert(getActivity(), getString(R.string.dlg_msg_delete_order_covered),
                R.string.dlg_title_confirm_delete,
                (dialog, which) -> {
                    // delete any queued voids
                    // (VoidedOrderDao finds and deletes by row id only, so the rows are matched
                    // on their order id here.)
                    VoidedOrderDao voidedOrderDao = new VoidedOrderDao(getActivity());
                    // Every queued void is scanned and matched on equals of the order id; more
                    // than one match is possible, and each one is deleted.
                    for (VoidedOrder queuedVoidedOrder : voidedOrderDao.findAll()) {
                        if (selectedHistoricalOrder.getOrderId().equals(queuedVoidedOrder.getOrderId())) {
                            voidedOrderDao.delete(queuedVoidedOrder);
                        }
                    }

                    // delete any queued orders (BatchedOrderDao deletes by order id)
                    BatchedOrderDao batchedOrderDao = new BatchedOrderDao(getActivity());
                    BatchedOrder batchedOrderTemplate = new BatchedOrder();
                    batchedOrderTemplate.setOrderId(selectedHistoricalOrder.getOrderId());
                    batchedOrderDao.delete(batchedOrderTemplate);

                    // delete selected order
                    new HistoricalOrderDao(getActivity()).delete(selectedHistoricalOrder);

                    // The screen is reset to the empty state before the list refresh, so the
                    // deleted order is no longer shown. This also sets selectedHistoricalOrder to
                    // null.
                    onPastOrderSelected(null);

                    // The cast assumes the fragment sits in PastOrdersActivity; the null check
                    // skips the refresh when the fragment is no longer attached to an activity.
                    PastOrdersActivity pastOrdersActivity =
                            (PastOrdersActivity) getActivity();
                    if (pastOrdersActivity != null) {
                        pastOrdersActivity.refreshOrdersList();
                    }
                },
                (dialog, which) -> {

                });
    }

    private void showErrorDetailsDialog() {
        // The details dialog opens only when an order is selected and it has an error message;
        // otherwise the tap does nothing.
        if (selectedHistoricalOrder != null && selectedHistoricalOrder.getErrorMessage() != null) {
            DialogHelper.showOKAlert(getActivity(), selectedHistoricalOrder.getErrorMessage(),
                    "Error Details",
                    (dialog, which) -> {
                    });
        }
    }
}
