/*
 * Checks the service that loads, expands and saves the Audio308038 playlist. Each launch is
 * observed through harness.actions, the action strings compared against PREFIX, which launch()
 * clears first so the list covers that launch alone. The saved JSON file in the app's files
 * directory and getStatus hold the remaining state. One test sends intents straight to the
 * service. Another serves a podcast feed from a local HTTP server to check how a feed entry is
 * expanded.
 */
package com.TalmeMex.goodapp;

import android.content.Intent;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Shared prefix of the manager's actions; the tests append action.LOAD, action.EXPAND or
     * action.SAVE.
     */
    private static final String PREFIX = "com.TalmeMex.goodapp.Audio308038.PlaylistManager.";
    private static final String FILE = "Audio308038_playlist.json";
    private AppHarness harness;

    @Before
    public void setUp()
    {
        harness = new AppHarness();
    }

    private ActivityController<Audio308038> launch()
    {
        harness.actions.clear();
        ActivityController<Audio308038> controller = Robolectric.buildActivity(Audio308038.class).setup();
        harness.pump();
        return controller;
    }

    private File savedFile()
    {
        return new File(harness.app.getFilesDir(), FILE);
    }

    private int rows(ActivityController<Audio308038> controller)
    {
        // Counts adapter items, not laid-out children, so rows beyond the visible area still
        // count.
        return AppHarness.layOut(controller.get()).getAdapter().getItemCount();
    }

    private String status()
    {
        return Audio308038_PlaylistManager.getStatus(harness.app).name();
    }

    @Test
    public void firstLaunchExpandsAndSavesThenTheNextLoadsTheFile() throws Exception
    {
        ActivityController<Audio308038> first = launch();
        // With no saved file, the launch starts with LOAD yet still reaches EXPAND. It leaves a
        // file whose timestamp is less than 60000 ms old.
        assertEquals(PREFIX + "action.LOAD", harness.actions.get(0));
        assertTrue(harness.actions.contains(PREFIX + "action.EXPAND"));
        assertEquals(6, rows(first));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);

        // Within the maximum age the file is read back and nothing is expanded.
        first.pause().stop().destroy();
        ActivityController<Audio308038> second = launch();
        assertFalse(harness.actions.contains(PREFIX + "action.EXPAND"));
        assertEquals(6, rows(second));

        // Older than a day, the list is stale and expanded again.
        second.pause().stop().destroy();
        harness.pump();
        // 25 × 3600 × 1000 is 90,000,000 ms, one hour past a day, so the rewritten file counts as
        // stale on the next launch.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(saved.toString());
        launch();
        assertTrue(harness.actions.contains(PREFIX + "action.EXPAND"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningUntilDone()
    {
        ActivityController<Audio308038> controller = launch();
        // Cleared again, so only the actions caused by the refresh are seen.
        harness.actions.clear();
        MenuItem refresh = AppHarness.optionsMenu(controller.get()).findItem(R.id.refresh);
        assertNotNull(refresh);
        controller.get().onOptionsItemSelected(refresh);
        // The action view expands as soon as the item is selected. It collapses only after the
        // pump lets the refresh finish, with the status ending at SAVED.
        assertTrue(refresh.isActionViewExpanded());
        harness.pump();
        assertTrue(harness.actions.contains(PREFIX + "action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("SAVED", status());
    }

    @Test
    public void anUnreadableFileIsExpandedInstead() throws Exception
    {
        // A file that is not JSON is expanded as if none existed, and still yields all 6 rows.
        write("not json");
        ActivityController<Audio308038> controller = launch();
        assertTrue(harness.actions.contains(PREFIX + "action.EXPAND"));
        assertEquals(6, rows(controller));
    }

    @Test
    public void missingInputsEndInErrorStatuses()
    {
        // With no current playlist, EXPAND and SAVE have nothing to work on. An empty JSON object
        // then makes LOAD fail as well.
        Audio308038_PlaylistManager.setCurrentPlaylist(null);
        send(new Intent(PREFIX + "action.EXPAND"));
        assertEquals("ERROR_EXPANDING", status());
        send(new Intent(PREFIX + "action.SAVE").putExtra(Audio308038_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("ERROR_SAVING", status());
        write("{}");
        send(new Intent(PREFIX + "action.LOAD").putExtra(Audio308038_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void aFeedUrlBecomesItsEpisodes() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Of the three items only two have an audio enclosure, so the middle one must be
            // dropped.
            byte[] body = ("<rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The four arrays run in parallel, one entry per track. The podcast entry is replaced
            // by its episodes, so 1 asset plus 2 episodes gives 3 items, and the episodes come out
            // as Source.FILE.
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {"audio/tone.wav", feed}, new String[] {"Tone", "Feed"}, new String[] {"", ""},
                    new String[] {"asset", "podcast"}).build();
            assertEquals(3, playlist.size());
            assertEquals(AudioItem.Source.ASSET, playlist.itemAt(0).source);
            assertEquals("One", playlist.itemAt(1).title);
            assertEquals("First", playlist.itemAt(1).description);
            assertEquals("http://127.0.0.1/2.mp3", playlist.itemAt(2).uri);
            assertEquals(AudioItem.Source.FILE, playlist.itemAt(2).source);
        }
        finally
        {
            server.stop(0);
        }
    }

    private void send(Intent intent)
    {
        // Calls onStartCommand on the harness's service instance directly with start id 1, then
        // pumps so the status reflects the finished work.
        harness.service(Audio308038_PlaylistManager.class.getName()).onStartCommand(intent, 0, 1);
        harness.pump();
    }

    private void write(String text)
    {
        // try-with-resources closes the stream, and any I/O failure becomes an AssertionError, so
        // the test fails at the write itself.
        try (OutputStream out = new FileOutputStream(savedFile()))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
