/*
 * Names the stages of loading, expanding and saving a playlist, each with its running state and
 * outcomes such as success, error and cancellation.
 */
package com.norbelix.WAMA;

/**
 * The playlist manager's last result, stored by name in its preferences and sent in its
 * broadcasts.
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
