package com.garbevia.bestring.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.enums.CoinRoundingMode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MathUtils {

    /**
     * Example: 1.23 with increment 0.05 has remainder 0.03. ROUND_UP adds 0.02 to give 1.25; the
     * other mode subtracts 0.03 to give 1.20. Only a positive remainder adjusts. A zero increment
     * throws ArithmeticException.
     */
    public static BigDecimal getCoinRoundedAmount(BigDecimal amount, BigDecimal roundingIncrement, CoinRoundingMode roundingMode) {
        BigDecimal remainder = amount.remainder(roundingIncrement);
        if (remainder.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal adjust;
            if (roundingMode == CoinRoundingMode.ROUND_UP) {
                adjust = roundingIncrement.subtract(remainder);
                adjust = adjust.setScale(2, RoundingMode.HALF_UP);
            } else {
                adjust = BigDecimal.ZERO.subtract(remainder);
                adjust = adjust.setScale(2, RoundingMode.HALF_UP);
            }
            amount = amount.add(adjust);
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    public static void increaseErrorCount(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Counts from 0 when the key is absent.
        int errorCount = sharedPrefs.getInt("com.garbevia.bestring.pref.ERROR_COUNT", 0);
        errorCount = errorCount + 1;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("com.garbevia.bestring.pref.ERROR_COUNT", errorCount);
        editor.apply();
    }

    public static BigDecimal ceilToDollar(BigDecimal amount) {
        // CEILING rounds toward positive infinity: 12.01 becomes 13, and -12.5 becomes -12.
        return amount.setScale(0, RoundingMode.CEILING);
    }

    /**
     * Distributes a total amount proportionally across weighted keys.
     * Works in whole cents so every output value is a BigDecimal with 2 decimal places.
     * Uses integer arithmetic to ensure the sum of all parts exactly equals the total.
     *
     * @param total   The total amount to distribute
     * @param weights Map of key to weight (proportional shares). Values need not sum to any target.
     * @return Map of key to allocated amount (2-decimal-place BigDecimals summing to rounded total)
     */
    public static <K> Map<K, BigDecimal> splitProportionally(BigDecimal total, Map<K, BigDecimal> weights) {
        Map<K, BigDecimal> result = new LinkedHashMap<>();
        // With a zero total or no weights, every key maps to an unscaled 0, not 0.00.
        if (total.signum() == 0 || weights.isEmpty()) {
            for (K key : weights.keySet()) {
                result.put(key, BigDecimal.ZERO);
            }
            return result;
        }

        BigDecimal weightSum = BigDecimal.ZERO;
        for (BigDecimal w : weights.values()) {
            weightSum = weightSum.add(w);
        }
        if (weightSum.signum() == 0) {
            for (K key : weights.keySet()) {
                result.put(key, BigDecimal.ZERO);
            }
            return result;
        }

        // The total is rounded half-up to whole cents, so 10.005 becomes 1001 cents.
        int totalCents = total.multiply(Constants.BIG_DECIMAL_HUNDRED)
                .setScale(0, RoundingMode.HALF_UP).intValue();

        List<Map.Entry<K, BigDecimal>> entries = new ArrayList<>(weights.entrySet());
        int n = entries.size();
        int[] flooredCents = new int[n];
        BigDecimal[] remainders = new BigDecimal[n];

        // Each share in cents, split into its floored part and fractional remainder
        for (int i = 0; i < n; i++) {
            Map.Entry<K, BigDecimal> entry = entries.get(i);
            BigDecimal share = entry.getValue()
                    .divide(weightSum, 10, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(totalCents));

            flooredCents[i] = share.setScale(0, RoundingMode.FLOOR).intValue();
            remainders[i] = share.subtract(BigDecimal.valueOf(flooredCents[i]));
        }

        // Distribute remaining cents by largest remainder
        int floorSum = 0;
        for (int c : flooredCents) floorSum += c;
        // shortfall is the number of cents lost to flooring. The first shortfall indices in sorted
        // order each get one extra cent. Example: 1.00 across weights 1,1,1 gives 33.333 each,
        // floors of 33 and a shortfall of 1, so the result is 0.34, 0.33, 0.33.
        int shortfall = totalCents - floorSum;

        Integer[] indices = new Integer[n];
        for (int i = 0; i < n; i++) indices[i] = i;
        // Largest remainder first, then larger weight. Arrays.sort on objects is stable, so any
        // remaining tie keeps map order.
        Arrays.sort(indices, (a, b) -> {
            int cmp = remainders[b].compareTo(remainders[a]);
            if (cmp != 0) return cmp;
            return entries.get(b).getValue().compareTo(entries.get(a).getValue());
        });

        for (int i = 0; i < n; i++) {
            int idx = indices[i];
            int cents = flooredCents[idx] + (i < shortfall ? 1 : 0);
            // Result insertion order follows the sorted order, not the order of the weights map.
            result.put(entries.get(idx).getKey(), BigDecimal.valueOf(cents, 2));
        }

        return result;
    }
}
