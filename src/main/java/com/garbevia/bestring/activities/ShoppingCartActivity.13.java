package com.garbevia.bestring.activities;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.MultiProductDiscountPromotionDao;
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
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MultiProductDiscountPromotion;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartDisplayItem;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.tools.logger.Logger;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartActivity extends BaseActivity implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener, CashCalculatorDialogListener, CreditCardEntryDialog.CreditCardEntryDialogListener,
        TipDialog.TipDialogListener, CouponDialog.CouponDialogListener,
        SignatureDialog.SignatureDialogListener, PinVerificationDialog.PinVerificationDialogListener,
        ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener,
        ReceiptOptionsDialog.ReceiptOptionsDialogListener, EMVDialog.EMVDialogListener,
        WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener,
        SFTQRCodeDialog.SFTQRCodeDialogListener,
        ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
        RoundUpDonationDialog.RoundUpDonationDialogListener {

    protected Menu menu;
    protected ShoppingCartGroupedAdapter adapter;
    protected LocationGroup locationGroup;

    protected boolean processing;

    protected Order tempOrder;
    protected ArrayList<OrderPayment> currentPayments;
    private List<ItemTokenPromotion> allActiveItemTokenPromotions = new ArrayList<>();
    protected boolean tabChanged;

    protected RoundUpDonationFlowType currentRoundUpDonationFlowType;
    private boolean roundUpDonationDialogShown = false;

    private enum WalkerMode {
        NONE,
        SWIPE,
        NFC
    }

    protected boolean checkAndShowRoundUpDonation(BigDecimal orderTotal) {
        if (tempOrder == null) {
            try {
                tempOrder = ShoppingCart.getInstance().generateOrder(this);
                // Payments already taken are copied only into an order that has none, so they are
                // not added twice. If generateOrder throws, tempOrder stays null.
                if (currentPayments != null && !currentPayments.isEmpty() && tempOrder.getPayments().isEmpty()) {
                    tempOrder.getPayments().addAll(currentPayments);
                }
            } catch (DataIntegrityException e) {
                e.printStackTrace();
            }
        }

        BigDecimal roundUpAmount = ShoppingCart.getInstance()
                .calculateRoundUpDonation(tempOrder, orderTotal);

        boolean isFlowEnabled = false;
        // Flow types not listed here leave the prompt disabled.
        switch (currentRoundUpDonationFlowType) {
            case CASH:
                isFlowEnabled = menu.getTenderTypes().isCashRoundUpDonationEnabled();
                break;
            case CASHLESS:
                isFlowEnabled = menu.getTenderTypes().isCashlessRoundUpDonationEnabled();
                break;
            case CREDIT_CARD:
            case CREDIT_CARD_MANUAL:
                isFlowEnabled = menu.getTenderTypes().isCreditCardRoundUpDonationEnabled();
                break;
        }

        if (!roundUpDonationDialogShown && locationGroup.isRoundUpDonationEnabled() &&
                isFlowEnabled && roundUpAmount.compareTo(BigDecimal.ZERO) > 0) {

            String donationBanner = locationGroup.getRoundUpDonationBanner();
            String donationDisplayName = locationGroup.getRoundUpDonationDisplayName();

            RoundUpDonationDialog dialog = RoundUpDonationDialog.newInstance(
                    DisplayPriceFormatter.format(roundUpAmount, MenuCurrency.USD),
                    donationBanner,
                    donationDisplayName,
                    currentRoundUpDonationFlowType
            );

            dialog.show(getFragmentManager(), "RoundUpDonationDialog");

            // A true result means the dialog is now open, so the caller should wait for its result
            // instead of going on.
            return true;
        }

        return false;
    }

    @Override
    public boolean onWristbandSwiped(String id) {
        // The flag turns away repeat swipes while a cashless payment is being started. A swipe
        // that comes while busy returns false.
        if (!processing) {
            processing = true;
            return startCashlessFlow(id, "WristbandDialog");
        }
        return false;
    }

    @Override
    public void onWristbandCancelled() {
        // Payments are reset only when none have been taken yet, so a cancel does not drop
        // completed partial payments.
        if (currentPayments.isEmpty()) {
            resetPayments();
        }
    }

    /**
     * Returns the first promotion marked matched, in list order. If none is matched, it returns
     * the first one. It returns null when the list is null or empty.
     */
    private ItemTokenPromotion getBestMatchedItemTokenPromotion() {
        ItemTokenPromotion bestMatchedItemTokenPromotion = null;
        if (allActiveItemTokenPromotions != null && !allActiveItemTokenPromotions.isEmpty()) {
            for (ItemTokenPromotion itemTokenPromotion : allActiveItemTokenPromotions) {
                if (itemTokenPromotion.isMatched()) {
                    bestMatchedItemTokenPromotion = itemTokenPromotion;
                    break;
                }
            }

            if (bestMatchedItemTokenPromotion == null) {
                bestMatchedItemTokenPromotion = allActiveItemTokenPromotions.get(0);
            }

            return bestMatchedItemTokenPromotion;
        }
        return bestMatchedItemTokenPromotion;
    }

    private List<ShoppingCartDisplayItem> buildGroupedDisplayItems() {
        List<ShoppingCartDisplayItem> displayItems = new ArrayList<>();
        Map<String, List<ShoppingCartItem>> groupedItems = new LinkedHashMap<>();

        // Ungrouped items keep their cart order and come first. Bundle groups are appended after
        // them, in the order their first item was seen.
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            if (item.getDiscounts() != null && !item.getDiscounts().isEmpty()) {
                // Only the first discount decides grouping, so a bundle discount in a later
                // position leaves the item ungrouped.
                OrderItemDiscount discount = item.getDiscounts().get(0);
                if (discount.getType() == DiscountType.BUNDLE_DISCOUNTED) {
                    long promoId = discount.getAppliedPromotionId();
                    Long groupTimestamp = item.getGroupCreationTimestamp();

                    MultiProductDiscountPromotion q = new MultiProductDiscountPromotion();
                    q.setId(promoId);
                    // This fallback name is shown if the promotion lookup fails.
                    String promoName = "Promotion #" + promoId;
                    try {
                        MultiProductDiscountPromotionDao promoDao = new MultiProductDiscountPromotionDao(this, FetchType.EAGER);
                        MultiProductDiscountPromotion promo = promoDao.findOneByExample(q);
                        promoName = promo.getName();
                    } catch (Exception e) {
                        Logger.error(e);
                    }

                    // The timestamp suffix keeps separate bundles of the same promotion apart
                    String groupKey = promoName + "_" + (groupTimestamp != null ? groupTimestamp : System.currentTimeMillis());

                    if (!groupedItems.containsKey(groupKey)) {
                        groupedItems.put(groupKey, new ArrayList<>());
                    }
                    groupedItems.get(groupKey).add(item);
                } else {
                    displayItems.add(new ShoppingCartDisplayItem(
                            ShoppingCartDisplayItem.Type.SHOPPING_CART_ITEM, null, item));
                }
            } else {
                displayItems.add(new ShoppingCartDisplayItem(
                        ShoppingCartDisplayItem.Type.SHOPPING_CART_ITEM, null, item));
            }
        }

        for (Map.Entry<String, List<ShoppingCartItem>> entry : groupedItems.entrySet()) {
            String groupKeyWithTimestamp = entry.getKey();

            String displayGroupName;
            if (groupKeyWithTimestamp.contains("_")) {
                // Stripping from the last underscore keeps underscores in the promotion name. For
                // example, "Combo_Deal_42" is shown as "Combo_Deal".
                displayGroupName = groupKeyWithTimestamp.substring(0, groupKeyWithTimestamp.lastIndexOf("_"));
            } else {
                displayGroupName = groupKeyWithTimestamp;
            }

            displayItems.add(new ShoppingCartDisplayItem(
                    ShoppingCartDisplayItem.Type.GROUP_HEADER, displayGroupName, null));

            for (ShoppingCartItem item : entry.getValue()) {
                ShoppingCartDisplayItem displayItem = new ShoppingCartDisplayItem(
                        ShoppingCartDisplayItem.Type.SHOPPING_CART_ITEM, null, item);
                displayItem.setGroupedItem(true);
                displayItems.add(displayItem);
            }
        }

        return displayItems;
    }

    protected void updateDisplayItems() {
        List<ShoppingCartDisplayItem> displayItems = buildGroupedDisplayItems();
        adapter.setDisplayItems(displayItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelMultiProductClicked(ShoppingCartDisplayItem displayItem) {
        // Any change to a tab is flagged, so the tab can be known to differ from what was loaded.
        if (ShoppingCart.getInstance().isCurrentlyTab()) {
            tabChanged = true;
        }

        List<ShoppingCartDisplayItem> displayItems = adapter.getDisplayItems();
        int displayIndex = -1;

        for (int i = 0; i < displayItems.size(); i++) {
            // This matches by identity, so only the exact header object that was clicked is found.
            if (displayItems.get(i) == displayItem) {
                displayIndex = i;
                break;
            }
        }

        if (displayIndex == -1) return;

        displayItems.remove(displayIndex);

        List<ShoppingCartItem> itemsToRemove = new ArrayList<>();
        Long groupTimestamp = null;
        Long promoId = null;

        // Removing the header shifts its first bundled item into displayIndex, so the scan starts
        // there and stops at the first entry that is not a grouped item: the next header or an
        // ordinary item.
        for (int i = displayIndex; i < displayItems.size(); i++) {
            ShoppingCartDisplayItem item = displayItems.get(i);
            if (item.getType() == ShoppingCartDisplayItem.Type.SHOPPING_CART_ITEM && item.isGroupedItem()) {
                itemsToRemove.add(item.getItem());
                if (item.getItem() != null) {
                    // Grouped items always come from a first discount of type BUNDLE_DISCOUNTED,
                    // so get(0) has a value. The id and timestamp kept are those of the last item
                    // in the group.
                    promoId = item.getItem().getDiscounts().get(0).getAppliedPromotionId();
                    groupTimestamp = item.getItem().getGroupCreationTimestamp();
                }
            } else {
                break;
            }
        }

        for (ShoppingCartItem cartItem : itemsToRemove) {
            ShoppingCart.getInstance().getShoppingCartItems().remove(cartItem);
        }

        if (promoId != null && groupTimestamp != null) {
            Iterator<DisplayMultiProductDiscountPromotion> promoIterator =
                    ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions().iterator();
            while (promoIterator.hasNext()) {
                DisplayMultiProductDiscountPromotion promo = promoIterator.next();
                if (promo.getMultiProductDiscountPromotion() != null &&
                        promo.getMultiProductDiscountPromotion().getId() == promoId) {
                    List<DisplayProduct> requiredProducts = promo.getDisplayProductGroup();
                    Map<Long, Integer> requiredCounts = new HashMap<>();
                    // Each DisplayProduct counts as one required unit, while cart items add their
                    // quantity. For example, a group of A, A, B gives {A=2, B=1}, which matches
                    // cart items A×2 and B×1.
                    for (DisplayProduct dp : requiredProducts) {
                        long productId = dp.getProduct().getProductCatalogId();
                        int count = requiredCounts.containsKey(productId) ? requiredCounts.get(productId) : 0;
                        requiredCounts.put(productId, count + 1);
                    }

                    Map<Long, Integer> cartCounts = new HashMap<>();
                    for (ShoppingCartItem cartItem : itemsToRemove) {
                        long productId = cartItem.getProduct().getProductCatalogId();
                        int quantity = cartItem.getQuantity();
                        int count = cartCounts.containsKey(productId) ? cartCounts.get(productId) : 0;
                        cartCounts.put(productId, count + quantity);
                    }

                    // Map equality needs the same product ids with the same counts, so a partial
                    // or padded bundle does not remove the applied promotion.
                    if (requiredCounts.equals(cartCounts)) {
                        boolean isMatchingGroup = false;
                        for (ShoppingCartItem cartItem : itemsToRemove) {
                            if (cartItem.getGroupCreationTimestamp() != null &&
                                    cartItem.getGroupCreationTimestamp().equals(groupTimestamp)) {
                                isMatchingGroup = true;
                                break;
                            }
                        }

                        if (isMatchingGroup) {
                            // Only the first matching applied promotion is removed, so another
                            // bundle of the same promotion stays applied.
                            promoIterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        // An emptied cart shows an alert that closes the screen on OK. Otherwise the list and
        // totals are rebuilt from the cart.
        if (ShoppingCart.getInstance().getShoppingCartItems().isEmpty()) {
            DialogHelper.showOKAlert(this, R.string.dlg_shopping_cart_empty_msg,
                    R.string.dlg_shopping_cart_empty_title, (dialog, which) -> finish());
        } else {
            updateDisplayItems();
            updateTotalViews();
        }
    }

    @Override
    public void onCreditCardSwiped(EmvSwipeData emvSwipeData, String swipedData) {
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_shopping_cart;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shopping_cart;
    }
}
