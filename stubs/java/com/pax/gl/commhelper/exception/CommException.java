// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): its error type.
package com.pax.gl.commhelper.exception;

/**
 * Raised by a comm link when connect, send or receive fails.
 */
public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommException(String msg) {
        super(msg);
    }

    public CommException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
