/*
 * Sends a log entry for this device to the server's log endpoint, without waiting for or acting on
 * the answer.
 */
package com.pelbera.easytec.Knox.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.APIManager;
import com.pelbera.easytec.Extra.Consts;

public class ServiceManager {

    /**
     * Sends a log line for this device to the server.
     */
    public static void logToCloud(Context context, String message, String status) {
        JsonObject body = new JsonObject();
        // Needs the application to have started, because getInstance returns null before its
        // onCreate runs.
        body.addProperty(Consts.device_serial_number, CustomDashboardApplication.getInstance().getSerialNumber());
        body.addProperty("message", message);
        body.addProperty(Consts.status, status);
        // The call is queued and this method returns at once; LOG_ANSWER only logs the outcome.
        APIManager.service().logToCloud(body).enqueue(APIManager.LOG_ANSWER);
    }
}
