/*
 * Turns amounts into display strings. format writes the sign, then the currency symbol, then the
 * absolute value formatted by formatNoCurrency. formatNoCurrency rounds half up to two decimals
 * and always uses US separators, whatever the device locale.
 */
package com.garbevia.bestring.utils;

import com.garbevia.bestring.enums.MenuCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts for display: two decimals with grouping, led by the menu currency's symbol, e.g.
 * 1234.5 in USD gives "$1,234.50" and -2 gives "-$2.00".
 */
public class DisplayPriceFormatter {

    public static String format(BigDecimal amount, MenuCurrency currency) {
        // Formatting the absolute value keeps the minus before the symbol: -1234.567 becomes
        // 1,234.57 and then "-$1,234.57".
        String number = formatNoCurrency(amount.abs());
        return (amount.signum() < 0 ? "-" : "") + getSymbol(currency) + number;
    }

    public static String format(double amount, MenuCurrency currency) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 stays
        // exactly 0.1 and is not expanded from binary.
        return format(BigDecimal.valueOf(amount), currency);
    }

    public static String formatNoCurrency(BigDecimal amount) {
        // US symbols give comma grouping and a dot for decimals; the pattern always keeps a digit
        // before the point, so 0.5 gives 0.50.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return decimalFormat.format(amount.setScale(2, RoundingMode.HALF_UP));
    }

    private static String getSymbol(MenuCurrency currency) {
        // A null currency, like any currency other than EUR or GBP, shows the dollar sign.
        if (currency == null) {
            return "$";
        }
        switch (currency) {
            case EUR:
                return "\u20AC";
            case GBP:
                return "\u00A3";
            default:
                return "$";
        }
    }
}
