/*
 * Saves a registered AudioCacheMap to disk off the main thread and reports the outcome. A caller
 * starts the service with EXTRA_FILENAME, and onStartCommand puts it in the foreground with the
 * shared notification. The worker thread then looks the map up in AudioCacheService, write turns
 * it into UTF-8 JSON, and a local SAVED or ERROR broadcast carrying the file name follows.
 * AudioCacheUpdater also uses write and notification.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes the cache map registered for a file name to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Used both as the request extra and as the result extra; the broadcast echoes the requested
     * name back, so receivers can tell which file was handled.
     */
    static final String EXTRA_FILENAME = "com.TalmeMex.goodapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater (channel made by AudioCacheService). */
    static Notification notification(final Context context) {
        // The channel id matches the one AudioService creates on Android O and later; the
        // notification is ongoing and shows no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map as the app-private file; false when it could not be written. */
    static boolean write(final Context context, final String filename, final AudioCacheMap map) {
        // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes the
        // stream on every path.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so the service enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Ends without any broadcast, since there is no file name to report.
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.lookupMap(filename);
        // When no map is registered under the name, including a null name, the result is ERROR and
        // write is never attempted.
        final boolean saved = map != null && write(this, filename, map);
        final Intent result = new Intent("com.TalmeMex.goodapp.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The notification is removed after every request; IntentService handles queued requests
        // one at a time on its worker thread.
        stopForeground(true);
    }
}
