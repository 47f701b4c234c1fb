/*
 * Authenticates the device with the server and, when that fails or no subscription code is stored,
 * hands off to code entry or registration. onStartCommand starts a single background thread that
 * builds the authenticate URL and queues a Volley Gson request. The success and error listeners
 * then decide the next step. A valid token with a stored subscription code is saved to preferences
 * and starts SystemInfoService. A failure routes through getCode to SubscriptionDialogActivity or
 * SubscriptionService.
 */
package com.pelbera.easytec.Knox.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.APIManager;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Extra.Utils;
import com.pelbera.easytec.Knox.services.ServiceManager;
import com.pelbera.easytec.Knox.services.SystemInfoService;
import com.pelbera.easytec.Knox.startup.ConnectionDetector;
import com.pelbera.easytec.Knox.utils.UsefulUtility;

/**
 * @ LoginService
 * Fetches the device authentication token, or starts registration when none can be obtained
 */

public class LoginService extends Service {
    /**
     * Guards the one-time start of backgroundThread, since a Thread object can be started only
     * once; onDestroy clears it again.
     */
    private boolean isRunning;
    private Context mContext;
    /**
     * Obtained in onCreate, which also increments TokenManager's reference count.
     */
    private TokenManager tokenManager;
    private Thread backgroundThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        this.isRunning = false;
        tokenManager = TokenManager.getInstance();
        this.backgroundThread = new Thread(myTask);
    }

    private final Runnable myTask = new Runnable() {
        public void run() {
            getLoginTocken();
        }
    };

    /**
     * Builds the authenticate URL from the device serial and an MD5 hash of a fixed string, then
     * queues a Gson request whose body is parsed into Tocken. The method returns at once, and the
     * outcome arrives through the two listeners.
     */
    private void getLoginTocken() {
        String deviceId = UsefulUtility.getSerialNumber();
        String url = Consts.apiUrl() + "authenticate/" + deviceId + "/" + UsefulUtility.md5("API_PASSWORD");

        GsonRequest<Tocken> tockenRequest = new GsonRequest<>(url, Tocken.class, null, createSuccessListener(), createErrorListener());
        // Allows 20000 ms per attempt, with Volley's default retry count and backoff multiplier.
        tockenRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        CustomDashboardApplication.getInstance().addToRequestQueue(tockenRequest);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without connectivity, an error dialog is shown and a stop of the service is requested.
        if (!new ConnectionDetector(mContext).isConnectingToInternet()) {
            UsefulUtility.showErrorDialog(mContext, "No Internet Connection error", "Check internet and try again or contact admin");
            releaseService();
        }

        // The thread starts only on the first command to this instance; later commands just return
        // START_STICKY, which asks the system to recreate the service if it is killed.
        if (!isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        return Service.START_STICKY;
    }

    private Response.Listener<Tocken> createSuccessListener() {
        return new Response.Listener<Tocken>() {
            @Override
            public void onResponse(Tocken response) {
                // A null response, a null token or an empty token leads to no action here, so this
                // callback neither advances nor stops the service.
                if (response != null && response.token != null && !response.token.isEmpty()) {
                    // A token is accepted only when a non-blank subscription code is already
                    // stored; otherwise the user is sent back to code entry through getCode.
                    if (!TextUtils.isEmpty(CustomDashboardApplication.getString(mContext, "subscription_code").trim())) {
                        TokenManager.setToken(response.token);
                        // When Utils.isMarshMallow() holds, the code is written to a file only if
                        // WRITE_EXTERNAL_STORAGE is granted; on the other branch the write always
                        // happens.
                        if (Utils.isMarshMallow()) {
                            if (ActivityCompat.checkSelfPermission(CustomDashboardApplication.getInstance(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {

                                Utils.writeSubscriptionCodeToFile(CustomDashboardApplication.getInstance(),
                                        CustomDashboardApplication.getString(mContext, "subscription_code"));
                            }
                        } else {
                            Utils.writeSubscriptionCodeToFile(CustomDashboardApplication.getInstance(),
                                    CustomDashboardApplication.getString(mContext, "subscription_code"));
                        }
                        // The token is kept under both "device_authenticate_token" and "token",
                        // and the logged-in flag is set to 1.
                        CustomDashboardApplication.setString(mContext, "device_authenticate_token", response.token);
                        CustomDashboardApplication.setString(mContext, "token", response.token);
                        CustomDashboardApplication.setInt(mContext, Consts.is_logged_in, 1);
                        // The stored Firebase token is re-sent with the new auth token only if one
                        // was saved.
                        if (!TextUtils.isEmpty(CustomDashboardApplication.getString(mContext, "firebase_token"))) {
                            APIManager apiManager = new APIManager(mContext);
                            apiManager.updateFCMToken(CustomDashboardApplication.getString(mContext, "firebase_token"), response.token);
                        }
                        Log.e("LoginService", "onResume: deviceAuthenticateToken received");
                        CustomDashboardApplication.setIgnoreLicense(mContext, "ignore_knox_samsung_license", true);
                        CustomDashboardApplication.isSubscription = false;
                        ServiceManager.logToCloud(mContext, "Device added to system ", "OK");

                        // SystemInfoService is started before this service stops itself through
                        // nextAction.
                        Intent intent = new Intent(mContext, SystemInfoService.class);
                        startService(intent);

                        nextAction();
                    } else {
                        getCode();
                        releaseService();
                    }
                }

            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure, including a timeout once the retry policy is used up, is
                // handled like a missing subscription code.
                getCode();
                releaseService();
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    void nextAction() {
        releaseService();
    }

    /**
     * Picks the next step from the stored subscription code: a null or empty code opens
     * SubscriptionDialogActivity, and an existing code starts SubscriptionService to register with
     * it. FLAG_ACTIVITY_NEW_TASK is required because an activity is launched from a service
     * context.
     */
    void getCode() {
        String subscriptionCode = CustomDashboardApplication.getString(mContext, "subscription_code");
        if (subscriptionCode == null || TextUtils.isEmpty(subscriptionCode)) {
            Intent mainIntent = new Intent(mContext, SubscriptionDialogActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        } else {

            Intent mainIntent = new Intent(mContext, SubscriptionService.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseContext().startService(mainIntent);
        }
        releaseService();
    }

    /**
     * stopSelf only asks the system to stop the service; onDestroy then clears isRunning.
     */
    private void releaseService() {
        stopSelf();
    }
}
