package com.TalmeMex.goodapp;

/**
 * Marker interface of the audio cache service.
 */
public interface CacheSession {
}
