package com.garbevia.bestring.activities;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.daos.CouponPromotionDao;
import com.garbevia.bestring.daos.SponsorLoadedFundsPromotionDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TabProductDao;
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
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.PromotionTriggerType;
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.cashless.PromotionStatus;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCartItemModifier;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartActivity extends BaseActivity
        implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener,
        CreditCardEntryDialog.CreditCardEntryDialogListener, TipDialog.TipDialogListener,
        CouponDialog.CouponDialogListener, SignatureDialog.SignatureDialogListener,
        PinVerificationDialog.PinVerificationDialogListener, ServiceFeeDialog.ServiceFeeDialogListener,
        GratuityDialog.GratuityDialogListener, ReceiptOptionsDialog.ReceiptOptionsDialogListener,
        EMVDialog.EMVDialogListener,
        WristbandDialog.WristbandDialogListener,
        OrderNoteDialog.OrderNoteDialogListener,
        SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
        RoundUpDonationDialog.RoundUpDonationDialogListener {

    @BindView(R.id.btn_solana_pay)
    ImageButton btnSolanaPay;
    @BindView(R.id.cc_number)
    TextView ccNumberView;

    protected Order tempOrder;
    protected OrderPayment tempPayment;
    protected TenderType currentFlow;
    protected RoundUpDonationFlowType currentRoundUpDonationFlowType;
    protected boolean processing;
    protected boolean clearCreditCardViews;
    protected Menu menu;
    protected LocationGroup locationGroup;
    protected ArrayList<OrderPayment> currentPayments;
    @BindView(R.id.cc_name)
    TextView ccNameView;
    @BindView(R.id.cc_expiration)
    TextView ccExpirationView;

    private static final String TAG = ShoppingCartActivity.class.getSimpleName();
    private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
    /**
     * Starts a swipe payment for the remaining balance. It fills the card views from the swipe
     * data, then shows either the tip dialog or receipt options. A DataIntegrityException while
     * building the order shows an error dialog instead.
     */
    protected void startCreditCardSwipeFlow(EmvSwipeData emvSwipeData, String email) {
        // Marks a payment in progress and flags the card views for clearing later.
        processing = true;
        clearCreditCardViews = true;
        currentFlow = TenderType.CREDIT_SWIPE;
        ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_SWIPE);
        try {
            tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
            final Map<String, Object> logData = new HashMap<>();
            // Only the first custom fee's name is logged. It is null when the order has no custom
            // fees.
            String customFeeName = tempOrder.getCustomFees().size() > 0 ? tempOrder.getCustomFees().get(0).getName() : null;
            logData.put("customFeeName", customFeeName);
            logData.put("isInternetConnected", isInternetConnected());
            logData.put("processing", processing);
            FirebaseLogUtils.getInstance().logEvent("startCreditCardSwipeFlow1", logData);
            // Payments must be attached before the remaining-balance reads below, so the new card
            // payment covers only what earlier payments left unpaid.
            tempOrder.setPayments(currentPayments);
            tempPayment = new OrderPaymentAnywhereCommerce();
            tempPayment.setType(TenderType.CREDIT_SWIPE);
            tempPayment.setTip(ShoppingCart.getInstance().getTip());
            tempPayment.setAmount(tempOrder.getRemainingBalance());
            tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
            tempPayment.setEmail(email);
            if (menu.getTenderTypes().getOpenLoop().isSurchargeEnabled()) {
                tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
                CreditCardUtils.calculateSurcharge(tempPayment);
            }
            ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(emvSwipeData);
            // Display Credit card visualizations:
            String maskedCardNumber = CreditCardUtils.maskCreditCardNumber(emvSwipeData.getMaskedPAN());
            ccNumberView.setText(maskedCardNumber);
            ccNameView.setText(emvSwipeData.getCardholderName());
            // Expiry is read as YYMM and shown month first, e.g. "2512" becomes month "12", year
            // "25". It needs at least four characters.
            ccExpirationView.setText(getString(R.string.date_MM_yy, emvSwipeData.getExpiryDate().substring(2, 4), emvSwipeData.getExpiryDate().substring(0, 2)));
            setCreditCardIcon(CreditCardUtils.getCreditCardType(emvSwipeData.getMaskedPAN()));

            // Tip screen or receipt options
            if (locationGroup == null || locationGroup.isFixedTipEnabled() || !menu.getTipSettings().isEnabled()) {
                ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
            } else {
                // Only the swipe data is passed, so promotions are matched against the swiped
                // card's type and BIN.
                setupOnUsageSLFPromotions(null, null, null, emvSwipeData);
                tempPayment.setSponsorLoadedFundsPromotion(PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc));
                showTipDialog(tempPayment, null, null);
            }
        } catch (DataIntegrityException e) {
            DialogHelper.showDataIntegrityErrorDialog(this);
        }
    }

    /**
     * Saves a status report as a batched log, then starts the upload service. Any failure is only
     * logged, so callers are never interrupted.
     */
    private void batchLog(LogType logType, final String message) {
        try {
            final TabletStatusReport tabletStatusReport = NetworkUtils.generateTabletStatusReport(this, logType);
            tabletStatusReport.setEventTabletMessage(message);
            final BatchedLog batchedLog = new BatchedLog();
            batchedLog.setJson(new Gson().toJson(tabletStatusReport));
            new BatchedLogDao(this).save(batchedLog);
            final Intent intent = new Intent(this, BatchedLogUploadService.class);
            startService(intent);
        } catch (Exception e1) {
            Log.e(TAG, "Unable to save a batched log for cashless registration", e1);
        }
    }

    /**
     * Returns the menu's allowed coupons in the menu's id order. Ids with no coupon stored for
     * this location group are skipped. An unset location group id reads as 0.
     */
    private ArrayList<Coupon> getAllowedCoupons() {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        final long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        final Map<Long, Coupon> coupons = new CouponPromotionDao(this).getCouponsByLocationGroupIdAsMap(locationGroupId);
        final List<Long> couponIds = ShoppingCart.getInstance().getMenu().getTenderTypes().getCoupon().getCouponIds();
        final ArrayList<Coupon> filteredCoupons = new ArrayList<>();
        for (Long couponId : couponIds){
            final Coupon coupon = coupons.get(couponId);
            if (coupon != null){
                filteredCoupons.add(coupon);
            }
        }
        return filteredCoupons;
    }



    private void onModifiersAccepted(ArrayList<Modifier> modifiers, int position) {
        // The position must be a valid index into the current cart item list.
        ShoppingCartItem shoppingCartItem = ShoppingCart.getInstance().getShoppingCartItems().get(position);
        shoppingCartItem.getModifiers().clear();
        for (Modifier modifier : modifiers) {
            shoppingCartItem.getModifiers().add(new ShoppingCartItemModifier(modifier, shoppingCartItem.getProduct().getTaxRate()));
        }

        // Check and see if we have another equal item in the shopping
        // cart. If so, then add this item's quantity to the other item and then
        // remove this cart item.
        ShoppingCartItem existingItem = null;
        // Looks for another cart entry equal to the edited one, skipping the edited position
        // itself. The first match wins.
        for (int i = 0; i < ShoppingCart.getInstance().getShoppingCartItems().size(); ++i) {
            // make sure we don't check the item we are currently trying to update
            if (i != position) {
                ShoppingCartItem currentCartItem = ShoppingCart.getInstance().getShoppingCartItems().get(i);
                if (shoppingCartItem.equals(currentCartItem)) {
                    existingItem = currentCartItem;
                    break;
                }
            }
        }

        if (existingItem != null) {
            // The quantities and add timestamps move onto the existing entry, and the edited entry
            // is removed from the cart.
            existingItem.setQuantity(existingItem.getQuantity() + shoppingCartItem.getQuantity());
            existingItem.getAddingTimestamps().addAll(shoppingCartItem.getAddingTimestamps());
            ShoppingCart.getInstance().getShoppingCartItems().remove(position);
        } else {
            shoppingCartItem.recalculateFinalPrice();
        }

        // Save the Tab products to the database.
        final ShoppingCart shoppingCart = ShoppingCart.getInstance();
        if (shoppingCart.isCurrentlyTab()) {
            // On a tab, every cart item must be a TabProduct or this cast fails.
            final TabProduct tabProduct = (TabProduct) shoppingCartItem;
            final TabProductDao tabProductDao = new TabProductDao(this);
            tabProductDao.update(tabProduct);
            final Tab tab = shoppingCart.getTab();
            final TabDao tabDao = new TabDao(this, FetchType.EAGER);
            tabDao.update(tabDao.findOneByExample(tab));
        }
        final Map<String, Object> logData = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("onModifiersAccepted",
                currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logData);
        // This runs after the cart list is final, so the display and payment reset see the merged
        // state.
        updateDisplayItems();
        resetPayments();
        // Clears the flag so another payment flow can start.
        processing = false;
    }


    /**
     * Settles a tab's gratuity. A stored EMV payment on the tab is reused; otherwise a new
     * card-dip payment for the remaining balance is built and the flow continues.
     */
    protected void verifyPaymentsAndPayGratuity() {
        final Map<String, Object> logData = new HashMap<>();
        FirebaseLogUtils.getInstance().logEvent("verifyPaymentsAndPayGratuity",
                currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logData);
        final EmvSwipeData orderPayment = ShoppingCart.getInstance().getTab().getEmvPayment();
        if (orderPayment != null) {
            processStoredCreditCard(true);
        } else {
            // No stored card payment on the tab, so build a new card dip payment.
            try {
                ShoppingCart.getInstance().setTenderType(TenderType.CREDIT_DIP);
                currentFlow = TenderType.CREDIT_DIP;
                tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
                final String customFeeName = tempOrder.getCustomFees().size() > 0 ? tempOrder.getCustomFees().get(0).getName() : null;
                logData.put("customFeeName", customFeeName);
                FirebaseLogUtils.getInstance().logEvent("custom_fee_test_log_10",
                        currentFlow, tempOrder, tempPayment, clearCreditCardViews, currentPayments, processing, logData);
                // Payments are attached before the balance reads so the dip payment is sized to
                // what is still owed.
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
                continueSecondStep();
            } catch (DataIntegrityException e) {
                DialogHelper.showDataIntegrityErrorDialog(this);
            }
        }
    }


    private void errorMessageLoadingMenu() {
        // The screen closes when the alert is confirmed, since it cannot run without its menu.
        DialogHelper.showOKAlert(this, R.string.dialog_error_database_menu, R.string.dialog_error_title, (dialog, which) -> finish());
    }

    @OnClick(R.id.btn_add_wristband)
    void onWristbandClick() {
        currentRoundUpDonationFlowType = RoundUpDonationFlowType.CASHLESS;
        WristbandDialog.newInstance().show(this.getFragmentManager(), "WristbandDialog");
    }

    /**
     * Handles the order response for token payment. On success it encodes a payment URL into a
     * 512x512 QR bitmap and shows it. On other results it reports the failure and re-enables the
     * pay button.
     */
    private void processSolanaPayTokenResponse(final ProgressDialog dialog, final ProcessOrderResult result, final Order order) {
        if(result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
            final String url = String.format("solana:https://cryptoapi-%s.payvendor.example/v1/solana/orderid/%d/reference/%s/tokencount/%d",
                    getString(R.string.sft_url_environment),
                    result.getOrderId(),
                    result.getReference(),
                    order.getItemsCounter());
            QRCodeWriter writer = new QRCodeWriter();
            try {
                final BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, 512, 512);

                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 is enough because every pixel is pure black or white.
                final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }

                // Any exception from dismissing the progress dialog is swallowed, so the result is
                // still handled.
                try{
                    dialog.dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // The order is kept only once a QR code exists for it.
                tempOrder = order;
                SFTQRCodeDialog.newInstance(result.getOrderId(), bmp)
                        .show(getSupportFragmentManager(), "SFTQRCodeDialog");

            }catch (WriterException e) {
                Log.wtf(TAG, "Unable to encode the url", e);

                DialogHelper.showOKAlert(
                        this,
                        R.string.dlg_msg_encode_qr_code_error,
                        R.string.dlg_title_encode_qr_code_error, (dialog1, which) -> {
                            // The pay button is re-enabled after an encode failure so the user can
                            // retry.
                            btnSolanaPay.setEnabled(true);
                        }
                );
            }
        }else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {

            try{
                dialog.dismiss();
            }catch (Exception ex){
                ex.printStackTrace();
            }

            orderNotProcessed(result);
            btnSolanaPay.setEnabled(true);
        }else if (result.getType() == ProcessOrderResultType.RESPONSE_CAN_NOT_PROCESS_EMPTY_ORDER) {
            DialogHelper.showOKAlert(
                    this,
                    R.string.dlg_msg_empty_order_cart_will_be_cleared,
                    R.string.dlg_title_empty_order, (dialog1, which) -> {
                        // Clear the shopping cart and close this screen.
                        ShoppingCart.getInstance().clear();
                        updateDisplayItems();
                        finish();
                    }
            );
        }else {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            orderNotProcessed(result);
            btnSolanaPay.setEnabled(true);
        }
    }

    /**
     * Rebuilds the matched and all-candidate ON_USAGE sponsor-funded promotion lists for the given
     * payment source. Both lists are sorted by amount, descending.
     */
    private void setupOnUsageSLFPromotions(CashlessTag cashlessTag, CreditCardInfo creditCardInfo, CreditCard creditCard, EmvSwipeData emvSwipeData) {
        matchedOnUsageSLFPromotionsSortedByAmountDesc.clear();
        allOnUsageSLFPromotionsSortedByAmountDesc.clear();

        try {
            BigDecimal totalEligibleForSLF = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();
            for (OrderPayment op : currentPayments) {
                if (op.getSponsorLoadedFundsPromotion() == null ||
                        op.getSponsorLoadedFundsPromotion().getTriggerType() != PromotionTriggerType.ON_USAGE) {
                    // Money already paid by other tenders is not eligible. ON_USAGE sponsor-funded
                    // payments are the exception and still count. E.g. a 50.00 balance with a
                    // 20.00 cash payment leaves 30.00 eligible.
                    totalEligibleForSLF = totalEligibleForSLF.subtract(op.getAmountBeforeTip());
                }
            }
            final List<Long> productCatalogIdsInCart = ShoppingCart.getInstance().getItemProductCatalogIds();
            final SponsorLoadedFundsPromotionDao promotionDao = new SponsorLoadedFundsPromotionDao(this);
            final SponsorLoadedFundsPromotion example = new SponsorLoadedFundsPromotion();
            example.setLocationGroupId(locationGroup.getId());
            final Map<Long, SponsorLoadedFundsPromotion> promotionMap = promotionDao.getPromotionsByLocationGroupIdAsMap(locationGroup.getId());
            final List<SponsorLoadedFundsPromotion> promotions = new ArrayList<>(promotionMap.values());
            List<Long> allowedPromotionIds = menu.getTenderTypes().getClosedLoop().getSponsorLoadedFunds().getSponsorIds();
            List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotions = new ArrayList<SponsorLoadedFundsPromotion>();
            List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotions = new ArrayList<SponsorLoadedFundsPromotion>();
            Map<Long, BigDecimal> onUsagePromotionUsableAmountMap = new HashMap<Long, BigDecimal>();
            for (SponsorLoadedFundsPromotion promotion : promotions) {
                if ((promotion.getAmount().compareTo(BigDecimal.ZERO) < 0) && !(promotion.getPercentage() > 0)) {
                    continue;
                }
                if (promotion.getStatus() != PromotionStatus.ACTIVE) {
                    continue;
                }
                if (!allowedPromotionIds.contains(promotion.getId())) {
                    continue;
                }
                if (promotion.getTriggerType() != PromotionTriggerType.ON_USAGE) {
                    continue;
                }
                // if the eligible total is below the promotion's minimum spent total, skip
                if (totalEligibleForSLF.compareTo(promotion.getMinimumSpentTotal()) < 0) {
                    continue;
                }
                // if no catalogs that match our cart item catalogs then skip
                List<Long> productCatalogIds = new ArrayList<Long>(promotion.getProductCatalogIds());
                // Works on a copy so retainAll does not change the promotion's own catalog list.
                // The result is the catalogs shared with the cart.
                productCatalogIds.retainAll(productCatalogIdsInCart);
                if (productCatalogIds.isEmpty()) {
                    continue;
                }
                CreditCardType cardType = null;
                String firstSix = null;
                // Card details come from the first source present, in this order: card info,
                // stored card, swipe, then an active open-loop wristband.
                if (creditCardInfo != null) {
                    cardType = creditCardInfo.getType();
                    firstSix = creditCardInfo.getFirstSix();
                } else if (creditCard != null) {
                    cardType = creditCard.getType();
                    firstSix = creditCard.getFirstSix();
                } else if (emvSwipeData != null) {
                    cardType = emvSwipeData.getType();
                    // The BIN is the first six characters of the masked PAN, so the PAN must have
                    // at least six characters. A shorter one throws, and the catch below then
                    // leaves both lists empty.
                    firstSix = emvSwipeData.getMaskedPAN().substring(0, 6);
                } else if(cashlessTag != null && cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.ACTIVE) {
                    cardType = cashlessTag.getOpenLoop().getCreditCardType();
                    firstSix = cashlessTag.getOpenLoop().getFirstSix();
                }
                boolean cardTypeMatches = promotion.matchesCardType(cardType);
                // A null BIN list never matches. With no card source, firstSix stays null.
                boolean binsMatches = promotion.getPromotionBins() != null && promotion.getPromotionBins().contains(firstSix);
                boolean isMinimumSpentWithinProductCatalogMet = true;
                // The per-catalog minimum is checked only for a positive minimum. The usable
                // amount goes into the map only in that case; otherwise the promotion has no map
                // entry for sorting.
                if (promotion.getMinimumSpentTotal() != null && promotion.getMinimumSpentTotal().compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal sumOfItemPrices = PromotionApplicationUtils.getTotalSpentInCartThatMeetProductCatalogIds(productCatalogIds, promotion);
                    onUsagePromotionUsableAmountMap.put(promotion.getId(), sumOfItemPrices);
                    if (sumOfItemPrices.compareTo(promotion.getMinimumSpentTotal()) < 0) {
                        isMinimumSpentWithinProductCatalogMet = false;
                    }
                }
                // A match needs the card type or the BIN to fit, and also any catalog-level
                // minimum to be met. Unmatched promotions still go into the "all" list.
                boolean isCardTypeOrBinLimited = cardTypeMatches || binsMatches;
                promotion.setMatched(
                        isCardTypeOrBinLimited &&
                        isMinimumSpentWithinProductCatalogMet
                );
                if (promotion.isMatched()) {
                    matchedOnUsageSLFPromotions.add(promotion);
                }
                allOnUsageSLFPromotions.add(promotion);
            }
            matchedOnUsageSLFPromotionsSortedByAmountDesc = PromotionApplicationUtils.sortSLFPromotionsByAmountDesc(matchedOnUsageSLFPromotions, onUsagePromotionUsableAmountMap);
            allOnUsageSLFPromotionsSortedByAmountDesc = PromotionApplicationUtils.sortSLFPromotionsByAmountDesc(allOnUsageSLFPromotions, onUsagePromotionUsableAmountMap);
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> data = new HashMap<>();
            data.put("error", e.toString());
            FirebaseLogUtils.getInstance().logEvent("ShoppingCartActivity_setupOnUsageSLFPromotions_error", data);
        }
    }

}
