package com.ralrorix.an.app.utils;

import java.text.DecimalFormat;

public class StringUtils extends com.bellenor.liban.utils.StringUtils {
    /**
     * Returns "---" for negative infinity. Otherwise it drops decimals until integer digits plus
     * decimals fit maxLength, but never below minDecimalCount, so the result can still be
     * longer.
     */
    public static String formatDouble(double value, int minDecimalCount, int maxDecimalCount, int maxLength) {
        if (value == Double.NEGATIVE_INFINITY) {
            return "---";
        }
        else {
            int decimalCount = maxDecimalCount;
            int length = 0;

            // Counts integer digits. Zero, fractions and negatives give 0, which is raised to 1.
            // For example, 123.456 with min 1, max 4 and limit 6 gives 3 digits and 3 decimals, so
            // "123.456".
            int tmp = (int) value;
            while (tmp > 0) {
                length++;
                tmp /= 10;
            }
            length = Math.max(1, length);

            while (length + decimalCount > maxLength && decimalCount > minDecimalCount) {
                decimalCount--;
            }

            StringBuilder pattern = new StringBuilder("0");
            if (decimalCount > 0) {
                pattern.append('.');
            }
            for (int i = 0; i < decimalCount; i++) {
                pattern.append('0');
            }

            DecimalFormat df = new DecimalFormat(pattern.toString());
            return df.format(value);
        }
    }
}
