/*
 * Holds shared numeric constants; BIG_DECIMAL_HUNDRED is 100 as a BigDecimal.
 */
package com.garbevia.bestring.utils;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal BIG_DECIMAL_HUNDRED = new BigDecimal(100);
}
