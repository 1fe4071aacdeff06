package com.mivorio.dev468896.app507958;

/**
 * Where a PlaylistManager stands with a screen's playlist. Stored in preferences by name(), so
 * the names are a storage format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
