/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can reach it through getInstance. Settings are typed reads and writes on a single private
 * SharedPreferences file, and each of those methods takes a Context. Network requests share one
 * Volley queue that is built on first use.
 */
package com.pelbera.easytec;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelbera.easytec.Knox.utils.UsefulUtility;

/**
 * The application: its settings, all in one preferences file, and its one Volley request queue.
 */
public class CustomDashboardApplication extends Application {
    public static boolean isSubscription;
    /**
     * Null until onCreate runs, so callers of getInstance, such as ServiceManager.logToCloud, must
     * run after the application has started.
     */
    private static CustomDashboardApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CustomDashboardApplication getInstance() {
        return instance;
    }

    public String getSerialNumber() {
        return UsefulUtility.getSerialNumber();
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("easytec_settings", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as ""; getInt reads a missing key as 0, so an absent value and a
        // zero can't be told apart.
        return settings(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        // commit writes synchronously before it returns, so a read right after sees the value, but
        // the disk work happens on the calling thread.
        settings(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return settings(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        settings(context).edit().putInt(key, value).commit();
    }

    public static int getVolume(Context context, String key) {
        return getInt(context, key);
    }

    public static void setIgnoreLicense(Context context, String key, boolean value) {
        // Stored as a boolean, so reading the same key with getInt or getString would throw
        // ClassCastException.
        settings(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Synchronized so that two first callers can't each build a queue; the queue uses this
     * application as its context.
     */
    public synchronized <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }
}
