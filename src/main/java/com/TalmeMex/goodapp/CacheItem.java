/*
 * Holds the saved flag, file name, download or playback state and resume position of one cached
 * track; a new item is unsaved, has no name, is NONE and sits at position 0.
 */
package com.TalmeMex.goodapp;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** The file is in the cache. */
    public boolean saved;
    /** File name inside the cache directory, "" when none. */
    public String filename = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position in ms. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
