/*
 * CreditCardScanner casts its activity to this and calls it once, on the UI thread.
 */
package com.torrorel.gccrsdk;

/**
 * Receives the card number and expiry date once a scan is complete.
 */
public interface ReadOCREventListener {
    void onReadOCR(String cardNumber, String expDate);
}
