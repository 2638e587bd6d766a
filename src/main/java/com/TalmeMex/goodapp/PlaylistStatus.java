/*
 * The states a playlist manager can be in, from loading through expanding to saving, each ending
 * fresh, done, failed or cancelled.
 */
package com.TalmeMex.goodapp;

/**
 * Persisted state of a screen's PlaylistManager. The names are stored in SharedPreferences and
 * sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
