/*
 * Checked exception that carries a caller-supplied message; subclasses supply their own fixed
 * message.
 */
package com.pelbera.easytec.wifi.exception;

/**
 * Generic exception
 */
public class EnterpriseConfigurationException extends Exception {

    public EnterpriseConfigurationException(String message) {
        super(message);
    }
}
