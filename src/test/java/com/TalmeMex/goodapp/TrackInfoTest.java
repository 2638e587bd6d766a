/*
 * Exercises the track-info dialog of Audio308038 and Audio308044 under Robolectric. Each test
 * starts an activity, waits for its private playlist field, long-presses a row and picks the first
 * context-menu item. It then reads the dialog's sections by view id. Tags come from
 * ShadowMediaMetadataRetriever entries, while liveUri points row 2 at a local HttpServer whose
 * status, reply, gate and hits the tests set and read. Holding the gate keeps the server's answer
 * back, so a test can cancel, rotate or destroy the activity while a MetadataTask still waits.
 */
package com.TalmeMex.goodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AppHarness harness = new AppHarness();
    /**
     * Set by start(); playlist(), askTrackInfo and liveUri all act on its current activity, so
     * start() must run before them.
     */
    private ActivityController<? extends Activity> controller;
    // The stream server: answers /7.html with status and reply, only to browser user agents, each
    // answer waiting for a permit of gate.
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile int status = 200;
    private volatile String reply;
    /**
     * 100 permits let answers pass at once; tests drain them to hold answers and release single
     * permits to let them through.
     */
    private final Semaphore gate = new Semaphore(100);
    /**
     * Counted when a request arrives, before it waits on gate, so until(hits == n) shows a request
     * is in flight even while it is held.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void stopServer()
    {
        // Frees any handler still waiting on gate so it returns before stop(0), which does not
        // wait for open exchanges.
        gate.release(100);
        if (server != null)
            server.stop(0);
    }

    private void until(BooleanSupplier done)
    {
        // Polls for at most 30 seconds, pumping between checks; the final assert turns a timeout
        // into a test failure.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
            harness.pump(20);
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> T start(ActivityController<T> c)
    {
        controller = c;
        // Rows can't be pressed, nor item 2 repointed, until the activity has set its playlist
        // field.
        until(() -> playlist() != null);
        return c.get();
    }

    private Playlist playlist()
    {
        // Null right after recreate until the new activity loads its list, as the rotation test
        // asserts.
        return ReflectionHelpers.getField(controller.get(), "playlist");
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private void askTrackInfo(int row)
    {
        RecyclerView recycler = AppHarness.layOut(controller.get());
        recycler.getChildAt(row).performLongClick();
        // The context menu is the latest dialog; the assert pins item 0 as "Track info" before
        // clicking it.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    private Dialog infoDialog()
    {
        // Requiring the support AlertDialog skips the context menu, which is an
        // android.app.AlertDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int row)
    {
        askTrackInfo(row);
        return infoDialog();
    }

    /** A section's text, null when it is hidden. */
    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // Anything but VISIBLE counts as hidden, so both INVISIBLE and GONE give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String liveUri(String path) throws Exception
    {
        if (server == null)
        {
            // Created once per test on port 0 so the system picks a free port; later calls only
            // repoint row 2.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                hits.incrementAndGet();
                try
                {
                    // The result is ignored: after 20 seconds without a permit the handler answers
                    // anyway.
                    gate.tryAcquire(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // answer at once
                }
                // status and reply are read only after the gate wait, so a held request answers
                // with the values set while it waited.
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = reply.getBytes("UTF-8");
                // With status 404, a request whose agent starts with "Mozilla/" gets 404, while
                // one with no User-Agent gets 403.
                exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla/") ? status : 403, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Overwrites item 2 of the current playlist, so after a recreate the new activity's list
        // must be repointed again.
        playlist().itemAt(2).uri = uri;
        return uri;
    }

    @Test
    public void showsTheTagsOfABundledAssetAndKeepsTheDialogOnRotation() throws Exception
    {
        Audio308038 activity = start(Robolectric.buildActivity(Audio308038.class).setup());
        // Opened only to learn the asset's offset and length; the key below uses those numbers,
        // not the descriptor, so closing at once is fine.
        AssetFileDescriptor afd = activity.getAssets().openFd("audio/tone.wav");
        afd.close();
        // Descriptors are told apart by where the asset starts in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // With the transform, this null descriptor yields the same key as the descriptor the
        // activity opens for audio/tone.wav, so the added tags reach it.
        DataSource tone = DataSource.toDataSource(null, afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2021");
        // 100 copies of a 26-character line make the text long enough for the scroll view to move
        // 300 pixels.
        String description = new String(new char[100]).replace("\0", "A short bundled test tone\n");
        playlist().itemAt(0).description = description;
        Dialog dialog = trackInfo(0);
        assertEquals("Tuning Tone", text(dialog, R.id.title_text));
        assertEquals("The Tuners", text(dialog, R.id.artist_text));
        assertEquals("Test Signals", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        // A bundled asset gets no server statistics, so that section is hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));

        harness.pump();
        dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        harness.pump();
        // Tags and scroll position 300 must both survive the recreate.
        dialog = infoDialog();
        assertEquals("The Tuners", text(dialog, R.id.artist_text));
        assertEquals(300, ((ScrollView)dialog.findViewById(R.id.scrollview)).getScrollY());

        // Rotated while the tags are read, before the new screen has loaded its playlist.
        dialog.dismiss();
        askTrackInfo(0);
        controller.recreate();
        // The read was started just before the recreate, and the new screen hasn't loaded its list
        // yet, yet the rebuilt dialog still gets the tags.
        assertNull(playlist());
        assertEquals("The Tuners", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void readsARemoteFilesTagsByUrlOrShowsTitleAndDescription()
    {
        start(Robolectric.buildActivity(Audio308038.class).setup());
        // Keyed by the row's URL string, so no descriptor transform is needed.
        ShadowMediaMetadataRetriever.addMetadata("https://www.example.com/audio/morning_news.mp3", METADATA_KEY_ARTIST, "News Desk");
        ShadowMediaMetadataRetriever.addMetadata("https://www.example.com/audio/morning_news.mp3", METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(1);
        assertEquals("Morning News", text(dialog, R.id.title_text));
        assertEquals("News Desk", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        dialog.dismiss();

        // Reading row 3 throws, and the dialog falls back to the playlist's title and description
        // with no tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://www.example.com/podcast/ep1.mp3"), new IllegalArgumentException("unreadable"));
        dialog = trackInfo(3);
        assertEquals("Episode 1: Getting Started", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("The first episode of the sample podcast.", text(dialog, R.id.description_text));
    }

    @Test
    public void showsTheStreamServersStatistics() throws Exception
    {
        start(Robolectric.buildActivity(Audio308038.class).setup());
        liveUri("/live");
        // Reading the fields in order: 12 listeners, 1 shown as Online, peak 40, max 500, 30
        // unique, 128 kbps, and everything after the sixth comma, commas included, is added to the
        // title after a blank line.
        reply = "<html><body>12,1,40,500,30,128,Band - Song, live</body></html>";
        Dialog dialog = trackInfo(2);
        assertEquals("Morning Live\n\nBand - Song, live", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Live breakfast radio", text(dialog, R.id.description_text));
    }

    @Test
    public void remembersAStreamThatFailedAndDoesNotAskItAgain() throws Exception
    {
        Audio308038 activity = start(Robolectric.buildActivity(Audio308038.class).setup());
        status = 404;
        reply = "not here";
        String uri = liveUri("/live");
        Dialog dialog = trackInfo(2);
        assertEquals("Morning Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // A request that gives no statistics stores its uri in lastHtml.
        assertEquals(uri, activity.lastHtml);
        dialog.dismiss();

        controller.recreate();
        activity = (Audio308038)start(controller);
        assertEquals(uri, activity.lastHtml);
        liveUri("/live");
        assertEquals("Morning Live", text(trackInfo(2), R.id.title_text));
        // Asking again for the uri held in lastHtml, even on the recreated screen, sends no
        // request, so hits stays 1.
        assertEquals(1, hits.get());
        ShadowDialog.getLatestDialog().dismiss();

        // Another stream answering with a page that is no statistics line.
        status = 200;
        reply = "<html><body>Server is busy</body></html>";
        uri = liveUri("/other");
        assertNull(text(trackInfo(2), R.id.shoutcast_text));
        // A 200 page without the comma list still gives no statistics, so it is requested once and
        // its uri replaces lastHtml.
        assertEquals(2, hits.get());
        assertEquals(uri, activity.lastHtml);
    }

    @Test
    public void opensWithoutMetadataForAMissingAssetAndToldWhenNothingIsPending()
    {
        Audio308038 activity = start(Robolectric.buildActivity(Audio308038.class).setup());
        playlist().itemAt(0).uri = "audio/missing.wav";
        Dialog dialog = trackInfo(0);
        assertEquals("Tuning Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short bundled test tone", text(dialog, R.id.description_text));
        dialog.dismiss();

        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        harness.pump();
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingOrLeavingStopsTheFetchAndRotatingRestartsIt() throws Exception
    {
        Audio308038 activity = start(Robolectric.buildActivity(Audio308038.class).setup());
        // With no permits, every answer is held and the task keeps running while the test acts.
        gate.drainPermits();
        status = 500;
        reply = "down";
        liveUri("/live");
        askTrackInfo(2);
        until(() -> hits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Kept so its status can still be checked once the activity has moved on.
        MetadataTask cancelled = activity.metadataTask;
        progress.cancel();
        // One permit lets the held request finish so the cancelled task reaches FINISHED; it must
        // show no info dialog and leave lastHtml null.
        gate.release();
        until(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(activity.lastHtml);

        // A rotation keeps the progress dialog, and the new screen asks again.
        askTrackInfo(2);
        // Hit 2 stays held across the recreate; the new screen asks again as hit 3, and release(2)
        // frees both with the 200 reply set meanwhile.
        until(() -> hits.get() == 2);
        controller.recreate();
        activity = (Audio308038)start(controller);
        liveUri("/live");
        status = 200;
        // A status field of 0 shows as Offline, and nothing after the sixth comma leaves the title
        // as "Morning Live".
        reply = "3,0,4,50,3,64,";
        gate.release(2);
        Dialog dialog = infoDialog();
        assertEquals("Offline\nListeners: 3 (3 unique)\nPeak listeners: 4\nMax listeners: 50\nBitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Morning Live", text(dialog, R.id.title_text));
        dialog.dismiss();

        status = 500;
        liveUri("/gone");
        askTrackInfo(2);
        // Hit 4 is the request for /gone, held while the activity is destroyed; its task must
        // finish without setting lastHtml.
        until(() -> hits.get() == 4);
        MetadataTask left = activity.metadataTask;
        controller.pause().stop().destroy();
        gate.release();
        until(() -> left.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(activity.lastHtml);
    }

    @Test
    public void leavingAudio308044StopsItsFetch() throws Exception
    {
        Audio308044 activity = start(Robolectric.buildActivity(Audio308044.class).setup());
        gate.drainPermits();
        // status is still 200, so this answer holds valid statistics, and only the destroyed
        // screen keeps the dialog away.
        reply = "3,0,4,50,3,64,";
        liveUri("/live");
        askTrackInfo(2);
        until(() -> hits.get() == 1);
        MetadataTask left = activity.metadataTask;
        controller.pause().stop().destroy();
        gate.release();
        until(() -> left.getStatus() == AsyncTask.Status.FINISHED);
        // Runs anything the finished task posted before checking that no info dialog appeared.
        harness.pump();
        // The destroyed screen opens no info dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }
}
