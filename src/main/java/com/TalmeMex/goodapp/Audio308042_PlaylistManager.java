/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Callers build an
 * intent, for example with createLoadIntent, and start the service. onHandleIntent then dispatches
 * on the action and keeps the result in the static currentPlaylist. It also records progress as a
 * PlaylistStatus in a private SharedPreferences file, so static checks such as isExpanding can
 * read it from any ContextWrapper. A CANCEL intent is caught in onStartCommand and flags the
 * running loader or expander. Expanding works on the current playlist, so a load or
 * setCurrentPlaylist must come first.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service provides methods to load, save and expand Playlist objects
 *
 */

public class Audio308042_PlaylistManager extends IntentService {

    /**
     * Read by the static accessors and written on the worker thread. It is replaced after a
     * successful load or expand, and saving leaves it unchanged.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Returns the value setStatus last committed, or UNKNOWN when no status has been stored yet.
     * The stored string must be a PlaylistStatus constant name for valueOf to accept it, which
     * setStatus guarantees by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TalmeMex.goodapp.Audio308042.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMillis > 0,
     * so a file of any age is accepted. An intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.LOAD",
                null, context, Audio308042_PlaylistManager.class);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here because an expand may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Action and broadcast names share this prefix. Extras use the shorter
     * "com.TalmeMex.goodapp.PlaylistManager.extra." prefix instead.
     */
    static public String getPrefix() { return "com.TalmeMex.goodapp.Audio308042.PlaylistManager."; }

    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    /**
     * Mirrors the last setStatus value and goes into the STATUS extra of outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible across them.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds whichever loader ran last, whether it was loading or saving, so onDestroy and CANCEL
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    // --------------------------------------------------------------------------
    //
    //        Lifecycle methods
    //
    // --------------------------------------------------------------------------

    public Audio308042_PlaylistManager() {
        super("Audio308042_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is broadcast through this manager, so it must exist before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy. Handling CANCEL
        // here lets it reach the job already running instead of waiting in the queue behind it.
        if ((intent != null) && "com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled, but a loader that is writing a save, marked by status
        // SAVING, is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Main entry point to invoke any of the core functions of this service
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: even a non-null playlist is dropped and
                    // CANCELLED_LOADING is broadcast. The expander test here looks at any earlier
                    // expand.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = pl;
                            i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind. That is STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the header read itself failed or
                        // was cancelled.
                        i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy so the static can change without affecting this expand.
                Playlist currentPL = currentPlaylist;
                if (currentPL != null) {
                    String oldPlaylistId = currentPL.id;
                    Playlist pl = null;
                    // The four array resource IDs default to 0 and are passed straight to
                    // getStringArray, so callers must supply all of them.
                    int filesResId = intent.getIntExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag set. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPL.id);
                        return;
                    } else if (currentPL != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id, title and metadata,
                            // appends tracks from the four parallel arrays, and builds a new
                            // Playlist.
                            expander = new Playlist.PlaylistExpander(currentPL.id, currentPL.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPL.description;
                                expander.artworkUrl = currentPL.artworkUrl;
                                expander.author = currentPL.author;
                                expander.genre = currentPL.genre;
                                pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Error broadcasts name oldPlaylistId, the playlist that was being expanded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the expanded playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
                // Saves whatever the static currentPlaylist holds at that moment.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the header first to get the saved timestamp and reads the body only when the file is
     * young enough. Example: with maxAgeMillis 86,400,000 and a timestamp two days old, the age is
     * 172,800,000, so the status becomes STALE and null is returned. A negative age, meaning a
     * timestamp in the future, is also treated as stale. A playlist is returned only on the FRESH
     * path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // Status stays LOADING and null is returned.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing to load
                } else {
                    long plLoadedAgeMillis = nowMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((plLoadedAgeMillis < 0) ||
                            (plLoadedAgeMillis > maxAgeMillis))) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with an ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String saveAsFilename) {
        if ((playlist == null) || (saveAsFilename == null) || "".equals(saveAsFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveAsFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it. The SAVING status set just above keeps
            // onDestroy from cancelling this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, saveAsFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", saveAsFilename);
                    broadcaster.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(saveAsFilename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this one reads the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.TalmeMex.goodapp.Audio308042.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must run before this call. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        Intent i = new Intent();
        i.setAction("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (expandingPlaylistId != null) {
            i.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
        }
        broadcaster.sendBroadcast(i);
    }

}
