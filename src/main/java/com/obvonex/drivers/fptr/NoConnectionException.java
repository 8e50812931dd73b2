/*
 * Checked exception for an absent connection, optionally wrapping its cause.
 */
package com.obvonex.drivers.fptr;

public class NoConnectionException extends Exception {
    public NoConnectionException() {

    }

    public NoConnectionException(Throwable cause) {
        super(cause);
    }
}
