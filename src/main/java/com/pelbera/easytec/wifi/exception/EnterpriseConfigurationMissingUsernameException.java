/*
 * Checked subclass of EnterpriseConfigurationException whose constructor takes no arguments and
 * always sets the message "Username is missing".
 */
package com.pelbera.easytec.wifi.exception;

/**
 * Exception holds missing username
 */
public class EnterpriseConfigurationMissingUsernameException extends EnterpriseConfigurationException {
    public EnterpriseConfigurationMissingUsernameException() {
        super("Username is missing");
    }
}
