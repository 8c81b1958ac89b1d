/*
 * Decides how sponsor-loaded-funds promotions apply to the current cart and turns a chosen
 * promotion into a payment. Promotions are first ranked by estimated payout with
 * sortSLFPromotionsByAmountDesc. calculateBestPromotionCombination then walks them in that order.
 * For each one it enumerates every per-item quantity split through generateQuantityCombinations,
 * prices each split with calculateTotalSpent and calculateDiscount, and keeps the best split that
 * meets the minimum spend. Units taken by one promotion are subtracted before the next is tried,
 * so list order decides which promotion gets contested items, and createPromotionPayment builds
 * the sponsor tender capped at the amount still due.
 */
package com.garbevia.bestring.utils;

import android.content.Context;

import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.PromotionAmountType;
import com.garbevia.bestring.enums.PromotionApplicationType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.PromotionApplication;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionApplicationUtils {

    /**
     * Greedy allocation: each promotion, in the given order, takes its best split of the units
     * still free. Promotions that find no qualifying split are left out of the result. The input
     * quantity map is copied first, so the caller's map is not changed by the subtraction below.
     */
    public static List<PromotionApplication> calculateBestPromotionCombination(
            List<SponsorLoadedFundsPromotion> sortedApplicablePromotions,
            Map<Long, Integer> availableCartItemsQuantity,
            Map<Long, BigDecimal> productCatalogIdAndDisplayPrice,
            Map<Long, ShoppingCartItem> catalogIdsAndCartItems) {
        // Create a list to store the best promotion application for each promotion
        List<PromotionApplication> bestPromotionApplications = new ArrayList<>();

        // Create a copy of available quantities to track usage across promotions
        Map<Long, Integer> remainingQuantities = new HashMap<>(availableCartItemsQuantity);

        // Calculate best application for each promotion
        for (SponsorLoadedFundsPromotion promotion : sortedApplicablePromotions) {

            // Find the best application for this specific promotion
            PromotionApplication bestApplication =
                    findBestApplicationForPromotion(
                            promotion,
                            remainingQuantities,
                            productCatalogIdAndDisplayPrice,
                            catalogIdsAndCartItems);

            if (bestApplication != null) {
                // Add to results
                bestPromotionApplications.add(bestApplication);

                // Update remaining quantities to avoid double-counting items
                for (Map.Entry<Long, Integer> entry :
                        bestApplication.getAppliedQuantities().entrySet()) {
                    Long catalogId = entry.getKey();
                    Integer appliedQuantity = entry.getValue();
                    // Example: with 5 units of an item free and a promotion applying 3, later
                    // promotions see 2. Zero applied quantities leave the count as it was, and IDs
                    // absent from the map are skipped rather than added.
                    Integer currentQuantity = remainingQuantities.get(catalogId);
                    if (currentQuantity != null) {
                        remainingQuantities.put(catalogId, currentQuantity - appliedQuantity);
                    }
                }
            }
        }
        return bestPromotionApplications;
    }

    /**
     * Builds a sponsor-funds tender for one promotion. Tag details such as email, tag id and uid
     * are copied only when a tag is given. The amount is the promotion's discount on totalSpent.
     */
    public static OrderPaymentSponsorLoadedFunds createPromotionPayment(
            Context context,
            SponsorLoadedFundsPromotion promotion,
            Map<Long, Integer> appliedQuantities,
            BigDecimal totalSpent,
            BigDecimal totalDue,
            CashlessTag cashlessTag) {

        OrderPaymentSponsorLoadedFunds payment = new OrderPaymentSponsorLoadedFunds();
        payment.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
        payment.setType(TenderType.SPONSOR_LOADED_FUNDS);

        // Asigno los datos del tag
        if (cashlessTag != null) {
            payment.setEmail(cashlessTag.getPatron().getEmail());
            payment.getSponsorLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
            payment.setCashlessTag(cashlessTag);
            payment.getSponsorLoadedFundsInformation().setUid(cashlessTag.getUid());
        }

        payment.getSponsorLoadedFundsInformation().setOnUsageTriggered(true);
        // The promotion id also serves as the sponsor id, and getSponsorName looks the name up by
        // that same id, so the name may be null when no local record matches.
        payment.getSponsorLoadedFundsInformation().setSponsorId(promotion.getId());

        // Obtengo el nombre del sponsor desde la base de datos local
        String sponsorName = getSponsorName(promotion.getId(), context);
        payment.getSponsorLoadedFundsInformation().setSponsorName(sponsorName);

        // Calculo el monto del pago
        BigDecimal promotionAmount = calculateDiscount(promotion, totalSpent);

        // Asegurar que el descuento no sea mayor que el balance impago del pedido
        promotionAmount = promotionAmount.min(totalDue);
        // Example: a computed discount of 12.00 with 8.50 still due sets both the amount and the
        // amount before tip to 8.50.
        payment.setAmount(promotionAmount);
        payment.setAmountBeforeTip(promotionAmount);

        // Obtengo el detalle de la promoción aplicada
        payment.setSponsorLoadedFundsPromotion(promotion);
        return payment;
    }

    /**
     * Sorts the caller's list in place and returns that same list. The map is looked up by
     * promotion id. A percentage promotion with a known spend is ranked by spend times percentage
     * over Constants.BIG_DECIMAL_HUNDRED, and any other promotion by its fixed amount.
     */
    public static List<SponsorLoadedFundsPromotion> sortSLFPromotionsByAmountDesc(
            List<SponsorLoadedFundsPromotion> promotions,
            Map<Long, BigDecimal> totalSpentWithCatalogId) {
        // Sort the promotions by discount amount in descending order
        // Where the sponsor will pay the most.
        Collections.sort(
                promotions,
                (a, b) -> {
                    final BigDecimal amountA;
                    final BigDecimal amountB;

                    if (a.getPercentage() > 0) {
                        BigDecimal totalSpent = totalSpentWithCatalogId.get(a.getId());

                        if (totalSpent != null) {
                            amountA =
                                    totalSpent.multiply(
                                            BigDecimal.valueOf(a.getPercentage())
                                                    .divide(Constants.BIG_DECIMAL_HUNDRED));
                        } else {
                            amountA = a.getAmount();
                        }
                    } else {
                        amountA = a.getAmount();
                    }

                    if (b.getPercentage() > 0) {
                        BigDecimal totalSpent = totalSpentWithCatalogId.get(b.getId());

                        if (totalSpent != null) {
                            amountB =
                                    totalSpent.multiply(
                                            BigDecimal.valueOf(b.getPercentage())
                                                    .divide(Constants.BIG_DECIMAL_HUNDRED));
                        } else {
                            amountB = b.getAmount();
                        }
                    } else {
                        amountB = b.getAmount();
                    }
                    // The arguments are reversed so larger estimated payouts come first.
                    // Collections.sort is stable, so promotions with equal payouts keep their
                    // input order.
                    return amountB.compareTo(amountA);
                });
        return promotions;
    }

    /**
     * Prefers the first applicable promotion and falls back to the first inapplicable one. It
     * returns null only when both lists are empty.
     */
    public static SponsorLoadedFundsPromotion getOnUsageSLFPromotionToDisplay(
            List<SponsorLoadedFundsPromotion> applicablePromotions,
            List<SponsorLoadedFundsPromotion> sortedInapplicablePromotions) {

        // Si hay promociones aplicables, se muestra la primera
        if (!applicablePromotions.isEmpty()) {
            return applicablePromotions.get(0);
        } else if (!sortedInapplicablePromotions.isEmpty()) {
            // Si no hay promociones aplicables, se muestra la primera de las inaplicables
            return sortedInapplicablePromotions.get(0);
        }
        // Si no hay promociones para mostrar, se devuelve null
        return null;
    }

    /**
     * Sums what the shared ShoppingCart singleton spends on items whose catalog ID is in the list,
     * skipping items in any status other than REGULAR_PRICE. SUBTOTAL promotions count display
     * prices only, while every other application type adds each item's total tax as well. An empty
     * list or cart yields zero.
     */
    public static BigDecimal getTotalSpentInCartThatMeetProductCatalogIds(
            List<Long> catalogIds, SponsorLoadedFundsPromotion slfPromotion) {
        BigDecimal totalSpentWithCurrentPromotion = BigDecimal.ZERO;
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {

            // Comprueba si el ProductCatalogIds del producto coincide con los de la promo y si el
            // estado del cartItem es REGULAR_PRICE.
            if (catalogIds.contains(item.getProduct().getProductCatalogId())
                    && item.getStatus() == ProductStatus.REGULAR_PRICE) {
                if (slfPromotion.getAppliesTo() == PromotionApplicationType.SUBTOTAL) {
                    totalSpentWithCurrentPromotion =
                            totalSpentWithCurrentPromotion.add(item.getDisplayPriceTotal());
                } else {
                    totalSpentWithCurrentPromotion =
                            totalSpentWithCurrentPromotion.add(
                                    item.getDisplayPriceTotal().add(item.getTotalTax()));
                }
            }
        }
        return totalSpentWithCurrentPromotion;
    }

    /**
     * Queries by example using the id plus the location group id from shared preferences, which
     * falls back to 0 when unset. Returns null when no row matches.
     */
    public static String getSponsorName(long id, Context context) {
        // Obtengo la informacion del sponsor desde la base de datos local
        PromotionDao promotionDao = new PromotionDao(context);
        Promotion sample = new Promotion();
        sample.setId(id);
        sample.setLocationGroupId(
                context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                        .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));

        Promotion sponsor = promotionDao.findOneByExample(sample);

        if (sponsor != null) {
            return sponsor.getName();
        }
        return null;
    }

    /**
     * For percentage promotions, the rate (percentage over Constants.BIG_DECIMAL_HUNDRED) is
     * rounded half-up to two decimals before multiplying, and the product is rounded again to two
     * decimals. Any other amount type returns the fixed amount whatever baseAmount is.
     */
    public static BigDecimal calculateDiscount(SponsorLoadedFundsPromotion promotion, BigDecimal baseAmount) {
        if (promotion.getAmountType() == PromotionAmountType.PERCENTAGE) {
            return baseAmount
                    .multiply(
                            BigDecimal.valueOf(promotion.getPercentage())
                                    .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            return promotion.getAmount();
        }
    }

    /**
     * Only catalog IDs found both in the promotion and in the cart are enumerated. A promotion
     * matching nothing in the cart still yields one empty split with zero spend. That split
     * qualifies only when the minimum spend is zero or less, and it then gets the fixed amount or
     * a zero percentage discount.
     */
    private static PromotionApplication findBestApplicationForPromotion(
            SponsorLoadedFundsPromotion promotion,
            Map<Long, Integer> availableQuantities,
            Map<Long, BigDecimal> displayPrices,
            Map<Long, ShoppingCartItem> catalogIdsAndCartItems) {
        List<PromotionApplication> possibleCombinations = new ArrayList<>();

        // Get applicable catalog IDs that we have in our order
        List<Long> applicableCatalogIds = new ArrayList<>();
        for (Long catalogId : promotion.getProductCatalogIds()) {
            if (catalogIdsAndCartItems.containsKey(catalogId)) {
                applicableCatalogIds.add(catalogId);
            }
        }

        // Generate all possible quantity combinations for this promotion's items
        Map<Long, Integer> currentQuantities = new HashMap<>();
        generateQuantityCombinations(
                promotion, availableQuantities, displayPrices, currentQuantities, applicableCatalogIds, possibleCombinations, catalogIdsAndCartItems);

        // Find the combination with the highest discount that meets minimum spent
        PromotionApplication bestCombination = null;
        BigDecimal highestDiscount = BigDecimal.ZERO;

        for (PromotionApplication combination : possibleCombinations) {
            // Splits below the promotion's minimum spend are dropped before any discount
            // comparison.
            if (combination.getTotalSpent().compareTo(promotion.getMinimumSpentTotal()) >= 0) {
                // The strict greater-than keeps the first qualifying split among equal discounts.
                // Splits are generated with smaller quantities of earlier IDs first, so a tie goes
                // to the split using fewer of those units, which leaves more for later promotions.
                // A qualifying split with zero discount is still returned.
                if (bestCombination == null
                        || combination.getDiscountAmount().compareTo(highestDiscount) > 0) {
                    bestCombination = combination;
                    highestDiscount = bestCombination.getDiscountAmount();
                }
            }
        }
        return bestCombination;
    }

    /**
     * Depth-first enumeration: for the first remaining ID it tries every quantity from 0 to the
     * free count, recursing on the rest, and adds one PromotionApplication per full assignment.
     * Example: two IDs with 2 and 1 units free give 3 × 2 = 6 splits. The count grows as the
     * product of (free + 1) over all IDs, and recursion depth equals the number of IDs.
     */
    private static void generateQuantityCombinations(
            SponsorLoadedFundsPromotion promotion,
            Map<Long, Integer> availableQuantities,
            Map<Long, BigDecimal> displayPrices,
            Map<Long, Integer> currentQuantities,
            List<Long> remainingCatalogIds,
            List<PromotionApplication> results,
            Map<Long, ShoppingCartItem> catalogIdsAndCartItems) {

        // Base case: processed all catalog IDs
        if (remainingCatalogIds.isEmpty()) {
            // Calculate total spent and discount for this combination
            BigDecimal totalSpent =
                    calculateTotalSpent(
                            currentQuantities, displayPrices, promotion, catalogIdsAndCartItems);
            BigDecimal discount = calculateDiscount(promotion, totalSpent);

            // Create a promotion application
            PromotionApplication application = new PromotionApplication();
            application.setPromotion(promotion);
            // The shared working map keeps changing as the recursion continues, so each result
            // stores its own copy.
            application.setAppliedQuantities(new HashMap<>(currentQuantities));
            application.setTotalSpent(totalSpent);
            application.setDiscountAmount(discount);

            results.add(application);
            return;
        }

        // Get the next catalog ID to process
        Long catalogId = remainingCatalogIds.get(0);
        // This sublist is only read here. An ID missing from availableQuantities counts as 0 free,
        // so only the none-taken option is tried. A null or negative count tries no quantity, and
        // that branch adds no result. After the loop the ID is removed, so the working map holds
        // only IDs decided on the current path.
        List<Long> nextRemaining = remainingCatalogIds.subList(1, remainingCatalogIds.size());

        // Get available quantity
        Integer availableQuantity =
                availableQuantities.containsKey(catalogId)
                        ? availableQuantities.get(catalogId)
                        : Integer.valueOf(0);

        // Try each quantity of this catalog ID, none included, so the IDs after it are still tried
        if (availableQuantity != null && availableQuantity >= 0) {
            // Try different quantities from 0 to available
            for (int qty = 0; qty <= availableQuantity; qty++) {
                // Apply catalog Id quantities
                currentQuantities.put(catalogId, qty);

                // Recursively process the next catalog ID
                generateQuantityCombinations(
                        promotion,
                        availableQuantities,
                        displayPrices,
                        currentQuantities,
                        nextRemaining,
                        results, catalogIdsAndCartItems);
            }
        }

        // Rollback catalog Id quantity changes for next iteration
        currentQuantities.remove(catalogId);
    }

    /**
     * Prices one split. SUBTOTAL promotions take display price times quantity. Other types also
     * add a per-unit share of the cart item's total tax. In that case, an ID with no cart item or
     * a zero quantity adds nothing, not even its price.
     */
    private static BigDecimal calculateTotalSpent(
            Map<Long, Integer> quantities,
            Map<Long, BigDecimal> displayPrices,
            SponsorLoadedFundsPromotion promotion,
            Map<Long, ShoppingCartItem> catalogIdsAndCartItems) {
        BigDecimal totalSpent = BigDecimal.ZERO;

        for (Map.Entry<Long, Integer> entry : quantities.entrySet()) {
            // IDs with no display price contribute nothing to the total.
            BigDecimal subtotal = displayPrices.get(entry.getKey());
            if (subtotal != null) {
                BigDecimal qty = new BigDecimal(entry.getValue());
                if (promotion.getAppliesTo() == PromotionApplicationType.SUBTOTAL) {
                    totalSpent = totalSpent.add(subtotal.multiply(qty));
                } else {
                    ShoppingCartItem itemCart =
                            catalogIdsAndCartItems.get(entry.getKey());
                    if (itemCart != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                        // Per-unit tax keeps the scale of the item's total tax and rounds half-up.
                        // For example, 1.50 over 3 units gives 0.50, while 1.00 over 3 units gives
                        // 0.33, so three units then carry 0.99 in tax.
                        BigDecimal taxPerUnit = itemCart.
                                getTotalTax().
                                divide(BigDecimal.valueOf(itemCart.getQuantity()), RoundingMode.HALF_UP);
                        BigDecimal totalTax = taxPerUnit.multiply(qty);
                        totalSpent = totalSpent.add(subtotal.multiply(qty).add(totalTax));
                    }
                }
            }
        }
        return totalSpent;
    }
}
