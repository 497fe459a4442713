/*
 * Holds one cache entry: its status, cached flag, resume position, temporary path and file name,
 * with CacheStatus naming every stage from download to playback.
 */
package com.galbevel.sholala;

import android.content.Context;

/**
 * What the cache knows of one uri. progress is the playing position to resume at, in ms, -1 for
 * none.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED;

        /** The status as the screens show it. */
        public String getText(Context context) {
            // Labels are picked by ordinal, so cache_status_labels must list them in the order of
            // the constants here.
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }

    /**
     * One shared instance: a change to its fields is seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public int progress = -1;
    public String tempPath = "";
    public String fileName;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** Stands in for a uri that the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
