/*
 * Single-method listener told a cache entry's URL and its new state.
 */
package com.TalmeMex.goodapp;

/**
 * Called on the thread that changed the state of a cache entry.
 */
public interface StatusCallback {
    void onStatusChange(String url, CacheItem.CacheState state);
}
