/*
 * Launches Audio308038 under the harness, lets its startup work finish, then lays out its list and
 * checks the row count and the titles. Tapping the second row must make the shared AudioService
 * play that track, with the activity showing the pause control and the track's title.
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
public class Audio308038Test
{
    @Test
    public void startsListsItsTracksAndPlaysATappedRow()
    {
        AppHarness harness = new AppHarness();
        Audio308038 activity = Robolectric.buildActivity(Audio308038.class).setup().get();
        // Lets started services and posted work finish, so every row exists before the list is
        // laid out.
        harness.pump();
        RecyclerView recycler = AppHarness.layOut(activity);
        // Three tracks from the arrays, and the podcast feed's three episodes in place of its entry.
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertEquals("Tuning Tone", AppHarness.rowTitle(recycler, 0));
        assertEquals("Episode 1: Getting Started", AppHarness.rowTitle(recycler, 3));

        // Child 1 is the second row, since the list sits at its top after layOut.
        recycler.getChildAt(1).performClick();
        // Playback starts through started intents and the main looper, so the harness runs again
        // before checking.
        harness.pump();
        assertEquals("Morning News", harness.audioService.getCurrentItem().title);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Morning News", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    }
}
