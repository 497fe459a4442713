/*
 * Every setter takes a uri, and in AudioCacheMap it creates that uri's item when it is absent. The
 * getters fall back to an empty item instead. Of the setters, only setStatus and setProgressStatus
 * reach the listener.
 */
package com.galbevel.sholala;

/**
 * The audio cache as the screens and AudioCacheService see it: one CacheItem per uri, with its
 * status, cached flag, progress and paths. AudioCacheMap holds the items; AudioCacheService hands
 * every call on to its current map.
 */
public interface AudioCache {

    /** Told of every status that is set. */
    interface CacheListener {
        void onStatusChanged(String id, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    /**
     * Does not notify the listener; use setProgressStatus when the status changes as well.
     */
    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setTempPath(String uri, String tempPath);

    void setCached(String uri, boolean isCached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * Only builds the path; setTempPath is what stores a path on the item.
     */
    String makeTempPath(String uri);
}
