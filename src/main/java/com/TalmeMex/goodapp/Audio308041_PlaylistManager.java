/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through in-process local broadcasts. The action of each intent picks the job, and onHandleIntent
 * handles the intents one at a time on the worker thread. On the main thread, onStartCommand
 * catches cancel intents and flags the running loader, the expander and the service itself.
 * Progress is kept in a status value mirrored to shared preferences, so the static helpers such as
 * isLoading can answer from any context without a running instance. The playlist being worked on
 * lives in a static field: a successful load or expansion replaces it, and expand and save read
 * it.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308041_PlaylistManager extends IntentService {
    /**
     * Action strings carry the extra "Audio308041" segment and extras do not, so intents and
     * receivers must build keys from these constants rather than typing them.
     */
    private static final String ACTION_PREFIX = "com.TalmeMex.goodapp.Audio308041.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.TalmeMex.goodapp.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PREPARE_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    /**
     * Receivers filter on these names, for example ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
     * and every broadcast here also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The load action reads this limit; when the extra is absent, onHandleIntent uses 24 * 60 * 60
     * * 1000 = 86,400,000 ms, and zero turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String SPKEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_FILE = "com.TalmeMex.goodapp.Audio308041.PlaylistManager";
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    // Loads and saves the current playlist
    private volatile Playlist.PlaylistLoader loader;
    // Builds the expanded playlist from the base playlist and the track resources.
    private volatile Playlist.PlaylistExpander expander;

    public Audio308041_PlaylistManager() {
        super("Audio308041_PlaylistManager");
    }

    /**
     * Always passes a max age of 0, so a load started through this helper never checks the file's
     * age; the 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio308041_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in a file.
     *
     * @param filename file where playlist is stored.
     * @param maxAgeMillis if the playlist file's date created is older than
     *   this number of milliseconds ago, we consider it stale. A value of
     *   zero means load the playlist regardless of how old it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        // A new loader is made for each call and kept in the field, so onStartCommand and
        // onDestroy can cancel it while readHeader or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                boolean fresh = false;
                long nowMillis = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // After a cancelled or failed header read, null is returned without a status set
                // here, so the caller's LOADING stays in place.
                boolean cancelledOrFailed = (loader.isCancelled()) || (loader.isFailed());
                if (!cancelledOrFailed) {
                    long creationDate = loader.timestamp;
                    // Is creation date too old to use?
                    long ageMilliSecs = nowMillis - creationDate;
                    // A negative age means the stored timestamp is in the future, which also
                    // counts as stale while a limit is in force. Example: with a limit of
                    // 86,400,000 and a file created 90,000,000 ms ago, the age exceeds the limit,
                    // giving STALE and null; with a limit of 0 the whole test is skipped and the
                    // file is read.
                    if ((maxAgeMillis > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    }
                    else {
                        fresh = true;
                    }
                }
                else {
                    newPlaylist = null;
                }
                if (fresh) {
                    // The body is read only once the header passes the age test, and AudioService
                    // is told before the caller sends its broadcast.
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers without a service instance check progress; missing prefs or an absent key yield
     * UNKNOWN, and otherwise valueOf turns the enum name stored by setStatus back into a status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(SPKEY_STATUS))) {
            String readStatusStr = prefs.getString(SPKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(readStatusStr);
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * A null playlist or an empty filename writes nothing and reports ERROR_SAVING with an error
     * broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playList, String filename) {
        if ((playList == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; onDestroy leaves the loader alone while status is SAVING, so
        // an ongoing write is not cancelled.
        loader = new Playlist.PlaylistLoader(playList);
        if (loader != null) {
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persists the enum name with commit, which writes synchronously before returning, so
     * readStatus on another thread right afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SPKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed, which means
     * callers set the status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end by saving the result to a file.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Get reference to the LocalBroadcastManager, used to send status broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel load if we haven't yet saved
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked, so a loader that has finished keeps its
            // final state.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * @param intent Load, expand, save or cancel.
     *   For expand, EXTRA_FILENAME together with EXTRA_SAVE_AFTER_EXPANDING
     *   saves the expanded playlist to that file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService calls this on one worker thread, one intent at a time in arrival
            // order, so a save queued after a load runs only once the load has finished.
            final String operation = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(operation)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the extra absent, a file created 25 hours ago is older than the
                // 86,400,000 ms limit and loads as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                final Playlist loaded;
                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                }
                // Check if loading was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loaded == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on success, and before receivers hear
                        // of it.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(operation)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist is current, normally one from an earlier
                // load; with none, it reports ERROR_EXPANDING with a null id.
                Playlist basePlaylist = currentPlaylist;
                String filename;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId;
                int descriptionsResId;
                String[] trackTypes;
                Playlist expanded = null;
                boolean save;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource is read, so a cancel that arrived before this
                    // intent started skips all the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks or build runs.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the base playlist's description, version, author and
                                // creation date over to the expander, since its constructor takes
                                // only the id and title.
                                this.expander.description = basePlaylist.description;
                                this.expander.version = basePlaylist.version;
                                this.expander.author = basePlaylist.author;
                                this.expander.created = basePlaylist.created;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check again whether expanding was cancelled meanwhile.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // EXPANDED is set and AudioService is notified before currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in this same call, so status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(operation)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is processed, which can
                // differ from the one current when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PREPARE_PLAYLIST.equals(operation)) {
                ; // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Cancel requests are handled here, before they reach the worker thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL_PREPARE_PLAYLIST.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so cancellation has to be flagged here rather than in the queue.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, after which onDestroy runs its own cancellation
            // of the loader and expander.
            stopSelf();
        }
        // The cancel intent still goes to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
