/*
 * Drives AudioCacheService end to end. A local HTTP server sends the same 40,000-byte body for
 * every path and logs each request with its Accept header, and a local receiver records every
 * broadcast the service sends. Tests start service actions through intents or call the service
 * directly, then await() pumps the harness until a wanted line appears in log(). They cover
 * downloading, the already-cached and delete paths, cancelling queued and running downloads,
 * refused content types, saving and reloading the map, and recording a download for a cache file
 * that is no longer current, then merging that file back.
 */
package com.TalmeMex.goodapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * X prefixes extra keys and A prefixes the service's action and broadcast names, e.g. A +
     * "action.DOWNLOAD".
     */
    private static final String X = "com.TalmeMex.goodapp.extra.", A = "com.TalmeMex.goodapp.AudioCache.";
    private static final byte[] SONG = new byte[40000];
    static
    {
        // A fixed pattern, so the stored file can be compared with SONG byte for byte.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte)(i * 7 + i / 256);
    }
    private HttpServer server;
    /**
     * Synchronized because the server's threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the receiver, which runs when the harness idles the main looper on the test
     * thread.
     */
    private final List<Intent> sent = new ArrayList<>();
    private AppHarness harness;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange, so a slow reply does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // Paths starting with /page get text/html, which the service refuses; all others get
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is known in advance, so the download notification's progress maximum is
            // SONG.length.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // The slow track trickles out over about five seconds.
                for (int i = 0; i < SONG.length; i += 4000)
                {
                    out.write(SONG, i, 4000);
                    out.flush();
                    if (path.startsWith("/slow"))
                        Thread.sleep(500);
                }
            }
            catch (InterruptedException e)
            {
            }
        });
        server.start();
        harness = new AppHarness();
        // The same instance the harness delivers started intents to.
        cache = (AudioCacheService)harness.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(A + "broadcast." + a);
        // Lets intents that carry CATEGORY_DEFAULT match, since a filter must list every category
        // of an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(recorder, filter);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            sent.add(intent);
        }
    };

    @After
    public void tearDown()
    {
        server.stop(0);
        // The broadcast manager outlives a test: leave no receivers in it.
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(recorder);
        // The harness never destroys services, so each test tears its own down.
        cache.onDestroy();
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String extra, String value)
    {
        // The harness delivers the intent on its next pump.
        harness.app.startService(new Intent(A + "action." + action, null, harness.app, AudioCacheService.class).putExtra(X + extra, value));
    }

    /** The service's broadcasts so far, as the action's last part and the extras that name what it is about. */
    private List<String> log()
    {
        List<String> out = new ArrayList<>();
        for (Intent i : sent)
        {
            // A.length() + 10 skips A and "broadcast.", leaving e.g. "DOWNLOADED".
            StringBuilder line = new StringBuilder(i.getAction().substring(A.length() + 10));
            for (String extra : new String[] {"STATUS", "FROM_URI", "FILENAME", "FILE", "ERROR_MESSAGE"})
                if (i.hasExtra(X + extra))
                    line.append(' ').append(i.getStringExtra(X + extra));
            out.add(line.toString());
        }
        return out;
    }

    /** Runs the system until done (worker threads may be slow), then until quiet. */
    private void await(BooleanSupplier done)
    {
        // Pumps in short rounds until done, for at most 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            harness.pump(50);
        // A last full pump lets broadcasts that trail the awaited one arrive before assertions.
        harness.pump();
        // The log is the failure message, so a timeout shows what was sent.
        assertTrue(log().toString(), done.getAsBoolean());
    }

    private void await(String broadcast)
    {
        // Matches a whole log line, not part of one.
        await(() -> log().contains(broadcast));
    }

    /** Selects a cache file that does not exist yet, as on a first run: its load reports an error. */
    private void select(String file)
    {
        cache.setCurrentFile(file);
        // Waits for the failed load of the missing file, then clears the log so a test sees only
        // its own broadcasts.
        await("ERROR ");
        sent.clear();
    }

    private Notification downloadNotification()
    {
        // Null when no notification with that id is showing.
        return shadowOf((NotificationManager)harness.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsATrackKeepsItAndDeletesIt() throws Exception
    {
        select("Audio308038_cache");
        String uri = url("song.mp3");
        // The service fires this when the download finishes; the shadow application records it.
        PendingIntent autoplay = PendingIntent.getBroadcast(harness.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        harness.app.startService(new Intent(A + "action.DOWNLOAD", null, harness.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        await("SAVED Audio308038_cache");
        // The order the service reports a fresh download: queued, running, finished, then the map
        // saved to the current file.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED " + uri, "STATUS_CHANGE DOWNLOADING " + uri, "DOWNLOADING " + uri,
                "STATUS_CHANGE DOWNLOADED " + uri, "DOWNLOADED " + uri, "SAVED Audio308038_cache"), log());
        // One request, asking for audio of any kind.
        assertEquals(Arrays.asList("/song.mp3 audio/*"), requests);
        File file = new File(cache.getPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        // The autoplay PendingIntent was sent, so its broadcast is the first the shadow
        // application recorded.
        assertEquals("autoplay", shadowOf(harness.app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());

        start("DOWNLOAD", "FROM_URI", uri);
        // A second download of a cached URI reports ALREADY_IN_CACHE and makes no request.
        await("ALREADY_IN_CACHE " + uri);
        assertEquals(1, requests.size());
        assertNull(downloadNotification());
        start("DELETE", "FROM_URI", uri);
        await("DELETED " + uri);
        // Deleting removes both the file and the cached state.
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void refusedRepliesAndCancelledDownloadsLeaveNoFile()
    {
        select("errors_cache");
        String slow = url("slow.mp3"), song = url("song.mp3"), page = url("page.mp3");
        start("DOWNLOAD", "FROM_URI", slow);
        start("DOWNLOAD", "FROM_URI", song);
        start("DOWNLOAD", "FROM_URI", page);
        // song and page are still queued while slow runs; the request list below shows song was
        // never fetched.
        await("DOWNLOADING " + slow);
        // A queued download is dropped before it starts, a running one stops and leaves no part file.
        cache.cancelDownload(song);
        await("STATUS_CHANGE CANCELLED " + song);
        // Waits until the notification shows partial progress of slow's transfer.
        await(() -> downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(SONG.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Cancels slow while it is running.
        cache.cancelDownload(slow);
        await("STATUS_CHANGE CANCELLED " + slow);
        // An HTML reply is refused.
        await("STATUS_CHANGE ERROR " + page);
        assertTrue(log().contains("ERROR Unacceptable content type: text/html"));
        assertEquals(Arrays.asList("/slow.mp3 audio/*", "/page.mp3 audio/*"), requests);
        // No file and no part file remains for any of the three.
        for (String uri : new String[] {slow, song, page})
            assertFalse(new File(cache.getPath(uri)).exists() || new File(cache.getPath(uri) + ".part").exists());
        assertNull(downloadNotification());

        // A file that cannot be deleted is reported with its path.
        String odd = url("odd.mp3");
        // Points odd at a file name "dir" and marks it saved, then creates a directory with a
        // child there, which a delete cannot remove.
        cache.cacheMap.setItemFileName(odd, "dir");
        cache.setItemSaved(odd, true);
        new File(cache.getPath(odd), "x").mkdirs();
        start("DELETE", "FROM_URI", odd);
        // The error names the URI and the path it could not delete.
        await("ERROR " + odd + " Unable to delete " + cache.getPath(odd));
    }

    @Test
    public void savesAndReloadsTheMap()
    {
        select("saved_cache");
        String a = url("a.mp3"), b = url("b.mp3");
        // Sets entries directly, marking the map as changed.
        cache.setItemStatus(a, CacheItem.CacheState.READY);
        cache.setItemPosition(a, 1234);
        // ONLY_IF_CHANGED is true, and the changes above make this save run.
        harness.app.startService(new Intent(A + "action.SAVE_CACHE", null, harness.app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED saved_cache");
        // Unchanged since, so no saver is started.
        cache.onStartCommand(new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(harness.app).peekNextStartedService());

        // Changes made after the save, before reloading.
        cache.setItemPosition(a, 99);
        cache.setItemStatus(b, CacheItem.CacheState.READY);
        start("LOAD_CACHE", "FILENAME", "saved_cache");
        await("LOADED saved_cache");
        // The load restores a's saved position, 1234 rather than 99, yet b, absent from the file,
        // keeps its READY state.
        assertEquals(1234, cache.getItem(a).position);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(b).state);
    }

    @Test
    public void recordsADownloadForAnotherCacheFileAndMergesThatFile()
    {
        select("first_cache");
        String slow = url("slow.mp3");
        start("DOWNLOAD", "FROM_URI", slow);
        // Waits until slow is running under first_cache.
        await("DOWNLOADING " + slow);
        // Switches the current file while slow is still downloading.
        cache.setCurrentFile("second_cache");
        await("DOWNLOADED " + slow);
        // The finished download went to first_cache's record, not the current map.
        assertFalse(cache.isCached(slow));
        // The finished download's notification has been removed.
        assertNull(downloadNotification());

        // Merges first_cache into the current map, bringing slow in.
        cache.loadAndMerge("first_cache");
        await("LOADED first_cache");
        assertTrue(cache.isCached(slow));
        // A merged file is deleted afterwards.
        await(() -> !harness.app.getFileStreamPath("first_cache").exists());
        // Merged and missing files are remembered as not found and never loaded again.
        cache.loadAndMerge("no_cache");
        // A missing file is recorded under "notfound_" plus its name in the service's
        // SharedPreferences.
        await(() -> harness.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_no_cache"));
        cache.loadAndMerge("first_cache");
        cache.loadAndMerge("no_cache");
        // Neither file is loaded again, so no service was started.
        assertNull(shadowOf(harness.app).peekNextStartedService());
    }
}
