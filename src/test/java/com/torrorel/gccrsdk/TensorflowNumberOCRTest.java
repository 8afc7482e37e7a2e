/*
 * Checks how TensorflowNumberOCR turns the tokens it reads from an image into a card number or an
 * expiry date. It covers token mapping, prefix and Luhn checks, grouping, masking and date rules,
 * in both strict and checkDigitsOnly modes.
 */
package com.torrorel.gccrsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TensorflowNumberOCRTest {
    /**
     * Token 21 is skipped in numbers; in dates it marks the split between the two parts.
     */
    private static final int SEPARATOR = 21;

    private final TensorflowNumberOCR ocr =
            TensorflowNumberOCR.create(RuntimeEnvironment.getApplication().getAssets(), "card_ocr.pb", null);

    /** One 10-pixel square a token, of gray 5 x token, as the stand-in reader reads them. */
    static Bitmap cells(int... tokens) {
        Bitmap bitmap = Bitmap.createBitmap(10 * tokens.length, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < tokens.length; i++) {
            int gray = 5 * tokens[i];
            for (int x = 10 * i; x < 10 * (i + 1); x++) {
                for (int y = 0; y < 10; y++) {
                    bitmap.setPixel(x, y, Color.rgb(gray, gray, gray));
                }
            }
        }
        return bitmap;
    }

    private String number(String digits, boolean checkDigitsOnly) {
        // The second argument selects date reading, and the third selects the looser digits-only
        // checks.
        return ocr.recognizeImage(cells(CameraFrames.digits(digits)), false, checkDigitsOnly);
    }

    private String date(boolean checkDigitsOnly, int... tokens) {
        return ocr.recognizeImage(cells(tokens), true, checkDigitsOnly);
    }

    @Test
    public void numberNeeds16DigitsLuhnAndAKnownPrefix() {
        assertEquals("6037 9912 3456 7893", number("6037991234567893", false));
        // A last digit off by one fails Luhn. 4111... passes Luhn, but its prefix is refused.
        // Fifteen digits are refused in this mode.
        assertEquals("", number("6037991234567894", false));
        assertEquals("", number("4111111111111111", false));
        assertEquals("", number("371449635398431", false));
    }

    @Test
    public void tokensTenToNineteenAreDigitsAndTwentyAndTwentyOneAreSkipped() {
        assertEquals("6037 9912 3456 7893",
                ocr.recognizeImage(cells(6, 0, 13, 7, 20, 9, 9, 1, 2, SEPARATOR, 3, 4, 5, 16, 7, 8, 9, 13), false, false));
    }

    @Test
    public void checkDigitsOnlyTakesAnyLuhnValidCardAndGroupsByLength() {
        assertEquals("4111 1111 1111 1111", number("4111111111111111", true));
        assertEquals("3714 496353 98431", number("371449635398431", true));
        // Sixteen digits group 4-4-4-4, 15 group 4-6-5, and 19 stay ungrouped. A Luhn failure, or
        // only 12 digits, gives an empty string.
        assertEquals("6037991234567890126", number("6037991234567890126", true));
        assertEquals("", number("371449635398432", true));
        assertEquals("", number("411111111116", true));
    }

    @Test
    public void maskNumberCopiesDigitsAndXConsumesOne() {
        // # copies the next digit, x consumes one digit and writes x, and other characters are
        // copied as they are. This gives 1234, then 5678 and 90 masked, then 12.
        assertEquals("1234 xxxx xx12", TensorflowNumberOCR.maskNumber("123456789012", "#### xxxx xx##"));
    }

    @Test
    public void dateDelimiterIsPutInByLength() {
        // Without a separator, 6 digits split 4/2, 5 digits split 4/1 with the month padded, 4
        // digits split 2/2, and 3 digits are refused.
        assertEquals("1402/05", date(false, 1, 4, 0, 2, 0, 5));
        assertEquals("1402/05", date(false, 1, 4, 0, 2, 5));
        assertEquals("05/12", date(false, 0, 5, 1, 2));
        assertEquals("1402/05", date(false, 1, 4, 0, 2, SEPARATOR, 0, 5));
        assertEquals("", date(false, 1, 2, 5));
    }

    @Test
    public void persianDateNeedsAYearFrom1380To1410AndAMonth() {
        // Years 1411 and 1379 fall outside the range, 13 is no month, and years of two or three
        // digits are refused.
        assertEquals("", date(false, 1, 4, 1, 1, SEPARATOR, 0, 5));
        assertEquals("", date(false, 1, 3, 7, 9, SEPARATOR, 0, 5));
        assertEquals("", date(false, 1, 4, 0, 2, SEPARATOR, 1, 3));
        assertEquals("", date(false, 2, 5, SEPARATOR, 0, 5));
        assertEquals("", date(false, 1, 4, 0, SEPARATOR, 0, 5));
    }

    @Test
    public void checkDigitsOnlyChecksTheFirstPartAsTheMonth() {
        assertEquals("12/25", date(true, 1, 2, SEPARATOR, 2, 5));
        // Month 13 is refused, and a second part of 31 is refused too.
        assertEquals("", date(true, 1, 3, SEPARATOR, 2, 5));
        assertEquals("", date(true, 1, 2, SEPARATOR, 3, 1));
        assertEquals("12/25", date(true, 0, 3, 1, 2, 4, 2, 5));
    }
}
