// Stands in for the app's back end (see BackendServer): the card processor's answer.
//
// Approve/decline rule of the stand-in: a card whose number ends in 0002 (the test card
// 4000 0000 0000 0002, or any card with those last four digits) is DECLINED, as is a card on the
// declined card list of the older screens' table; every other card is APPROVED. A cashless
// wristband (open loop, patron or sponsor funds) is declined when its cashless tag is DISABLED.
// Cash, coupons and the other tenders are always taken.
package backend;

import com.google.gson.JsonObject;

import org.keyczar.Crypter;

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
        }
        return null;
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
