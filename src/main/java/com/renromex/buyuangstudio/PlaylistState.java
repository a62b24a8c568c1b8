package com.renromex.buyuangstudio;

/**
 * What the playlist manager service is doing or last did with the playlist file. The manager keeps
 * the constant's name in its shared preferences and sends it as the STATUS extra of its ERROR
 * broadcast.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
