/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and handles cancel requests on the main thread. Each step writes a PlaylistStatus both
 * to a field and to SharedPreferences, so the static isLoading, isExpanding and isSaving helpers
 * can check progress from other components without a service instance. Results go out as local
 * broadcasts and, for loads and expands, as calls to AudioService. The static currentPlaylist
 * links the actions: a load or setCurrentPlaylist sets it, an expand reads and replaces it, and a
 * save writes it. An expand therefore needs a current playlist to exist first, or it fails with
 * ERROR_EXPANDING.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a service which can load, save and expand playlists in a background thread.
 */
public class Audio308044_PlaylistManager extends IntentService {
    /**
     * Shared start of the action and broadcast strings; getPrefix returns it to other classes.
     */
    private static final String PREFIX = "com.TalmeMex.goodapp.Audio308044.PlaylistManager.";
    /**
     * Preferences file whose only entry in this class is STATUS_KEY, written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.TalmeMex.goodapp.Audio308044.PlaylistManager";
    
    /**
     * Actions that onHandleIntent switches on; ACTION_CANCEL is also handled earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Sent through the local broadcaster, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are built from a different string than PREFIX, so senders must use these
     * constants rather than PREFIX plus a suffix.
     */
    private static final String EXTRA_FILENAME = "com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.TalmeMex.goodapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
     * the write visible there. Nothing resets it, so once a cancel arrives, later loads and
     * expands in the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the running job from another
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared by every action and by the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast code can use it
     * without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio308044_PlaylistManager() {
        super("Audio308044_PlaylistManager");
    }

    /**
     * Create an Intent that loads a Playlist in a background thread.
     * @param context
     * @param filename
     * @return The Intent to process.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio308044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist from disk.
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum age of the file before it is considered stale.
     * @return The Playlist that was read in.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable, or when the header read was
        // cancelled or failed. In those last two cases the status is left as the caller set it
        // (LOADING).
        Playlist playlist = null;

        // Set up to perform a load.
        this.loader = new Playlist.PlaylistLoader();

        // Try to load the specified Playlist object.
        if(this.loader != null) {
            try {
                // Taken before reading, so the time spent reading the header does not count toward
                // the file age.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                // Make sure data was actually read in.
                if(this.loader.isCancelled() == false && this.loader.isFailed() == false) {
                    // Check the age of the file.
                    long fileAgeMillis = now - this.loader.timestamp;

                    // Example: with maxAgeMillis 86400000, a file stamped 2 hours ago has an age
                    // of 7200000 and is loaded; one stamped 25 hours ago is STALE. A timestamp in
                    // the future gives a negative age, which counts as STALE unless the age check
                    // is disabled by a limit of 0 or less.
                    if(maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Because it reads persisted preferences,
     * any component can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * On success, returns early after the SAVED broadcast. Reaching the end of the method, by a
     * null playlist, a null or empty filename, or an IOException, gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, but onDestroy skips cancelling the loader while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            // Try to save playlist.
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the rest of the app that we are done with the playlist.
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(finishedIntent);
                return;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored value already matches before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers must call setStatus first. For example, a load
     * with an empty filename sets ERROR_LOADING and then sends this broadcast with EXTRA_STATUS
     * "ERROR_LOADING".
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status; isLoading and isSaving both also return true during
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Saving during expanding will occur so return true for both cases.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent through this manager stay within the app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is stopped by setting its state directly, and the expander through cancel(). The
     * loader is left alone while saving, so a write in progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // Make sure we don't try to cancel a Saving action.
        if(this.status != PlaylistStatus.SAVING) {
            // Cancel loading if in progress.
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Cancel expanding if in progress.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if(intent == null) {
            // Do nothing.
        }
        else {
            String action = intent.getAction();

            if (Audio308044_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio308044_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0, which disables the age check.
                long maxAgeMillis = intent.getLongExtra(Audio308044_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Only proceed if have a filename to load from.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Try and load the Playlist.
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // If nothing has been cancelled then notify the rest of the app that we are done.
                    if (!this.cancelled &&
                            (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        // Did we successfully load anything from disk?
                        if (playlist != null) {
                            // Broadcast that we have finished loading.
                            if(playlist != null) {
                                Intent finishedIntent = new Intent();
                                finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Updated only on a successful load, so a later expand or save
                                // uses this playlist.
                                currentPlaylist = playlist;
                                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                                finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(finishedIntent);
                            }
                        }
                        else {
                            // Playlist not loaded so broadcast error.
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or
                            // still LOADING if the header read failed without throwing.
                            finishedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            finishedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(finishedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if(Audio308044_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the Playlist to expand, this should have been set as the current playlist.
                playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;

                    // See what resources we were sent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns saving off. A null filename is left as is, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if("".equals(filename)) { saveAfterExpanding = false; }

                    // Expand the Playlist.
                    Playlist expandedPlaylist = null;
                    // Checks for a cancel before any work starts; the early return skips the later
                    // checks.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel from the main thread can reach it
                            // while addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(this.expander != null) {
                                // Convert the resources to Strings.
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                                // Copies the header fields so the expanded playlist keeps the
                                // original metadata.
                                this.expander.description = playlist.description;
                                this.expander.created = playlist.created;
                                this.expander.updateTime = playlist.updateTime;
                                this.expander.version = playlist.version;
                                // Expand using the File- and Track-related resources which should have been sent.
                                expandedPlaylist = expander.addTracks(fileArray, titlesArray, descriptionsArray, trackTypeArray).build();
                            }
                        }
                    }

                    // Checked again after build, because a cancel may arrive while the tracks are
                    // being added.
                    if(this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the AudioService that expanding has finished.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast that we have finished expanding.
                            if(expandedPlaylist != null) {
                                Intent finishedIntent = new Intent();
                                finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist with the expanded one, so a later
                                // ACTION_SAVE writes the full version.
                                currentPlaylist = expandedPlaylist;
                                finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(finishedIntent);
                            }

                            // Now that we have a complete Playlist we can save it if requested.
                            if(saveAfterExpanding) {
                                // savePlaylist replaces EXPANDED with SAVING and then SAVED or
                                // ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (Audio308044_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; this earlier call
                // covers the case where they are not.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Audio308044_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Do nothing here, actual cancelling is done in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. stopSelf leads to onDestroy, which repeats the cancel on the loader
     * and the expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intercept the Cancel request.
        if(intent != null) {
            String action = intent.getAction();

            if (Audio308044_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent; a cancel intent still arrives there and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
