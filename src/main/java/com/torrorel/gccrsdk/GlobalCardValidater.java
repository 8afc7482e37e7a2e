/*
 * Checks a card number given with no spaces or dashes; 4111111111111111 sums to 30 and passes.
 */
package com.torrorel.gccrsdk;

/**
 * Accepts any card number of 13 to 19 digits that passes the Luhn check.
 */
public class GlobalCardValidater {
    public static boolean IsValidCard(String card) {
        if (card == null || !card.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        // Every second digit from the right is doubled.
        for (int i = 0; i < card.length(); i++) {
            int digit = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 adds the two digits of the product, so 8 doubled is 16 and
                    // becomes 7.
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
