/*
 * Checked subclass of EnterpriseConfigurationException whose constructor takes no arguments and
 * always sets the message "Password is missing".
 */
package com.pelbera.easytec.wifi.exception;

/**
 * Exception holds missing password
 */
public class EnterpriseConfigurationMissingPasswordException extends EnterpriseConfigurationException {
    public EnterpriseConfigurationMissingPasswordException() {
        super("Password is missing");
    }
}
