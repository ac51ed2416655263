/*
 * Hands out process-wide increasing ints starting at 1001, atomically, so concurrent callers each
 * get a different value.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so that PendingIntents never replace each other.
 */
final class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private UniqueIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
