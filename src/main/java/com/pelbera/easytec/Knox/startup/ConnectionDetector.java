/*
 * A wrapper that holds a Context and asks UsefulUtility whether the device is online.
 */
package com.pelbera.easytec.Knox.startup;

import android.content.Context;

import com.pelbera.easytec.Knox.utils.UsefulUtility;

public class ConnectionDetector {
    /**
     * Kept from construction and passed on at each check.
     */
    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        return UsefulUtility.isConnectingToInternet(context);
    }
}
