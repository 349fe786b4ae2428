/*
 * Defines the one callback through which a payment's outcome reaches the game.
 */
package com.ss.union.sdk.pay;

/**
 * Result of one payment, implemented by the game. code 0 is paid, -1 cancelled, -2 failed; other
 * codes are early errors or server error codes, with message as their text.
 */
public interface SSPayCallback {

    void onPayResult(int code, String message);
}
