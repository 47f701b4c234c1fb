package com.pelbera.easytec.Extra;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelbera.easytec.CustomDashboardApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls to the server that more than one screen or service makes.
 */
public class APIManager {
    /**
     * For calls whose answer only gets logged.
     */
    public static final Callback<JsonObject> LOG_ANSWER = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            Log.d("APIManager", call.request().url() + ": " + response.code() + " " + response.body());
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            t.printStackTrace();
        }
    };

    private final Context context;

    public APIManager(Context context) {
        this.context = context;
    }

    public static RetrofitService service() {
        return RetrofitExtra.getInstance().create(RetrofitService.class);
    }

    /**
     * Asks the server for this device's profile counter and keeps it in the settings.
     */
    public void getProfileCounter(String token) {
        service().getProfileCounter(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null && body.has("profile_counter")) {
                    CustomDashboardApplication.setInt(context, "profile_counter", body.get("profile_counter").getAsInt());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the device's push token to the server.
     */
    public void updateFCMToken(String firebaseToken, String deviceToken) {
        JsonObject body = new JsonObject();
        body.addProperty("token", deviceToken);
        body.addProperty("firebase_token", firebaseToken);
        service().updateFCMToken(body).enqueue(LOG_ANSWER);
    }
}
