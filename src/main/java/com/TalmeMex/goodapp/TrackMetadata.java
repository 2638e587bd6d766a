/*
 * Holds stream statistics as public fields, with one shared empty instance and a title getter that
 * never returns null.
 */
package com.TalmeMex.goodapp;

/**
 * Listener statistics of a live stream. streamStatus non-zero means online.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * Package-private, so only this package sets it; a null title is read back as "".
     */
    String songTitle = "";

    /** The shared "no statistics" instance; callers compare by identity. */
    public static TrackMetadata empty() {
        // Always the same object, so marking fields on it would change every caller's "empty"
        // value.
        return EMPTY;
    }

    /** Current song title, "" when none. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
