package com.teldavel.kpp2020gas;

// What the PlaylistManager is doing or last did.
public enum PlaylistStatus {
    /**
     * UNKNOWN stands apart; each later row is one phase, starting with its in-progress state.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
