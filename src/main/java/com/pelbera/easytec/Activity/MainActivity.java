package com.pelbera.easytec.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.license.LoginService;
import com.pelbera.easytec.Model.ApplicationTimerModel;

import java.util.ArrayList;

/**
 * The launcher: starts the device login and opens the app usage screen; with the exit_app extra it
 * closes the app.
 */
public class MainActivity extends BaseActivity {
    public static ArrayList<ApplicationTimerModel> currentApplicationModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(Consts.exit_app, false)) {
            finishAffinity();
            return;
        }
        startService(new Intent(this, LoginService.class));
        startActivity(new Intent(this, ApplicationAnalytics.class));
    }
}
