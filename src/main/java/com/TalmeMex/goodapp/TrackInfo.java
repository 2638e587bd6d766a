/*
 * Plain mutable holder for three tag strings, with no checks.
 */
package com.TalmeMex.goodapp;

/**
 * Artist, album and year tags of a file; any may be null or "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
