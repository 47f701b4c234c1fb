package com.pelbera.easytec.Knox.startup;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
