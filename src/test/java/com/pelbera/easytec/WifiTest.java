/*
 * Checks UtilWiFi against Robolectric's WifiManager shadow. Each successful add must leave a new
 * configured network that is also the last one enabled, which last() asserts before returning it.
 * Enterprise networks need both a user and a password, and are refused with log messages
 * otherwise. Personal networks are checked for a quoted SSID and key, key management and ciphers.
 */
package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.pelbera.easytec.wifi.utils.UtilWiFi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final Context app = CustomDashboardApplication.getInstance();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private WifiConfiguration last() {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        WifiConfiguration config = networks.get(networks.size() - 1);
        // An add that saved a network but enabled another, or none, fails here.
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        return config;
    }

    @Test
    public void enterpriseNetworkIsAddedAndMissingCredentialsReported() {
        UtilWiFi.addWiFiConfig("Corp", "alice", "pw", "EAP-PEAP", "MSCHAPV2", app);
        WifiConfiguration config = last();
        // SSIDs are stored wrapped in double quotes.
        assertEquals("\"Corp\"", config.SSID);
        assertEquals("alice", config.enterpriseConfig.getIdentity());
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, config.enterpriseConfig.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, config.enterpriseConfig.getPhase2Method());

        // An empty user or an empty password adds nothing, so the count stays 1; both cases are
        // logged, the missing password with its SSID.
        UtilWiFi.addWiFiConfig("Corp2", "", "pw", "EAP-TTLS", "PAP", app);
        UtilWiFi.addWiFiConfig("Corp3", "bob", "", "EAP-TTLS", "PAP", app);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs.contains("Username is missing"));
        assertTrue(logs.contains("Password is missing"));
        assertTrue(logs.contains("WiFi Error SSID Corp3"));

        UtilWiFi.addWiFiConfig("Corp4", "carol", "pw", "EAP-TTLS", "GTC", app);
        assertEquals(WifiEnterpriseConfig.Phase2.GTC, last().enterpriseConfig.getPhase2Method());
    }

    @Test
    public void wpaWepAndOpenNetworksGetTheirKeysAndCiphers() {
        UtilWiFi.addWifiConfig("Home", "secret", "WPA2", "AES", app);
        WifiConfiguration wpa = last();
        assertEquals("\"Home\"", wpa.SSID);
        // The WPA key is quoted like the SSID, and AES selects the CCMP pairwise cipher.
        assertEquals("\"secret\"", wpa.preSharedKey);
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(wpa.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));

        UtilWiFi.addWifiConfig("Old", "abcde", "wep", "WEP", app);
        WifiConfiguration wep = last();
        // The WEP key goes into slot 0 unquoted, and the WEP104 group cipher is allowed.
        assertEquals("abcde", wep.wepKeys[0]);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));

        UtilWiFi.addWifiConfig("Cafe", "", "NONE", "NONE", app);
        assertTrue(last().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // Adding also leaves Wi-Fi switched on.
        assertTrue(wifi.isWifiEnabled());
        try {
            // A null SSID throws IllegalArgumentException and adds nothing, leaving the three
            // networks added above.
            UtilWiFi.addWifiConfig(null, "", "NONE", "NONE", app);
            throw new AssertionError("a null SSID was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals(3, wifi.getConfiguredNetworks().size());
        }
    }

    @Test
    public void supportChecksStripSpaces() {
        // Spaces are removed before the names are compared, but case is not folded, so "eap-peap"
        // is rejected.
        assertTrue(UtilWiFi.isEapMethodSupported("EAP - PEAP"));
        assertFalse(UtilWiFi.isEapMethodSupported("eap-peap"));
        assertTrue(UtilWiFi.isPhase2AuthSupported("MSCHAP V2"));
        assertFalse(UtilWiFi.isPhase2AuthSupported("CHAP"));
        assertTrue(UtilWiFi.isEapMethodAndroidSupported("P S K"));
        assertFalse(UtilWiFi.isEapMethodAndroidSupported("EAP-TLS"));
    }
}
