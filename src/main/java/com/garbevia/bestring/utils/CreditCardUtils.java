package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToPay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Card number, expiry and service code checks, card lookups and surcharge arithmetic.
 */
public class CreditCardUtils {

	private static final String TAG = CreditCardUtils.class.getName();

	/**
	 * isNumberValid rejects exact matches of these numbers.
	 */
	private static final String[] TEST_CREDIT_CARDS_LIST = {"378282246310005", "371449635398431", "378734493671000",
			"6011111111111117", "6011000990139424", "5555555555554444", "5105105105105100", "4111111111111111", "4012888888881881", "4242424242424242"};


	/**
	 * Determines if the credit card number (Primary Account Number, "PAN") is valid: digits only,
	 * passes the Luhn check, has a known card type with a valid length and is not a test card.
	 */
	public static boolean isNumberValid(String ccNumber) {
		boolean isValid = false;
		// Spaces or dashes make the number invalid, so callers must strip separators first.
		if (ccNumber.matches("[0-9]+")) {

			CreditCardType creditCardType = getCreditCardType(ccNumber);
			isValid = checkLuhn(ccNumber)
					&& creditCardType != CreditCardType.UNKNOWN
					&& isLengthValid(ccNumber.length(), creditCardType)
					&& !isTestCreditCard(ccNumber);
		}
		return isValid;
	}

	public static CreditCardType getCreditCardType(String ccNumber) {
		CreditCardType creditCardType = CreditCardType.UNKNOWN;

		// There are no supported card types in existence less than 6 digits.  This also helps in substring issues.
		if (ccNumber != null && ccNumber.length() >= 6) {
			try {
				int digit1 = Integer.valueOf(ccNumber.substring(0, 1));
				int digit12 = Integer.valueOf(ccNumber.substring(0, 2));
				int digit123 = Integer.valueOf(ccNumber.substring(0, 3));
				int digit1234 = Integer.valueOf(ccNumber.substring(0, 4));
				int digit123456 = Integer.valueOf(ccNumber.substring(0, 6));
				switch (digit1) {
					case 2:
						// The six-digit prefix is compared as a number, so 222100 to 272099 covers
						// the whole 2-series range.
						if (digit123456 >= 222100 && digit123456 <= 272099) {
							creditCardType = CreditCardType.MASTER_CARD;
						}
						break;
					case 3:
						// Look at the first two digits for American Express
						if (digit12 == 34 || digit12 == 37) {
							creditCardType = CreditCardType.AMERICAN_EXPRESS;
						}
						break;
					case 4:
						creditCardType = CreditCardType.VISA;
						break;
					case 5:
						if (digit12 >= 50 && digit12 <= 55) {
							creditCardType = CreditCardType.MASTER_CARD;
						}
						break;
					case 6:
						if (digit12 == 65 || digit1234 == 6011 || (digit123 >= 644 && digit123 <= 649) || (digit123456 >= 622126 && digit123456 <= 622925)) {
							creditCardType = CreditCardType.DISCOVER;
						}
						break;
					default:
						creditCardType = CreditCardType.UNKNOWN;
						break;
				}

			} catch (Exception e) {
				Log.wtf(TAG, "Unable to getCreditCardType", e);
			}
		}
		return creditCardType;
	}

	/**
	 * The Luhn algorithm is based on the last digit of the credit card, which is called the check digit.
	 *
	 * Take the digits starting from the second-last digit from the right, and move leftwards,
	 * doubling each second digit.
	 *
	 * If doubling of a digit results in a two-digit number, add together the two digits to get a single digit number.
	 *
	 * Now, take the sum of the two-digits and add the check digit(rightmost), if the sum is a multiple of 10 then the card
	 * details are valid.
	 *
	 * @param ccNumber valid digits only
	 * @return true if the number passes the Luhn check
	 */
	static boolean checkLuhn(String ccNumber) {
		char[] chars = ccNumber.toCharArray();
		int[] digits = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// getNumericValue is only meaningful for digits. isNumberValid checks for digits
			// before calling this.
			digits[i] = Character.getNumericValue(chars[i]);
		}
		return checkLuhn(digits);
	}

	/** @see #checkLuhn(String) */
	private static boolean checkLuhn(final int[] digits) {
		int sum = 0;
		final int length = digits.length;
		for (int i = 0; i < length; i++) {

			// get digits in reverse order
			int digit = digits[length - i - 1];

			// every 2nd number multiply with 2
			if (i % 2 == 1) {
				digit *= 2;
			}
			// If doubling of a digit results in a two-digit number, add together the two digits to get a single digit number.
			if (digit > 9) {
				// Subtracting 9 equals adding the two digits: 16 becomes 7.
				digit -= 9;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/**
	 * Validate expiration date.
	 * @param cardExpiry expiry date in YYMM format
	 * @return the validation result
	 */
	public static CreditCardValidationResult isExpirationDateValid(String cardExpiry) {
		// YYMM: "2612" gives month "12" and year "26".
		if (cardExpiry != null && cardExpiry.length() == 4) {
			return isExpirationDateValid(cardExpiry.substring(2, 4), cardExpiry.substring(0, 2));
		} else {
			return CreditCardValidationResult.MALFORMED_EXPIRATION_DATE;
		}
	}

	/**
	 * Validate expiration date.
	 * @param strMonth card  Expiry Month mm
	 * @param strYear card Expiry Year YY
	 * @return the validation result
	 */
	public static CreditCardValidationResult isExpirationDateValid(String strMonth, String strYear) {

		try {
			// A null part makes Integer.valueOf throw NumberFormatException, which returns
			// MALFORMED_EXPIRATION_DATE.
			int month = Integer.valueOf(strMonth);
			int year = Integer.valueOf(strYear);

			if (!(month >= 1 && month <= 12)) {
				return CreditCardValidationResult.MALFORMED_EXPIRATION_DATE;
			}
			// Two-digit years are read as 20xx: 26 becomes 2026.
			if (year < 100) {
				year += 2000;
			}

			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			int currentMonth = cal.get(Calendar.MONTH) + 1; // 01-12, not 00-11
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);
			int endOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			// A card expiring this month is VALID only before the month's last day. On the last
			// day, and for any earlier month, it is EXPIRED.
			if (year > currentYear || (year == currentYear && (month > currentMonth || (month == currentMonth && currentDay < endOfMonth)))) {
				return CreditCardValidationResult.VALID;
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Unable to convert expiration date to int. Month: " + strMonth + " and Year:" + strYear, e);
			return CreditCardValidationResult.MALFORMED_EXPIRATION_DATE;
		}
		return CreditCardValidationResult.EXPIRED;
	}

	/**
	 * Validates the three digit magnetic stripe service code.
	 *
	 * First digit: interchange (0, 3, 4, 8 invalid, 9 test card)
	 * Second digit: authorization processing (0 normal, 2 and 4 online only, others invalid)
	 * Third digit: allowed services and PIN requirements
	 *
	 * @param serviceCode the service code
	 * @return the validation result
	 */
	public static CreditCardValidationResult validateServiceCode(final String serviceCode) {
		// Exactly three digits are required. Checks run first, second, then third digit, and the
		// first non-passing result is returned.
		if (serviceCode.matches("[0-9]{3}")) {
			String first = serviceCode.substring(0, 1);
			String second = serviceCode.substring(1, 2);
			String third = serviceCode.substring(2, 3);

			// First digits 1, 5 and 7 also reach the second-digit check.
			switch (first) {
				case "2":
				case "6":
					break;
				case "0":
				case "3":
				case "4":
				case "8":
					return CreditCardValidationResult.INVALID_CARD;
				case "9":
					return CreditCardValidationResult.TEST_CARD;
			}

			switch (second) {
				case "2":
				case "4":
					return CreditCardValidationResult.ONLINE_ONLY_CARD;

				case "0":
					break;
				case "1":
				case "3":
				case "5":
				case "6":
				case "7":
				case "8":
				case "9":
				// Any second digit other than 0, 2 or 4 is invalid.
				default:
					return CreditCardValidationResult.INVALID_CARD;
			}

			// Third digit is the allowed services / PIN requirement
			switch (third) {
				case "0":
				case "5":
					return CreditCardValidationResult.PIN_REQUIRED;
				case "3":
					return CreditCardValidationResult.ATM_CARD;
				case "4":
					return CreditCardValidationResult.CASH_ONLY_CARD;
				case "8":
				case "9":
					return CreditCardValidationResult.INVALID_CARD;
				default:
					break;
			}
			// Third digits 1, 2, 6 and 7 are accepted.
			return CreditCardValidationResult.VALID;
		}
		return CreditCardValidationResult.MALFORMED_SERVICE_CODE;
	}

	/**
	 * Validates the card type, expiration date and service code of swiped card data.
	 */
	public static CreditCardValidationResult validateWalkerC2XData(EmvSwipeData emvSwipeData) {
		// The type is read from the first six characters, so the masked PAN must leave them
		// unmasked; otherwise the result is UNKNOWN_TYPE.
		CreditCardType creditCardType = CreditCardUtils.getCreditCardType(emvSwipeData.getMaskedPAN());
		if (creditCardType == CreditCardType.UNKNOWN) {
			return CreditCardValidationResult.UNKNOWN_TYPE;
		}


		CreditCardValidationResult result = CreditCardUtils.isExpirationDateValid(emvSwipeData.getExpiryDate());
		if (result != CreditCardValidationResult.VALID) {
			return result;
		}

		result = CreditCardUtils.validateServiceCode(emvSwipeData.getServiceCode());
		if (result != CreditCardValidationResult.VALID) {
			return result;
		}
		return CreditCardValidationResult.VALID;
	}

	/**
	 * Masks all but the last four characters of the given string with X
	 * @param unmaskedString the card number
	 * @return the masked card number
	 */
	public static String maskCreditCardNumber(String unmaskedString) {

		String cardNumber = "";
		// For "4111111111111111" this gives "XXXXXXXXXXXX1111". A length of exactly 4 adds no X; a
		// shorter input makes substring throw.
		for(int i=0; i < unmaskedString.length()-4; i++) {
			cardNumber += "X";
		}
		cardNumber +=  unmaskedString.substring(unmaskedString.length() - 4, unmaskedString.length());
		return cardNumber;
	}



	/**
	 * @param ccNumberLength
	 * @param creditCardType
	 * @return true if valid length, false otherwise
	 */
	static boolean isLengthValid(int ccNumberLength, CreditCardType creditCardType) {
		switch (creditCardType) {
			case MASTER_CARD:
				return ccNumberLength == 16;

			case VISA:
				return ccNumberLength == 16 || ccNumberLength == 13;

			case AMERICAN_EXPRESS:
				return ccNumberLength == 15;

			case DISCOVER:
				return ccNumberLength == 16 || ccNumberLength == 19;

			case UNKNOWN:
			default:
				return false;
		}
	}

	static boolean isTestCreditCard(String ccNumber){
		return Arrays.asList(TEST_CREDIT_CARDS_LIST).contains(ccNumber);
	}

	/**
	 * Find the corresponding credit card from swiped card data.
	 * @param context the context used for the DAO
	 * @param locationGroupId
	 * @param emvSwipeData
	 * @return the matching credit card
	 */
	public static CreditCard findCreditCard(Context context, long locationGroupId, EmvSwipeData emvSwipeData) {
		CreditCard creditCard = new CreditCard();
		creditCard.setLocationGroupId(locationGroupId);
		// The masked PAN must be at least six characters long for both substrings.
		creditCard.setLastFour(emvSwipeData.getMaskedPAN().substring(emvSwipeData.getMaskedPAN().length() - 4, emvSwipeData.getMaskedPAN().length()));
		creditCard.setFirstSix(emvSwipeData.getMaskedPAN().substring(0, 6));
		creditCard.setExpiryMonth(emvSwipeData.getExpiryMonth());
		creditCard.setExpiryYear(emvSwipeData.getExpiryYear());
		return new CreditCardDao(context).findOneByExample(creditCard);
	}

	/**
	 * Find the corresponding credit card from card info with an encrypted expiry date.
	 * @param context the context used for the key resources and the DAO
	 * @param locationGroupId
	 * @param creditCardInfo
	 * @return the matching credit card
	 */
	public static CreditCard findCreditCard(Context context, long locationGroupId, CreditCardInfo creditCardInfo) {
		CreditCard creditCard = new CreditCard();
		creditCard.setLocationGroupId(locationGroupId);
		creditCard.setLastFour(creditCardInfo.getLastFour());
		creditCard.setFirstSix(creditCardInfo.getFirstSix());
		try {
			// If decryption fails, the lookup still runs, but the example lacks whichever expiry
			// fields were not set.
			Crypter keyczar = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
			creditCard.setExpiryMonth(keyczar.decrypt(creditCardInfo.getEncryptedExpirationMonth()));
			creditCard.setExpiryYear(keyczar.decrypt(creditCardInfo.getEncryptedExpirationYear()));
		} catch (KeyczarException e) {
			Log.wtf(TAG, "Unable to decrypt expiry date", e);
		}
		return new CreditCardDao(context).findOneByExample(creditCard);
	}


	/**
	 * Calculates the surcharge and updates the credit card payment's surcharge amount as well as the payment total
	 * @param creditCardPayment
	 */
	public static void calculateSurcharge(OrderPayment creditCardPayment) {
		// A zero or negative percentage leaves the payment unchanged.
		if (creditCardPayment.getSurchargePercentage() > 0) {

			BigDecimal surchargePercentage = BigDecimal.valueOf(creditCardPayment.getSurchargePercentage());

			BigDecimal amountBeforeSurcharge = creditCardPayment.getTotalBeforeSurcharge();
			// The percentage is in percent, not a fraction: 12.50 × 3.5 / 100 = 0.4375, which
			// rounds to 0.44 and gives an amount of 12.94.
			BigDecimal surchargeAmount = amountBeforeSurcharge.multiply(surchargePercentage).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
			BigDecimal amountAfterSurcharge = amountBeforeSurcharge.add(surchargeAmount).setScale(2, BigDecimal.ROUND_HALF_UP);

			creditCardPayment.setSurchargeAmount(surchargeAmount);
			creditCardPayment.setAmount(amountAfterSurcharge);
		}
	}

	/**
	 * Adjust the surcharge total amount as well as the grand total
	 * @param order
	 */
	public static void adjustSurchargeTotal(Order order) {
		// Every payment's surcharge must be non-null, since BigDecimal.add(null) throws. An empty
		// list gives 0.00.
		BigDecimal surchargeTotal = BigDecimal.ZERO;

		for(OrderPayment payment : order.getPayments()) {
			surchargeTotal = surchargeTotal.add(payment.getSurchargeAmount());
		}
		surchargeTotal =  surchargeTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
		order.setSurchargeTotal(surchargeTotal);
		// The order total includes custom fees. The first CloudTabToPay overload does not add
		// them.
		BigDecimal grandTotal = surchargeTotal.add(order.getGrandTotalBeforeVariableCharges()).add(order.getCustomFeeTotal()).add(order.getTip()).setScale(2, BigDecimal.ROUND_HALF_UP);
		order.setGrandTotal(grandTotal);
	}

	/**
	 * Adjust the surcharge total amount as well as the grand total
	 * @param cloudTabToPay
	 */
	public static void adjustSurchargeTotal(CloudTabToPay cloudTabToPay) {
		BigDecimal surchargeTotal = BigDecimal.ZERO;
		for(OrderPayment payment : cloudTabToPay.getPayments()) {
			surchargeTotal = surchargeTotal.add(payment.getSurchargeAmount());
		}
		surchargeTotal =  surchargeTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
		cloudTabToPay.setSurchargeTotal(surchargeTotal);
		// Custom fees are left out here; adjustSurchargeTotalAndGrandTotalWithCustomFees adds
		// them.
		BigDecimal grandTotal = surchargeTotal.add(cloudTabToPay.getGrandTotalBeforeVariableCharges()).add(cloudTabToPay.getTip()).setScale(2, BigDecimal.ROUND_HALF_UP);
		cloudTabToPay.setGrandTotal(grandTotal);
	}

	public static void adjustSurchargeTotalAndGrandTotalWithCustomFees(CloudTabToPay cloudTabToPay) {
		BigDecimal surchargeTotal = BigDecimal.ZERO;
		for(OrderPayment payment : cloudTabToPay.getPayments()) {
			surchargeTotal = surchargeTotal.add(payment.getSurchargeAmount());
		}
		surchargeTotal =  surchargeTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
		cloudTabToPay.setSurchargeTotal(surchargeTotal);
		// A null custom fee total counts as zero. The tip and pre-charge total must be non-null.
		BigDecimal grandTotal = surchargeTotal
				.add(cloudTabToPay.getGrandTotalBeforeVariableCharges())
				.add(cloudTabToPay.getTip())
				.add(cloudTabToPay.getCustomFeeTotal() != null ? cloudTabToPay.getCustomFeeTotal() : BigDecimal.valueOf(0))
				.setScale(2, BigDecimal.ROUND_HALF_UP);
		cloudTabToPay.setGrandTotal(grandTotal);
	}

}
