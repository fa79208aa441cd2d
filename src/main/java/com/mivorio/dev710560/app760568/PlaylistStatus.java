/*
 * Lists the states a playlist job passes through while loading, expanding and saving, with the
 * outcome of each stage.
 */
package com.mivorio.dev710560.app760568;

/**
 * The playlist manager's job state. It is stored by name in the manager's preferences and sent in
 * its STATUS extra, so a renamed constant breaks values stored earlier.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
