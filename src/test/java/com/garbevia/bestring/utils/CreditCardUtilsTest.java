/*
 * Checks CreditCardUtils against fixed tables, joining each input's result into one string that is
 * compared whole, so a failure shows every case at once. Expiry cases are built relative to
 * today's date. The surcharge test passes payments from calculateSurcharge into
 * adjustSurchargeTotal.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CreditCardUtilsTest {

    @Test
    public void cardTypeFollowsTheIssuerPrefixes() {
        // By prefix, 2221 and 2720 bound the Mastercard 2-series and 2721 falls outside it; 51 is
        // Mastercard but 56 is not. 34 and 37 are American Express while 36 is unknown, and 4 is
        // Visa. 6011, 644 and 622126 are Discover but 622926 is not. The 5-digit 40000 and null
        // are UNKNOWN.
        String[] numbers = {"2221000000000009", "2720990000000000", "2721000000000000", "5100000000000008", "5600000000000000",
                "340000000000009", "370000000000000", "360000000000000", "4000000000000002", "6011000000000004",
                "6440000000000000", "6221260000000000", "6229260000000000", "40000", null};
        String expected = "MASTER_CARD MASTER_CARD UNKNOWN MASTER_CARD UNKNOWN AMERICAN_EXPRESS AMERICAN_EXPRESS UNKNOWN VISA "
                + "DISCOVER DISCOVER DISCOVER UNKNOWN UNKNOWN UNKNOWN";
        StringBuilder actual = new StringBuilder();
        for (String number : numbers) {
            CreditCardType type = CreditCardUtils.getCreditCardType(number);
            actual.append(actual.length() > 0 ? " " : "").append(type);
        }
        assertEquals(expected, actual.toString());
    }

    @Test
    public void numberMustBeDigitsLuhnOfAKnownTypeAndLengthAndNoTestCard() {
        // The accepted numbers all pass Luhn (4000000000000002 sums 8+2=10) and cover 13-digit
        // Visa, 15-digit Amex and 19-digit Discover. Among the rejected ones, 4242424242424241
        // sums to 79 and fails Luhn. 4111111111111111 sums to 30 and passes Luhn, so it fails only
        // as a test card. 3400000000000000 passes Luhn but has 16 digits on an Amex prefix.
        // 9000000000000001 passes Luhn but has no known type.
        String[] numbers = {"4000000000000002", "4000000000006", "340000000000009", "2221000000000009", "6500000000000000003",
                "4000-0000-0000-0002", "4242424242424241", "4111111111111111", "3400000000000000", "9000000000000001"};
        StringBuilder actual = new StringBuilder();
        for (String number : numbers) {
            actual.append(CreditCardUtils.isNumberValid(number) ? 'Y' : 'n');
        }
        assertEquals("YYYYYnnnnn", actual.toString());
    }

    /**
     * Builds a YYMM expiry that is monthsFromNow months away, starting from the first of the
     * current month; 12 gives this same month next year.
     */
    private static String yymm(int monthsFromNow) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, monthsFromNow);
        return String.format(Locale.US, "%02d%02d", date.get(Calendar.YEAR) % 100, date.get(Calendar.MONTH) + 1);
    }

    @Test
    public void expiryIsValidUntilTheLastDayOfItsMonth() {
        Calendar now = Calendar.getInstance();
        boolean lastDay = now.get(Calendar.DAY_OF_MONTH) == now.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(CreditCardValidationResult.VALID, CreditCardUtils.isExpirationDateValid(yymm(12)));
        assertEquals(CreditCardValidationResult.EXPIRED, CreditCardUtils.isExpirationDateValid(yymm(-1)));
        // The current month is expected VALID on every day but its last, when EXPIRED is expected,
        // so this assertion depends on the day the test runs.
        assertEquals(lastDay ? CreditCardValidationResult.EXPIRED : CreditCardValidationResult.VALID,
                CreditCardUtils.isExpirationDateValid(yymm(0)));
        for (String malformed : Arrays.asList("9913", "9900", "99a1", "991", null)) {
            assertEquals(CreditCardValidationResult.MALFORMED_EXPIRATION_DATE, CreditCardUtils.isExpirationDateValid(malformed));
        }
    }

    @Test
    public void serviceCodeDigitsAreCheckedFirstToLast() {
        // Digits decide in order. The first: 2 or 1 is valid, 0 invalid, 9 a test card. The
        // second: 2 or 4 is online only, 1 invalid. The third: 0 or 5 needs a PIN, 3 is ATM, 4
        // cash only, 8 invalid. A two-digit or non-numeric code is malformed.
        String[] codes = {"201", "101", "001", "901", "221", "241", "211", "200", "205", "203", "204", "208", "20", "2a1"};
        String expected = "VALID VALID INVALID_CARD TEST_CARD ONLINE_ONLY_CARD ONLINE_ONLY_CARD INVALID_CARD PIN_REQUIRED "
                + "PIN_REQUIRED ATM_CARD CASH_ONLY_CARD INVALID_CARD MALFORMED_SERVICE_CODE MALFORMED_SERVICE_CODE";
        StringBuilder actual = new StringBuilder();
        for (String code : codes) {
            actual.append(actual.length() > 0 ? " " : "").append(CreditCardUtils.validateServiceCode(code));
        }
        assertEquals(expected, actual.toString());
    }

    private static OrderPayment cardPayment(String amountBeforeTip, String tip, double surchargePercentage) {
        OrderPayment payment = new OrderPayment();
        payment.setAmountBeforeTip(new BigDecimal(amountBeforeTip));
        payment.setTip(new BigDecimal(tip));
        payment.setAmount(new BigDecimal(amountBeforeTip).add(new BigDecimal(tip)));
        payment.setSurchargeAmount(BigDecimal.ZERO);
        payment.setSurchargePercentage(surchargePercentage);
        CreditCardUtils.calculateSurcharge(payment);
        return payment;
    }

    @Test
    public void surchargeIsAPercentOfAmountAndTipAndJoinsTheGrandTotal() {
        // 3.5% of 10.50 + 2.00 = 12.50 is 0.4375, expected as 0.44, which lifts the amount to
        // 12.94; a zero percentage leaves 5.00 unchanged.
        OrderPayment surcharged = cardPayment("10.50", "2.00", 3.5);
        OrderPayment plain = cardPayment("5.00", "0.00", 0);
        assertEquals(new BigDecimal("0.44"), surcharged.getSurchargeAmount());
        assertEquals(new BigDecimal("12.94"), surcharged.getAmount());
        assertEquals(new BigDecimal("5.00"), plain.getAmount());

        Order order = new Order();
        order.setPayments(new ArrayList<>(Arrays.asList(surcharged, plain)));
        order.setGrandTotalBeforeVariableCharges(new BigDecimal("15.50"));
        order.setCustomFeeTotal(new BigDecimal("0.75"));
        order.setTip(new BigDecimal("2.00"));
        CreditCardUtils.adjustSurchargeTotal(order);
        // 15.50 before variable charges + 0.75 custom fees + 2.00 tip + 0.44 surcharge = 18.69;
        // the plain payment adds nothing.
        assertEquals(new BigDecimal("18.69"), order.getGrandTotal());
    }
}
