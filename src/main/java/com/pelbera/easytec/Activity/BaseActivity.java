package com.pelbera.easytec.Activity;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public class BaseActivity extends Activity {

    /**
     * Asks for the runtime permissions that a screen needs; a screen that needs none asks nothing.
     */
    public void requestpermission() {
    }
}
