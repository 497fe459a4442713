/*
 * Fixed answers to the cache's setting questions; only isAllowed varies, following the storage
 * state.
 */
package com.galbevel.sholala;

/**
 * The cache settings. The app offers no screen to change them: caching needs external storage,
 * downloaded files are kept, and downloads left queued start again.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Whether files may be cached now: external storage must be mounted. */
    public static boolean isAllowed() {
        // Checked on every call, so unmounting storage disallows caching at once.
        return StorageUtils.isExternalStorageAvailable();
    }

    /** Whether a cached file stays cached while it exists. */
    public static boolean keepCachedFiles() {
        return true;
    }

    /** Whether queued downloads are started again when a screen checks its cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
