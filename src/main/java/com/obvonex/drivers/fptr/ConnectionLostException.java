/*
 * Checked exception signalling a lost device connection, optionally wrapping its cause.
 */
package com.obvonex.drivers.fptr;

public class ConnectionLostException extends Exception {
    public ConnectionLostException() {

    }

    public ConnectionLostException(Throwable cause) {
        super(cause);
    }
}
