package com.garbevia.bestring.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.garbevia.bestring.dialogs.standalone.ComboDialog;
import com.garbevia.bestring.dialogs.standalone.ModifiersDialog;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.PromotionPaymentType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SubShoppingCartItem;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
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
 * Checkout screen for the shared ShoppingCart singleton. It listens for every dialog in the
 * payment flow, so tempOrder and tempPayment carry state from one dialog callback to the next.
 */
public class ShoppingCartActivity extends BaseActivity implements
        ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener,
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
        ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
        RoundUpDonationDialog.RoundUpDonationDialogListener{

    protected ShoppingCartGroupedAdapter adapter;

    protected Menu menu;

    /**
     * currentFlow records the tender type of the payment flow in progress. Every exit path sets
     * processing back to false so the next tap is not blocked.
     */
    protected TenderType currentFlow;
    protected boolean processing;
	
	//Holds a copy of order and corresponding payment to use in subsequent dialogs
	protected Order tempOrder;
	protected OrderPayment tempPayment;

    /**
     * Payments gathered for the order so far. The manual credit flow attaches these to tempOrder
     * before it reads the remaining balance.
     */
    protected ArrayList<OrderPayment> currentPayments;

    @BindView(R.id.btn_apply_coupon)
    Button btnApplyCoupon;

    @BindView(R.id.btn_cash)
    Button btnCash;

    @BindView(R.id.btn_manual_cc)
    Button btnManualCC;

    @BindView(R.id.cc_number)
    TextView ccNumberView;

    @BindView(R.id.cc_name)
    TextView ccNameView;

    @BindView(R.id.cc_expiration)
    TextView ccExpirationView;

    protected boolean clearCreditCardViews;
	
	protected boolean printEnabled;
	
	protected LocationGroup locationGroup;

    /**
     * Set once an on-usage sponsor loaded funds promotion has been used. The promotion lists are
     * kept sorted by amount, largest first.
     */
    private boolean onUsageSLFPromotionUsed;
    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();


    //*********************************************************//
	//*********** Shopping Cart Dialog Listeners **************//


    @Override
    public void onModifyShoppingCartItem(DialogFragment dialog) {

        // Dismissing can throw once the dialog's host state is gone. The exception is swallowed so
        // the cart still updates.
        try {
            dialog.dismiss();
        }catch (Exception ex){ex.printStackTrace();}

        // The last item was removed. The cart is emptied and the screen closes after the user
        // confirms the alert.
        if (ShoppingCart.getInstance().getItemsCounter() == 0){
            ShoppingCart.getInstance().clear();
            updateDisplayItems();
            DialogInterface.OnClickListener listener = (dialog1, which) -> finish();

            DialogHelper.showOKAlert(this, R.string.dlg_shopping_cart_empty_msg, R.string.dlg_shopping_cart_empty_title, listener);

        }else{
            // Any edit that leaves items in the cart drops an applied coupon. The button is
            // re-enabled so the coupon can be applied again.
            if (ShoppingCart.getInstance().getCoupon() != null){
                ShoppingCart.getInstance().removeCoupon();
                btnApplyCoupon.setEnabled(true);

                DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed, R.string.dlg_title_coupon_removed);
            }
            updateDisplayItems();
            FirebaseLogUtils.getInstance().logEvent(
                    "onModifyShoppingCartItem",
                    currentFlow,
                    tempOrder,
                    tempPayment,
                    clearCreditCardViews,
                    currentPayments,
                    processing,
                    new HashMap<>()
            );

            // Payments built against the old totals are reset before the cart can be paid again.
            resetPayments();
            processing = false;
        }

    }

    @Override
    public void onEditItemSelectionsClick(final int position) {

        // An out-of-range position still clears processing, or later taps would stay blocked.
        if (position < 0 || position >= ShoppingCart.getInstance().getShoppingCartItems().size()) {
            processing = false;
            return;
        }

        final ShoppingCartItem selectedItem = ShoppingCart.getInstance().getShoppingCartItems().get(position);

        //Modify a combo product
        if (selectedItem.getProduct().getProductClass() == ProductClass.COMBO){

            //Retrieve parent combo product
            final DisplayProduct comboProduct = ShoppingCart.getInstance().getMenu().getProductMap().get(selectedItem.getProduct().getId());

            // Sub-items are stored in the same order as the combo's selections, so sub-item n
            // fills selection n. This preloads the menu's combo product with the current picks
            // before the editor opens.
            int compStep = 0;
            for (SubShoppingCartItem subItem : selectedItem.getSubShoppingCartItems()){
                ComboSelection selection = (ComboSelection)comboProduct.getProduct().getSelections().get(compStep);
                selection.setSelectedProduct(subItem.getProduct());
                if (subItem.getModifiers() != null){
                    // A new list replaces the one left by an earlier edit, so only this item's
                    // modifiers are preselected.
                    selection.getSelectedProduct().setSelectedModifiers(new ArrayList<>());
                    selection.getSelectedProduct().getSelectedModifiers().addAll(subItem.getModifiersList());
                }

                compStep++;
            }

            // Portrait-only layouts edit in a separate activity. Request code 3 marks a combo edit
            // and 4 a modifier edit.
            if (getResources().getBoolean(R.bool.portrait_only)){

                final Intent intent = new Intent(this, SelectProductDetailsActivity.class);
                intent.putExtra("com.garbevia.bestring.extra.PRODUCT_ID", comboProduct.getProduct().getId());
                intent.putExtra("com.garbevia.bestring.extra.PRODUCT_POSITION", position);
                startActivityForResult(intent, 3);

            }else {
                ComboDialog.newInstance(comboProduct, new ComboDialog.ComboDialogListener() {
                    @Override
                    public void onComboSelected(DisplayProduct processedProduct) {
                        updateComboSelections(processedProduct, selectedItem, position);
                        processing = false;
                    }

                    @Override
                    public void onComboCancelled() {
                        processing = false;
                    }
                }).show(getFragmentManager(), "ComboDialog");
            }

        }else if (selectedItem.getProduct().getModifiers() != null && selectedItem.getProduct().getModifiers().size() > 0){

            if (getResources().getBoolean(R.bool.portrait_only)){
                final Intent intent = new Intent(this, ModifiersActivity.class);
                intent.putExtra("com.garbevia.bestring.extra.PRODUCT_ID", selectedItem.getProduct().getId());
                intent.putExtra("com.garbevia.bestring.extra.SELECTED_MODIFIERS", selectedItem.getModifiers() != null ? selectedItem.getModifiersList() : null );
                intent.putExtra("com.garbevia.bestring.extra.PRODUCT_POSITION", position);
                startActivityForResult(intent, 4);
            }else{
                ModifiersDialog.newInstance(selectedItem.getProduct().getDisplayName(),
                        (ArrayList<Modifier>)selectedItem.getProduct().getModifiers(),
                        selectedItem.getModifiers() != null ? selectedItem.getModifiersList() : null,
                        new ModifiersDialog.ModifiersDialogListener(){

                            @Override
                            public void onModifiersCancelled() {
                                processing = false;
                            }

                            @Override
                            public void onModifierAccepted(ArrayList<Modifier> modifiers) {
                                onModifiersAccepted(modifiers, position);
                            }

                        }).show(getFragmentManager(), "ModifiersDialog");

            }
        }

    }

    @Override
    public void onPaymentCompleteDialogDismiss() {

        // The tab check must run before clear() below, which resets the cart state it reads.
        // close_tabs tells the calling screen to close tabs.
        if (ShoppingCart.getInstance().isCurrentlyTab()){

            final Intent intent = new Intent();
            intent.putExtra("close_tabs", true);
            setResult(Activity.RESULT_OK, intent);

        }else {
            setResult(Activity.RESULT_OK);
        }
        ShoppingCart.getInstance().clear();

        // The adapter may not have been created yet.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        finish();
    }


    //*********************************************************//
    //******************* Cash Dialog ******************//

    @Override
    public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, boolean printEnabled) {
        // The calculator passes in its print choice. The email overload below leaves printEnabled
        // as it was.
        this.printEnabled = printEnabled;

        try {
            dialog.dismiss();
        }catch (Exception ex){ex.printStackTrace();}

        // tempPayment and tempOrder must already be set when the cash dialog opens. The payment
        // gets its change due, is added to the order, and then the order is processed.
        tempPayment.setChangeDue(changeDue);
        tempOrder.getPayments().add(tempPayment);
        processOrder(tempOrder);
    }

    @Override
    public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, String email) {
        try {
            dialog.dismiss();
        }catch (Exception ex){ex.printStackTrace();}

        tempPayment.setChangeDue(changeDue);
        tempPayment.setEmail(email);
        tempOrder.getPayments().add(tempPayment);
        processOrder(tempOrder);
    }

    @Override
    public void onCashCalculatorNegativeClick(Dialog dialog) {

        // This log is written before the temp state is cleared, so it records the cancelled
        // payment.
        FirebaseLogUtils.getInstance().logEvent(
                "onCashCalculatorNegativeClick",
                currentFlow,
                tempOrder,
                tempPayment,
                clearCreditCardViews,
                currentPayments,
                processing,
                new HashMap<>()
        );

        btnCash.setEnabled(true);

        try {
            dialog.dismiss();
        }catch (Exception ex){ex.printStackTrace();}

        // Clearing these makes the next flow build a new order and payment.
        tempOrder = null;
        tempPayment = null;

        resetPayments();

        processing = false;
    }

    @Override
    public void onFastCashClick(Dialog dialog) {
        // Fast cash without an email.
        onFastCashClick(dialog, null);
    }

    @Override
    public void onFastCashClick(Dialog dialog, String email) {
        processing = true;

        tempPayment.setEmail(email);
        // The tender type is set on both the cart and the payment.
        ShoppingCart.getInstance().setTenderType(TenderType.FAST_CASH);
        tempPayment.setType(TenderType.FAST_CASH);

        tempOrder.getPayments().add(tempPayment);

        // A receipt prints only when a printer is configured, receipt options are enabled, and
        // fast cash is a printable tender.
        printEnabled = ReceiptPrinterManager.isPrinterConfigured(this) && menu.getReceiptOptions().isEnabled() && menu.getReceiptOptions().getPrintableTenders().contains(TenderType.FAST_CASH);

        try {
            dialog.dismiss();
        }catch (Exception ex){ex.printStackTrace();}
        processOrder(tempOrder);
    }

    //*********************************************************//
    //************ Credit Card Entry Dialog **************//

    @Override
    public void onCreditCardEntered(CreditCardInfo creditCardInfo) {

        btnManualCC.setEnabled(true);

        // The location group id is 0 when none is stored.
        long locationId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        CreditCard creditCard = CreditCardUtils.findCreditCard(this, locationId, creditCardInfo);

        try {

            clearCreditCardViews = true;
            // The tender type is set before the order is generated from the cart. generateOrder
            // can throw DataIntegrityException, which shows the error dialog below.
            ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_MANUAL);

            tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());

            Map<String, Object> logMap = new HashMap<>();
            // Holds the first custom fee's name, or null when the order has none.
            logMap.put("customFeeName", tempOrder.getCustomFees().size() > 0 ? tempOrder.getCustomFees().get(0).getName() : null);
            FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_7", currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logMap);


            setupOnUsageSLFPromotions(null, creditCardInfo, null, null);

            SponsorLoadedFundsPromotion promotion = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc);
            // The promotion is applied only when there is one to show, no on-usage promotion has
            // been used yet, and it accepts credit cards.
            if (promotion != null && !onUsageSLFPromotionUsed && promotion.getPaymentTypes().contains(PromotionPaymentType.Credit_Card)) {
                applyOnUsageSLFPromotion(null);
            }

            // This must come before the balance reads below, which come from this order.
            tempOrder.setPayments(currentPayments);

            tempPayment = new OrderPaymentCreditCard();
            tempPayment.setType(TenderType.CREDIT_MANUAL);
            tempPayment.setTip(ShoppingCart.getInstance().getTip());
            // amountBeforeTip excludes the tip, and amount includes it.
            tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
            tempPayment.setAmount(tempOrder.getRemainingBalance());
            String email = creditCard != null ? creditCard.getEmail() : null;
            tempPayment.setEmail(email);
            tempPayment.setSponsorLoadedFundsPromotion(promotion);

            // The percentage is set before calculateSurcharge, which works from the payment's own
            // fields. No surcharge is added when it is disabled.
            if (menu.getTenderTypes().getCredit().isSurchargeEnabled()){
                tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
                CreditCardUtils.calculateSurcharge(tempPayment);
            }

            ((OrderPaymentCreditCard)tempPayment).setCreditCardInfo(creditCardInfo);

            // Shows the entered card as a masked number, a display name and an expiry.
            ccNumberView.setText(creditCardInfo.getMaskedNumber(this));
            ccNameView.setText(creditCardInfo.getNameForDisplay(this));
            ccExpirationView.setText(creditCardInfo.getExpirationForDisplay(this));
            setCreditCardIcon(creditCardInfo.getType());

            // From here on, dialogs belong to the manual credit flow.
            currentFlow = TenderType.CREDIT_MANUAL;

            //prompt for tip
            if (locationGroup != null && !locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled())
                showTipDialog(tempPayment, null, null);
            else
                ReceiptOptionsDialog.newInstance(tempPayment)
                        .show(getFragmentManager(), "ReceiptOptionsDialog");

        } catch (DataIntegrityException e) {
            DialogHelper.showDataIntegrityErrorDialog(this);
        }
    }

    @Override
    public void onCreditCardEntryCancelled() {

        FirebaseLogUtils.getInstance().logEvent(
                "onCreditCardEntryCancelled",
                currentFlow,
                tempOrder,
                tempPayment,
                clearCreditCardViews,
                currentPayments,
                processing,
                new HashMap<>()
        );

        // On cancel the button comes back, the flow is released, and collected payments are reset.
        btnManualCC.setEnabled(true);
        processing = false;
        resetPayments();
    }

    @Override
    public void onTipPositiveClick(BigDecimal tipPercentage, String email) {
        // tempPayment can be null here, so the email is attached only when a payment exists. The
        // boolean overload handles the tip.
        if (tempPayment != null)
            tempPayment.setEmail(email);

        onTipPositiveClick(tipPercentage, false);
    }

}
