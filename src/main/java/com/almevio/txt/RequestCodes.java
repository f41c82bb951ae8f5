package com.almevio.txt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each used once, so that equal intents are not merged. The
 * counter starts from the clock, so codes of an earlier process are not reused.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement() & 0x7fffffff;
    }
}
