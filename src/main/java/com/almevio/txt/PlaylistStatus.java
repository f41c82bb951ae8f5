package com.almevio.txt;

/**
 * Status of a playlist manager, stored by name() in its preferences and sent in its broadcasts;
 * the constants are read back with valueOf, so they must keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
