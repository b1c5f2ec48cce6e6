/*
 * Shows a count stored in thousandths as a locale-formatted decimal. Both overloads divide by 1000
 * to three places with HALF_UP, drop trailing zeros, and print exactly the fraction digits that
 * remain, with digit grouping.
 */
package io.github.lorsator.p02multicounter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DecimalFormatter {
    public static String decimalFormatText(long number) {
            BigDecimal num1000 = BigDecimal.valueOf(number);
            BigDecimal num2 = BigDecimal.valueOf(1000);

            // For example, 12345 gives 12.345, 1500 gives 1.5, and 2000 gives 2 with scale 0.
            // 2000000 strips to 2E+3 with a negative scale, which also takes the whole-number
            // branch and prints "2,000".
            BigDecimal result = num1000.divide(num2,3, RoundingMode.HALF_UP).stripTrailingZeros();

            NumberFormat decimalFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
            if (result.scale() > 0){
                decimalFormat.setMinimumFractionDigits(0); // 桁を最低桁に合わせて小数点以下の桁数を設定
                decimalFormat.setMaximumFractionDigits(result.scale()); // 桁を最低桁に合わせて小数点以下の桁数を設定
            } else {
                decimalFormat = new DecimalFormat("#,##0"); // 小数点以下の桁数をゼロに設定
            }
            return decimalFormat.format(result);
    }

    public static String decimalFormatText(String number) {
            try {
                BigDecimal num1000 = new BigDecimal(number);
                BigDecimal num2 = BigDecimal.valueOf(1000);

                // Input with more than three fraction digits is rounded: "1234.5678" becomes
                // 1.235.
                BigDecimal result = num1000.divide(num2, 3, RoundingMode.HALF_UP).stripTrailingZeros();

                NumberFormat decimalFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
                if (result.scale() > 0) {
                    decimalFormat.setMinimumFractionDigits(0); // 桁を最低桁に合わせて小数点以下の桁数を設定
                    decimalFormat.setMaximumFractionDigits(result.scale()); // 桁を最低桁に合わせて小数点以下の桁数を設定
                } else {
                    decimalFormat = new DecimalFormat("#,##0"); // 小数点以下の桁数をゼロに設定
                }
                return decimalFormat.format(result);
            } catch (NumberFormatException e) {
                System.err.println("Invalid number format: " + number);
                return "Invalid Input"; // エラー発生時に文字列を返す
            }
    }
}
