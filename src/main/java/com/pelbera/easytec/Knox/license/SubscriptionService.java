/*
 * Registers the device with the server using the stored subscription code, then hands back to
 * LoginService for authentication. onCreate stops LoginService, and the first start command runs a
 * background thread that checks connectivity and queues the register request. A success or
 * already-registered response starts LoginService. Any other response or an error clears the
 * stored code and profile id and posts an error dialog to the main thread. The listener and
 * offline paths release the TokenManager reference and stop the service.
 */
package com.pelbera.easytec.Knox.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.startup.ConnectionDetector;
import com.pelbera.easytec.Knox.utils.UsefulUtility;

/**
 * @link SubscriptionService
 * Registers the device with the stored subscription code
 */
public class SubscriptionService extends Service {


    Thread backgroundThread;
    private boolean isRunning;
    private Context mContext;
    private TokenManager tokenManager;
    private String errorCode = "";
    private String license = "";
    private String pass = "";
    private Handler handler = new Handler();
    /**
     * Runs on the main thread through getCode: error code "203" gets the unsupported-device
     * message, and any other value gets the general troubleshooting list.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (errorCode.contentEquals("203")) {
                UsefulUtility.showErrorDialog(mContext, errorCode, "- Your device is either Note 7 \n- Or a discontinued device device \n- Not supported please Uninstall");
            } else {
                UsefulUtility.showErrorDialog(mContext, errorCode, "- Check network connection\n- Is your phone rooted or using modifided rom?\n- Uninstall and reinstall \n- Please contact admin");
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        tokenManager = TokenManager.getInstance();
        this.isRunning = false;
        this.backgroundThread = new Thread(myTask);
        // Stops any running LoginService; it is started again once registration gets an answer.
        stopService(new Intent(getApplicationContext(), LoginService.class));
    }

    private Runnable myTask = new Runnable() {
        public void run() {
            ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
            if (connectionDetector.isConnectingToInternet()) {
                registerDevice();
            } else {
                // Toasts need a looper, so show it on the main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                });
                // Without connectivity the service stops without sending any request.
                releaseService();
            }
        }

    };

    private void registerDevice() {

        String deviceId = UsefulUtility.getSerialNumber();
        String subscriptionCode = CustomDashboardApplication.getString(mContext, "subscription_code");
        // 250 is the fallback profile id when the code has no dash or its first part is not a
        // number.
        int profileId = 250;

        // The profile id is the part of the code before the first dash
        try {
            // For "12-ABCD" the first split part "12" becomes the profile id and is stored. For
            // "X-1" parsing throws, the exception is caught, and 250 is kept without being stored.
            if (subscriptionCode.contains("-")) {
                String[] splits = subscriptionCode.split("-");
                profileId = Integer.parseInt(splits[0]);
                CustomDashboardApplication.setInt(mContext, Consts.profile_id, profileId);

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The request goes out only for a non-empty code; otherwise nothing is queued and the
        // service keeps running.
        if (subscriptionCode != null && !subscriptionCode.isEmpty()) {
            // The path carries the device serial, the hashed fixed string, the full code and the
            // profile id, e.g. register/serial/hash/12-ABCD/12.
            String url = Consts.apiUrl() + "register/" + deviceId + "/" + UsefulUtility.md5("API_PASSWORD") + "/" + subscriptionCode + "/" + profileId;
            EnhancedStringRequest registerRequest = new EnhancedStringRequest(url, null, createSuccessListener(), createErrorListener());

            CustomDashboardApplication.getInstance().addToRequestQueue(registerRequest);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Starts the thread only on the first command, since a Thread object cannot be started
        // twice; START_STICKY asks the system to restart the service if the process is killed.
        if (!this.isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        return Service.START_STICKY;
    }

    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Checked first, so an already-registered device goes straight to authentication.
                if (response.contains("Device Already exist")) {
                    startService(new Intent(getApplicationContext(), LoginService.class));
                    releaseService();
                } else {
                    try {

                        // A response containing "success" starts LoginService. Anything else wipes
                        // the stored code, so a later LoginService run opens the code dialog
                        // again.
                        if (response.contains("success")) {
                            startService(new Intent(mContext, LoginService.class));
                        } else {
                            CustomDashboardApplication.setString(getApplicationContext(), "subscription_code", "");
                            CustomDashboardApplication.setInt(mContext, Consts.profile_id, 0);
                            getCode();
                        }
                        releaseService();
                    } catch (Exception e) {
                        CustomDashboardApplication.setString(getApplicationContext(), "subscription_code", "");
                        CustomDashboardApplication.setInt(mContext, Consts.profile_id, 0);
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
                CustomDashboardApplication.setString(getApplicationContext(), "subscription_code", "");
                CustomDashboardApplication.setInt(mContext, Consts.profile_id, 0);
                getCode();
                releaseService();
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gives back the TokenManager reference taken in onCreate before requesting the stop.
     */
    private void releaseService() {
        TokenManager.releaseTokenRef();
        stopSelf();
    }


    /**
     * Posts the error dialog to the handler, which was created on the main thread along with the
     * service, so the dialog is shown there whichever thread calls this.
     */
    void getCode() {
        handler.post(runnable);
    }

}
