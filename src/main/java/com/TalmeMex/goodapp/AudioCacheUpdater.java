/*
 * Marks one downloaded item in a cache file as saved and DOWNLOADED, then reports the result by
 * local broadcast. The map comes from AudioCacheService when one is registered under the file
 * name, otherwise from the file on disk, and otherwise a new empty map is used. The item gets the
 * downloaded file's base name, and the map is written back with AudioCacheSaver.write. On success
 * the result carries the path and autoplay extras onward.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.TalmeMex.goodapp.extra.KEY";
    static final String EXTRA_PATH = "com.TalmeMex.goodapp.extra.PATH";
    /**
     * EXTRA_AUTOPLAY, EXTRA_AUTOPLAY_INTENT and EXTRA_AUDIO_CACHE_FILENAME hold the same strings
     * as FileDownloader's, so those extras of a DOWNLOADED broadcast can be passed straight in.
     */
    static final String EXTRA_AUTOPLAY = "com.TalmeMex.goodapp.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so the service enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.lookupMap(filename);
            // A registered map is changed in place, so its holder sees the update without
            // reloading the file.
            if (map == null)
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            // Only the base name is stored; for example, a path ending in /cache/song.mp3 gives
            // song.mp3.
            map.setItemFileName(key, new File(path).getName());
            map.setItemSaved(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            saved = false;
        }
        final Intent result = new Intent("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        // An ERROR broadcast carries only the key.
        if (saved) {
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
