/*
 * Holds one playlist track as four immutable fields, all set at construction. The screen lists
 * tracks by title, and AudioService looks tracks up in a playlist's list of them.
 */
package com.fenrorio.tiengmuadengu;

/**
 * One track of a playlist: a bundled raw resource name or a URL, with what the screen shows of it.
 */
final class AudioItem {
    /**
     * Track type of a sound bundled in res/raw, whose file is the resource's name.
     */
    static final String TYPE_BUNDLED = "bundled";

    /**
     * When trackType equals TYPE_BUNDLED, this is compared as a raw resource name, not as an
     * address.
     */
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
