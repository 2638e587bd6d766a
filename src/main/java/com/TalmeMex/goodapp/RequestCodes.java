/*
 * Hands out increasing request codes from one process-wide atomic counter, so concurrent callers
 * get distinct values.
 */
package com.TalmeMex.goodapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique PendingIntent request codes, clear of the permission request codes (1-3, 50).
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Returns the current value and then adds one: the first calls give 1000, 1001, 1002.
        return counter.getAndIncrement();
    }
}
