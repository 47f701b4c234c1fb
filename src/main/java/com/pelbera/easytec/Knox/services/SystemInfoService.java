package com.pelbera.easytec.Knox.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Reports the device's maker, model and Android version (logToCloud adds the serial number), then
 * stops.
 */
public class SystemInfoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceManager.logToCloud(this, "Device info: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE, "OK");
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
