/*
 * Package-private strings: the additional-security names that UtilWiFi compares
 * case-insensitively, and the double quote that UtilWiFi puts around an SSID.
 */
package com.pelbera.easytec.wifi.utils;

class Constants {
    static final String NETWORK_ADDITIONAL_SECURITY_NONE = "NONE";
    static final String NETWORK_ADDITIONAL_SECURITY_TKIP = "TKIP";
    static final String NETWORK_ADDITIONAL_SECURITY_AES = "AES";
    static final String NETWORK_ADDITIONAL_SECURITY_WEP = "WEP";
    static final String QUOTE = "\"";
}
