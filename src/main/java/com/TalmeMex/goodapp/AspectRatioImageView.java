package com.TalmeMex.goodapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extends ImageView so that it maintains the aspect ratio of the image it displays, even
 * when the image is scaled to fit the View.
 * <p>The styled attributes define:
 * <p>    a flag value whose first bit enables adjusting the height from the width and whose
 *        second bit enables adjusting the width from the height; with both bits set, both
 *        dimensions are scaled to fit while keeping the aspect ratio of the image
 * <p>    the id of an ancestor view whose dimensions, scaled by a width and a height ratio,
 *        limit the available size of the View; the reference is only used when at least
 *        one of the ratios differs from 1.0
 * <p>    the width and height ratios - float values (default to 1.0) applied as scaling
 *        factors to the reference view's dimensions; for instance, a ratio of 0.5 will use
 *        half the height and/or width of the reference view
 */
public class AspectRatioImageView extends ImageView {
    /**
     * If true, the size follows the width of the View to maintain the aspect ratio
     * (the height is derived from the width unless adjustHeight is set as well).
     */
    private final boolean adjustWidth;

    /**
     * If true, the size follows the height of the View to maintain the aspect ratio
     * (the width is derived from the height unless adjustWidth is set as well).
     */
    private final boolean adjustHeight;

    /**
     * Scaling factor for the reference view's width; 1.0 when the attribute is absent.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * View.NO_ID when no reference is set, and then no ancestor limits the size.
     */
    private final int referenceViewId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute holds the flags: bit 1 for width, bit 2 for height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // This is the content size, the spec size minus padding. For example, a spec of 300 with
        // 10 + 10 padding gives 280.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // If both ratios are 1.0 the ancestor walk is skipped, even when a reference id is set.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View)getParent() : null;
            while (parent != null) {
                if (parent.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the measured width is used instead. For example, a
                        // width of 400 with ratio 0.5 and padding 20 gives a maxWidth of 180.
                        int refWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double maxWidth = refWidth * widthRatio - paddingWidth;
                        double maxHeight;
                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - paddingHeight;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                        // The limit only ever shrinks the size, and a non-positive maximum is
                        // ignored.
                        if (maxWidth > 0 && newWidth > maxWidth) {
                            newWidth = maxWidth;
                        }
                        if (maxHeight > 0 && newHeight > maxHeight) {
                            newHeight = maxHeight;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                // The root's parent is the window, not a View, and ends the walk.
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Adjust both dimensions to keep the aspect ratio of the image.
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale makes the image fit both dimensions. For example, a
                    // 280x500 space with a 100x50 image gives min(2.8, 10) = 2.8, so the result is
                    // 280x140 plus padding. Adding 0.5 rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(newWidth / w), Math.abs(newHeight / h));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(scale * w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(scale * h + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables without an intrinsic size report -1, so the default measuring is
                    // used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // The width keeps the incoming spec and the height follows it. For example, a
                // width of 280 with a 100x50 image gives a height of 140 plus padding.
                if (w > 0) {
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(newWidth * h / w + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // The height keeps the incoming spec and the width follows it. For example, a
                // height of 140 with a 100x50 image gives a width of 280 plus padding.
                if (h > 0) {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(newHeight * w / h + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
