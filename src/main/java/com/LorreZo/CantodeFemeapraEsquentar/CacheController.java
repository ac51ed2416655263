/*
 * Declares the cache operations the screens call, keyed by a URL string (fromUri) or a file name.
 * They cover status, progress and stored-flag updates, preloading, starting, cancelling and
 * deleting downloads, and lookups of an item, its stored state and its path. ItemListener takes
 * status changes for one file name.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * The audio cache as the screens use it: items keyed by URL, their downloads and files.
 */
public interface CacheController {
    interface ItemListener {
        void updateStatus(String filename, CacheItem.CacheStatus status);
    }

    void updateStatus(String filename, CacheItem.CacheStatus status);

    void updateProgress(String filename, int progress);

    void markDownloaded(String filename, boolean downloaded);

    void preloadCache(String filename);

    boolean deleteCache(String fromUri);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    void changeCache(String filename);
}
