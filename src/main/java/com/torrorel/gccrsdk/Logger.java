/*
 * Keeps no state; both methods log under one fixed tag, and e also passes the exception so its
 * stack trace is logged.
 */
package com.torrorel.gccrsdk;

import android.util.Log;

/**
 * Writes the library's warnings and errors to Android's log.
 */
public class Logger {
    private static final String TAG = "gccrsdk";

    public void w(String message) {
        Log.w(TAG, message);
    }

    public void e(Exception e, String message) {
        Log.e(TAG, message, e);
    }
}
