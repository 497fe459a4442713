/*
 * Steps of loading, expanding and saving, each with its outcomes; renaming a constant breaks
 * values already stored by name.
 */
package com.galbevel.sholala;

/**
 * The state a playlist manager keeps in its shared preferences, stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
