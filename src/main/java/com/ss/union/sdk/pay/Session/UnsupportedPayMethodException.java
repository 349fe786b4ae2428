/*
 * Signals, with no message or code, that no session fits the order.
 */
package com.ss.union.sdk.pay.Session;

/**
 * Thrown when the order's pay type has no session.
 */
public class UnsupportedPayMethodException extends Exception {

    public UnsupportedPayMethodException() {
        super();
    }
}
