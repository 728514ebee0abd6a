/*
 * The constants come in groups for loading, expanding and saving, each a running stage followed by
 * its possible outcomes.
 */
package com.fenrorio.tiengmuadengu;

/**
 * Stages of the playlist service's work. The service stores the name of the last one in its shared
 * preferences, so the names must stay as they are.
 */
enum PlaylistStatus {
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
