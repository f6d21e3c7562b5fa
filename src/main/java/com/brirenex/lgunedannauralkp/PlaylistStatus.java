/*
 * Names a playlist's states over loading, expanding and saving: each stage has in-progress,
 * outcome and error values, and the first two also have a cancelled value.
 */
package com.brirenex.lgunedannauralkp;

/**
 * The steps of loading, expanding and saving a playlist. The names are stored in shared
 * preferences, so a constant keeps its name.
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
