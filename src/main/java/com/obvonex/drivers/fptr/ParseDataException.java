/*
 * Checked exception for data that cannot be parsed, optionally wrapping a cause.
 */
package com.obvonex.drivers.fptr;

public class ParseDataException extends Exception {
    public ParseDataException() {

    }

    public ParseDataException(Throwable cause) {
        super(cause);
    }
}
