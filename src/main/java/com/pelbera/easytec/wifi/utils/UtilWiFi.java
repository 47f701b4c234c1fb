/*
 * Static helpers that check Wi-Fi method names against fixed lists and add networks to the device.
 * The three support checks remove every space and then test exact, case-sensitive membership in
 * sets built once from the arrays. addWiFiConfig maps EAP and phase 2 names to
 * WifiEnterpriseConfig constants and hands them, with a quoted SSID, to
 * WifiSetup.createConnection, only logging the outcome. addWifiConfig builds a WifiConfiguration
 * from a security type and an extra cipher choice, then adds, enables and saves it through
 * WifiManager and switches Wi-Fi on.
 */
package com.pelbera.easytec.wifi.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelbera.easytec.Knox.utils.Logger;
import com.pelbera.easytec.wifi.core.WifiSetup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UtilWiFi {


    /**
     * EAP and phase 2 names are separate lists, so "MSCHAPV2" passes only isPhase2AuthSupported.
     */
    private static final String eap_method[] = {"NONE", "Open", "WEP", "WPA", "PSK", "EAP-LEAP", "EAP-FAST", "EAP-PEAP", "EAP-TTLS", "EAP-TLS"};
    private static final String phase2_auth[] = {"NONE", "PAP", "MSCHAP", "MSCHAPV2", "GTC"};

    /**
     * Holds the first five names of eap_method and none of the EAP-prefixed ones.
     */
    private static final String eap_method_general_android[] = {"NONE", "Open", "WEP", "WPA", "PSK"};

    /**
     * Built once at class load; the checks below read only these sets, not the arrays.
     */
    private static final Set<String> EAP_METHOD_SET = new HashSet<>(Arrays.asList(eap_method));
    private static final Set<String> PHASE2_AUTH_SET = new HashSet<>(Arrays.asList(phase2_auth));

    private static final Set<String> EAP_METHOD_ANDROID_SET = new HashSet<>(Arrays.asList(eap_method_general_android));

    /**
     * Removes all spaces but keeps case, so "EAP - PEAP" passes while "eap-peap" fails; a null
     * argument throws NullPointerException.
     */
    public static boolean isEapMethodSupported(String eap) {

        String trim = eap.replace(" ","");

        return EAP_METHOD_SET.contains(trim);
    }

    public static boolean isPhase2AuthSupported(String eap) {

        String trim = eap.replace(" ","");

        return PHASE2_AUTH_SET.contains(trim);
    }


    public static boolean isEapMethodAndroidSupported(String eap) {

        String trim = eap.replace(" ","");

        return EAP_METHOD_ANDROID_SET.contains(trim);
    }

    /**
     * Returns nothing: whether createConnection succeeded is only written to the logs.
     */
    public static void addWiFiConfig(String ssid, String username, String pwd, String eapMethod, String phase2, Context context) {

        Log.d("ews-debug", "Button has pressed");

        // Only the exact, case-sensitive names EAP-PEAP, PWD, EAP-TLS and EAP-TTLS pick a
        // constant. Any other name, such as "EAP-FAST", becomes Eap.NONE. Both names must be
        // non-null because equals is called on them.
        int selected_eap;
        if (eapMethod.equals("EAP-PEAP")) {
            selected_eap = WifiEnterpriseConfig.Eap.PEAP;
        } else if (eapMethod.equals("PWD")) {
            selected_eap = WifiEnterpriseConfig.Eap.PWD;
        } else if (eapMethod.equals("EAP-TLS")) {
            selected_eap = WifiEnterpriseConfig.Eap.TLS;
        } else if (eapMethod.equals("EAP-TTLS")) {
            selected_eap = WifiEnterpriseConfig.Eap.TTLS;
        } else {
            selected_eap = WifiEnterpriseConfig.Eap.NONE;
        }

        Log.d("ews-debug", eapMethod + selected_eap);

        // Any other name, including "NONE", becomes -1.
        int selected_phase2;
        if (phase2.equals("MSCHAP")) {
            selected_phase2 = WifiEnterpriseConfig.Phase2.MSCHAP;
        } else if (phase2.equals("MSCHAPV2")) {
            selected_phase2 = WifiEnterpriseConfig.Phase2.MSCHAPV2;
        } else if (phase2.equals("PAP")) {
            selected_phase2 = WifiEnterpriseConfig.Phase2.PAP;
        } else if (phase2.equals("GTC")) {
            selected_phase2 = WifiEnterpriseConfig.Phase2.GTC;
        } else {
            // Unknown phase 2 method
            selected_phase2 = -1;
        }


        Log.d("ews-debug", phase2 + selected_phase2);

        WifiSetup w = new WifiSetup(context.getApplicationContext());
        // Only the SSID gets the surrounding quotes; username and password are passed on
        // unchanged.
        boolean result = w.createConnection("\"" + ssid + "\"", username, pwd, selected_eap, selected_phase2);
        if (!result) {
            Logger.d("WiFi Error SSID " + ssid + "User " + username + "Error ");
            Log.e("TAG", "addWiFiConfig: WiFi Error SSID : " + ssid);
        } else {
            Logger.d("WiFi added success SSID " + ssid);
            Log.e("TAG", "addWiFiConfig: WiFi added success SSID : " + ssid);
        }
    }

    /**
     * Only ssid is checked for null; securityType and additionalSecurity must also be non-null,
     * because equalsIgnoreCase is called on them.
     */
    public static void addWifiConfig(String ssid, String key, String securityType, String additionalSecurity, Context context) {

        if (ssid == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration reads a quoted SSID as plain text, so MyNet is stored as "MyNet" with
        // the quotes.
        conf.SSID = Constants.QUOTE + ssid + Constants.QUOTE;
        // A type that matches no branch, such as "WPA3", sets no key management and leaves the key
        // unused.
        if (securityType.equalsIgnoreCase("WEP")) {
            // The key is stored as given in slot 0, and slot 0 is made the transmit key.
            conf.wepKeys[0] = key;
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (securityType.equalsIgnoreCase(Constants.NETWORK_ADDITIONAL_SECURITY_NONE)) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (("WPA".equalsIgnoreCase(securityType)) || ("WPA2".equalsIgnoreCase(securityType)) || ("WPA/WPA2 PSK".equalsIgnoreCase(securityType))) {
            // The quotes mark the key as an ASCII passphrase rather than hex.
            conf.preSharedKey = "\"" + key + "\"";
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            //To set configuration as enabled
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        }
        // This step only adds cipher bits and never clears them. For example, "wpa2" with "AES"
        // stays the same: CCMP is already set and TKIP remains set.
        if (additionalSecurity.equalsIgnoreCase(Constants.NETWORK_ADDITIONAL_SECURITY_TKIP)) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        } else if (additionalSecurity.equalsIgnoreCase(Constants.NETWORK_ADDITIONAL_SECURITY_AES)) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        } else if (additionalSecurity.equalsIgnoreCase(Constants.NETWORK_ADDITIONAL_SECURITY_WEP)) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (additionalSecurity.equalsIgnoreCase(Constants.NETWORK_ADDITIONAL_SECURITY_NONE)) {
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(conf);
        // Passing true also asks the system to connect to this network right away.
        wifiManager.enableNetwork(netId, true);
        wifiManager.saveConfiguration();
        // Wi-Fi is switched on last, after the network has been added and saved.
        wifiManager.setWifiEnabled(true);
    }

}
