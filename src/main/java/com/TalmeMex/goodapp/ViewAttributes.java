package com.TalmeMex.goodapp;

/**
 * Styleable arrays of the custom views.
 */
final class ViewAttributes {

    static final class Styleable {
        /** 0 adjust, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
