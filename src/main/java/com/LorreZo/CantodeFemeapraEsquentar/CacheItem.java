/*
 * The fields are mutable and package-visible, so the one instance that empty() hands every caller
 * must not be changed. copy() gives an independent item with the same status, progress, path and
 * stored flag.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * The cache state of one URL: status, play progress, file path and whether the file is stored.
 */
public class CacheItem {
    enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    int progress;
    String filePath = "";
    boolean stored;

    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.filePath = filePath;
        item.stored = stored;
        return item;
    }
}
