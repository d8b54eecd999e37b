package com.valtetro.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class Money {

   private final static int DECIMALS = 2;
   /**
    * HALF_EVEN rounds ties to the even digit, so 2.345 becomes 2.34 and 2.355 becomes 2.36 at two
    * decimals.
    */
   private final static int ROUNDING_MODE = BigDecimal.ROUND_HALF_EVEN;

    /**
     * Perform addition.
     */
    public static BigDecimal getSum(BigDecimal aAmountOne, BigDecimal aAmountTwo) {
       return aAmountOne.add((aAmountTwo));
    }

    /**
     * Perform subtraction.
     */
    public static BigDecimal getDifference(BigDecimal aAmountOne, BigDecimal aAmountTwo) {
        // The argument order is reversed: the result is aAmountTwo minus aAmountOne. For example,
        // (3, 10) gives 7.
        return aAmountTwo.subtract((aAmountOne));
    }

    /**
     * Perform division, by two.
     */
    public static BigDecimal getAverage(BigDecimal aAmountOne, BigDecimal aAmountTwo) {
       // The result keeps the scale of the sum, not DECIMALS. For example, 1.25 + 2.00 = 3.25,
       // halved gives 1.62. With scale-0 inputs, 3 and 4 give 4.
       return getSum(aAmountOne, aAmountTwo).divide(TWO, ROUNDING_MODE);
     }

    /**
     * Retrieve a percentage value, with limited decimals, from a base value and a percentage.
     */
    public static BigDecimal getPercentage(BigDecimal aAmountOne, BigDecimal aAmountTwo) {
        // aAmountTwo is a whole percent. 20.00 at 15 gives 20.00 × 0.15 = 3.00. When it is null,
        // aAmountOne is returned unrounded.
        if(aAmountTwo != null) {
            BigDecimal result = aAmountOne.multiply(aAmountTwo.multiply(PERCENT));
            return rounded(result);
        }


        return aAmountOne;

    }

    /**
     * Calculate percentage change, given two amounts defining a range.
     */
    public static BigDecimal getPercentageChange(BigDecimal aAmountOne, BigDecimal aAmountTwo) {
        // The change is relative to aAmountOne, which must not be zero, since divide throws
        // ArithmeticException on zero. For example, 80 to 100 gives 20 / 80 = 0.2500, times 100 =
        // 25.00.
        BigDecimal fractionalChange = getDifference(aAmountOne, aAmountTwo).divide(aAmountOne,
                EXTRA_DECIMALS, ROUNDING_MODE);
        return rounded(fractionalChange.multiply(HUNDRED));
    }

    /**
     * Rounds to <tt>DECIMALS</tt> decimal places, using <tt>ROUNDING_MODE</tt>.
     */
    public static BigDecimal rounded(BigDecimal aNumber) {
        // This also pads the scale, so 5 becomes 5.00.
        return aNumber.setScale(DECIMALS, ROUNDING_MODE);
    }

    /**
     * Construct an instance of BigDecimal from a double.
     */
    public static BigDecimal asBigDecimal(double aDouble) {
        return BigDecimal.valueOf(aDouble);
    }
    
    public static BigDecimal getProduct(BigDecimal aAmountOne, int multiplicator) {
        return aAmountOne.multiply(new BigDecimal(multiplicator));
     }


    /**
     * Locale.ENGLISH keeps the separator as '.', whatever the device locale is, to match
     * AMOUNT_REG_EXP.
     */
    public static final DecimalFormat FORMAT_PRICE
            = new DecimalFormat("$0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    public static final DecimalFormat FORMAT_AMOUNT
            = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));

    private static final BigDecimal TWO 
       = new BigDecimal("2");

    private static final BigDecimal HUNDRED 
       = new BigDecimal("100");

    private static final BigDecimal PERCENT 
       = new BigDecimal("0.01");

    private static final int EXTRA_DECIMALS = 4;

    /**
     * Input filter for amounts.
     *
     * <p>The regular expression is constructed such that (a). no leading 0's are allowed and
     * (b). the scale (number of decimal places) is limited to 2.
     */
    public static class AmountInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                Spanned dest, int destStart, int destEnd) {

            // An empty source means characters are being removed, and removals are never checked
            // against the pattern.
            if ( sourceStart == sourceEnd ) {
                // deletion, allow the change
                return null;
            }
            // The pattern is checked against the text as it would read after the edit.
            CharSequence result =
                    TextUtils.concat(
                            TextUtils.substring(dest, 0, destStart),
                            TextUtils.substring(source, sourceStart, sourceEnd),
                            TextUtils.substring(dest,destEnd, dest.length())
                    );
            
            if ( !Pattern.matches(AMOUNT_REG_EXP, result) ) {
                // Returning the replaced range keeps the field unchanged, so a rejected edit has
                // no effect.
                return TextUtils.substring(dest, destStart, destEnd);
            }
            return null;
        }

        /**
         * <li>no leading 0's allowed
         * <li>only zero or one decimal separator
         * <li>limits scale to 2.
         */
        private static final String AMOUNT_REG_EXP = "^(([1-9][0-9]*)|[0-9])(\\.[0-9]{0,2})?$";
    }

    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

}
