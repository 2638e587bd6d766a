/*
 * Keeps per-URI cache entries (saved flag, file name, state, position) behind this object's lock.
 * Setters create an empty entry on first use, while getters never add one. The map is written to a
 * cache file as a JSON object and parsed back by fromJson. addMissingItems merges another map
 * without overwriting existing entries. File paths are built under an audio_cache directory in
 * external app storage, or in the internal files directory when external storage is unavailable.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by download URI.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Shared empty map, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Invoked from setItemStatus while this map's lock is held, so the callback runs inside the
     * lock.
     */
    public StatusCallback statusCallback;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers hold the lock; an unknown uri gets a fresh empty entry, so setters never see null.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The new state is stored before the callback runs, so the callback already sees it through
     * getItemStatus.
     */
    public synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
        obtain(uri).state = state;
        if (statusCallback != null)
            statusCallback.onStatusChange(uri, state);
    }

    public synchronized void setItemSaved(String uri, boolean saved) {
        obtain(uri).saved = saved;
    }

    public synchronized void setItemFileName(String uri, String fileName) {
        obtain(uri).filename = fileName;
    }

    public synchronized void setItemPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    /**
     * Takes this map's lock, then other's. Existing entries win and new ones are copied, so the
     * two maps share no CacheItem objects; for example, this {a} merged with other {a, b} gains a
     * copy of b and keeps its own a.
     */
    public synchronized void addMissingItems(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                if (!items.containsKey(e.getKey()))
                    items.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        // Both the saved flag and a non-empty file name are required; an entry with any state but
        // saved false counts as not cached.
        return item != null && item.saved && item.filename.length() > 0;
    }

    /** The path of a uri's file, or of a bare file name in the cache directory. */
    public synchronized String getPath(String key) {
        // A known key with file name x.mp3 gives <dir>/audio_cache/x.mp3, a known key with an
        // empty file name gives an empty string, and an unknown key is treated as a bare file name
        // under the cache directory.
        final CacheItem item = items.get(key);
        if (item != null)
            return item.filename.length() > 0 ? getPath() + "/" + item.filename : "";
        return getPath() + "/" + key;
    }

    /** The cache directory, on external storage when available. */
    public synchronized String getPath() {
        // The context comes from NetworkState, which AndromoActivity and AudioCacheLoader
        // initialise in onCreate; the audio_cache directory itself is not created here.
        final Context context = NetworkState.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return new File(dir, "audio_cache").getAbsolutePath();
    }

    /** Hex MD5 of the uri plus the extension of its path. */
    public synchronized String createFileName(String uri) {
        final byte[] digest;
        try {
            // Java requires every platform to provide MD5, so the catch is only formal.
            digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it with leading zeros to
        // exactly 32 hex characters.
        final String hash = String.format("%032x", new BigInteger(1, digest));
        final String segment = Uri.parse(uri).getLastPathSegment();
        // Requiring dot > 0 means a segment with no dot, or one starting with its only dot, adds
        // no extension; a null segment gives the bare hash. For example, .../song.mp3?x=1 gives
        // the hash plus .mp3, because the query is not part of the path segment.
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return dot > 0 ? hash + segment.substring(dot) : hash;
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri reports NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // A stored entry is returned as the live object, while an unknown uri gets a new empty
        // item that is not stored, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem c = CacheItem.empty();
        c.saved = item.saved;
        c.filename = item.filename;
        c.state = item.state;
        c.position = item.position;
        return c;
    }

    /** The file format: a JSON object of uri to {saved, filename, state, position}. */
    synchronized String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            final JSONObject o = new JSONObject();
            o.put("saved", item.saved);
            o.put("filename", item.filename);
            // The state is written by enum name so fromJson can read it back with valueOf;
            // renaming a CacheState constant makes older files fail to load.
            o.put("state", item.state.name());
            o.put("position", item.position);
            json.put(e.getKey(), o);
        }
        return json.toString();
    }

    /**
     * Missing fields default to saved false, empty file name, state NONE and position 0; a value
     * that is not a JSON object throws JSONException. The new map has no callbacks, and obtain is
     * called without the lock because the map is not yet visible to other threads.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final JSONObject json = new JSONObject(text);
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String uri = keys.next();
            final JSONObject o = json.getJSONObject(uri);
            final CacheItem item = map.obtain(uri);
            item.saved = o.optBoolean("saved");
            item.filename = o.optString("filename", "");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            item.position = o.optInt("position");
        }
        return map;
    }
}
