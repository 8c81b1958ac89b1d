package com.garbevia.bestring.activities;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.collection.LongSparseArray;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.ItemTokenPromotionDao;
import com.garbevia.bestring.dialogs.CouponDialog;
import com.garbevia.bestring.dialogs.CreditCardEntryDialog;
import com.garbevia.bestring.dialogs.EMVDialog;
import com.garbevia.bestring.dialogs.GratuityDialog;
import com.garbevia.bestring.dialogs.ModifyShoppingCartItemDialog;
import com.garbevia.bestring.dialogs.OrderNoteDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.dialogs.PinVerificationDialog;
import com.garbevia.bestring.dialogs.PromotionReceivedDialog;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.RoundUpDonationDialog;
import com.garbevia.bestring.dialogs.SFTQRCodeDialog;
import com.garbevia.bestring.dialogs.ServiceFeeDialog;
import com.garbevia.bestring.dialogs.SignatureDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.dialogs.WristbandDialog;
import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.RedemptionRule;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.RegularPricedOrderedShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the cart and receives results from each payment, tip, fee and receipt dialog. Cashless
 * scans run through item tokens, sponsor loaded funds and patron loaded funds, in that order.
 */
public class ShoppingCartActivity extends BaseActivity implements
        ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
        PaymentCompleteDialog.PaymentCompleteDialogListener,
        CashCalculatorDialogListener,
        CreditCardEntryDialog.CreditCardEntryDialogListener,
        TipDialog.TipDialogListener, CouponDialog.CouponDialogListener,
        SignatureDialog.SignatureDialogListener, PinVerificationDialog.PinVerificationDialogListener,
        ServiceFeeDialog.ServiceFeeDialogListener, GratuityDialog.GratuityDialogListener,
        ReceiptOptionsDialog.ReceiptOptionsDialogListener, EMVDialog.EMVDialogListener,
        WristbandDialog.WristbandDialogListener, OrderNoteDialog.OrderNoteDialogListener,
        SFTQRCodeDialog.SFTQRCodeDialogListener, ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
    RoundUpDonationDialog.RoundUpDonationDialogListener {

    // Location Group
    protected LocationGroup locationGroup;

    // Menu
    protected Menu menu;

    // THe current financial flow
    protected TenderType currentFlow;

    // The order that is temporarily generated when the customer is paying for an item
    protected Order tempOrder;

    // The payment that is temporarily created when the customer is paying for an item
    protected OrderPayment tempPayment;

    // Current applied payments
    protected ArrayList<OrderPayment> currentPayments;

    // Applied custom fees
    protected ArrayList<AppliedCustomFee> appliedCustomFees;

    // Check to clear the credit card views
    protected boolean clearCreditCardViews;

    // Flow control to make sure each step only gets selected once per scan
    protected boolean processing;

    // Check whether a promotion has been used or not.
    protected boolean promotionUsed;
    // All active promotions that are used
    private List<ItemTokenPromotion> allActiveItemTokenPromotions = new ArrayList<>();

    // Dialog that pops up when a discount promotions is applied
    protected PromotionReceivedDialog promotionReceivedDialog;

    // Check the item tokens are enough to pay the order or not.
    protected boolean isItemTokenEnoughPay;

    /**
     * Entry point for a scanned tag. The uid is reversed before the lookup, and the tag is matched
     * within the stored location group, which defaults to 0 when none is saved. A non-local tab
     * goes to open loop. Otherwise, with all item tokens enabled it goes to item tokens, then
     * sponsor loaded funds, then patron loaded funds. Returns true only when the tag was usable.
     */
    protected boolean startCashlessFlow(String uid, String method) {
        uid = reverseUid(uid);
        final CashlessTag cashlessTag = new CashlessTag();
        cashlessTag.setUid(uid);
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Falls back to location group 0 when no id has been stored.
        cashlessTag.setLocationGroupId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        CashlessTag foundCashlessTag = new CashlessTagDao(this, FetchType.EAGER).findOneByExample(cashlessTag);

        Map<String, Object> analyticProperties = new HashMap<>();
        analyticProperties.put("uid", uid);
        analyticProperties.put("source", method);
        analyticProperties.put("tag_status", foundCashlessTag != null ? foundCashlessTag.getStatus() : null);
        FirebaseLogUtils.getInstance().logEvent("startCashlessFlow", analyticProperties);

        // Only IN_USE and ACTIVATED tags may pay. Every other status, and an unknown uid, ends
        // with an alert whose OK clears processing.
        if (foundCashlessTag != null && (foundCashlessTag.getStatus() == CashlessTagStatus.IN_USE ||
                foundCashlessTag.getStatus() == CashlessTagStatus.ACTIVATED)) {

            // Check for promotion applied
            if (getRemainingBalance().compareTo(BigDecimal.ZERO) <= 0 && promotionUsed) {
                // The balance is already covered by a promotion from an earlier scan, so the steps
                // are not run again. This still returns true because the tag itself is valid.
                DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_uid_promotion_has_been_applied), foundCashlessTag.getUid(), (dialog, which) -> {
                    // Done processing wristband
                    processing = false;
                });
                return true;
            }

            // Verified. Move over to check if a tag has enough open loop balance to make payment
            if (ShoppingCart.getInstance().isCurrentlyTab() && !ShoppingCart.getInstance().getTab().isLocal()) {
                // The false and null arguments mean no closed loop payment has been applied yet.
                verifyOpenLoopStep(foundCashlessTag, false, false, false, null);
            }

            // Verified. Move over to check if the item token has enough quantity & not expired.
            else if (!ShoppingCart.getInstance().isCurrentlyTab() &&
                menu.getTenderTypes().getClosedLoop().getAllItemTokens().isEnabled()) {
                // Check if the menu have promotions & tag have item tokens

                verifyItemTokensStep(foundCashlessTag);
            }
            // Verified. Move over to check if a tag has enough sponsor loaded funds to make payment
            else if (menu.getTenderTypes().getClosedLoop().getSponsorLoadedFunds().isEnabled()) {
                verifySponsorLoadedFundsStep(foundCashlessTag, false, false, false, null);
            } else {
                verifyPatronLoadedFunds(foundCashlessTag, false, false,false, null);
            }
            return true;
        } else {
            int messageId;
            if (foundCashlessTag == null) {

                // Show an alert
                DialogHelper.showOKAlert(this, R.string.dlg_msg_wristband_not_found, R.string.dlg_title_uid_not_found, (dialog, which) -> {
                    // Done processing wristband
                    processing = false;
                });
                // Returns here because the alert below reads the uid from the found tag.
                return false;
            } else {
                switch (foundCashlessTag.getStatus()) {
                    case DISABLED:
                        messageId = R.string.dlg_msg_wristband_disabled;
                        break;
                    case AVAILABLE:
                        messageId = R.string.dlg_msg_wristband_available;
                        break;
                    default:
                        messageId = R.string.dlg_msg_wristband_wrong_status;
                }
            }

            // Show an alert
            DialogHelper.showOKAlert(this, getString(messageId), foundCashlessTag.getUid(), (dialog, which) -> {
                // Done processing wristband
                processing = false;
            });
        }
        return false;
    }

    /**
     * Applies the tag's item tokens to regular-priced, ungrouped cart items, then hands off. A
     * fully covered order goes to patron loaded funds, and anything else goes to sponsor loaded
     * funds. The promotion list is rebuilt on every scan.
     */
    private void verifyItemTokensStep(CashlessTag cashlessTag) {

        List<Long> promotionIdsAllowedInMenu = menu.getTenderTypes().getClosedLoop().getAllItemTokens().getPromotionIds();
        allActiveItemTokenPromotions.clear();
        Map<String, Object> analyticProperties = new HashMap<>();
        analyticProperties.put("tagId", cashlessTag.getId());
        analyticProperties.put("currentPaymentsSize", this.currentPayments != null ? this.currentPayments.size() : "null");
        analyticProperties.put("itemTokenPromotionIdsAllowedInMenuSize", promotionIdsAllowedInMenu != null ? promotionIdsAllowedInMenu.size() : "null");
        analyticProperties.put("tagItemTokensSize", cashlessTag.getClosedLoop() != null && cashlessTag.getClosedLoop().getItemTokens() != null ? cashlessTag.getClosedLoop().getItemTokens().size() : "null");

        FirebaseLogUtils.getInstance().logEvent("verifyItemTokensStep", currentFlow, tempOrder, tempPayment, clearCreditCardViews,
            currentPayments, processing, analyticProperties);
        boolean promotionMatched = false;
        boolean itemTokenUsedUp = false;
        boolean anyInvalidPromos = false;
        ItemTokenPromotion itemTokenPromotion = null;
        // Tokens are tried only when the menu allows some promotions and the tag holds tokens.
        // Otherwise this goes straight to sponsor loaded funds.
        if(promotionIdsAllowedInMenu != null && promotionIdsAllowedInMenu.size() > 0 && cashlessTag.getClosedLoop().getItemTokens() != null && cashlessTag.getClosedLoop().getItemTokens().size() > 0){
            // Get the list of all active promotions in the location group
            Map<Long, ItemTokenPromotion> itemTokPromoMap = new ItemTokenPromotionDao(this).getPromotionsByLocationGroupIdAsMap(locationGroup.getId());

            // List the current regular price items
            List<RegularPricedOrderedShoppingCartItem> regularPricedItems = new ArrayList<>();

            // List which items promotions were used already and the total quantity against the promotion
            LongSparseArray<Integer> appliedItemTokenPromoArray = new LongSparseArray<>();

            // Go through items in shopping cart
            for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {

                // We support only non grouped promotions
                if (item.getStatus() == ProductStatus.REGULAR_PRICE && item.getGroupCreationTimestamp() == null) {
                    // Only regular-priced items outside a group can take a token discount.
                    RegularPricedOrderedShoppingCartItem regularPricedItem =
                            new RegularPricedOrderedShoppingCartItem();
                    regularPricedItem.setShoppingCartItem(item);
                    regularPricedItem.setDisplayPrice(item.getProduct().getDisplayPrice());
                    regularPricedItems.add(regularPricedItem);
                } else if (item.getStatus() == ProductStatus.DISCOUNTED) {
                    // Check if it was a discount promotion that we need to consider for the rule later
                    if (item.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED &&
                            item.getDiscounts().get(0).getAppliedWristbandId() == cashlessTag.getId()) {
                        // Only the first discount is checked. Units already token-discounted by
                        // this same tag are summed per promotion id, so a re-scan does not spend
                        // the same tokens twice.
                        appliedItemTokenPromoArray.put(item.getDiscounts().get(0).getAppliedPromotionId(),
                                appliedItemTokenPromoArray.get(item.getDiscounts().get(0).getAppliedPromotionId(), 0) + item.getQuantity());
                    }
                }
            }

            // No regular price items found
            if(regularPricedItems.isEmpty()){
                // With no regular-priced items there is nothing to discount, so every flag is
                // passed unchanged.
                verifySponsorLoadedFundsStep(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
                return;
            }

            // Sort the regular priced items
            Collections.sort(regularPricedItems);

            // All the possible discount promotions to be applied to the items
            for (ItemToken itemToken : cashlessTag.getClosedLoop().getItemTokens()) {
                // Tokens still unspent for this promotion. For example, a token quantity of 3 with
                // 2 units already discounted in the cart leaves 1.
                int quantityLeft = itemToken.getQuantity() - appliedItemTokenPromoArray.get(itemToken.getPromotionId(), 0);
                // The token counts as used up only when earlier discounts exhausted it exactly. A
                // token that was never applied does not set this flag.
                if(appliedItemTokenPromoArray.containsKey(itemToken.getPromotionId()) && quantityLeft == 0) {
                    itemTokenUsedUp = true;
                }
                ItemTokenPromotion itemTokPromo = itemTokPromoMap.get(itemToken.getPromotionId());
                if (promotionIdsAllowedInMenu.contains(itemToken.getPromotionId()) &&  itemToken.getQuantity() > 0
                  && quantityLeft > 0 && itemTokPromo != null) {

                    // Loop through all the available items in the shopping cart that can apply the promotion
                    List<RegularPricedOrderedShoppingCartItem> itemsApplied = new ArrayList<>();

                    // Apply lowest price model
                    if (itemTokPromo.getRedemptionRule() == RedemptionRule.LOWEST_PRICE || itemTokPromo.getRedemptionRule() == RedemptionRule.LOWEST_PRICE_FOR_COMPATIBILITY) {
                        // Items are consumed in sorted order. A line whose quantity fits is
                        // discounted whole. Otherwise only quantityLeft units are discounted and
                        // the loop stops; for example, 2 tokens left against a line of 5 discounts
                        // 2 units.
                        for (RegularPricedOrderedShoppingCartItem regularPricedItem : regularPricedItems) {

                            // Check the available quantity to apply the promotions to
                            if (regularPricedItem.getShoppingCartItem().getQuantity() <= quantityLeft) {
                                // Apply promotions to the item
                                applyTokenDiscountedStatus(regularPricedItem.getShoppingCartItem(), regularPricedItem.getShoppingCartItem().getQuantity(),
                                        itemToken.getId(), cashlessTag.getId(), itemToken.getPromotionId());

                                 promotionMatched = true;
                                 promotionUsed = true;
                                // Subtract the quantity left after applying the promotions
                                quantityLeft -= regularPricedItem.getShoppingCartItem().getQuantity();

                                // Store the item applied for later remove out from regularPricedItems List
                                itemsApplied.add(regularPricedItem);

                                // Stop checking items if the quantity left = 0
                                if (quantityLeft == 0) {
                                    break;
                                }
                                itemTokPromo.setMatched(true);

                            } else {
                                // Apply promotions to the item
                                applyTokenDiscountedStatus(regularPricedItem.getShoppingCartItem(), quantityLeft, itemToken.getId(),
                                        cashlessTag.getId(), itemToken.getPromotionId());

                                 promotionMatched = true;
                                 promotionUsed = true;
                                // A partly discounted item is not added to itemsApplied, so it
                                // stays in regularPricedItems and a later token can still reach
                                // its remaining units.
                                break;
                            }
                        }
                    } else {
                        // Apply specific product model
                        if (itemTokPromo.getRedemptionRule() == RedemptionRule.SPECIFIC_PRODUCT) {
                            // Only items whose catalog id is in the promotion's list qualify. A
                            // null or empty list applies nothing, and redemption rules other than
                            // these two apply nothing either.
                            List<Long> productCatalogIds = itemTokPromo.getProductCatalogIds();
                            if (productCatalogIds != null && !productCatalogIds.isEmpty()) {
                                for (RegularPricedOrderedShoppingCartItem regularPricedItem : regularPricedItems) {
                                    if(productCatalogIds.contains(regularPricedItem.getShoppingCartItem().getProduct().getProductCatalogId())) {
                                        // Check the available quantity to apply the promotions to
                                        if (regularPricedItem.getShoppingCartItem().getQuantity() <= quantityLeft) {
                                            // Apply promotions to the item
                                            applyTokenDiscountedStatus(regularPricedItem.getShoppingCartItem(), regularPricedItem.getShoppingCartItem().getQuantity(),
                                                    itemToken.getId(), cashlessTag.getId(), itemToken.getPromotionId());

                                            promotionMatched = true;
                                            promotionUsed = true;
                                            // Subtract the quantity left after applying the promotions
                                            quantityLeft -= regularPricedItem.getShoppingCartItem().getQuantity();

                                            // Store the item applied for later remove out from regularPricedItems List
                                            itemsApplied.add(regularPricedItem);

                                            // Stop checking items if the quantity left = 0
                                            if (quantityLeft == 0) {
                                                break;
                                            }
                                            itemTokPromo.setMatched(true);

                                        } else {
                                            // Apply promotions to the item
                                            applyTokenDiscountedStatus(regularPricedItem.getShoppingCartItem(), quantityLeft, itemToken.getId(),
                                                    cashlessTag.getId(), itemToken.getPromotionId());

                                             promotionMatched = true;
                                             promotionUsed = true;
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // Promotion matched
                    if (promotionMatched) {
                        // promotionMatched is never reset between tokens, so once any token has
                        // matched, every later promotion that reaches here is also marked matched
                        // and replaces itemTokenPromotion. The last one wins.
                        itemTokPromo.setMatched(true);
                        itemTokenPromotion = itemTokPromo;
                    }
                    // Added whether or not it matched any item.
                    allActiveItemTokenPromotions.add(itemTokPromo);

                    // Check for next item that can apply the promotion
                    regularPricedItems.removeAll(itemsApplied);
                    // Every candidate item is discounted, so the remaining tokens are not
                    // examined.
                    if (regularPricedItems.isEmpty()) {
                        break;
                    }
                }else if(!promotionIdsAllowedInMenu.contains(itemToken.getPromotionId()) && itemToken.getQuantity() > 0){
                    // A token with quantity whose promotion is not allowed on this menu is flagged
                    // so later steps can report it.
                    anyInvalidPromos = true;
                }
            }

            if (promotionMatched) {
                updateDisplayItems();
                updateTotalViews();

                // The dialog is shown only when the matched promotion has an image for this
                // placement.
                if(itemTokenPromotion.isMatched()) {
                    // Get displayed image
                    String promotionImage = itemTokenPromotion.getPromotionImage(PromotionImagePlacement.TIP_SCREEN_MATCH_SPONSOR);

                    if(promotionImage != null) {
                        // Display dialog when discount promotions are applied
                        promotionReceivedDialog = PromotionReceivedDialog.newInstance(promotionImage, itemTokenPromotion.getMessage());
                        promotionReceivedDialog.show(getFragmentManager(), "PromotionReceivedDialog");
                    }
                }
            }

            // Item tokens covered the whole order
            if(ShoppingCart.getInstance().getGrandTotalWithTip().compareTo(BigDecimal.ZERO) == 0) {
                // A zero grand total, tip included, means the tokens paid for the whole order, so
                // sponsor loaded funds are skipped.
                isItemTokenEnoughPay = true;
                verifyPatronLoadedFunds(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
            }else{
                // Make payment with item tokens first, then check sponsor Loaded Funds
                verifySponsorLoadedFundsStep(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
            }
        }else{
            verifySponsorLoadedFundsStep(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
        }
    }

    // Applies the tag's sponsor loaded funds allowed in the menu towards the remaining balance,
    // then moves on to the patron loaded funds if the balance is not covered
    private void verifySponsorLoadedFundsStep(CashlessTag cashlessTag, boolean promotionMatched, boolean itemTokenUsedUp,
                                              boolean anyInvalidPromos, ItemTokenPromotion itemTokenPromotion) {
        // The tender type is set before any fund is checked, even if none ends up applying.
        ShoppingCart.getInstance().setTenderType(TenderType.SPONSOR_LOADED_FUNDS);
        // Initialize the sponsor Loaded Funds promotion list at this point
        List<Long> sponsorIdsAllowedInMenu = menu.getTenderTypes().getClosedLoop().getSponsorLoadedFunds().getSponsorIds();
        setupOnUsageSLFPromotions(cashlessTag, null, null, null);

        // Compute the remaining amount left for payment
        BigDecimal remainingBalance = ShoppingCart.getInstance().getBalanceWithoutTipWithCustomFees();
        // What is still owed before tip is the balance with custom fees minus the pre-tip amount
        // of every payment already applied. For example, 20.00 with one 5.00 payment leaves 15.00.
        for (OrderPayment orderPayment : currentPayments) {
            remainingBalance = remainingBalance.subtract(orderPayment.getAmountBeforeTip());
        }

        Map<String, Object> analyticProperties = new HashMap<>();
        analyticProperties.put("tagId", cashlessTag.getId());
        analyticProperties.put("closedLoopUsed", promotionMatched);
        analyticProperties.put("previousPaymentUsedUp", itemTokenUsedUp);
        analyticProperties.put("unusablePromo", anyInvalidPromos);
        // intValue drops the fraction, so 12.75 is logged as 12.
        analyticProperties.put("remainingBalance", remainingBalance != null ? remainingBalance.intValue() : "null");
        analyticProperties.put("sponsorIdsSize", sponsorIdsAllowedInMenu != null ? sponsorIdsAllowedInMenu.size() : "null");
        analyticProperties.put("tagSponsorLoadedFunds", cashlessTag.getClosedLoop().getSponsorLoadedFunds() != null ? cashlessTag.getClosedLoop().getSponsorLoadedFunds().size() : "null");

        FirebaseLogUtils.getInstance().logEvent("verifySponsorLoadedFundsStep", currentFlow, tempOrder, tempPayment, clearCreditCardViews,
            currentPayments, processing, analyticProperties);

        if (remainingBalance.compareTo(BigDecimal.ZERO) > 0 && sponsorIdsAllowedInMenu != null && sponsorIdsAllowedInMenu.size() > 0 &&
                cashlessTag.getClosedLoop().getSponsorLoadedFunds() != null && cashlessTag.getClosedLoop().getSponsorLoadedFunds().size() > 0) {

            // This sorts the tag's own list in place, and the resulting order decides which
            // sponsor pays first.
            Collections.sort(cashlessTag.getClosedLoop().getSponsorLoadedFunds());
            boolean hasBalance = false;
            for (SponsorLoadedFunds sponsorLoadedFunds : cashlessTag.getClosedLoop().getSponsorLoadedFunds()) {
                // A fund already in use is skipped. That also sets itemTokenUsedUp, which is
                // reported downstream as the previous payment being used up.
                boolean inUse = checkSponsorLoadedFundsInUse(cashlessTag.getUid(), sponsorLoadedFunds.getSponsorId());
                if (inUse) {
                    itemTokenUsedUp = true;
                }
                if (sponsorIdsAllowedInMenu.contains(sponsorLoadedFunds.getSponsorId())
                        && sponsorLoadedFunds.getBalance().compareTo(BigDecimal.ZERO) > 0 && !inUse) {

                    // Create the wristband/sponsorloaded funds payment
                    promotionUsed =true;
                    OrderPaymentSponsorLoadedFunds orderPaymentSponsorLoadedFunds = new OrderPaymentSponsorLoadedFunds();
                    // Identifies which sponsor's fund on which tag this payment draws from.
                    orderPaymentSponsorLoadedFunds.setType(TenderType.SPONSOR_LOADED_FUNDS);
                    orderPaymentSponsorLoadedFunds.setEmail(sponsorLoadedFunds.getEmail());
                    orderPaymentSponsorLoadedFunds.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
                    orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().setSponsorLoadedFundsId(sponsorLoadedFunds.getId());
                    orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().setSponsorId(sponsorLoadedFunds.getSponsorId());
                    orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().setSponsorName(getSponsorName(sponsorLoadedFunds.getSponsorId()));
                    orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
                    orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().setUid(cashlessTag.getUid());
                    orderPaymentSponsorLoadedFunds.setCashlessTag(cashlessTag);

                    // Get the promotion
                    SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion = ShoppingCart.getInstance().getSponsorLoadedFundsPromotion(this,
                            sponsorLoadedFunds.getSponsorId());

                    // Set promotion status to "matched"
                    sponsorLoadedFundsPromotion.setMatched(true);

                    // This fund covers everything that is left, so it becomes the final closed
                    // loop payment and the temporary order is generated now. For example, a
                    // balance of 30.00 against 12.50 remaining gives a 12.50 payment.
                    if (sponsorLoadedFunds.getBalance().compareTo(remainingBalance) >= 0) {

                        try {
                            // If this throws, the payment is never added and the next fund is
                            // tried. The promotion has already been marked matched, and
                            // promotionUsed is already set.
                            tempOrder = ShoppingCart.getInstance().generateOrder(this);

                            // This then is the payment amount
                            orderPaymentSponsorLoadedFunds.setAmount(remainingBalance);
                            orderPaymentSponsorLoadedFunds.setAmountBeforeTip(remainingBalance);
                            orderPaymentSponsorLoadedFunds.setSponsorLoadedFundsPromotion(sponsorLoadedFundsPromotion);

                            // Set up for later
                            tempPayment = orderPaymentSponsorLoadedFunds;

                            // Add to the current payments
                            currentPayments.add(orderPaymentSponsorLoadedFunds);

                            currentFlow = TenderType.SPONSOR_LOADED_FUNDS;
                            // Check for custom fees
                            ShoppingCart.getInstance().getCustomFeesAmount(appliedCustomFees);

                            // Check fixed tip enabled
                            if (this.locationGroup == null || this.locationGroup.isFixedTipEnabled() ||
                                    !menu.getTipSettings().isEnabled() || !menu.getTenderTypes().getOpenLoop().isEnabled() ||
                                    cashlessTag.getOpenLoop() == null || cashlessTag.getOpenLoop().getStatus() != OpenLoopStatus.ACTIVE) {

                                // We're done here
                                processing = false;
                            } else {

                                verifyOpenLoopStep(cashlessTag, true, false, false, null);
                            }
                        } catch (DataIntegrityException e) {
                            DialogHelper.showDataIntegrityErrorDialog(this);
                            // Try the next sponsor loaded funds
                            continue;
                        }
                        // A full payment was made, so later funds and patron loaded funds are not
                        // consulted.
                        promotionMatched = true;
                        hasBalance = true;
                        break;
                    } else {
                        // This fund cannot cover the rest, so its whole balance is used and the
                        // loop goes on to the next fund. For example, 20.00 remaining and a
                        // balance of 8.00 gives an 8.00 payment and leaves 12.00. No temporary
                        // order is generated on this path.
                        orderPaymentSponsorLoadedFunds.setAmount(sponsorLoadedFunds.getBalance());
                        orderPaymentSponsorLoadedFunds.setAmountBeforeTip(sponsorLoadedFunds.getBalance());
                        orderPaymentSponsorLoadedFunds.setSponsorLoadedFundsPromotion(sponsorLoadedFundsPromotion);
                        remainingBalance = remainingBalance.subtract(orderPaymentSponsorLoadedFunds.getAmountBeforeTip());
                        currentPayments.add(orderPaymentSponsorLoadedFunds);

                        promotionMatched = true;
                    }

                } else if (!sponsorIdsAllowedInMenu.contains(sponsorLoadedFunds.getSponsorId())
                        && sponsorLoadedFunds.getBalance().compareTo(BigDecimal.ZERO) > 0) {
                    anyInvalidPromos = true;
                }
            }
            // Totals are refreshed only when at least one sponsor payment was added.
            if (promotionMatched) {
                updateTotalViews();
            }
            // Unless one fund covered the full amount, any partial payments stay in
            // currentPayments and patron loaded funds are asked for the rest.
            if(!hasBalance){
                verifyPatronLoadedFunds(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
            }
        } else {
            // This is also reached when nothing is owed or the tag holds no usable funds.
            verifyPatronLoadedFunds(cashlessTag, promotionMatched, itemTokenUsedUp, anyInvalidPromos, itemTokenPromotion);
        }
    }
}
