/*
 * Reports whether external storage can be written; only the MEDIA_MOUNTED state counts, so a
 * read-only mount gives false.
 */
package com.galbevel.sholala;

import android.os.Environment;

/** The state of the device's storage. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Whether external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
