/*
 * Creates an 802.1X Wi-Fi network and connects to it. createConnection checks the credentials,
 * builds a WifiEnterpriseConfig and a WifiConfiguration that carries it, adds the configuration
 * through the system WifiManager and enables it. Failures from missing credentials or rejected
 * settings are logged and returned as false rather than thrown.
 */
package com.pelbera.easytec.wifi.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelbera.easytec.Knox.utils.Logger;
import com.pelbera.easytec.wifi.exception.EnterpriseConfigurationException;
import com.pelbera.easytec.wifi.exception.EnterpriseConfigurationMissingPasswordException;
import com.pelbera.easytec.wifi.exception.EnterpriseConfigurationMissingUsernameException;

/**
 * Adds enterprise (802.1X) networks through WifiManager.
 */
public class WifiSetup {
    private final WifiManager wifiManager;

    public WifiSetup(Context context) {
        // Obtained once and reused for every network added.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds and enables the network; true when it was added and enabled. The SSID comes quoted. A
     * phase 2 method below 0 is left unset.
     */
    public boolean createConnection(String ssid, String username, String password, int eapMethod, int phase2) {
        try {
            // The username is checked before the password, so when both are empty the
            // missing-username exception is the one thrown.
            if (TextUtils.isEmpty(username)) {
                throw new EnterpriseConfigurationMissingUsernameException();
            }
            if (TextUtils.isEmpty(password)) {
                throw new EnterpriseConfigurationMissingPasswordException();
            }
            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setIdentity(username);
            enterpriseConfig.setPassword(password);
            // Takes a WifiEnterpriseConfig.Eap value; an unsupported value throws
            // IllegalArgumentException, which is caught below.
            enterpriseConfig.setEapMethod(eapMethod);
            // Negative values skip phase 2, for example -1 for methods that have no inner
            // authentication.
            if (phase2 >= 0) {
                enterpriseConfig.setPhase2Method(phase2);
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            // Both WPA_EAP and IEEE8021X are allowed, so the network accepts either kind of key
            // management.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig = enterpriseConfig;
            // addNetwork returns -1 when the system refuses the configuration, and in that case
            // enableNetwork is not called.
            int netId = wifiManager.addNetwork(config);
            // Passing true attempts a connection and disables the other configured networks.
            return netId != -1 && wifiManager.enableNetwork(netId, true);
        } catch (EnterpriseConfigurationException | IllegalArgumentException e) {
            // Only the credential exceptions and IllegalArgumentException end up here; any other
            // exception, such as a SecurityException, reaches the caller.
            Logger.d("WiFi setup failed for " + ssid + ": " + e.getMessage());
            return false;
        }
    }
}
