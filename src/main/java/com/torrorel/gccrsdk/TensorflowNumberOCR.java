/*
 * Reads a card number or an expiry date from a bitmap using a TensorFlow sequence model whose
 * output is rows of integer codes. recognizeImage converts the bitmap to RGB bytes, runs the graph
 * and reads up to three candidate rows of 50 codes, stopping each row at -1. In number mode,
 * decodeAndValidate turns codes into a digit string and validateCard checks it, either through
 * GlobalCardValidater or through a length, Luhn and known-prefix check, before formatNumber and
 * maskNumber group the digits. In date mode, code 21 becomes "/", and the string is normalized,
 * split and range-checked, with the first row that passes winning.
 */
package com.torrorel.gccrsdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Trace;

import java.util.Arrays;
import java.util.Vector;

import org.tensorflow.Graph;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Only create can make an instance; it checks that the graph has tensor_x and result_out.
 */
public class TensorflowNumberOCR {
    private String inputName;
    private String[] outputNames;
    /**
     * Flat buffer of 50 * 30 codes filled by each run; only its first three rows of 50 are read.
     */
    private long[] results;

    private Vector<String> labels = new Vector<>();

    private TensorFlowInferenceInterface inferenceInterface;


    // Known card number prefixes; sorted on first use for binary search.
    private boolean prefixesSorted = false;
    /**
     * Must be sorted before Arrays.binarySearch; validateCard sorts it in place on first use and
     * records that in prefixesSorted.
     */
    private String knownPrefixes[] = {
                "207177",
                "504706",
                "502229",
                "502806",
                "502908",
                "502910",
                "502938",
                "504172",
                "505416",
                "505785",
                "505801",
                "585983",
                "589210",
                "589463",
                "603769",
                "603770",
                "603799",
                "606373",
                "610433",
                "621986",
                "622106",
                "627353",
                "627381",
                "627412",
                "627488",
                "627648",
                "627760",
                "627884",
                "627961",
                "628023",
                "628157",
                "636214",
                "636795",
                "636949",
                "639194",
                "639217",
                "639346",
                "639347",
                "639370",
                "639599",
                "639607",
                "991975",
    };

    static {
        new Logger();
    }
    private boolean logStats = false;

    private TensorflowNumberOCR(){
    }

    private static String formatNumber(String num)
    {
        // Example: a 16-digit string such as "1234567812345678" takes the else branch and becomes
        // "1234 5678 1234 5678".
        String newnum = "";
        int numLen = num.length();
        // 15 digits split 4-6-5 by mask, 19 digits come back unchanged, and any other length is
        // grouped in fours.
        if(numLen == 15)
        {
            String mask = "#### ###### #####";
            newnum = maskNumber(num, mask);
        }
        else if(numLen == 19)
        {
            String mask = "###################";
            newnum = maskNumber(num, mask);
        }
        else
        {
            // A space follows every fourth digit, so a trailing space appears when the length is a
            // multiple of four; trim removes it.
            for(int i=0 ; i <num.length() ; i += 1)
            {
                newnum += num.substring(i,i+1);
                if((i+1) %4==0)
                    newnum+=" ";
            }
        }
        return newnum.trim();
    }

    /**
     * Returns the formatted number, or "" when any check fails; callers use "" to mean "try the
     * next row".
     */
    private String validateCard(String card, boolean checkDigitsOnly) {
        // In this mode the external validator alone decides, with no length or prefix check.
        if(checkDigitsOnly) {
            if(GlobalCardValidater.IsValidCard(card))
                return formatNumber(card);
            else
                return "";
        }

        // Otherwise the card must have 16 digits, pass the Luhn check and have a known prefix.
        if(card.length() != 16) return "";

        // Luhn check that doubles digits at odd 1-based positions, which for 16 digits are the
        // ones the standard check doubles.
        int sum = 0;
        boolean isValidLuhn = false;
        int length = card.length();
        if (length >= 16) {
            int[] digits = new int[length];
            for (int i = 0; i < length; i++) {
                digits[i] = Integer.parseInt(card.substring(i, i + 1));
            }

            long digitValue;
            long count = 1;
            // Example: digit 7 at position 1 doubles to 14, then 14 - 9 = 5; digit 3 at position 2
            // adds 3.
            for (int i : digits) {
                if (count % 2 != 0) {
                    digitValue = i * 2;
                    if (digitValue >= 10) {
                        digitValue -= 9;
                    }
                } else {
                    digitValue = i;
                }
                sum += digitValue;
                count++;
            }
            // The number passes only when the digit sum is a multiple of 10.
            isValidLuhn = (sum % 10 == 0);
        }
        if(!isValidLuhn) return "";

        // Sorting once per instance keeps later binary searches valid without re-sorting.
        if (!prefixesSorted) {
            prefixesSorted = true;
            Arrays.sort(knownPrefixes);
        }
        boolean prefixIsValid = false;
        if(card.length() > 8) {

            // The first six digits must exactly match an entry in knownPrefixes.
            int prefixEndIdx = 6;
            String prefix = card.substring(0, prefixEndIdx);
            int idx = Arrays.binarySearch(knownPrefixes, prefix);
            if(idx >= 0) {
                prefixIsValid = true;
            }
        }
        if(!prefixIsValid) return "";

        return formatNumber(card);
    }

    /**
     * Turns one row of codes into digits and validates it; the row must have at least 50 entries.
     */
    private String decodeAndValidate(long[] results, boolean checkDigitsOnly)
    {
        String numberStr = "";
        for(int i=0; i<50; i++)
        {
            // -1 ends the sequence, and later codes are ignored.
            if (results[i] == -1) break;
            // Codes 20 and 21 are separators, not digits, so they are dropped here.
            if ((results[i] != 20)&&(results[i] != 21)) {
                long num = results[i];
                // Codes 10 to 19 map to digits 0 to 9 as well, so 13 and 3 both give "3".
                if (num>=10) num -= 10;
                numberStr += Long.toString(num);
            }
        }
        return validateCard(numberStr, checkDigitsOnly);
    }

    /**
     * Label entries are added but not used by this class's own code.
     */
    public static TensorflowNumberOCR create(AssetManager assetManager, String modelFilename, String labelFilename){
        final TensorflowNumberOCR NumberOCR = new TensorflowNumberOCR();

        NumberOCR.labels.add("???");
        NumberOCR.labels.add("numbers");
        NumberOCR.labels.add("date");

        NumberOCR.inferenceInterface = new TensorFlowInferenceInterface(assetManager,modelFilename,labelFilename);

        final Graph g = NumberOCR.inferenceInterface.graph();

        NumberOCR.inputName= "tensor_x";
        if (g.operation(NumberOCR.inputName) == null)
            throw new RuntimeException("Failed to find input Node '" + NumberOCR.inputName + "'");

        if (g.operation("result_out") == null)
            throw new RuntimeException("Failed to find output Node 'result_out'");

        NumberOCR.outputNames = new String[] {"result_out"};
        return NumberOCR;
    }

    /**
     * '#' copies the next digit, 'x' is written literally but still consumes a digit, and any
     * other character is written without consuming one; num must have at least as many digits as
     * the mask has '#' and 'x'.
     */
    public static String maskNumber(String num, String mask)
    {
        StringBuilder rtr = new StringBuilder();
        int put_number_index = 0;
        for(int i=0; i<mask.length(); i++)
        {
            char c = mask.charAt(i);
            if(c == '#')
            {
                rtr.append(num.charAt(put_number_index));
            }
            else if(c == 'x')
            {
                rtr.append(c);
            }
            else
            {
                rtr.append(c);
            }
            // This keeps the digit index aligned for masks that hide positions with 'x'.
            if(c=='#' || c=='x')
                put_number_index += 1;
        }
        return rtr.toString();
    }

    /**
     * Returns a formatted card number, a date string such as "1402/05", or "" when none of the
     * first three rows passes.
     */
    public String recognizeImage(final Bitmap bitmap, boolean scanForDate, boolean checkDigitsOnly) {
            int[] pixels;
            byte[] imageBytes;
            Trace.beginSection("preprocessBitmap");
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            // Convert the ARGB pixels into RGB bytes.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Red goes first, so 0xFF112233 becomes bytes 0x11, 0x22, 0x33, the same layout as the
            // detection model.
            imageBytes = new byte[bitmap.getWidth() * bitmap.getHeight() * 3];
            for (int i = 0; i < pixels.length; ++i) {
                imageBytes[i * 3 + 2] = (byte) (pixels[i] & 0xFF);
                imageBytes[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xFF);
                imageBytes[i * 3 + 0] = (byte) ((pixels[i] >> 16) & 0xFF);
            }
            Trace.endSection();

            // Copy the input data into TensorFlow.
            inferenceInterface.feed(inputName, imageBytes, 1, bitmap.getHeight(), bitmap.getWidth(), 3);

            // Run the inference call.
            inferenceInterface.run(outputNames, logStats);

            // Copy the output Tensor back into the output array.
            results = new long[50 * 30];
            // Each run overwrites results, so this method should not run on one instance from
            // several threads at once.
            inferenceInterface.fetch(outputNames[0], results);
            // Holds one 50-code row; entries after a -1 may still hold codes from an earlier row,
            // but every reader stops at -1.
            long[] numbers = new long[50];

            String numberStr = "";
            // Each of the three rows is tried in turn until one yields a non-empty date.
            if (scanForDate) {
                boolean dateFound = false;
                for (int i = 0; i < 3; i++) {
                    if(!dateFound) {
                        for (int j = 0; j < 50; j++) {
                            numbers[j] = results[i * 50 + j];
                            if (numbers[j] == -1) break;
                        }
                        numberStr = "";

                        // Code 21 becomes a "/" and marks the string as already delimited; code 20
                        // is dropped.
                        boolean delimiterFound = false;
                        for (int j = 1; j <= 50; j++) {
                            long num = numbers[j - 1];
                            if (num == -1) break;
                            if ((num != 20) && (num != 21)) {
                                if (num >= 10) num -= 10;
                                numberStr += Long.toString(num);
                            } else if (num == 21) {
                                numberStr += "/";
                                delimiterFound = true;
                            }
                        }


                        // Keeps the last five characters and drops the middle one, so "12/25"
                        // becomes "1225".
                        if (checkDigitsOnly) {
                            if (numberStr.length() > 5) {
                                String num = numberStr.substring(numberStr.length() - 5);
                                numberStr = num.substring(0, 2) + num.substring(3, 5);
                            }
                        }
                        // The "/" is not counted, so "1402/05" has numLen 6.
                        int numLen = numberStr.length();
                        if (delimiterFound) {
                            numLen--;
                        }
                        if(numLen<4) {
                            numberStr ="";
                        } else {
                            if (!delimiterFound) {
                                StringBuilder str = new StringBuilder(numberStr);
                                // With no delimiter, 6 digits such as "140205" become "1402/05", 5
                                // digits such as "14025" become "1402/05", and 4 digits such as
                                // "0512" become "05/12"; other lengths are rejected.
                                switch (numLen) {
                                    case 6:
                                        str.insert(4, "/");
                                        numberStr = str.toString();
                                        break;
                                    case 5:
                                        str.insert(4, "/0");
                                        numberStr = str.toString();
                                        break;
                                    case 4:
                                        str.insert(2, "/");
                                        numberStr = str.toString();
                                        break;
                                    case 3:
                                        str.insert(2, "/0");
                                        numberStr = str.toString();
                                        break;
                                    default:
                                        numberStr = "";
                                }
                            } else if (delimiterFound) {
                                if(numLen<4) {
                                    numberStr = "";
                                }
                            }
                        }

                        // Split at the delimiter and check both parts as a date.
                        if (numberStr.length()>0) {
                            // Digits before the first "/" go to firstPart and all later digits to
                            // secondPart; any extra "/" is dropped.
                            String firstPart = "";
                            String secondPart = "";
                            boolean isFirstPart = false;

                            for(int z=0; z<numberStr.length(); z++){
                                if((!isFirstPart)&&((numberStr.substring(z, z+1)).compareTo("/") == 0))
                                    isFirstPart = true;
                                if((numberStr.substring(z, z+1)).compareTo("/") != 0) {
                                    if(!isFirstPart) {
                                        firstPart = firstPart + numberStr.substring(z, z + 1);
                                    }else {
                                        secondPart = secondPart + numberStr.substring(z, z + 1);
                                    }
                                }
                            }
                            int firstPartInt;
                            int secondPartInt;
                            // Only a 2- or 4-digit first part and a 1- or 2-digit second part go
                            // on to the numeric checks.
                            if ( (firstPart.length()==0)||
                                    (firstPart.length()==1)||
                                    (firstPart.length()==3)||
                                    (firstPart.length()>4)||
                                    (secondPart.length()==0)||
                                    (secondPart.length()>2)) {
                                numberStr = "";
                            } else {
                                firstPartInt = Integer.parseInt(firstPart);
                                secondPartInt = Integer.parseInt(secondPart);
                                // In this mode the parts are swapped, so the first part is the
                                // value held to the 1..12 range.
                                if(checkDigitsOnly) {
                                    firstPartInt = Integer.parseInt(secondPart);
                                    secondPartInt = Integer.parseInt(firstPart);
                                }
                                // As grouped, the row is rejected when a 2-digit-range first value
                                // lies between 21 and 79 outside checkDigitsOnly mode, when the
                                // second value is outside 1..12, or when a 4-digit first value
                                // lies outside 1380..1410 outside checkDigitsOnly mode.
                                if ( (!checkDigitsOnly)&&((firstPartInt>20)&&(firstPartInt<80))||
                                        (secondPartInt<=0)||
                                        (secondPartInt>12)||
                                        ((firstPart.length()==4)&&((firstPartInt<1380)||(firstPartInt>1410))&&(!checkDigitsOnly)) ) {
                                    numberStr = "";
                                } else if ( (checkDigitsOnly)&&(
                                        ((secondPartInt<=0)||(secondPartInt>12))||
                                                ((firstPartInt<0)||(firstPartInt>30))) ) {
                                    numberStr = "";
                                }
                            }
                        }

                        // A non-empty result ends the loop over rows.
                        if(!(numberStr=="")) {
                            dateFound = true;
                        }
                    }
                }
            } else {
                // Number mode tries the same three rows and keeps the first that validates.
                for(int i=0; i<3; i++) {
                    for (int j = 0; j < 50; j++) {
                        numbers[j] = results[i * 50 + j];
                        if (numbers[j] == -1) break;
                    }
                    numberStr = decodeAndValidate(numbers, checkDigitsOnly);
                    // Any non-empty string is a validated number, so later rows are skipped.
                    if(!(numberStr == "")) break;
                }
            }
            // If no row passes, the value from the last row tried is returned, which is "".
            return numberStr;
    }
}
