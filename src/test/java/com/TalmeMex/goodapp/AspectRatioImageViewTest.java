/*
 * Checks how AspectRatioImageView sizes itself to keep an image's proportions, from the adjust
 * flags, from width and height ratios of a reference ancestor, and from the measure specs it gets.
 * view() builds each view from an attribute set with 10 px padding and a 100x50 drawable.
 * measureInReference() puts the view in a wrap-content frame under a 400x300 ancestor with id
 * content, then measures from that ancestor. Each expected size is image size scaled to fit, plus
 * 20 px of padding per axis.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    // As in a layout: <AspectRatioImageView android:padding="10px" app:adjust=".." app:referenceView="@id/content" ../>
    // showing a 100x50 image.
    private static AspectRatioImageView view(String adjust, String widthRatio, String heightRatio)
    {
        // One padding value sets all four sides, so the content space is 20 px smaller on each
        // axis.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.padding, "10px")
            .addAttribute(R.attr.adjust, adjust)
            .addAttribute(R.attr.referenceView, "@id/content");
        // Both ratios are set together or neither.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable image = new GradientDrawable();
        // Gives the drawable an intrinsic 2:1 size, which the view keeps.
        image.setSize(100, 50);
        view.setImageDrawable(image);
        return view;
    }

    // Lays the view out inside a frame inside the 400x300 reference ancestor "content".
    private static View measureInReference(AspectRatioImageView view)
    {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        // WRAP_CONTENT lets the view choose its own size within the frame's limit.
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reference.addView(frame);
        // The exact specs fix the reference at 400x300 before the view inside it is measured.
        reference.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, EXACTLY));
        return view;
    }

    @Test
    public void fitsTheImageInTheSpaceAndTheReferenceAncestorsShare()
    {
        // Pins each attribute's index within the styleable array.
        assertEquals(0, R.styleable.AspectRatioImageView_adjust);
        assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
        assertEquals(2, R.styleable.AspectRatioImageView_referenceView);
        assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);

        // Half the reference's width and a quarter of its height, less padding, leave 180x55: the image
        // scales by 1.1 to 110x55, plus padding.
        View limited = measureInReference(view("adjustWidth|adjustHeight", "0.5", "0.25"));
        assertEquals(130, limited.getMeasuredWidth());
        assertEquals(75, limited.getMeasuredHeight());

        // Without ratios the reference does not limit: 380x280 fits the image at 380x190.
        View free = measureInReference(view("adjustWidth|adjustHeight", null, null));
        assertEquals(400, free.getMeasuredWidth());
        // 380x190 plus 20 px of padding per axis gives 400x210.
        assertEquals(210, free.getMeasuredHeight());

        // In a window with no "content" ancestor the walk ends at the root, and nothing limits.
        View shown = view("adjustWidth|adjustHeight", "0.5", "0.25");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        // Content width 380 gives height 190, plus 20 is 210, within the 300 limit.
        shown.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, AT_MOST));
        assertEquals(210, shown.getMeasuredHeight());
    }

    @Test
    public void oneFlagKeepsThatSideAndDerivesTheOther()
    {
        View width = view("adjustWidth", null, null);
        width.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(500, AT_MOST));
        assertEquals(300, width.getMeasuredWidth());
        // Exact width 300 leaves 280 for content, so the height is 140, plus 20 gives 160.
        assertEquals(160, width.getMeasuredHeight());

        View height = view("adjustHeight", null, null);
        height.measure(makeMeasureSpec(500, AT_MOST), makeMeasureSpec(160, EXACTLY));
        assertEquals(300, height.getMeasuredWidth());
        // Exact height 160 leaves 140, so the width is 280, plus 20 gives 300, under the 500
        // limit.
        assertEquals(160, height.getMeasuredHeight());
    }
}
