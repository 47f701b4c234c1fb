/*
 * Builds a single Retrofit on first use, with Gson conversion and the base address from
 * Consts.apiUrl, and hands that same instance to every caller.
 */
package com.pelbera.easytec.Extra;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one Retrofit; its callbacks run on the main thread.
 */
public class RetrofitExtra {
    private static Retrofit retrofit;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized Retrofit getInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Consts.apiUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
