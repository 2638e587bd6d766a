/*
 * Runs playback for a Playlist as a service that is both started and bound. Commands arrive as
 * intents in onStartCommand, and play, start, pause and stop drive a single MediaPlayer through
 * Stopped, Preparing, Playing and Paused. Every change goes through setState, which writes it into
 * the shared playlist for list screens and sends it out as a local broadcast. A PLAY for a list
 * that is not loaded yet is parked in the waiting fields until a playlist manager delivers the
 * list through the static onPlaylistLoaded. While a track is preparing or playing, the service
 * stays in the foreground with a notification that opens the list's screen.
 */
package com.TalmeMex.goodapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer and reports its state through local broadcasts.
 * The playlist instance is shared with the screen that set it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.TalmeMex.goodapp.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.TalmeMex.goodapp.audio.action.PAUSE";
    static final String ACTION_STOP = "com.TalmeMex.goodapp.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.TalmeMex.goodapp.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.TalmeMex.goodapp.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.TalmeMex.goodapp.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.TalmeMex.goodapp.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.TalmeMex.goodapp.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.TalmeMex.goodapp.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.TalmeMex.goodapp.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.TalmeMex.goodapp.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.TalmeMex.goodapp.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.TalmeMex.goodapp.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.TalmeMex.goodapp.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.TalmeMex.goodapp.extra.ERROR_MESSAGE";

    /**
     * This is the same channel id that AudioCacheSaver.notification uses, so the channel created
     * in onCreate serves both.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the static hand-off from the playlist managers' worker threads.
    private static volatile AudioService instance;

    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts as Stopped; after construction only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Empty when stopped; otherwise start sets it to the title, or to the uri when the title is
     * empty.
     */
    private String titleText = "";

    // A PLAY waiting for its playlist to be loaded: the list id and track index to play once
    // onPlaylistLoaded delivers that list, and the receiver that gives up when loading fails.
    private String waitingId;
    private int waitingIndex;
    private BroadcastReceiver giveUpReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so onPlaylistLoaded can reach this instance as soon as it
        // exists.
        instance = this;
        NetworkState.init(this);
        // Notification channels exist only from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a later onPlaylistLoaded call returns without posting; the receiver
        // and the player are released after that.
        instance = null;
        cancelWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Defaults to -1 when absent, which play treats as the current track, or the first
            // one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY that names another list, or any list while none is set, waits for that list
            // to load; a PLAY without an id, or for the list already held, plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id)))
                waitForPlaylist(id, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Dropping the wait first keeps a load that finishes after STOP from starting
            // playback.
            cancelWaiting();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own current index; startCurrent then plays that item, or
                // stops when there is none.
                playlist.previous();
                startCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startCurrent();
            }
        }
        // The system does not recreate the service after killing it; playback resumes only on a
        // new command.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (loaded == null || service == null)
            return;
        // Called on a worker thread: the service state is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load that does not match the parked id, or one that arrives after
                // cancelWaiting cleared it, is ignored.
                if (loaded.id != null && loaded.id.equals(service.waitingId)) {
                    // Read before setPlaylist and play, because play calls cancelWaiting, which
                    // clears the parked request.
                    int index = service.waitingIndex;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // The service keeps playing its own instance; nothing to do.
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current state is copied into the new list, so a screen drawing it shows the
        // service's state at once.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public void reset(boolean autoResume) {
        // No position is remembered between requests, so there is nothing to clear.
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getTitleText() {
        return titleText;
    }

    public int getDuration() {
        // Duration and position are only asked of a prepared player; both return -1 otherwise,
        // including while Preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMillis) {
        if (!hasTrack())
            return;
        // The broadcast carries the requested position, not one read back from the player.
        player.seekTo(positionMillis);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, positionMillis);
        broadcast(intent);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced or released are ignored.
        if (mp != player)
            return;
        // Reached after prepareAsync in start; this is where Preparing turns into Playing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // The playlist picks the next current item after a completed track; when it leaves none,
        // startCurrent stops the service.
        if (playlist != null)
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        startCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail(getString(R.string.unable_to_play, titleText) + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    /** Plays itemAt(index) of the playlist, -1 meaning the current item or 0; resumes when paused on it. */
    private void play(int index) {
        cancelWaiting();
        if (playlist == null)
            return;
        // For example, with currentIndex 4 the value -1 becomes 4; with no current item
        // (currentIndex -1) it becomes 0.
        if (index == -1)
            index = Math.max(playlist.currentIndex(), 0);
        AudioItem item = playlist.itemAt(index);
        if (item == null)
            return;
        // Resumes the prepared player instead of preparing it again, but only when paused on this
        // same index and item. The foreground notification is restored because pause left the
        // foreground.
        if (state == PlaybackState.Paused && index == playlist.currentIndex() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        // The index is stored in the playlist before start, so the list screen marks the right
        // row.
        playlist.setCurrentIndex(index);
        start(item);
    }

    /** Plays the playlist's current item, or stops when there is none. */
    private void startCurrent() {
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null)
            stop();
        else
            start(item);
    }

    private void start(AudioItem item) {
        // Any previous player is released before the new one is built, so only one exists at a
        // time.
        releasePlayer();
        currentItem = item;
        titleText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Receivers hear of the new track before preparation begins, even if it then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                // Assets are opened relative to the playlist folder. For example, folder "tracks"
                // and uri "a.mp3" give "tracks/a.mp3", while an empty folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has taken its offset and length.
                afd.close();
            } else {
                // FILE, STREAM and LIVE items all go to the player as a path or URL string.
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play, titleText) + ": " + e.getMessage());
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // Pausing works only from Playing; a pause while Preparing is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        // Passing false keeps the notification shown while the service leaves the foreground.
        stopForeground(false);
    }

    private void stop() {
        releasePlayer();
        // TRACK_CHANGED is sent only when a track was loaded, so repeated stops send it once.
        if (currentItem != null)
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        currentItem = null;
        titleText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        // The service ends after every stop; a new command starts it afresh.
        stopSelf();
    }

    /** Stops, then reports the error, so the message stays as the screens' title. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, titleText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Asks the playlist manager to load list id, then plays index from onPlaylistLoaded. */
    private void waitForPlaylist(String id, int index, String prefix, PendingIntent loadIntent) {
        // A new wait replaces any earlier one and unregisters its receiver.
        cancelWaiting();
        waitingId = id;
        waitingIndex = index;
        // Without a prefix there is no give-up receiver, so the wait lasts until the list arrives,
        // a STOP comes or another PLAY replaces it.
        if (prefix != null) {
            giveUpReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelWaiting();
                }
            };
            // For example, prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR", and either one cancels the wait.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(giveUpReceiver, filter);
        }
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                cancelWaiting();
            }
        }
    }

    private void cancelWaiting() {
        // A null waitingId makes onPlaylistLoaded ignore any later delivery.
        waitingId = null;
        if (giveUpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(giveUpReceiver);
            giveUpReceiver = null;
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, titleText))
                .setOngoing(true);
        // The playlist id starts with the simple class name of its screen ("Audio308038/...").
        String id = playlist != null ? playlist.id : null;
        // For example, id "Screen/list" gives slash 6 and opens the activity class Screen in this
        // package; an id with no slash, or one starting with "/", falls back to the launcher
        // intent.
        int slash = id != null ? id.indexOf('/') : -1;
        Intent intent;
        if (slash > 0)
            intent = new Intent().setClassName(this, AudioService.class.getPackage().getName() + "." + id.substring(0, slash));
        else
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, whose extras
            // each new notification replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
