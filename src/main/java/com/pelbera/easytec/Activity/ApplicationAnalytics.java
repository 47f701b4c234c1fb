/*
 * Shows app-usage records kept in a locally serialized file, lets the user delete them, uploads
 * them to a server and appends records fetched back from it. onCreate reads the file into
 * userModels, sorts it by end time and binds it to a RecyclerView through ApplicationTimerAdapter.
 * It also wires the delete and upload buttons and, when the is_logged_in setting is 1, calls
 * getApplicationList. uploadAnalyticsDataToServer rereads the file, reformats each record's date
 * and uses calculateMinutes for its duration. On a success reply it clears the list, the shared
 * MainActivity.currentApplicationModels and the file. The volume keys are consumed or passed on
 * according to a setting read in onResume.
 */
package com.pelbera.easytec.Activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.pelbera.easytec.Adapter.ApplicationTimerAdapter;
import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.APIManager;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Extra.DialogLoader;
import com.pelbera.easytec.Extra.NetConnectivity;
import com.pelbera.easytec.Extra.RetrofitExtra;
import com.pelbera.easytec.Extra.RetrofitService;
import com.pelbera.easytec.Extra.SerializeObject;
import com.pelbera.easytec.Model.ApplicationTimerModel;
import com.pelbera.easytec.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in instance fields: the record list shown, the views toggled between list and
 * empty text, and the volume flag that onKeyDown consults.
 */
public class ApplicationAnalytics extends BaseActivity {
    ApplicationTimerAdapter applicationTimerAdapter;
    Context context;
    RecyclerView applicationAnalyticsRecView;
    /**
     * userModels is the list handed to the adapter and holds the file records, plus server records
     * once getApplicationList appends them; updatedAppModels holds only the latest server batch.
     */
    ArrayList<ApplicationTimerModel> userModels,updatedAppModels;
    ImageView clearAnalyticsBtn;
    TextView emptyTx;

    /**
     * Set to 1 or 0 in onResume from the allow_volume setting; onKeyDown reads it to decide
     * whether volume keys are swallowed.
     */
    private int isVolumeEnabled;
    APIManager apiManager;
    private DialogLoader dialogLoader;
    private Button btnUploadToServer;
    /**
     * The permission list passed to requestPermissions, together with request code 0 from the
     * field below.
     */
    private String[] permit={"android.permission.READ_PHONE_STATE"};
    Integer request = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_analytics);
        context=this;

        dialogLoader = new DialogLoader(context);
        apiManager = new APIManager(context);

        emptyTx=findViewById(R.id.tx_empty);
        clearAnalyticsBtn=findViewById(R.id.iv_delete);
        btnUploadToServer=findViewById(R.id.select_btn);
        applicationAnalyticsRecView = findViewById(R.id.recycler_view);
        applicationAnalyticsRecView.setHasFixedSize(true);
        applicationAnalyticsRecView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        userModels=new ArrayList<>();
        // Settings text is the serialized form of the saved list; a null or empty result leaves
        // userModels as the empty list created just above.
        String settings = SerializeObject.ReadSettings(context, "appanalytics.dat");

        if (settings != null && !settings.equalsIgnoreCase("")) {
            Object retObject = SerializeObject.stringToObject(settings);
            // Only an ArrayList result is used; any other decoded object is ignored and the screen
            // falls through to the empty state.
            if (retObject instanceof ArrayList) {
                ArrayList<ApplicationTimerModel> list = (ArrayList<ApplicationTimerModel>) retObject;
                // Sort the list by end time
                Collections.sort(list, new Comparator<ApplicationTimerModel>() {
                    @Override
                    public int compare(final ApplicationTimerModel o1, final ApplicationTimerModel o2) {
                        // Orders by the end-time strings' natural string ordering, not by parsed
                        // times.
                        return o1.getEndTime().compareTo(o2.getEndTime());
                    }
                });
                // The sorted file list itself becomes userModels, so the adapter below is built on
                // it.
                userModels = list;
            }

        }

        updatedAppModels=new ArrayList<>();

        int i = 0;
        // From API 26 the serial number lookup is only attempted when READ_PHONE_STATE is already
        // granted; otherwise the permission is requested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                requestpermission();
            }
            else
                CustomDashboardApplication.getInstance().getSerialNumber();
        }
        // Decides between showing the list and the empty-state text, based on whether any saved
        // record was loaded.
        if(userModels.size()>0){
            applicationAnalyticsRecView.setVisibility(View.VISIBLE);
            emptyTx.setVisibility(View.GONE);
            JSONObject req_obj = new JSONObject();
            JSONArray appsArray = new JSONArray();
            for (i = 0; i < userModels.size(); i++) {
                JSONObject appObject = new JSONObject();
                //app_id,total_time,app_name,app_package_name,date,start_time,end_time
                try {
                    appObject.put("app_id",userModels.get(i).getId());
                    appObject.put("total_time",userModels.get(i).getTime());
                    appObject.put("app_name",userModels.get(i).getAppName());
                    appObject.put("app_package_name",userModels.get(i).getAppPackageName());
                    appObject.put("date",userModels.get(i).getDate());
                    appObject.put("start_time",userModels.get(i).getStartTime());
                    appObject.put("end_time",userModels.get(i).getEndTime());
                    appsArray.put(appObject);
                    req_obj.put("itemDetail", appsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            applicationAnalyticsRecView.setVisibility(View.GONE);
            emptyTx.setVisibility(View.VISIBLE);
        }

        // The adapter receives the userModels reference, so later changes to that same list object
        // are what it displays.
        applicationTimerAdapter=new ApplicationTimerAdapter(context,userModels);
        applicationAnalyticsRecView.setAdapter(applicationTimerAdapter);

        clearAnalyticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the list is already empty, so the file is only deleted while
                // records are shown.
                if(userModels.size()>0){
                    userModels.clear();
                    if (MainActivity.currentApplicationModels.size() > 0) {
                        MainActivity.currentApplicationModels.clear();
                        // Replaces the shared static list with a new instance after clearing it,
                        // so any holder of the old reference sees an empty list.
                        MainActivity.currentApplicationModels = new ArrayList<>();
                    }
                    applicationAnalyticsRecView.setVisibility(View.GONE);
                    emptyTx.setVisibility(View.VISIBLE);
                    // Deletes appanalytics.dat from the app's internal files directory, the same
                    // file name ReadSettings is given, so the records do not come back on the next
                    // load.
                    File internalStorageFolder = new File(getFilesDir().getAbsolutePath());
                    File file = new File(internalStorageFolder, "appanalytics"
                            + ".dat");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        btnUploadToServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only when logged in, but the device_counter setting below is incremented
                // on every click regardless.
                if(CustomDashboardApplication.getInt(context, Consts.is_logged_in)==1){
                    uploadAnalyticsDataToServer();
                }
                CustomDashboardApplication.setInt(context, Consts.device_counter, CustomDashboardApplication.getInt(context, Consts.device_counter)+1);
            }
        });

        // Server records are fetched once per creation and only for a logged-in user; they are
        // appended to the local ones in getApplicationList.
        if(CustomDashboardApplication.getInt(context, Consts.is_logged_in)==1){
            getApplicationList();
        }

    }

    /**
     * Asks for READ_PHONE_STATE using request code 0 from the request field.
     */
    @Override
    public void requestpermission(){
        ActivityCompat.requestPermissions(this,permit,request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground the profile counter is refreshed with the
        // stored token, and the volume flag is reloaded so setting changes take effect without
        // recreating the screen.
        if(CustomDashboardApplication.getInt(context, Consts.is_logged_in)==1){
            apiManager.getProfileCounter(CustomDashboardApplication.getString(context,"token"));
        }
        if(CustomDashboardApplication.getVolume(context,"allow_volume")==1){
            isVolumeEnabled=1;
        }else{
            isVolumeEnabled=0;
        }
    }

    /**
     * Key handling: with the flag at 1, volume keys reset the music stream to its current level
     * and return true, so the level does not change; with 0 they return false and the system
     * handles them. Back finishes the screen, and every other key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if(isVolumeEnabled==1){
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
                return true;
            }else{
                return false;
            }

        }else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if(isVolumeEnabled==1){
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
                return true;
            }else{
                return false;
            }

        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * Sends every saved record to the server; does nothing when offline, and any exception thrown
     * while building or sending the request is only printed.
     */
    private void uploadAnalyticsDataToServer(){
        try {
            if (NetConnectivity.isOnline(context)) {
                RetrofitService retrofitAdapter = RetrofitExtra.getInstance().create(RetrofitService.class);
                JSONArray appsArray = new JSONArray();
                // userModels is replaced by a fresh list reread from the file, so records appended
                // from the server are not part of the upload.
                userModels=new ArrayList<>();
                String settings = SerializeObject.ReadSettings(context, "appanalytics.dat");
                if (settings != null && !settings.equalsIgnoreCase("")) {
                    Object retObject = SerializeObject.stringToObject(settings);
                    if (retObject instanceof ArrayList) {
                        ArrayList<ApplicationTimerModel> list = (ArrayList<ApplicationTimerModel>) retObject;
                        // Sort the list by end time
                        Collections.sort(list, new Comparator<ApplicationTimerModel>() {
                            @Override
                            public int compare(final ApplicationTimerModel o1, final ApplicationTimerModel o2) {
                                return o1.getEndTime().compareTo(o2.getEndTime());
                            }
                        });
                        userModels = list;
                    }
                }

                // With no saved records appsArray stays empty and the request still goes out with
                // an empty applications array.
                if (userModels.size() > 0) {
                    for (int i = 0; i < userModels.size(); i++) {
                        JSONObject appObj = new JSONObject();
                        appObj.put(Consts.package_name, userModels.get(i).getAppPackageName());
                        appObj.put(Consts.app_name_str, userModels.get(i).getAppName());

                        // Convert date from dd-MMMM-yyyy to yyyy-MM-dd
                        SimpleDateFormat fromUser = new SimpleDateFormat("dd-MMMM-yyyy");
                        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String reformattedStr = null;
                        Date curdate = null;
                        try {
                            curdate = fromUser.parse(userModels.get(i).getDate());
                            reformattedStr = myFormat.format(curdate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        appObj.put(Consts.open_date, reformattedStr);

                        appObj.put(Consts.start_time, userModels.get(i).getStartTime());
                        appObj.put(Consts.end_time, userModels.get(i).getEndTime());
                        // usage_time is the millisecond difference from calculateMinutes, sent as
                        // a string or omitted when either time fails to parse.
                        appObj.put(Consts.usage_time, calculateMinutes(userModels.get(i).getStartTime(),
                                userModels.get(i).getEndTime()));

                        appsArray.put(appObj);
                    }
                    Log.e("appsArray", appsArray.toString());
                }

                // The request body is a Gson JsonObject, so the org.json array is converted by
                // serializing it to text and parsing it back.
                JsonArray gsonAppsArray = (JsonArray) new JsonParser().parse(appsArray.toString());
                JsonObject req_object = new JsonObject();
                req_object.addProperty("token", CustomDashboardApplication.getString(context,"token"));

                //Add Property Serial no
                if(!CustomDashboardApplication.getString(context,Consts.generated_serial_no).equals("")
                        && CustomDashboardApplication.getString(context,Consts.generated_serial_no)!=null){
                    req_object.addProperty(Consts.device_serial_number, CustomDashboardApplication.getString(context,Consts.generated_serial_no));
                }else{
                    req_object.addProperty(Consts.device_serial_number, CustomDashboardApplication.getInstance().getSerialNumber());
                }
                req_object.add(Consts.applications, gsonAppsArray);

                retrofit2.Call<JsonObject> call = retrofitAdapter.uploadAppsAnalyticsData(req_object);
                Log.e("url", call.request().toString());
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only HTTP 200 with status 1 in the body counts as success; any other
                        // status value leaves the records and the file untouched.
                        if (response.code() == 200) {
                            String res = response.body().toString();
                            Log.e("respCounter", response.body().toString());
                            try {
                                JSONObject parentObj = new JSONObject(res);
                                if (parentObj.getInt(Consts.status) == 1) {
                                    try {
                                        // userModels here is the list reread at the start of the
                                        // upload; device_counter is incremented again on success,
                                        // on top of the increment in the click handler.
                                        if(userModels.size()>0) {
                                            userModels.clear();
                                            CustomDashboardApplication.setInt(context, Consts.device_counter, CustomDashboardApplication.getInt(context, Consts.device_counter)+1);

                                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                                if (MainActivity.currentApplicationModels.size() > 0) {
                                                    MainActivity.currentApplicationModels.clear();
                                                    MainActivity.currentApplicationModels = new ArrayList<>();
                                                }
                                            }else{
                                                if (MainActivity.currentApplicationModels.size() > 0) {
                                                    MainActivity.currentApplicationModels.clear();
                                                    MainActivity.currentApplicationModels = new ArrayList<>();
                                                }
                                            }

                                            applicationAnalyticsRecView.setVisibility(View.GONE);
                                            emptyTx.setVisibility(View.VISIBLE);
                                            // Deleting the file after a confirmed upload keeps the
                                            // same records from being uploaded again.
                                            File internalStorageFolder = new File(getFilesDir().getAbsolutePath());
                                            File file = new File(internalStorageFolder, "appanalytics" + ".dat");
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // The error body can only be read once, so it is read into a
                                // string first; the parsed JsonObject is not used and failures are
                                // only printed.
                                String resErrStrGen = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", resErrStrGen);
                                Gson gson = new Gson();
                                TypeAdapter<JsonObject> adapter1 = gson.getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    adapter1.fromJson(resErrStrGen);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network or conversion failures are only printed; no state changes and
                        // nothing is shown to the user.
                        t.printStackTrace();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's stored analytics with the saved token when online and appends them to the
     * displayed list.
     */
    public void getApplicationList(){
        try {
            if (NetConnectivity.isOnline(context)) {
                retrofit2.Call<JsonObject> call;
                RetrofitService retrofitAdapter = RetrofitExtra.getInstance().create(RetrofitService.class);
                call = retrofitAdapter.getAppsAnalyticsData(CustomDashboardApplication.getString(context,"token"));
                Log.e("url", call.request().toString());

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.code() == 200) {
                            String res = response.body().toString();
                            Log.e("resp", response.body().toString());
                            try {
                                JSONObject parentObj = new JSONObject(res);
                                if (parentObj.getInt(Consts.status) == 1) {
                                    try {
                                        JSONArray dataArray = parentObj.getJSONArray(Consts.data);
                                        ApplicationTimerModel appModel;
                                        // An empty data array leaves the list and views as they
                                        // are.
                                        if (dataArray.length() > 0) {
                                            // Clear previous results
                                            updatedAppModels.clear();
                                            // A new list is made for each response so only this
                                            // batch is collected before it is appended.
                                            updatedAppModels = new ArrayList<>();
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject objectJSONObject = dataArray.getJSONObject(i);
                                                appModel = new ApplicationTimerModel();
                                                appModel.setId(objectJSONObject.getInt("id"));
                                                appModel.setAppName(objectJSONObject.getString(Consts.app_name_str));
                                                appModel.setAppPackageName(objectJSONObject.getString(Consts.package_name));

                                                // Reverses the upload conversion: the server's
                                                // year-month-day open_date becomes day,
                                                // full-month-name, year; a parse failure leaves the
                                                // record's date null.
                                                SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
                                                SimpleDateFormat myFormat = new SimpleDateFormat("dd-MMMM-yyyy");
                                                String reformattedStr = null;
                                                Date curdate = null;
                                                try {
                                                    curdate = fromUser.parse(objectJSONObject.getString(Consts.open_date));
                                                    reformattedStr = myFormat.format(curdate);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                appModel.setDate(reformattedStr);

                                                appModel.setTime(objectJSONObject.getString(Consts.usage_time));

                                                appModel.setStartTime(objectJSONObject.getString(Consts.start_time));
                                                appModel.setEndTime(objectJSONObject.getString(Consts.end_time));
                                                updatedAppModels.add(appModel);
                                            }
                                            // Server rows are appended after the local file rows,
                                            // not merged or deduplicated, so each successful fetch
                                            // adds its rows again.
                                            userModels.addAll(updatedAppModels);
                                            // A new adapter is built on the same userModels list
                                            // and attached, which redraws the list including the
                                            // appended rows.
                                            applicationTimerAdapter = new ApplicationTimerAdapter(context, userModels);
                                            applicationAnalyticsRecView.setAdapter(applicationTimerAdapter);
                                            // Hide empty view
                                            applicationAnalyticsRecView.setVisibility(View.VISIBLE);
                                            emptyTx.setVisibility(View.GONE);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                String resErrStrGen = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", resErrStrGen);
                                Gson gson = new Gson();
                                TypeAdapter<JsonObject> adapter1 = gson.getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    adapter1.fromJson(resErrStrGen);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, the result is the end time minus the start time in milliseconds, as a
     * string, or null if either value fails to parse.
     */
    public String calculateMinutes(String startdate, String enddate){
        String diff=null;
        try {
            // The pattern holds only a 12-hour clock time with an AM/PM marker, so both values
            // fall on the same default day. For example, start 10:00:00 AM and end 10:05:30 AM
            // give "330000", while an end earlier than the start gives a negative number.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa");
            Date date1 = simpleDateFormat.parse(enddate);
            Date date2 = simpleDateFormat.parse(startdate);
            long differenceInMilliSeconds = date1.getTime() - date2.getTime();
            diff=String.valueOf(differenceInMilliSeconds);
        }catch(Exception e){
            e.printStackTrace();
        }

        return diff;
    }

}
