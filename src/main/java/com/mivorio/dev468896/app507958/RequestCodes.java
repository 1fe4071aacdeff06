package com.mivorio.dev468896.app507958;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, one new code per call, so that no PendingIntent replaces
 * another one that targets the same component.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
