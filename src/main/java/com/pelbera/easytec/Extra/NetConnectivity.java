/*
 * Static check of whether the device is online, delegating to
 * UsefulUtility.isConnectingToInternet.
 */
package com.pelbera.easytec.Extra;

import android.content.Context;

import com.pelbera.easytec.Knox.utils.UsefulUtility;

public class NetConnectivity {
    public static boolean isOnline(Context context) {
        return UsefulUtility.isConnectingToInternet(context);
    }
}
