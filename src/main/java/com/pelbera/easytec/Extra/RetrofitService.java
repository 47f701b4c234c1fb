/*
 * Retrofit interface for the server API. Each method returns a Call of a JsonObject, which must be
 * enqueued or executed before any request is sent, and each path is resolved against
 * Consts.apiUrl.
 */
package com.pelbera.easytec.Extra;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The server's API, under Consts.apiUrl().
 */
public interface RetrofitService {
    @POST("apps_analytics")
    Call<JsonObject> uploadAppsAnalyticsData(@Body JsonObject body);

    /**
     * The token becomes a path segment, so the token tok1 requests apps_analytics/tok1.
     */
    @GET("apps_analytics/{token}")
    Call<JsonObject> getAppsAnalyticsData(@Path("token") String token);

    @GET("profile_counter/{token}")
    Call<JsonObject> getProfileCounter(@Path("token") String token);

    @POST("fcm_token")
    Call<JsonObject> updateFCMToken(@Body JsonObject body);

    @POST("log")
    Call<JsonObject> logToCloud(@Body JsonObject body);
}
