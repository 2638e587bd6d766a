/*
 * Player preference values; each constant's name is what SharedPreferences holds.
 */
package com.TalmeMex.goodapp;

/**
 * Player preference values. Names are stored in SharedPreferences.
 */
public enum PlayerType {
    STREAM
}
