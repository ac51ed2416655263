/*
 * Loading outcomes come first, then those of expanding and saving, each with an error state.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * The last known state of a playlist manager's load, expand or save request.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
