/*
 * Names each step of loading, expanding and saving together with its outcomes; since the names are
 * stored and sent as text, renaming a constant changes that stored and sent text.
 */
package com.renbebex.dev1;

/**
 * States a PlaylistManager passes through while loading, expanding and saving a playlist. The
 * managers store the constant's name in shared preferences and send it in broadcasts.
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
