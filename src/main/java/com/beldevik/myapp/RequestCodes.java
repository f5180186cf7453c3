package com.beldevik.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that no two intents share one.
 */
class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    static int next() {
        return lastCode.incrementAndGet();
    }
}
