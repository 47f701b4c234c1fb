/*
 * Writes debug messages to the Android log under the fixed tag easytec.
 */
package com.pelbera.easytec.Knox.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("easytec", message);
    }
}
