package com.valtetro.android.util;

import com.valtetro.android.AppUtil;

/** Predicts a card's issuer from its first digits (BIN), else its network, else "UNKNOWN". */
public class CardNumberParser {

    // Issuer identification numbers (first six digits) of Chase-issued cards.
    private static final String[] CHASE_BINS = {"414709", "414720", "414740", "426684", "438857"};

    public static String cardNamePrediction(String cardNumber) {
        String digits = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
        for (String bin : CHASE_BINS) {
            if (digits.startsWith(bin)) {
                return "CHASE";
            }
        }
        AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(digits);
        return type != null && digits.length() > 0 ? type.toString() : "UNKNOWN";
    }
}
