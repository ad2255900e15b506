/*
 * States of loading, expanding and saving a playlist, each with its outcomes. Values are stored
 * and sent by name, so renaming a constant breaks saved values.
 */
package com.mivorio.dev674155.app695224;

/**
 * Where a PlaylistManager's last job stands. Kept by name in the manager's preferences under
 * "STATUS" and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
