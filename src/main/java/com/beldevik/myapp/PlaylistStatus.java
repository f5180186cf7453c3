package com.beldevik.myapp;

/**
 * Status of a playlist manager's last job; its name() is kept in the manager's preferences and
 * sent in the STATUS extra of its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
