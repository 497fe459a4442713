/*
 * Receives FileDeleteTask's result once the delete has finished.
 */
package com.galbevel.sholala;

/** Told on the main thread whether FileDeleteTask deleted its file. */
public interface FileDeleteCallback {
    void onDeleteResult(boolean deleted);
}
