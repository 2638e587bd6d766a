/*
 * Handles each request on the IntentService worker thread: it reads the item, folder and sound
 * type from the intent extras, writes the audio into the public directory for that type, registers
 * the file in the media store and makes it the system default. onHandleIntent turns any
 * IOException or RuntimeException from setSound into a reason, broadcasts the outcome locally and
 * posts a Toast to the main thread through mainHandler. setSound reads asset items from the app's
 * assets, optionally under a folder, and fetches other items over HTTP through a temporary cache
 * file. copy closes both of its streams, so callers hand their streams over to it.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it into
 * the matching public directory, adds it to the media store and makes it the default. Broadcasts
 * RINGTONE_SET or ERROR and shows a Toast either way.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for extra keys and broadcast actions, e.g. PREFIX + "AUDIO_ITEM" holds the item
     * and PREFIX + "ERROR" names the failure broadcast.
     */
    private static final String PREFIX = "com.TalmeMex.goodapp.SetRingtoneService.";

    /**
     * Main-thread handler: onHandleIntent runs on a worker thread, so Toasts are posted through
     * this handler.
     */
    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request with no broadcast and no Toast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means a ringtone; any value other than the notification or alarm type
        // gets the ringtone label and directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reason of a failure, shown to the user; null when the sound was set.
        String reason;
        try {
            if (item == null)
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            setSound(item, folder, type);
            reason = null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Falls back to toString() for exceptions without a message, so the failure text
            // always has a reason, e.g. the class name of a bare NullPointerException.
            reason = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The broadcast carries no extras, so receivers tell success from failure only by its
        // action.
        Intent result = new Intent(PREFIX + (reason == null ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter matches only if it lists every category of the intent, so it must
        // include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
            : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        // The success text takes only the label; the failure text takes the label and the reason.
        final String text = reason == null ? getString(R.string.sound_set, getString(label))
            : getString(R.string.unable_to_set_sound, getString(label), reason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Maps the type to a directory the same way as the label above: notification, alarm,
        // anything else ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result of mkdirs is not read; if the directory is missing, opening the output file
        // throws FileNotFoundException, which becomes the reason.
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Named after the URI's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3"; a URI
        // with no segment or an empty one gives "sound". An existing file of that name is
        // overwritten.
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound");
        if (item.isAsset()) {
            // Asset items hold a path relative to folder, e.g. folder "tones" and uri "bell.mp3"
            // open "tones/bell.mp3"; with no folder the uri is the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(path), file);
        } else {
            // Downloaded to a temporary file first, so a failed download leaves nothing behind.
            File temp = File.createTempFile("sound", null, getCacheDir());
            try {
                HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
                // Connecting and each read wait at most ten seconds, then throw
                // SocketTimeoutException, which is an IOException.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    // Any status outside 200-299 fails, e.g. 404 / 100 = 4, which gives the reason
                    // "HTTP 404".
                    if (connection.getResponseCode() / 100 != 2)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    copy(connection.getInputStream(), temp);
                } finally {
                    // Disconnects whether the copy succeeded or threw.
                    connection.disconnect();
                }
                // Runs only after the whole body has reached the temporary file; the finally below
                // deletes that file on success and on failure alike.
                copy(new java.io.FileInputStream(temp), file);
            } finally {
                temp.delete();
            }
        }
        // The absolute path is both the DATA value and the key that removes an earlier row for
        // this file.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A missing or empty title falls back to the file name, e.g. "bell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true for the three known types and all three are false
        // for any other type; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A row left by an earlier copy of the same file would block the insert.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI from insert counts as a failure, so no default is set to a missing row.
        if (uri == null)
            throw new IOException("The media store did not take " + path);
        // The device's default for this type changes only here, so every failure above leaves the
        // old sound in place; a SecurityException from the platform is a RuntimeException and is
        // reported like any other failure.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes out and then in, even when a read
     * or write throws.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
