/*
 * Drives the audio screen end to end under Robolectric. Each test builds AppHarness, launches
 * Audio308038 and acts on views, menu items or the playlist, calling pump() before it checks what
 * the AudioService reports. The service, its Playlist and the screen's preferences carry state
 * from step to step. Several steps therefore set playlist fields by hand and then relaunch, to
 * prove the screen restores them. End-of-track handling is driven by idling the main looper past
 * the first track's 3:00 length.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private AppHarness harness;
    private Audio308038 activity;
    private AudioService service;

    @Before
    public void launch()
    {
        harness = new AppHarness();
        // setup() takes the activity through create, start and resume; the service field is read
        // only after the following pump(), once the launch has bound it.
        activity = Robolectric.buildActivity(Audio308038.class).setup().get();
        harness.pump();
        service = harness.audioService;
    }

    /**
     * Every click is followed by a pump, so the assertions after it see the service's reaction and
     * the refreshed views.
     */
    private void click(int id)
    {
        activity.findViewById(id).performClick();
        harness.pump();
    }

    private String title()
    {
        return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void controlsDriveTheService()
    {
        // A fresh launch plays the first track once the service is bound.
        assertEquals("Tuning Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("3:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called as a user drag (fromUser true) to 60000 ms. Playback keeps
        // moving, so the check allows under 1000 ms of drift, and the elapsed label shows 60000 ms
        // as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        harness.pump();
        assertTrue(Math.abs(service.getPosition() - 60000) < 1000);
        assertEquals("1:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        // Play resumes where the track was paused.
        assertTrue(service.isPlaying());
        assertTrue(Math.abs(service.getPosition() - 60000) < 1000);

        // Next is checked in both the service and the title view, so the screen must follow the
        // service's track change; prev then returns to index 0.
        click(R.id.next);
        assertEquals("Morning News", service.getCurrentItem().title);
        assertEquals("Morning News", title());
        click(R.id.prev);
        assertEquals("Tuning Tone", service.getCurrentItem().title);

        // While playing, the foreground notification opens the screen again.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio308038.class.getName(), open.getComponent().getClassName());

        // Stop comes from the options menu, not a button, and leaves the title showing the
        // no_track string.
        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.no_track), title());

        // Opened from the notification, the screen does not auto-play.
        Robolectric.buildActivity(Audio308038.class, open).setup();
        harness.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept()
    {
        SharedPreferences prefs = activity.getSharedPreferences("com.TalmeMex.goodapp.AudioActivity", 0);
        // Repeat starts at OFF, so three clicks run ONE_TRACK, ALL_TRACKS and back to OFF. Each
        // step must show in the service and under REPEAT_MODE at once.
        String[] order = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : order)
        {
            click(R.id.indicator_repeat);
            assertEquals(mode, service.getRepeatMode().name());
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        AudioItem current = service.getCurrentItem();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The playing track stays current in the new order.
        assertTrue(current.isSameAs(service.getPlaylist().currentItem()));
        // The rows show the new order at once, so a tapped row plays the track it shows.
        RecyclerView recycler = AppHarness.layOut(activity);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            assertEquals(service.getPlaylist().itemAt(i).title, AppHarness.rowTitle(recycler, i));

        // A new launch reads the modes back.
        click(R.id.indicator_repeat);
        // One more click leaves repeat at ONE_TRACK. Both in-memory modes are then reset by hand,
        // so the relaunch can get ONE_TRACK and SHUFFLE back only from the preferences.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.OFF;
        service.getPlaylist().mode = Playlist.ShuffleMode.SEQUENTIAL;
        Robolectric.buildActivity(Audio308038.class).setup();
        harness.pump();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        Playlist playlist = service.getPlaylist();
        // OFF: the next track plays, and the list stops after its last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        harness.pump();
        assertEquals("Morning News", service.getCurrentItem().title);
        // Jumping to the last index and pressing play plays that track; under OFF nothing follows
        // it, so the service stops.
        playlist.setCurrentIndex(playlist.size() - 1);
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        harness.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ALL_TRACKS wraps to the first track; ONE_TRACK repeats the track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(playlist.size() - 1);
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        harness.pump();
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
        // ONE_TRACK is set while index 0 plays, so its next end replays index 0 instead of moving
        // on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        harness.pump();
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void manualStepsStopAtTheEndsUnlessRepeatingAll()
    {
        // Works on the Playlist alone, without the service. Under OFF, a MANUAL advance from the
        // last index and previous() at index 0 both stay put, while under ALL_TRACKS each wraps to
        // the other end.
        Playlist playlist = service.getPlaylist();
        playlist.setCurrentIndex(playlist.size() - 1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(playlist.size() - 1, playlist.currentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(playlist.size() - 1, playlist.currentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void aTrackThatCannotBePreparedIsShownAsAnError()
    {
        // ShadowMediaPlayer fails to prepare exactly this data source with the given IOException,
        // so moving to track 1 stops playback and the message reaches the title view.
        String uri = service.getPlaylist().urlAt(1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no decoder"));
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(title(), title().contains("no decoder"));
    }

    @Test
    public void onlyAFreshLaunchOfAnIdleServiceStartsATrack()
    {
        // Each screen class goes through the same three launches; the service is stopped first, so
        // every pass begins idle.
        for (Class<? extends Activity> screen : Arrays.asList(Audio308038.class, Audio308040.class, Audio308041.class, Audio308042.class, Audio308044.class))
        {
            service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 0);
            // The AutoPlayTrack extra asks this fresh launch for playlist index 1.
            ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen, new Intent(harness.app, screen).putExtra("AutoPlayTrack", 1)).setup();
            harness.pump();
            AudioItem requested = service.getPlaylist().itemAt(1);
            assertTrue(screen.getSimpleName(), requested.isSameAs(service.getCurrentItem()) && service.isPlaying());
            // Seeking to 60000 ms gives the second launch a position it must not reset.
            service.seekTo(60000);

            // Opening the screen again goes on with the track that plays.
            ActivityController<? extends Activity> again = Robolectric.buildActivity(screen).setup();
            harness.pump();
            assertTrue(requested.isSameAs(service.getCurrentItem()));
            assertTrue(screen.getSimpleName(), service.getPosition() >= 60000);

            // A rotation after a stop starts nothing: the requested track is for the launch alone.
            service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 0);
            // recreate() rebuilds the first activity from its original intent, extra included;
            // with the service stopped, it must start nothing.
            launched.recreate();
            harness.pump();
            assertFalse(screen.getSimpleName(), service.hasTrack());
            // Both controllers are destroyed before the next screen class starts its pass.
            launched.pause().stop().destroy();
            again.pause().stop().destroy();
        }
    }
}
