/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next, seek,
 * shuffle and repeat controls that drive a bound AudioService. The playlist is either built
 * directly from resource arrays or comes from Audio308038_PlaylistManager. That manager is started
 * with LOAD, EXPAND or SAVE intents, hands its result over through a static current playlist and
 * answers with local broadcasts, which PlaylistManagerReceiver turns into the playlist field and
 * pushes to the service. onStart binds the service and registers the receivers, onServiceConnected
 * reconciles the service's list with this one and may start auto-play, and onStop saves, unbinds
 * and unregisters, so the UI helpers check the service and views for null. AudioServiceReceiver
 * mirrors playback state, position and titles into the controls, and context menu groups route
 * tracks to sound setting through a two-step permission flow, to sharing, to caching and to a
 * track-info dialog filled by background metadata tasks.
 */
package com.TalmeMex.goodapp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * callback for AudioListAdapter, so list row events come back through onItemClick and
 * buildContextMenu.
 */
public class Audio308038 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it
     * updates the controls only while the screen is started. Each branch keys on the intent
     * action, and extras are looked up under full package-prefixed keys that must match what the
     * sender puts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds no playlist or a different one,
            // so playback of another list never changes these controls; isPlaylistPlaying is also
            // true for a paused or stopped service on this list.
            if (!isPlaylistPlaying())
                return;
            if ("com.TalmeMex.goodapp.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.TalmeMex.goodapp.extra.STATE");
                intent.getIntExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant: Enum.valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // A new track is starting: the pause button shows, any blink left from a pause
                // stops, and the seek bar and elapsed time go back to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getTitleText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // The title is cleared unless it already shows the no_track string, so that
                // message survives a stop while any track or error text is removed.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;

                // refreshPlaybackUi re-reads duration and position from the service and, because
                // the service reports playing, posts progressUpdater, which keeps moving the seek
                // bar once a second.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Starting blinkTimer makes the elapsed-time text flash while paused; the
                // Preparing, Stopped and Playing cases call stopBlink, which also forces the text
                // visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                default:
                    break;
                }
                // Every handled state change, including a state that reaches default, redraws the
                // list so rows bound to the playlist reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same unit as the seek bar's max, which refreshPlaybackUi
                // sets from getDuration; a missing extra moves the bar to 0 and shows the
                // formatted zero time.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.TalmeMex.goodapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else
            if ("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT");
                String title;
                // Title rules: an empty or missing text shows no_track; a stopped service clears
                // the title unless no_track is already showing; otherwise the text is shown as
                // sent. Example: text "Song" while Stopped with the title reading "Song" gives "";
                // the same text while Playing gives "Song".
                if (text == null || text.length() == 0)
                    title = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                else
                    title = text;
                setTrackTitleText(title);
            } else
            if (!"com.TalmeMex.goodapp.broadcast.TRACK_CHANGED".equals(action) && "com.TalmeMex.goodapp.broadcast.ERROR".equals(action))
            {
                // The first test in the condition never excludes an ERROR intent, so this branch
                // runs exactly for ERROR; TRACK_CHANGED and any other action fall through with no
                // effect. A null message leaves the title as it was.
                String message = intent.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }

    /**
     * Handles Audio308038_PlaylistManager results. LOADED adopts the manager's playlist and saves
     * it, NOT_LOADED falls back to expanding from the resource arrays, EXPANDED adopts the result
     * and stops the refresh animation, and ERROR stops that animation only for an expansion
     * failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or already plays this one
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the playlist field is replaced and are then written
                // onto the loaded list, so the shuffle and repeat choices kept in preferences win
                // over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static current playlist rather
                // than through intent extras, so it is read when the broadcast arrives; a null
                // result leaves the screen unchanged.
                Playlist loaded = Audio308038_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new list
                    // when the two match, and hands the list to the service unless the service
                    // holds an unrelated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist publishes this list as the manager's static current playlist
                    // and sends SAVE for Audio308038_playlist.json; the PLAYLIST_SAVED broadcast
                    // is received by this receiver but not acted on.
                    savePlaylist();
                    // The service's playlist and its start index are reset only when
                    // serviceTakesPlaylist is set, so a service on another list is left alone.
                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the service has the list, because refreshPlaybackUi enables the
                    // seek bar only when isPlaylistPlaying is true.
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a service paused on this list
                    // gets it back here; onServiceConnected repeats the same check.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
                return;
            }
            if ("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays; this receiver then acts on the PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
                return;
            }
            if ("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Computed from the old playlist before the field is replaced, as in the LOADED
                // branch, because matches has to be tested against the list the service may
                // already be playing.
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio308038_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike LOADED, this branch neither calls savePlaylist nor refreshes the
                    // playback controls; expandPlaylist already sends SAVE_AFTER_EXPANDING with
                    // the EXPAND request.
                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager's current playlist is null, so the spinner started by
                // expandPlaylist does not stay on after an EXPANDED broadcast.
                stopRefreshAnimation();
                return;
            }
            // The first test never excludes ERROR, so only ERROR intents enter. STATUS must name a
            // PlaylistStatus constant or valueOf throws; ERROR_EXPANDING stops the refresh
            // animation, while saving, loading and other statuses change nothing.
            if (!"com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
            super();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.TalmeMex.goodapp.SetRingtoneService.ERROR".equals(action))
                return;
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are checked; doInBackground and onPostExecute
         * dereference it without a null test, so it has to be assigned before execute.
         */
        Audio308038 activity;

        /**
         * Runs off the main thread and returns Boolean.TRUE when any cache entry was changed. With
         * an AudioService it also fixes play states and starts queued downloads; without one it
         * only reconciles saved flags with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist playlist1 = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and false is returned, so
            // onPostExecute does not redraw.
            if (playlist1 != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // isCurrent is acted on only together with playingThisList, so when another
                    // list is playing the comparison against AudioItem.empty() never decides
                    // anything.
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops before the next item once cancel is requested; onPostExecute
                    // then skips the redraw whatever was changed before.
                    for (int j = 0; j < size && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.itemAt(j);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved entry whose file is gone, or whose storage is unavailable,
                            // loses its saved flag.
                            if (cacheItem.saved)
                            {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.filename)))
                                {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry not yet marked saved becomes saved if its
                                // file exists, otherwise it falls back to NONE, and changed is set
                                // in both cases. Example: DOWNLOADED with the file present and
                                // storage available gives saved set to true.
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                    activity.cacheService.setItemSaved(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading only while connected, and only for
                            // cacheable items that are not live streams; starting a download does
                            // not set changed.
                            if (connected && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    activity.cacheService.download(item.uri);
                            } else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark on an entry that is not the current
                                // track of the playing list becomes STOPPED, so only the current
                                // track keeps a play state.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other service state continue
                        // leaves the entry as it is. This block runs whether or not the cache
                        // service already has the uri.
                        if (playingThisList && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }

                } else
                {
                    // Without the audio service only the saved-flag checks run; queued downloads
                    // and play states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.cacheService.hasItem(uri))
                            continue;
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.saved)
                        {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                continue;
                            activity.cacheService.setItemSaved(uri, false);
                        } else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                activity.cacheService.setItemSaved(uri, true);
                            else
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }

                }
            }
            // Boxed because this raw AsyncTask passes its result as Object; onPostExecute casts it
            // back to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled,
         * something changed and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Fields get their defaults here, before onCreate runs. The -1 values mean none: no app name
     * index yet, no pending permission request or track, no recorded rotation and no track to
     * auto-play. accentColor and dimColor share one starting ARGB value until applyThemeColor
     * replaces them.
     */
    public Audio308038()
    {
        appNameIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        feedbackToast = null;
        accentColor = 0xdfffffff;
        dimColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // new Handler() binds to the Looper of the thread constructing the activity; showTrackInfo
        // and onPrepareDialog post their dialog work through it.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Toggles the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps its
        // layout space, so the controls row does not shift while blinking.
        blinkTimer = new BlinkHelper(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after each tick so the next tick does the opposite. Example: with
                    // blinkVisible false the first tick hides the text and sets true, and the
                    // second shows it and sets false.
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Copies the service position into the seek bar and elapsed text, then reposts itself on
        // the seek bar every 1000 ms while the service is playing; once playback stops, the chain
        // ends at its next run.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. SeekBar clamps setProgress(-1) to its
                    // minimum, and the elapsed time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * when any is non-empty, plus the uri for streams; with no title the uri alone is used, and a
     * null item or one with neither yields an empty string. That text is then wrapped by the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (audioitem.artist != null && audioitem.artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (audioitem.album != null && audioitem.album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (audioitem.year != null && audioitem.year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Present details are joined with ", " in the order artist, album, year. Example:
                // title "Song", no artist, album "Best" and year "1999" give "Song (Best, 1999)";
                // a title with no details stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String withDetails = title + " (";
                    if (hasArtist)
                    {
                        withDetails = withDetails + audioitem.artist;
                        if (hasAlbum)
                            withDetails = withDetails + ", " + audioitem.album;
                        if (hasYear)
                            withDetails = withDetails + ", " + audioitem.year;
                    } else
                    if (hasAlbum)
                    {
                        withDetails = withDetails + audioitem.album;
                        if (hasYear)
                            withDetails = withDetails + ", " + audioitem.year;
                    } else
                    if (hasYear)
                        withDetails = withDetails + audioitem.year;
                    title = withDetails + ")";
                }
                // The "(title.length() > 0 ? ...)" check avoids a leading space, but title is
                // non-empty here.
                if (audioitem.isStream())
                    text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                else
                    text = title;
            } else
            if (audioitem.uri != null && audioitem.uri.length() > 0)
            {
                text = audioitem.uri;
            }
        }
        // text fills the format argument of listening_to, so callers get the whole sentence rather
        // than the bare title, even when text is empty.
        return getString(com.TalmeMex.goodapp.R.string.listening_to, text);
    }

    /**
     * The runtime Settings.System.canWrite check exists only from Android 6.0; earlier versions
     * are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Gives "audio_event": the lowercased type name with an "_event" suffix; callers invoke it
     * next to getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int labelId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else
        {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Second step of the sound flow, reached directly when WRITE_SETTINGS is already allowed or
     * from onActivityResult. The pending fields remember the request so later callbacks know the
     * track, and requestCode 1, 2 or 3 doubles as the storage permission request code, which
     * onRequestPermissionsResult maps back to ringtone, notification or alarm.
     */
    private void setSoundWithPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirmation dialog explains the storage
            // need first, and only its OK button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Anything but the positive button drops the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pendingRequestCode field as it stands when OK is pressed,
                            // so the system answer arrives in onRequestPermissionsResult under
                            // that code.
                            ActivityCompat.requestPermissions(Audio308038.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // No rationale needed: the system dialog is shown at once, and the answer arrives in
            // onRequestPermissionsResult, which reads pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Groups 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode)
        {
        case 1:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared after a direct apply, so a later onActivityResult with no new request finds -1
        // and does nothing.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * trackIndex is a playlist index and soundType a RingtoneManager TYPE_ value. Every failure
     * path ends in a Toast, and success hands the work to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage no
        // sound is set and the toast names the requested sound type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem = null;
                // An index outside the playlist leaves audioitem null and leads to the
                // could-not-get-selected-item toast instead of an exception.
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.itemAt(trackIndex);
                if (audioitem != null)
                {
                    // Live streams are never set as a sound; ringtones are also refused on devices
                    // without a cellular radio, while notification and alarm sounds are still
                    // allowed there.
                    if (audioitem.source.isLive())
                        Toast.makeText(this, getString(com.TalmeMex.goodapp.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    else
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, com.TalmeMex.goodapp.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; SetRingtoneReceiver, registered in onStart, listens for its
                        // RINGTONE_SET and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(com.TalmeMex.goodapp.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of the sound flow when WRITE_SETTINGS is missing. After OK the system
     * write-settings screen opens with request code 50; onActivityResult re-checks the permission
     * and, if granted, continues into setSoundWithPermission with the pending request and track.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.TalmeMex.goodapp.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI points the settings screen at this application's own entry.
                    intent.setData(Uri.parse("package:com.TalmeMex.goodapp"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * statusText mirrors the title shown and is compared against no_track elsewhere, so it is
     * updated even when the view cannot be found. The view is looked up lazily and cached; onStop
     * and playTrackAt drop the cache to force a new lookup.
     */
    private void setTrackTitleText(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.TalmeMex.goodapp.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Starts a full rebuild. A playlist carrying the fixed key, the current shuffle and repeat
     * modes and the class name as id is published as the manager's current playlist, then the
     * EXPAND intent passes the resource ids of the file, title, description and type arrays. The
     * refresh spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TalmeMex.goodapp.Audio308038.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308038_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio308038/playlist_791214_712673_308038";
        builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Set before startService, so the static current playlist is in place before the EXPAND
        // intent is sent.
        Audio308038_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID", com.TalmeMex.goodapp.R.array.Audio308038_track_files);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID", com.TalmeMex.goodapp.R.array.Audio308038_track_titles);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.TalmeMex.goodapp.R.array.Audio308038_track_descriptions);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.TalmeMex.goodapp.R.array.Audio308038_track_types);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308038_playlist.json");
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist field to the list: the first call creates the AudioListAdapter, and later
     * calls swap its playlist. It then scrolls to the listIndex saved by savePlaybackState and,
     * once a service is known, may start auto-play; without a service, auto-play is left to
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.TalmeMex.goodapp.R.layout.audio_list_row_audio308038));
        } else
        {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audiolistadapter != null)
                audiolistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing
            // was saved.
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null)
        {
            // An explicit AutoPlayTrack from the launch intent wins over track 0; it is reset to
            // -1 whether or not it played, so it is tried once.
            if (autoPlayTrack >= 0)
            {
                boolean flag = playlist.matches(audioService.getPlaylist());
                // Precedence: this reads as isStopped() || (isPaused() && !flag). A paused service
                // playing this same list is therefore not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Returning here skips the shouldAutoPlay reset below, which is already false in
                // this case.
                if (!shouldAutoPlay)
                    return;
                boolean flag1 = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrackAt(0);
            }
            // Cleared once a service is present, so later playlist refreshes do not auto-play
            // again.
            shouldAutoPlay = false;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without telephony, where ringtone entries are neither offered
     * in the context menu nor set.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, while getPreferences, used for
     * listIndex and playback state, uses a file named after the activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.TalmeMex.goodapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null, so the playlist and
     * service fallbacks are reached only when no preferences object comes back, and a stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.RepeatMode e1 = null;
        if (sharedpreferences != null)
            e1 = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (e1 == null)
            if (playlist != null)
            {
                return playlist.repeatMode;
            } else
            {
                if (audioService != null)
                    return audioService.getRepeatMode();
                e1 = Playlist.RepeatMode.OFF;
            }
        return e1;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and
     * service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.ShuffleMode d1 = null;
        if (sharedpreferences != null)
            d1 = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (d1 == null)
            if (playlist != null)
            {
                return playlist.mode;
            } else
            {
                if (audioService != null)
                    return audioService.getShuffleMode();
                d1 = Playlist.ShuffleMode.SEQUENTIAL;
            }
        return d1;
    }

    /**
     * True when the service holds a playlist that matches this screen's list, whatever its
     * playback state; it does not mean audio is running.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so a request made earlier, as
     * from onCreate, sets startProgressWhenReady and is replayed when the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * playing is the requested playing state. Pause is shown only when it is set and the service
     * is on this playlist. GONE and VISIBLE keep exactly one of the two buttons visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: playing set to true while the service holds another list still shows the play
        // button, so a tap on play hands this list to the service.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the control area from the service. The seek bar is looked up on each call because
     * onStop clears it. With the service on this list the bar is enabled, sized to the duration,
     * positioned and given a listener, and the progress loop is posted while playing; otherwise
     * the controls go back to the idle no_track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(com.TalmeMex.goodapp.R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Only an unset title or the no_track text is replaced, so an error message or
                    // now-playing text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.TalmeMex.goodapp.R.string.no_track)))
                        setTrackTitleText(audioService.getTitleText());
                    int i = audioService.getPosition();
                    String s;
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        s = TimeFormatter.format(i);
                    } else
                    {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int j = audioService.getDuration();
                    String s1;
                    if (j != -1)
                        s1 = TimeFormatter.format(j);
                    else
                        s1 = "0:00";
                    setTotalTimeText(s1);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags, where fromUser is true, seek the service; the setProgress calls
                // in progressUpdater and the receivers report false, so they never seek back.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        if (flag && audioService != null)
                        {
                            // If the service switched to another list after the listener was
                            // installed, a drag only updates the elapsed text.
                            if (isPlaylistPlaying())
                                audioService.seekTo(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // With the service on this list, the button choice follows the service's actual
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.TalmeMex.goodapp.R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
    }

    /**
     * Zeroes the bar and elapsed text without disabling the bar or touching the total time, unlike
     * the idle branch of refreshPlaybackUi.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(com.TalmeMex.goodapp.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The time view is forced visible because the blink may stop on its INVISIBLE phase; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(com.TalmeMex.goodapp.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager. Callers use 86400000 (24 h)
     * or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.TalmeMex.goodapp.Audio308038.PlaylistManager.action.LOAD", null, this, Audio308038_PlaylistManager.class);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308038_playlist.json");
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The static current playlist is set before the SAVE intent is sent, so the save request
     * refers to this screen's list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.TalmeMex.goodapp.Audio308038.PlaylistManager.action.SAVE", null, this, Audio308038_PlaylistManager.class);
        intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308038_playlist.json");
        Audio308038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.TalmeMex.goodapp.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Moves the playlist cursor to i, then, if the adapter has an item there and a service exists,
     * hands the list to the service, resets it and sends its play action with TRACK_INDEX i. The
     * cursor moves even when nothing ends up playing.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (audiolistadapter != null)
            audioitem = (AudioItem)audiolistadapter.getItem(i);
        if (audioitem == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.reset(false);
        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", i);
        startService(intent);
        // Dropping the cached title view makes setTrackTitleText look it up again.
        trackTitleView = null;
        // audioService can still be set while serviceBound is false, because onServiceDisconnected
        // and onStop clear only the flag; the service is then bound again with the play intent and
        // onServiceConnected refreshes the UI, otherwise the UI is refreshed at once.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; onPrepareDialog uses it to decide
     * whether a live stream gets a new metadata fetch.
     */
    private boolean differsFromLast(String s)
    {
        if (s == null || s.equals(lastHtml))
            return false;
        else
            return true;
    }

    /**
     * Resolves the cache file name through the cache service's path; false without a cache service
     * or with a null or empty name.
     */
    private boolean cacheFileExists(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && (new File(cacheService.getPath(s))).exists();
    }

    /**
     * One Toast instance is reused, so repeated messages such as quick shuffle or repeat taps
     * replace the text instead of queueing toasts. Null or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (feedbackToast == null)
                feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (feedbackToast != null)
            {
                feedbackToast.setText(s);
                feedbackToast.show();
            }
        }
    }

    /**
     * Keeps the service and this list in step when a new playlist instance arrives. A service with
     * no list just receives it; a service on an equal list receives it with its playback state
     * copied; a matching but unequal list first inherits the service's current track; a service on
     * an unrelated list is left alone.
     */
    private void syncServicePlaylist(Playlist playlist1)
    {
        if (audioService != null && playlist1 != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.refreshState();
                // isEqualTo is tested against the playlist field; both callers assign the field to
                // the argument first, so both name the same list here.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(playlist1))
                        return;
                    // Carry the playing track over to the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's index is used only if it still points at the service's current
                    // item; otherwise that item is searched in the new list by item, then by uri.
                    // Example: service index 2 holds another item than the playing one, indexOf
                    // finds the playing item at 5, and 5 becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist1.indexOf(current);
                            if (index == -1)
                                index = playlist1.indexOf(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // A -1 from a failed search, or any index outside the new list, leaves the new
                    // list's own current index.
                    if (playlist1.isValidIndex(index))
                        playlist1.setCurrentIndex(index);
                }
                // The service's playback state is copied, so savePlaybackState stores what the
                // service is actually doing.
                playlist1.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist1);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives an item and its fetched metadata; pendingItem and metadataTask are cleared at once,
     * so the fetch counts as finished. The posted work removes progress dialog 3, fills the
     * trackInfo fields and shows dialog 2, which onPrepareDialog builds from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String s4;
                    // Identity comparison: the shared TrackMetadata.empty() instance, like null,
                    // means no stream details, giving the item title and an empty details block.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String s5 = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s5 + s5 + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        String s3;
                        if (metadata.streamStatus != 0)
                            s3 = getString(com.TalmeMex.goodapp.R.string.metadata_status_online);
                        else
                            s3 = getString(com.TalmeMex.goodapp.R.string.metadata_status_offline);
                        // Five lines: online status, then current and unique listeners, peak,
                        // maximum and bitrate, each from a format string and joined with the
                        // platform line separator.
                        s4 = (new StringBuilder()).append(s3).append(s5).append(getString(com.TalmeMex.goodapp.R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        })).append(s5).append(getString(com.TalmeMex.goodapp.R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        })).append(s5).append(getString(com.TalmeMex.goodapp.R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        })).append(s5).append(getString(com.TalmeMex.goodapp.R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        s4 = "";
                    }
                    trackInfoShoutcast = s4;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState records a
                    // different offset only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLast(item.uri);
                }
            });
    }

    /**
     * Colors the player controls. -1 derives the accent as the contrast color of the toolbar theme
     * color, and any other value is used directly. dimColor is the accent dimmed against that
     * theme color and tints the indicators here and in their off states; with no toolbar_theme
     * attribute and -1, accentColor keeps its previous value.
     */
    private void applyThemeColor(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getAttributeResourceId(this, com.TalmeMex.goodapp.R.attr.toolbar_theme);
            if (j != 0)
            {
                int k = ThemeUtils.getThemeColor(this, j);
                accentColor = ThemeUtils.getContrastColor(k);
            }
        } else
        {
            accentColor = i;
        }
        // Without a toolbar theme, dimColor stays equal to the accent.
        dimColor = accentColor;
        int l = ThemeUtils.getAttributeResourceId(this, com.TalmeMex.goodapp.R.attr.toolbar_theme);
        if (l != 0)
        {
            int i1 = ThemeUtils.getThemeColor(this, l);
            dimColor = ThemeUtils.getDimmedColor(i1, accentColor);
        }
        ImageView imageview = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(com.TalmeMex.goodapp.R.id.track_title);
        if (textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(com.TalmeMex.goodapp.R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(com.TalmeMex.goodapp.R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(accentColor);
    }

    /**
     * Writes the first fully visible row, the playlist's playback state and its current index to
     * the activity's preferences with a synchronous commit; nothing is written while no layout
     * manager exists. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the top is saved instead.
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode d1)
    {
        ImageButton imagebutton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int i;
            // SEQUENTIAL resets to the shuffle drawable tinted dim, and SHUFFLE keeps the current
            // drawable tinted with the accent; the tint for both is applied after the switch.
            switch (d1)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_shuffle_black_24dp));
                i = dimColor;
                break;

            case SHUFFLE:
                i = accentColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling when turning shuffle on,
     * then redraws the list, updates the indicator, stores PLAYLIST_MODE and shows s as a toast
     * when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode d1, String s)
    {
        if (playlist != null)
        {
            playlist.mode = d1;
            if (d1 == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null)
        {
            // The service's list is shuffled on its own only when sameTracksAs reports false for
            // this list, or this list is null.
            playlist1.mode = d1;
            if (d1 == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist1.sameTracksAs(playlist)))
                playlist1.shuffle();
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIcon(d1);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", d1.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void updateRepeatIcon(Playlist.RepeatMode e1)
    {
        ImageView imageview = (ImageView)findViewById(com.TalmeMex.goodapp.R.id.indicator_repeat);
        if (imageview != null)
        {
            int i;
            // Each case's color goes through the single setColorFilter after the switch, which
            // replaces the colorPrimary filter set for ALL_TRACKS, so ALL_TRACKS ends tinted with
            // the accent like ONE_TRACK.
            switch (e1)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_repeat_black_24dp));
                i = dimColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_repeat_one_black_24dp));
                i = accentColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttributeColor(this, com.TalmeMex.goodapp.R.attr.colorPrimary));
                i = accentColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(com.TalmeMex.goodapp.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and this list through its field; REPEAT_MODE
     * is stored so getRepeatMode returns it later, and s is shown as a toast when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode e1, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(e1);
        if (playlist != null)
            playlist.repeatMode = e1;
        updateRepeatIcon(e1);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", e1.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * One listener serves both buttons and tells them apart by which; a back press or an outside
     * tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other index starts
     * that track.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0)
            return;
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the track index, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm and 4 share, each added only when its flag allows, and ringtone also needs a cellular
     * radio. An index outside the playlist adds nothing.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.itemAt(i);
        if (audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, i, 0, com.TalmeMex.goodapp.R.string.audio_context_menu_track_info);
        } else
        {
            contextmenu.setHeaderTitle(com.TalmeMex.goodapp.R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasCellularRadio())
            contextmenu.add(1, i, 0, com.TalmeMex.goodapp.R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextmenu.add(2, i, 0, com.TalmeMex.goodapp.R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextmenu.add(3, i, 0, com.TalmeMex.goodapp.R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextmenu.add(4, i, 0, com.TalmeMex.goodapp.R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.TalmeMex.goodapp.R.string.Audio308038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.TalmeMex.goodapp.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is ignored and
     * the permission re-checked directly: if granted, the saved request continues into the storage
     * permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands this list and its current index to the
     * service, pause and stop send the service's actions, previous and next move the service when
     * it holds this list and otherwise only move the local cursor, shuffle toggles and repeat
     * cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == com.TalmeMex.goodapp.R.id.play)
            {
                if (audioService != null)
                {
                    // Play gives the service this list first, replacing whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.currentIndex();
                    playIntent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent5 = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                    startService(intent5);
                } else
                if (playlist != null)
                {
                    // Without the service on this list, previous only moves the local cursor and
                    // redraws; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                    if (adapter3 != null)
                        adapter3.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent4 = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent4);
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.indicator_shuffle)
            {
                // The next mode is chosen from the stored preference, not from the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.TalmeMex.goodapp.R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.TalmeMex.goodapp.R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == com.TalmeMex.goodapp.R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.TalmeMex.goodapp.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.TalmeMex.goodapp.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.TalmeMex.goodapp.R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in buildContextMenu; -1 marks an item not built there and
     * goes to the superclass. For other ids the method returns true even when the action is
     * disabled or finds nothing to act on, except for unknown groups in the nested switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Group 6 stores the item in pendingItem and shows progress dialog 3; onPrepareDialog then
        // starts the metadata fetch for it.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem7 = playlist.itemAt(trackIndex);
                if (audioitem7 != null)
                {
                    audioitem7.source.isLive();
                    pendingItem = audioitem7;
                    showDialog(3);
                }
            }
            return true;
        }
        menuSwitch:
        switch (groupId)
        {
        // Groups 1 to 3 share one flow: WRITE_SETTINGS first, through the settings screen when
        // missing, then storage permission in setSoundWithPermission.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
                return true;
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                return true;
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
                return true;
            }
            break;

        case 4:
            if (shareEnabled)
            {
                Intent intent1 = null;
                if (playlist != null)
                {
                    AudioItem audioitem1 = playlist.itemAt(trackIndex);
                    if (audioitem1 != null)
                    {
                        // buildNowPlayingText wraps its text in listening_to, and the app name is
                        // used instead if that comes back empty.
                        String shareText = buildNowPlayingText(audioitem1);
                        if (shareText.length() == 0)
                            shareText = getString(com.TalmeMex.goodapp.R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                        intent1 = new Intent("android.intent.action.SEND");
                        intent1.setType("text/plain");
                        intent1.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent1 != null)
                {
                    startActivity(intent1);
                    return true;
                }
            }
            break;

        default:
            // Groups 11 to 19 act on caching and playback. A plain break here leaves only this
            // inner switch and runs the analytics calls below; break menuSwitch leaves both
            // switches and returns true without them.
            switch (groupId)
            {
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem2 = playlist.itemAt(trackIndex);
                    if (audioitem2 != null && audioitem2.isCacheable() && !audioitem2.source.isLive())
                    {
                        // A fresh code from RequestCodes.next() for each PendingIntent keeps a
                        // later request from reusing an earlier one, because PendingIntent
                        // matching ignores extras such as TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = audioitem2.title;
                        // The play intent, wrapped in a PendingIntent, is handed to the cache as
                        // the autoplay intent for this track; it carries the playlist id, the
                        // manager's action prefix, the title and a PendingIntent that reloads
                        // Audio308038_playlist.json.
                        Intent playIntent = new Intent("com.TalmeMex.goodapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_ID", playlist1.id);
                        playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX", Audio308038_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.TalmeMex.goodapp.extra.TITLE", title);
                        Intent loadIntent = Audio308038_PlaylistManager.createLoadIntent(this, "Audio308038_playlist.json");
                        playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null)
                        {
                            // With a cache service the download is queued directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same PendingIntent and AUTOPLAY true.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioitem2.uri, false, true, pendingintent);
                                break;
                            }
                            Intent intent9 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent9.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", audioitem2.uri);
                            intent9.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", true);
                            intent9.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent9);
                            break;
                        }
                        Toast.makeText(this, com.TalmeMex.goodapp.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break menuSwitch;

            // Group 12 downloads without autoplay, through the cache service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem6 = playlist.itemAt(trackIndex);
                    if (audioitem6 != null && audioitem6.isCacheable() && !audioitem6.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioitem6.uri);
                            return true;
                        }
                        Intent intent10 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent10.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", audioitem6.uri);
                        intent10.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false);
                        startService(intent10);
                        return true;
                    }
                }
                break menuSwitch;

            // Cancelling needs the cache service; without it nothing happens and true is still
            // returned.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioitem5 = playlist.itemAt(trackIndex);
                    if (audioitem5 != null)
                    {
                        cacheService.cancelDownload(audioitem5.uri);
                        return true;
                    }
                }
                break menuSwitch;

            // Groups 14 and 15 both play the track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                break;

            // Groups 16 and 17 act only when the service holds this list and canPlay accepts the
            // index; the service is reset and then sent its pause or stop action.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.reset(false);
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break menuSwitch;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.reset(false);
                    Intent intent12 = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent12);
                    return true;
                }
                break menuSwitch;

            // Rewind: when the service plays this list it seeks to 0 and the cached position is
            // cleared; otherwise only the cached position is cleared. The list is redrawn when
            // something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.reset(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemPosition(playlist.urlAt(trackIndex), 0);
                        changed = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setItemPosition(playlist.urlAt(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break menuSwitch;

            // Deletes the cached copy through the cache service or, without it, a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem4 = playlist.itemAt(trackIndex);
                    if (audioitem4 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(audioitem4.uri);
                            return true;
                        }
                        Intent intent9 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent9.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", audioitem4.uri);
                        startService(intent9);
                        return true;
                    }
                }
                break menuSwitch;

            default:
                return super.onContextItemSelected(menuitem);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;
    }

    /**
     * Sets up the controls, restores saved state and decides where the playlist comes from. If the
     * manager is idle, an expandable list is loaded from its saved file and any other list is
     * built here from the resource arrays; if the manager is already loading or expanding, only
     * the refresh flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.TalmeMex.goodapp.R.string.Audio308038_activity_title);
        // The controls stub is inflated before the buttons are looked up, because they live in the
        // inflated layout. NO_ID keeps the layout's own root id, which onToolbarSwatchReady
        // finds as music_controls.
        ViewStub viewstub = (ViewStub)findViewById(com.TalmeMex.goodapp.R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(com.TalmeMex.goodapp.R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(com.TalmeMex.goodapp.R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        // Several methods use recyclerView without a null test, so the layout has to contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(com.TalmeMex.goodapp.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1)
            appNameIndex = AppInfo.getAppNameIndex(this);
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // restoringTrackInfo is true when a track-info dialog was open or an info fetch was in
            // progress when state was saved.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys match the ones onSaveInstanceState writes.
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // -1 means no track was requested. Only a fresh launch reads it, so a recreated screen
            // does not play it again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Auto-play of track 0 is for a fresh launch that did not come from a notification; a
        // recreated screen or a notification tap leaves current playback alone.
        shouldAutoPlay = bundle == null && !fromNotification;
        if (!Audio308038_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The boolean from Playlist.fromBundle decides whether the list goes through the
            // manager and its saved file.
            playlistExpandable = Playlist.fromBundle(this, com.TalmeMex.goodapp.R.array.Audio308038_track_types, com.TalmeMex.goodapp.R.array.Audio308038_track_files);
            if (playlistExpandable)
            {
                long maxAge;
                // maxAge is 86400000 ms (24 h) normally and 0 when a track-info dialog is showing
                // or being restored.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;
                // needRefresh keeps the refresh item in the options menu for manager-backed lists.
                needRefresh = true;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio308038/playlist_791214_712673_308038";
                Playlist.Builder builder1 = builder.withTracks(this, com.TalmeMex.goodapp.R.array.Audio308038_track_files, com.TalmeMex.goodapp.R.array.Audio308038_track_titles, com.TalmeMex.goodapp.R.array.Audio308038_track_descriptions, com.TalmeMex.goodapp.R.array.Audio308038_track_types);
                builder1.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                builder1.mode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.playlistId = getClass().getName();
                playlist = builder1.build();
                // With no service bound yet, refreshPlaylistView leaves auto-play to
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else
        {
            // On a recreated screen these flags came from the bundle; on a fresh launch they are
            // derived as above, without starting another load.
            if (bundle == null)
            {
                boolean expandable = Playlist.fromBundle(this, com.TalmeMex.goodapp.R.array.Audio308038_track_types, com.TalmeMex.goodapp.R.array.Audio308038_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            // Shows the spinner while an expansion already runs; the receiver stops it on
            // PLAYLIST_EXPANDED or an expansion ERROR.
            if (Audio308038_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(com.TalmeMex.goodapp.R.id.contentAdLayout));
        // lastRotation records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Derives colors from the theme now; onToolbarSwatchReady can replace them later with the
        // swatch colors.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 a progress dialog for the fetch. onCreateDialog runs
     * once per id until removeDialog, while onPrepareDialog runs before each showing, which is
     * where content is filled and the fetch started.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(com.TalmeMex.goodapp.R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.TalmeMex.goodapp.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Closing the dialog by OK or cancel clears showingTrackInfo, so it is not
                    // restored after recreation.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.TalmeMex.goodapp.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the spinner cancels the running metadata task and removes dialog
                    // 3, so the next request builds a fresh one; without a running task nothing
                    // happens.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefresh is set and is stored in refreshMenuItem, so the spinner methods
     * can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.TalmeMex.goodapp.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(com.TalmeMex.goodapp.R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(com.TalmeMex.goodapp.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.TalmeMex.goodapp.R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(com.TalmeMex.goodapp.R.id.refresh);
            // Replays a spinner start that was requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.TalmeMex.goodapp.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(com.TalmeMex.goodapp.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch and drops the service reference, so code running after
        // destruction finds no service.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; items that leave flag false, including shuffle on and off,
     * are passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        case com.TalmeMex.goodapp.R.id.goto_current_track:
            Toast.makeText(this, com.TalmeMex.goodapp.R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case com.TalmeMex.goodapp.R.id.refresh:
            // The visible row is saved first, so refreshPlaylistView scrolls back to it when the
            // rebuilt list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case com.TalmeMex.goodapp.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.TalmeMex.goodapp.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.TalmeMex.goodapp.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.TalmeMex.goodapp.R.id.share:
            String s = "";
            // Share text comes from the service's title when it has a track, with a stream uri
            // appended; otherwise from the playlist's current item; and when both give nothing,
            // from the app name.
            if (audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getTitleText();
                // A title equal to no_track counts as no title.
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.TalmeMex.goodapp.R.string.no_track)))
                    s = getString(com.TalmeMex.goodapp.R.string.listening_to, new Object[] {
                        s1
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isStream())
                {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.currentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.currentItem());
            }
            String s2;
            if (s.length() == 0)
                s2 = getString(com.TalmeMex.goodapp.R.string.listening_to, new Object[] {
                    AppInfo.getAppName(this, appNameIndex)
                });
            else
                s2 = s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            flag = true;
            break;

        case com.TalmeMex.goodapp.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case com.TalmeMex.goodapp.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case com.TalmeMex.goodapp.R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if (!flag)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 shows each section only when its text is non-empty, hiding heading, divider
        // line and text together otherwise; the title falls back to track_has_no_title.
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.title_text);
                if (textview != null)
                {
                    String s;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        s = trackInfoTitle;
                    else
                        s = getString(com.TalmeMex.goodapp.R.string.track_has_no_title);
                    textview.setText(s);
                }
                View view = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.artist_heading);
                View view1 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view9 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.album_heading);
                View view10 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.album_line);
                TextView textview11 = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if (view10 != null)
                        view10.setVisibility(View.VISIBLE);
                    if (textview11 != null)
                    {
                        textview11.setText(trackInfoAlbum);
                        textview11.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view9 != null)
                        view9.setVisibility(View.GONE);
                    if (view10 != null)
                        view10.setVisibility(View.GONE);
                    if (textview11 != null)
                        textview11.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.year_heading);
                View view8 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.year_line);
                TextView textview9 = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if (view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if (textview9 != null)
                    {
                        textview9.setText(trackInfoYear);
                        textview9.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view6 != null)
                        view6.setVisibility(View.GONE);
                    if (view8 != null)
                        view8.setVisibility(View.GONE);
                    if (textview9 != null)
                        textview9.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.shoutcast_heading);
                View view4 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.shoutcast_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoShoutcast);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view4 != null)
                        view4.setVisibility(View.GONE);
                    if (textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view12 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.description_heading);
                View view13 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.description_line);
                TextView textview13 = (TextView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view12 != null)
                        view12.setVisibility(View.VISIBLE);
                    if (view13 != null)
                        view13.setVisibility(View.VISIBLE);
                    if (textview13 != null)
                    {
                        textview13.setText(trackInfoDescription);
                        textview13.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.scrollview);
                        // Posted so the scroll runs after layout, when the ScrollView knows its
                        // content height; trackInfoScrollY comes from saved state or is 0 for a
                        // new dialog.
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else
                {
                    if (view12 != null)
                        view12.setVisibility(View.GONE);
                    if (view13 != null)
                        view13.setVisibility(View.GONE);
                    if (textview13 != null)
                        textview13.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if (i == 3)
        {
            // Dialog 3 picks the fetch: a live stream whose uri differs from lastHtml gets a
            // LiveMetadataTask, a live stream matching lastHtml shows info at once with empty
            // metadata, an asset item gets an AssetMetadataTask on its file descriptor, and any
            // other item an ArtworkTask on its uri. With no pendingItem a failure runnable is
            // posted.
            final AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                if (audioitem.source.isLive())
                {
                    if (differsFromLast(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        LiveMetadataTask livemetadatatask = new LiveMetadataTask(new Audio308038_LiveMetadataListener(this, audioitem));
                        metadataTask = livemetadatatask;
                        livemetadatatask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioitem;
                if (audioitem.isAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(new Audio308038_MetadataListener(this, audioitem));
                    metadataTask = assetmetadatatask;
                    try
                    {
                        String s = audioitem.uri;
                        String s1 = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is set.
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty
                        // or null folder opens "a.mp3".
                        String s2 = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s2)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // If the asset cannot be opened the fetch is abandoned and the track info
                        // is shown without metadata.
                        ioexception.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio308038_TrackInfoWithoutMetadata(this, audioitem));
                        return;
                    }
                }
                ArtworkTask artworktask = new ArtworkTask(new Audio308038_MetadataListener(this, audioitem));
                metadataTask = artworktask;
                artworktask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Audio308038_TrackInfoFailure(this));
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * shown; repeat falls back to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(com.TalmeMex.goodapp.R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                int i;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    i = com.TalmeMex.goodapp.R.id.shuffle_mode_off;
                else
                    i = com.TalmeMex.goodapp.R.id.shuffle_mode_on;
                MenuItem menuitem1 = submenu.findItem(i);
                if (menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        MenuItem menuitem2 = menu.findItem(com.TalmeMex.goodapp.R.id.repeat_mode);
        if (menuitem2 != null)
        {
            SubMenu submenu1 = menuitem2.getSubMenu();
            if (submenu1 != null)
            {
                int j = com.TalmeMex.goodapp.R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    j = com.TalmeMex.goodapp.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    j = com.TalmeMex.goodapp.R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem menuitem3 = submenu1.findItem(j);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are those passed by setSoundWithPermission and map to ringtone,
     * notification and alarm. The pending request is cleared afterwards for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            // An empty results array means the request was interrupted, and is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed lists refresh on restart: an EXPANDED status rebuilds the list and a
        // SAVED status reloads the file; 0x5265c00 equals 86400000, the 24-hour age used in
        // onCreate.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus playliststatus = Audio308038_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change and cleared again in
        // onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fetch-in-progress item, dialog state and texts, the spinner and refresh flags and
     * the title under the keys onCreate reads. The dialog's scroll offset is captured only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view = null;
        if (showingTrackInfo)
        {
            View view1 = null;
            if (trackInfoView != null)
                view1 = trackInfoView.findViewById(com.TalmeMex.goodapp.R.id.scrollview);
            view = view1;
        }
        if (view != null)
        {
            trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService unless a bind is done or pending, registers the
     * three local receivers and refreshes the controls. onStop reverses each step and nulls the
     * receivers, so the null checks let the next onStart register them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards the gap between bindService and onServiceConnected so a second
        // bind is not issued.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent1 = new Intent("com.TalmeMex.goodapp.audio.action.START", null, this, AudioService.class);
            intent1.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
            bindService(intent1, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.TalmeMex.goodapp.broadcast.STATE_CHANGED");
            intentfilter3.addAction("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter3.addAction("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED");
            intentfilter3.addAction("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED");
            intentfilter3.addAction("com.TalmeMex.goodapp.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter3);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.TalmeMex.goodapp.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter2);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter1.addAction("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter1.addAction("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter1.addAction("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter1.addAction("com.TalmeMex.goodapp.Audio308038.PlaylistManager.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter1);
        }
        // The service reference may survive from an earlier bind, so the controls are refreshed
        // now and again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A manager-backed list is saved unless the manager is already saving or expanding. Cached
        // views are dropped at the end so the next onStart looks them up again.
        if (playlistExpandable && !Audio308038_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds when a bind is only pending, so the connection started in onStart is
        // released.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is the toolbar color from the swatch, -1 when there is none; j is passed to
     * applyThemeColor, where -1 means derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.TalmeMex.goodapp.R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.TalmeMex.goodapp.R.layout.audio_main);
    }

    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private int accentColor;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold the track-info dialog content between
     * showTrackInfo, onPrepareDialog and saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null marks a fetch in progress and is saved as
     * GettingTrackInfo so onCreate can tell that a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Compared by differsFromLast and saved under LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * True when the playlist is handled by Audio308038_PlaylistManager and its saved file.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh launch not from a notification and cleared by the first auto-play check that
     * finds a service.
     */
    private boolean shouldAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for manager-backed lists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    int appNameIndex;
    /**
     * Request code and track index of a sound request waiting for a permission answer; -1 when
     * none.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can remain
     * set after unbinding.
     */
    private AudioService audioService;
    /**
     * This screen's list; onServiceConnected can replace it with the service's instance when the
     * two match, so both then share one object.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    /**
     * Last title text set, compared to no_track and saved as StatusText.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast feedbackToast;
    private int dimColor;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set at bindService and cleared
     * only in onStop, so together they stop a second bind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    private final Handler handler;
    private int lastRotation;
    private int autoPlayTrack;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * controls, reconciles the two playlists and may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder is a ServiceBinder whose serviceRef leads to the service; the later null
            // checks cover a reference that yields null.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                blinkTimer.start();
            if (playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                // An empty service receives this list; a service on a matching list keeps its own
                // instance, which this screen adopts; a service on another list is left playing
                // it.
                if (playlist1 == null || playlist1.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.reset(false);
                } else
                if (playlist.matches(playlist1))
                {
                    playlist = playlist1;
                    audioService.startIndex = 0;
                    audioService.reset(false);
                    AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (audiolistadapter != null)
                        audiolistadapter.setPlaylist(playlist1);
                }
                // Auto-play waits until binding completes. An explicit track wins over track 0,
                // and both flags are cleared so it happens only once. As in refreshPlaylistView,
                // it starts only while the service is stopped, or paused on another list.
                boolean flag = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (flag)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else
                if (shouldAutoPlay)
                {
                    if (flag)
                        playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            // The indicators follow the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }

    };
    /**
     * Connection for AudioCacheService; on connect it selects audio_cache.dat as the current file
     * and calls loadAndMerge with Audio308038_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio308038_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Disconnect clears the bound flag and the cache session but keeps the cacheService
            // reference.
            cacheBound = false;
            cacheSession = null;
        }

    };
    /**
     * Started while paused on this list and stopped by stopBlink.
     */
    private BlinkHelper blinkTimer;
    /**
     * Self-reposting position updater created in the constructor.
     */
    private Runnable progressUpdater;
}
