/*
 * Tests the row context menu that sets a track as ringtone, notification sound or alarm sound, and
 * the share actions. A test ContentProvider registered under the media store authority keeps each
 * inserted file. The default-sound URI from RingtoneManager can therefore be opened and compared
 * byte for byte with the source. @Before grants storage write access and mounts external storage;
 * single tests then revoke, unmount or change the phone type to reach each refusal. The toasts and
 * extras checked here show that context-menu groups 1 to 4 stand for ringtone, notification sound,
 * alarm sound and share.
 */
package com.TalmeMex.goodapp;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetSoundAndShareTest
{
    /**
     * Prefix of SetRingtoneService's extras and broadcast actions.
     */
    private static final String P = "com.TalmeMex.goodapp.SetRingtoneService.";
    private AppHarness harness;
    private Audio308038 activity;
    private RecyclerView recycler;

    /** The system's media store: keeps each inserted row's file and serves it by the row's URI. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        private final List<String> files = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Records the row's DATA path and returns the URI with the new list size as its id, so the
         * first insert gets id 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { files.add(values.getAsString(MediaStore.MediaColumns.DATA)); return ContentUris.withAppendedId(uri, files.size()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            // Subtracting 1 turns the row id back into a list index, so id 1 opens files.get(0);
            // an id never handed out throws IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(new File(files.get((int)ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every row is reported as WAV, whatever file it holds.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start()
    {
        harness = new AppHarness();
        // Under MediaStore.AUTHORITY this provider receives the media store inserts and file reads
        // made through the content resolver.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio308038.class).setup().get();
    }

    /** Lets the screen load its playlist and lays out its rows. */
    private void load()
    {
        harness.pump(1000);
        recycler = AppHarness.layOut(activity);
    }

    /** The entry of a row's context menu in the given group, as a long press builds it; null when not offered. */
    private MenuItem entry(int row, int group)
    {
        // The row fills a new ContextMenuBuilder itself, and the first item whose group matches is
        // returned; items in other groups are skipped.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1, then closes the stream, so callers hand
        // over streams they do not close.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private byte[] defaultSound(int type) throws IOException
    {
        // The default URI for the type is opened through the content resolver, so the bytes come
        // from the file MediaStoreStandIn recorded.
        return read(activity.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
    }

    @Test
    public void setsABundledTrackAsTheNotificationSound() throws IOException
    {
        load();
        // Group 2 on row 0, the bundled tone, sets the notification sound. The default URI and the
        // copy in the public Notifications directory must both match the asset bytes.
        activity.onContextItemSelected(entry(0, 2));
        harness.pump(1000);
        byte[] tone = read(activity.getAssets().open("audio/tone.wav"));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(tone, read(new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav"))));
        assertEquals("notification sound set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsARemoteTrackAndReportsAFailedDownload() throws IOException
    {
        final List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the part of the action after P, such as RINGTONE_SET or ERROR.
                results.add(intent.getAction().substring(P.length()));
            }
        }, new IntentFilter(P + "RINGTONE_SET") {{ addAction(P + "ERROR"); addCategory(Intent.CATEGORY_DEFAULT); }});
        final byte[] song = "ID3 a remote song".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /audio/song.mp3 gets 200 with the body; every other path gets 404, and -1 as
            // the length sends no body.
            boolean found = exchange.getRequestURI().getPath().equals("/audio/song.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            if (found)
                exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
            // The song is set as the alarm sound first; the missing file then fails with 404.
            for (String name : new String[] { "song.mp3", "missing.mp3" })
            {
                AudioItem item = new AudioItem(base + name, "Song", null, AudioItem.Source.FILE);
                // The service is started with the item and the alarm type as extras, without going
                // through the menu.
                activity.startService(new Intent(activity, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
                harness.pump(1000);
            }
        }
        finally
        {
            server.stop(0);
        }
        // One broadcast per request, in order: success, then failure. The toast carries the HTTP
        // status.
        assertEquals("[RINGTONE_SET, ERROR]", results.toString());
        assertEquals("Unable to set the alarm sound: HTTP 404", ShadowToast.getTextOfLatestToast());
        // The failed download left the alarm sound as it was.
        assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void asksForSettingsAndStorageAccessFirst()
    {
        load();
        AppOpsManager ops = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is refused through app ops and storage permission is denied, so
        // choosing the alarm entry must ask for both, settings first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(harness.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(entry(0, 3));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system write-settings screen for a result.
        // Returning from it with access now allowed leads on to the storage permission request
        // with code 3.
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting it (0 is PERMISSION_GRANTED) finally starts SetRingtoneService for the alarm
        // type.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(P + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesWhatCannotBeSet()
    {
        // Item id 99 in group 2 matches no row. Before load it is refused for the missing
        // playlist, and after load as a track that cannot be found.
        RoboMenuItem stale = new RoboMenuItem(99);
        stale.setGroupId(2);
        activity.onContextItemSelected(stale);
        assertEquals("No playlist is available", ShadowToast.getTextOfLatestToast());
        load();
        // Row 2 is a live stream and is refused as a notification sound.
        activity.onContextItemSelected(entry(2, 2));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        TelephonyManager phone = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone, row 0 no longer offers the ringtone entry (group 1), and a group-1 item
        // built by hand is refused as well.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        activity.onContextItemSelected(stale);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        stale = new RoboMenuItem(0);
        stale.setGroupId(1);
        activity.onContextItemSelected(stale);
        assertEquals("This device has no phone to set a ringtone on", ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the alarm entry, and none of the refusals started a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(entry(0, 3));
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void sharesWhatIsListenedTo()
    {
        // Nothing to name before the playlist has loaded.
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before load the shared text names only the app.
        assertEquals("Listening to Good App", sharedText());
        load();
        // A row shared from its context menu is named with its URL. The menu share follows the
        // current track: Tuning Tone appears without a URL, while Morning News, played after the
        // row tap, carries one.
        activity.onContextItemSelected(entry(2, 4));
        assertEquals("Listening to Morning Live http://stream.example.com:8000/live", sharedText());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tuning Tone", sharedText());
        recycler.getChildAt(1).performClick();
        harness.pump(1000);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning News https://www.example.com/audio/morning_news.mp3", sharedText());
    }

    private String sharedText()
    {
        // Takes the next started activity, checks that it is a text/plain ACTION_SEND, and returns
        // its EXTRA_TEXT.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
