/*
 * Background service that loads one saved cache map per request. The intent names an app-private
 * file, which is read whole, parsed into an AudioCacheMap and registered with AudioCacheService
 * under that name. A local broadcast then reports LOADED, FILE_NOT_FOUND or ERROR and echoes the
 * file name and the merge-and-delete flag. Requests are handled one at a time on the IntentService
 * worker thread.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file of a file name into a new map and registers it.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These keys are used both on the request intent and on the result broadcast.
     */
    static final String EXTRA_FILENAME = "com.TalmeMex.goodapp.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.TalmeMex.goodapp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map of an app-private file. */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file is read in 8 KB chunks until read returns -1, and try-with-resources closes the
        // stream on errors too.
        try (FileInputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, n);
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without a broadcast.
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String name;
        if (!getFileStreamPath(filename).exists()) {
            name = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, read(this, filename));
                name = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                name = "ERROR";
            }
        }
        // Receivers must register for the full action including the status suffix, with the
        // default category.
        final Intent result = new Intent("com.TalmeMex.goodapp.AudioCacheLoader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false and is passed through unchanged; this service never acts on
        // it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
