/*
 * Lets callers run any provider's payment through the same two calls.
 */
package com.ss.union.sdk.pay.Session;

/**
 * One provider payment: start() runs it, onResult() delivers the provider's answer and ends it.
 */
public interface SSPaySession {

    void start(int payType) throws PayErrorException;

    void onResult(String data);
}
