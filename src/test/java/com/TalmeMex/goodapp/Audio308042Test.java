/*
 * Launches Audio308042 under the harness, checks its four rows after layout, then taps the second
 * row and expects the shared AudioService to play it while the activity shows the pause control
 * and the title.
 */
package com.TalmeMex.goodapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio308042Test
{
    @Test
    public void startsListsItsTracksAndPlaysATappedRow()
    {
        AppHarness harness = new AppHarness();
        Audio308042 activity = Robolectric.buildActivity(Audio308042.class).setup().get();
        // Lets startup work finish before the list is laid out.
        harness.pump();
        RecyclerView recycler = AppHarness.layOut(activity);
        // The four tracks of its arrays, built directly (no podcast entry).
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Focus Bell", AppHarness.rowTitle(recycler, 0));
        assertEquals("Lo-fi Hour", AppHarness.rowTitle(recycler, 2));

        // Child 1 is the second row, since the list sits at its top after layOut.
        recycler.getChildAt(1).performClick();
        // The tap's play request needs the harness to deliver intents and run the looper.
        harness.pump();
        assertEquals("Rain Ambience", harness.audioService.getCurrentItem().title);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Rain Ambience", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    }
}
