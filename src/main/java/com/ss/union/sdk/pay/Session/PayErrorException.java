/*
 * Carries a string resource id from a failing session start back to its caller.
 */
package com.ss.union.sdk.pay.Session;

/**
 * Thrown when a session cannot start. The error code is a string resource id shown as a toast.
 */
public class PayErrorException extends Exception {

    private final int errorCode;

    public PayErrorException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
