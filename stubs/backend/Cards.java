// Stands in for the app's back end (see BackendServer): the card processor's answer.
//
// Approve/decline rule of the stand-in: a card whose number ends in 0002 (the test card
// 4000 0000 0000 0002, or any card with those last four digits) is DECLINED, as is a card on the
// declined card list of the older screens' table; every other card is APPROVED. A cashless
// wristband (open loop, patron or sponsor funds) is declined when its cashless tag is DISABLED;
// patron and sponsor funds and item tokens are declined where the tag's balances (closedLoop in
// the seed) don't cover them, and an approved order takes what it used off those balances.
// Cash, coupons and the other tenders are always taken.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.keyczar.Crypter;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;

final class Cards {
    static final String DECLINED_LAST_FOUR = "0002";
    /**
     * The issuer's answer passed back to the card reader for an approved chip card: the EMV tag
     * 8A (authorisation response code) with "00", as Base64 of 8A 02 30 30.
     */
    static final String EMV_APPROVED_RESPONSE = "igIwMA==";
    static final String DECLINED_MESSAGE = "Card declined by the issuer";

    private Cards() {
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    static String lastFour(String number) {
        String digits = digits(number);
        return digits.length() >= 4 ? digits.substring(digits.length() - 4) : null;
    }

    static String firstSix(String number) {
        String digits = digits(number);
        return digits.length() >= 10 ? digits.substring(0, 6) : null;
    }

    static boolean declinedNumber(String number) {
        return DECLINED_LAST_FOUR.equals(lastFour(number));
    }

    /**
     * The card number of a payment as far as the tablet sends it (last four at least), or null
     * for a payment without a card.
     */
    static String cardNumber(JsonObject payment, Crypter crypter) {
        JsonObject creditCardInfo = Json.obj(payment, "creditCardInfo");
        if (creditCardInfo != null) {
            String lastFour = Json.str(creditCardInfo, "lastFour");
            if (lastFour != null) {
                String firstSix = Json.str(creditCardInfo, "firstSix");
                return (firstSix != null ? firstSix : "") + "XXXXXX" + lastFour;
            }
            String number = decrypt(crypter, Json.str(creditCardInfo, "number"));
            if (number != null) {
                return number;
            }
        }
        JsonObject emvData = Json.obj(payment, "emvData");
        if (emvData != null && Json.str(emvData, "maskedPAN") != null) {
            return Json.str(emvData, "maskedPAN");
        }
        JsonObject swipe = Json.obj(payment, "emvSwipeData");
        if (swipe != null) {
            if (Json.str(swipe, "maskedPAN") != null) {
                return Json.str(swipe, "maskedPAN");
            }
            return Json.str(swipe, "PAN");
        }
        return null;
    }

    private static String wristbandUid(JsonObject payment) {
        for (String name : new String[]{"openLoopInformation", "patronLoadedFundsInformation", "sponsorLoadedFundsInformation"}) {
            JsonObject information = Json.obj(payment, name);
            if (information != null && Json.str(information, "uid") != null) {
                return Json.str(information, "uid");
            }
        }
        return null;
    }

    /**
     * Null when the payment is taken, else why it is declined.
     */
    static String decide(JsonObject payment, BackendState state, Crypter crypter) {
        String number = cardNumber(payment, crypter);
        if (number != null && declinedNumber(number)) {
            return DECLINED_MESSAGE;
        }
        String uid = wristbandUid(payment);
        if (uid != null) {
            JsonObject tag = state.cashlessTagByUid(uid);
            if (tag != null && "DISABLED".equals(Json.str(tag, "status"))) {
                return "Wristband " + uid + " is disabled";
            }
            JsonObject funds = funds(payment, tag);
            if (funds != null && money(funds, "balance").compareTo(money(payment, "amount")) < 0) {
                return "Wristband " + uid + " holds " + money(funds, "balance") + ", less than the payment";
            }
        }
        return null;
    }

    /**
     * Takes an approved payment off the wristband balance it draws on.
     */
    static void charge(JsonObject payment, BackendState state) {
        JsonObject tag = state.cashlessTagByUid(wristbandUid(payment));
        JsonObject funds = funds(payment, tag);
        if (funds != null && tag != null) {
            funds.addProperty("balance", money(funds, "balance").subtract(money(payment, "amount")));
            tag.addProperty("lastUpdate", BackendState.nowStamp());
        }
    }

    /**
     * The record on the wristband whose balance a patron or sponsor loaded funds payment draws on
     * (an empty one, balance 0, when the tag holds none), or null for a payment that draws on no
     * balance of the tag: a card, open loop, or an on-usage promotion its sponsor pays.
     */
    private static JsonObject funds(JsonObject payment, JsonObject tag) {
        JsonObject closedLoop = Json.obj(tag, "closedLoop");
        if (Json.obj(payment, "patronLoadedFundsInformation") != null) {
            JsonObject funds = Json.obj(closedLoop, "patronLoadedFunds");
            return funds != null ? funds : new JsonObject();
        }
        JsonObject sponsor = Json.obj(payment, "sponsorLoadedFundsInformation");
        if (sponsor == null || Json.bool(sponsor, "onUsageTriggered")) {
            return null;
        }
        for (JsonElement funds : Json.arr(closedLoop, "sponsorLoadedFunds")) {
            if (Json.lng(funds.getAsJsonObject(), "id", -1) == Json.lng(sponsor, "sponsorLoadedFundsId", 0)) {
                return funds.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /**
     * Null when the wristbands hold the item tokens the order's token-discounted items take (a
     * token a unit), else why not; with redeem (the order approved), the tokens are taken off.
     */
    static String tokens(JsonObject order, BackendState state, boolean redeem) {
        Map<JsonObject, Integer> taken = new IdentityHashMap<>();
        for (JsonElement item : Json.arr(order, "items")) {
            int quantity = Json.integer(item.getAsJsonObject(), "quantity", 0);
            for (JsonElement element : Json.arr(item.getAsJsonObject(), "discounts")) {
                JsonObject discount = element.getAsJsonObject();
                if (!"TOKEN_DISCOUNTED".equals(Json.str(discount, "type"))) {
                    continue;
                }
                JsonObject tag = new JsonObject();
                for (JsonObject candidate : state.cashlessTags) {
                    if (Json.lng(candidate, "id", -1) == Json.lng(discount, "appliedWristbandId", 0)) {
                        tag = candidate;
                    }
                }
                JsonObject token = new JsonObject();
                for (JsonElement candidate : Json.arr(Json.obj(tag, "closedLoop"), "itemTokens")) {
                    if (Json.lng(candidate.getAsJsonObject(), "id", -1) == Json.lng(discount, "appliedCashlessTagPromotionId", 0)) {
                        token = candidate.getAsJsonObject();
                    }
                }
                if (redeem) {
                    token.addProperty("quantity", Json.integer(token, "quantity", 0) - quantity);
                    tag.addProperty("lastUpdate", BackendState.nowStamp());
                } else if (taken.merge(token, quantity, Integer::sum) > Json.integer(token, "quantity", 0)) {
                    return "Wristband " + Json.str(tag, "uid") + " holds too few item tokens";
                }
            }
        }
        return null;
    }

    private static BigDecimal money(JsonObject object, String name) {
        String value = Json.str(object, name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * True for a payment read from a chip or a tap, whose reader waits for the issuer's answer.
     */
    static boolean isEmv(JsonObject payment) {
        return Json.obj(payment, "emvData") != null;
    }

    /**
     * The declined card as the CreditCard model carries it (status DECLINED), or null when the
     * payment has no card.
     */
    static JsonObject declinedCard(JsonObject payment, long locationGroupId, Crypter crypter) {
        String number = cardNumber(payment, crypter);
        if (number == null) {
            return null;
        }
        JsonObject card = new JsonObject();
        card.addProperty("locationGroupId", locationGroupId);
        JsonObject creditCardInfo = Json.obj(payment, "creditCardInfo");
        JsonObject emvData = Json.obj(payment, "emvData");
        JsonObject swipe = Json.obj(payment, "emvSwipeData");
        String firstSix = creditCardInfo != null && Json.str(creditCardInfo, "firstSix") != null
                ? Json.str(creditCardInfo, "firstSix") : firstSix(number);
        if (firstSix != null) {
            card.addProperty("firstSix", firstSix);
        }
        card.addProperty("lastFour", lastFour(number));
        String month = null;
        String year = null;
        String type = null;
        if (creditCardInfo != null) {
            month = decrypt(crypter, Json.str(creditCardInfo, "encryptedExpirationMonth"));
            year = decrypt(crypter, Json.str(creditCardInfo, "encryptedExpirationYear"));
            type = Json.str(creditCardInfo, "type");
        } else if (emvData != null) {
            month = Json.str(emvData, "expirationMonth");
            year = Json.str(emvData, "expirationYear");
            type = Json.str(emvData, "type");
        } else if (swipe != null) {
            String expiry = Json.str(swipe, "expiryDate");
            if (expiry != null && expiry.length() == 4) {
                year = expiry.substring(0, 2);
                month = expiry.substring(2);
            }
            type = Json.str(swipe, "type");
        }
        if (month != null) {
            card.addProperty("expiryMonth", month);
        }
        if (year != null) {
            card.addProperty("expiryYear", year);
        }
        if (Json.str(payment, "email") != null) {
            card.addProperty("email", Json.str(payment, "email"));
        }
        card.addProperty("status", "DECLINED");
        if (type != null) {
            card.addProperty("type", type);
        }
        return card;
    }

    private static String decrypt(Crypter crypter, String ciphertext) {
        if (ciphertext == null || crypter == null) {
            return null;
        }
        try {
            return crypter.decrypt(ciphertext);
        } catch (Exception e) {
            return null;
        }
    }
}
