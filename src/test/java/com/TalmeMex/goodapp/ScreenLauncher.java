/*
 * Loads the named class from the app package, launches it, pumps the harness and lays out its
 * list. It then prints the action bar title, the now-playing text, each row and the controls that
 * are visible.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the screen named by -Dscreen under Robolectric and prints
 * what it shows. Not one of the tests (surefire runs it only when named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher
{
    @Test
    public void launch() throws Exception
    {
        // Without -Dscreen the launcher falls back to Audio308038.
        String screen = System.getProperty("screen", "Audio308038");
        AppHarness harness = new AppHarness();
        Activity activity = Robolectric.buildActivity(Class.forName("com.TalmeMex.goodapp." + screen).asSubclass(Activity.class)).setup().get();
        harness.pump();
        RecyclerView recycler = AppHarness.layOut(activity);
        StringBuilder out = new StringBuilder("screen: " + screen + "\n");
        out.append("title: ").append(((AppCompatActivity)activity).getSupportActionBar().getTitle()).append('\n');
        out.append("now playing: ").append(((TextView)activity.findViewById(R.id.track_title)).getText()).append('\n');
        out.append("rows:\n");
        // Only rows the RecyclerView has laid out as children are printed, not every adapter item,
        // and they are numbered from 1.
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            View row = recycler.getChildAt(i);
            TextView description = (TextView)row.findViewById(R.id.row_description);
            out.append("  ").append(i + 1).append(". ").append(((TextView)row.findViewById(R.id.row_title)).getText());
            // A row's description is appended only when its view is visible.
            if (description.getVisibility() == View.VISIBLE)
                out.append(" - ").append(description.getText());
            out.append('\n');
        }
        out.append("controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.time_current, R.id.seekbar, R.id.time_total};
        // Controls are listed by resource entry name, skipping any id the layout lacks or hides.
        for (int id : ids)
        {
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE)
                out.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println(out);
    }
}
