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
 * Screen for one audio playlist with music controls. It binds AudioService for playback and asks
 * Audio308040_PlaylistManager to load, expand and save the playlist. It follows both through local
 * broadcasts that are registered between onStart and onStop.
 */
public class Audio308040 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
  // Dialog IDs
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog IDs for showDialog and removeDialog. onCreateDialog builds each dialog once, and
   * onPrepareDialog fills it on every showing.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Background color of the music controls
  private int toolbarColor;
  private String statusText;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  // Cache service
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;

  // Ringtone service
  private SetRingtoneReceiver setRingtoneReceiver;

  // Playlist manager
  private Audio308040.PlaylistManagerReceiver playlistManagerReceiver;

  // Local broadcasts from the services
  private LocalBroadcastManager broadcastManager;

  // Track info dialog content
  private View trackInfoView;

  /**
   * True when the playlist comes from the playlist manager. The playlist is then saved in onStop
   * and reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Set only on a fresh launch that does not come from the notification. Cleared once a track has
   * been started.
   */
  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  // App name index for AppInfo.getAppName
  int appNameIndex = -1;

  // Playlist
  private Playlist playlist;

  // Pending ringtone request: type and track position
  private int pendingRequestType = -1;
  /**
   * The track position of the request. -1 in both fields means no ringtone request is
   * pending.
   */
  private int pendingTrackIndex = -1;

  // Audio player type
  private PlayerType playerType = PlayerType.STREAM;

  // Layouts
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Cache service session
  private CacheSession cacheSession;

  // Toast notification
  private Toast toast = null;

  // Theme colors for the icons
  private int primaryIconColor = -536870913;
  private int secondaryIconColor = -536870913;

  // Controls
  private boolean serviceBound = false;
  /**
   * True from a bind request until onStop. It keeps onStart and playTrackAt from binding twice
   * before the connection arrives.
   */
  private boolean serviceStartRequested = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private MenuItem refreshMenuItem;
  private boolean refreshProgressVisible;
  /**
   * refreshProgressVisible records a progress request that has to wait for the menu.
   * refreshActionReady keeps the refresh item in the menu. Both survive rotation through the
   * instance state.
   */
  private boolean refreshActionReady;

  // Context menu options
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;

  // Activity menu options
  private boolean showShareAction = true;

  // Status info
  private boolean tickerVisible = false;

  // Handler for UI posts
  private final Handler uiHandler = new Handler();

  // Track info dialog is showing
  boolean showingTrackInfo;

  // Saved track info for dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Pending track info request
  AudioItem pendingTrackInfoItem;
  MetadataTask trackInfoTask;
  /**
   * Compared with a track URI in isNewTrackInfoHtml and kept across rotation in the instance
   * state.
   */
  volatile String lastTrackInfoHtml;

  // Rotation
  private int lastRotation = -1;

  // Resolves whether the parent activity can be reached
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // AudioService intent param keys
  private static final String EXTRA_ID = "com.TalmeMex.goodapp.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.TalmeMex.goodapp.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.TalmeMex.goodapp.extra.PLAYLIST_ID";
  private static final String EXTRA_TRACK_TITLE = "com.TalmeMex.goodapp.extra.TITLE";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT";

  // AudioCacheService intent param keys
  private static final String AC_EXTRA_URI = "com.TalmeMex.goodapp.extra.FROM_URI";
  private static final String AC_EXTRA_PLAY = "com.TalmeMex.goodapp.extra.AUTOPLAY";
  private static final String AC_EXTRA_AC_PENDING_INTENT = "com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT";

  // Preferences
  private static boolean enabled = true;

  // Saved instance state keys
  private static final String SIS_KEY_LAST_BAD7_HTML = "LastBad7Html";
  private static final String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SIS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SIS_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SIS_KEY_STATUS_TEXT = "StatusText";

  // Track to auto-play when service is connected
  private int autoPlayTrack = -1;

  // Connections to services
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      // The checks below allow for a null service reference.
      audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
      serviceBound = true;

      // Update the current track and the controls
      updateServiceState();

      // A paused track of this playlist makes the time display flash right after binding.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Sync playlists
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // If the service doesn't have a playlist yet, give it ours
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.reset(false);
        }
        else if (playlist.matches(svcPlaylist)) {
          playlist = svcPlaylist;
          audioService.startIndex = 0;
          audioService.reset(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }

        // Play the requested track, only while the service is stopped or paused on another list
        boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (idle) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      // audioService keeps its last value after a disconnect; only the flag changes.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
          audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
          cacheServiceBound = true;

          // Set the current file and load the cache
          audioCacheService.setCurrentFile("audio_cache.dat");
          audioCacheService.loadAndMerge("Audio308040_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
          cacheServiceBound = false;
          cacheSession = null;
        }
      };

  /**
   * Flashing display handler.
   */
  private BlinkHelper statusBlinker = new BlinkHelper(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          // Flash the current time display while the media is paused
          currentTimeView.setVisibility(tickerVisible ? View.VISIBLE : View.INVISIBLE);
          tickerVisible = !tickerVisible;
        }
      }
    });

  /**
   * Sends progress updates to the progress bar.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        // Reschedules itself every 1000 ms only while the service is playing, so pausing or
        // stopping ends the loop. A position of -1 means none is known and is shown as 0:00.
        int position;

        if (audioService != null && seekBar != null) {
            if ((position = audioService.getPosition()) != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Set another timer
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
      }
    };

// Helper methods
  /**
   * Builds the "listening to" text for sharing a track.
   *
   * @param item The track.
   * @return The text.
   */
  private String buildNowPlayingText(final AudioItem item) {
    // Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Album "LP"
    // without an artist gives "Song (LP)", and a year alone gives "Song (1999)". Without a title
    // only the URI is used. The result always goes through the listening_to format string.
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Append the details in parentheses
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }

        // Only remote items get their URI appended after a space. The title is non-empty at this
        // point.
        text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Asks for permission to write to external storage, then sets the track as a ringtone.
   *
   * @param type     The menu group of the request: 1 ringtone, 2 notification sound, 3 alarm sound.
   * @param position The position of the selected track.
   */
  private void requestRingtonePermission(final int type, final int position) {
    // Stored first because the rationale dialog and the system request finish asynchronously.
    // Their handlers read the track position back from pendingTrackIndex.
    pendingRequestType = type;
    pendingTrackIndex = position;

    // Reached only after canWriteSettings() passed or the write settings screen returned. The
    // request code passed to requestPermissions is the type (1, 2 or 3), which
    // onRequestPermissionsResult maps back to the ringtone type.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio308040.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                    return;
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }

    switch (type) {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Reset here only on the immediate path. The asynchronous paths reset the fields in their own
    // handlers.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   *
   * @param maxAge The maximum age of the saved playlist in milliseconds.
   */
  private void startPlaylistLoad(final long maxAge) {
    // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
    // PlaylistManagerReceiver handles.
    Intent intent = new Intent("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.LOAD", null, this,
        Audio308040_PlaylistManager.class);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308040_playlist.json");
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track info dialog fields from a track and its stream metadata.
   *
   * @param item     The track.
   * @param metadata The stream metadata, or the empty metadata if there is none.
   */
  private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    String shoutcast;
    // Compared by identity with the shared empty instance, which stands for no metadata.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // Example: "Song" with the stream title "Live now" gives "Song", a blank line, then "Live
      // now".
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared so their sections stay hidden in the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Replaces the progress dialog with the track info dialog.
   *
   * @param item     The track.
   * @param metadata The stream metadata of the track.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Cleared before posting so a state save in between does not store a finished request. The
    // dialog calls run on the handler's thread, which is the main thread that created the
    // activity.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfoHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets a playlist's shuffle mode.
   *
   * @param mode    The shuffle mode setting, e.g. Playlist.ShuffleMode.SHUFFLE.
   * @param message A message to display on a toast.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    // If shuffled, we have to shuffle the playlist here so the UI reflects the new order
    if (playlist != null) {
      playlist.mode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Switching back to SEQUENTIAL only changes the mode; neither list is reordered.
        playlist.shuffle();
      }
    }

    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }

    // Don't shuffle the service playlist again if it already has the same order as ours
    if (svcPlaylist != null) {
      svcPlaylist.mode = mode;
    	if (mode == Playlist.ShuffleMode.SHUFFLE
            && (playlist == null || !svcPlaylist.sameTracksAs(playlist))) {
            svcPlaylist.shuffle();
    	}
    }

    // Redraw the rows in the new order
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    // Update indicator
    updateShuffleIndicator(mode);

    // Save preference
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Stored as the enum name and read back with valueOf in getPlaylistMode, so constant
            // names must stay stable.
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit() writes synchronously, so the mode is stored before the toast appears.
            editor.commit();
        }
    }

    // Display toast
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets a playlist's repeat mode.
   *
   * @param mode    The repeat mode setting, i.e. Playlist.RepeatMode.ALL_TRACKS.
   * @param message A message to display on toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    // Set both playlists
    if (audioService != null) {
      // The service gets the mode through its setter; the local playlist field is set directly.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }

    // Update indicator
    updateRepeatIndicator(mode);

    // Save preference
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Stored as the enum name and read back with valueOf in getRepeatMode.
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    // Display toast
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows the repeat mode selected by the user.
   *
   * @param mode One of Playlist.RepeatMode.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator == null) {
        return;
    }

    switch (mode) {
        // OFF and unknown modes use the secondary color so the icon reads as inactive. ONE_TRACK
        // swaps in the repeat-one drawable.
        case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;

    }
  }

  /**
   * Shows the shuffle mode selected by the user.
   *
   * @param mode One of Playlist.ShuffleMode.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
        return;
    }

    switch (mode) {
        // SHUFFLE only recolors the icon and keeps its current drawable.
        case SHUFFLE:
            indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
        case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
    }
  }

  /**
   * Shows the saved shuffle and repeat modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Shows a permission request dialog.
   *
   * @param message        The message of the dialog.
   * @param listener       Handles the dialog buttons.
   * @param cancelListener Handles cancelling the dialog.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows the pause button while this playlist is playing and the play button otherwise.
   *
   * @param playing True if the service is playing.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    // The pause button shows only while the service plays this playlist. While it plays another
    // list, this screen offers play.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Checks that a cached file exists.
   *
   * @param fileName The name of the cached file.
   * @return True if the file exists.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    // No bound cache service, or a null or empty name, counts as unavailable. CacheSyncTask then
    // marks saved items as unsaved.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getPath(fileName)).exists();
  }

  /**
   * Checks whether the track info for the given URI differs from the last one.
   *
   * @param uri The URI of the track.
   * @return True if the URI is not the last one.
   */
  private boolean isNewTrackInfoHtml(final String uri) {
    // A null URI is never new.
    return uri != null && !uri.equals(lastTrackInfoHtml);
  }

  /**
   * Asks the user to allow this app to modify the system settings.
   *
   * @param type     The menu group of the request.
   * @param position The position of the selected track.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    // Saved here because the system settings screen returns asynchronously through
    // onActivityResult.
    pendingRequestType = type;
    pendingTrackIndex = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // Opens the system page where the user lets this package modify system settings.
                // The answer comes back to onActivityResult with request code 50.
                intent.setData(Uri.parse("package:com.TalmeMex.goodapp"));
                startActivityForResult(intent, 50);
                return;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands the loaded playlist to the playback service, keeping the service's current track.
   *
   * @param loadedPlaylist The loaded playlist.
   */
  private void syncServicePlaylist(final Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.refreshState();
        // When called from the playlist receiver, playlist already refers to loadedPlaylist here.
        // If the service holds some other playlist that is not the loaded one either, the method
        // returns before setPlaylist, so the service keeps playing its own list.
        if (!svcPlaylist.isEqualTo(playlist)) {
          if (!svcPlaylist.matches(loadedPlaylist)) {
            return;
          }

          // Find the track the service is playing
          int trackIndex = svcPlaylist.currentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.itemAt(trackIndex), audioService.getCurrentItem())) {
            AudioItem svcItem = audioService.getCurrentItem();
            if (svcItem != null) {
              trackIndex = loadedPlaylist.indexOf(svcItem);
              if (trackIndex == -1) {
                trackIndex = loadedPlaylist.indexOf(svcItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // A result of -1, or an index outside the loaded list, leaves the loaded playlist's own
          // current index in place.
          if (loadedPlaylist.isValidIndex(trackIndex)) {
            loadedPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The loaded playlist takes over the service's player state, so the list keeps showing the
        // track as playing or paused after the swap.
        loadedPlaylist.playbackState = audioService.getState();
      }
      // This also runs when the service has no playlist at all, so a fresh service receives the
      // loaded list.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Sets the theme colors specified in the app's current theme for the play, pause, stop buttons
   * and other icons.
   *
   * @param color The overridden icon color, or -1 if the theme palette should be used.
   */
  private void applyThemeColors(int color) {
    // -1 is the no-override marker, so opaque white, which is also -1, cannot be passed as an
    // explicit color. Without a toolbar theme, primaryIconColor keeps its earlier value.
    int toolbarTheme = 0;

    // See if the palette color should be overridden
    if (color == -1) {
      toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        primaryIconColor = color;
      }
    }
    else {
      // Use overridden primary icon color
      primaryIconColor = color;
    }
    // The secondary color starts as a copy of the primary and is replaced only when a toolbar
    // theme can derive one.
    secondaryIconColor = primaryIconColor;
    toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
        secondaryIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryIconColor);
    }

    // Update the icons
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
        playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
        pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView playlistName = (TextView)findViewById(R.id.track_title);
    if (playlistName != null) {
        playlistName.setTextColor(primaryIconColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
        currentTime.setTextColor(primaryIconColor);
    }

    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
        prevIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
        nextIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
        // Shuffle and repeat use the secondary color until updateModeIndicators recolors the
        // active one.
        shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
        repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
        totalTime.setTextColor(primaryIconColor);
    }
  }

  /**
   * Initiates copying the selected track to the specified type of ringtone.
   *
   * @param viewId The view ID of the selected track.
   * @param type   The ringtone type (see Android developer documentation).
   */
  private void setAsRingtone(final int viewId, final int type) {
    // viewId is a playlist position, the same value carried in the context menu item IDs. The
    // checks run in this order: storage mounted, playlist present, valid index, not a live stream,
    // and a phone for ringtones. Each failure shows its own toast.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;

      if (playlist != null) {
    	  if (playlist.isValidIndex(viewId)) {
    		  item = playlist.itemAt(viewId);
          }
          if (item != null) {
        	  if (item.source.isLive()) {
        		  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        	  }
              else {
                  if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                      // SetRingtoneService does the copy. SetRingtoneReceiver listens for its
                      // RINGTONE_SET and ERROR broadcasts.
                      Intent intent = new Intent(this, SetRingtoneService.class);
                      intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_ITEM", item);
                      intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_TYPE", type);
                      startService(intent);
                  }
              }
          }
          else {
        	  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
      }
      else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows the total time of the track.
   *
   * @param text The formatted time.
   */
  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Starts playing the track at the given position.
   *
   * @param position The position of the track in the playlist.
   */
  private void playTrackAt(final int position) {
    if (playlist != null) {
      // The index is set before any service call, so the playlist records the track even when no
      // service is bound.
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // Nothing is sent unless the adapter has an item at this position and a service reference
    // exists.
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.reset(false);
      Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_ID, position);
      startService(intent);
      // Clearing the cached view makes updateServiceState treat the title as unset and take the
      // service's now-playing text.
      trackTitleView = null;
      // Sets serviceStartRequested so onStart does not bind a second time. The state update then
      // runs in onServiceConnected.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateServiceState();
    }
  }

  /**
   * Shows the current time of the track.
   *
   * @param text The formatted time.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Gets the label for the type of ringtone specified by the {@code type} param.
   *
   * @param type A valid ringtone type (see Android developer documentation).
   * @return The label.
   */
  private String getRingtoneTypeLabel(final int type) {
    int label = 0;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        label = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        label = R.string.ringtone;
        break;
      default:
        // Callers pass only the three RingtoneManager types.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(label);
  }

  /**
   * Shows the title of the track and remembers it as the status text.
   *
   * @param title The title.
   */
  private void setTrackTitle(final String title) {
    // statusText is saved in the instance state and compared with the no-track string to decide
    // whether the service may overwrite the title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager to expand the playlist from the track resources.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio308040_PlaylistManager.class);
    // The manager gets a template playlist with the current modes through the static setter, and
    // the track resource arrays through the extras.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio308040/playlist_791214_712673_308040";
    builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
    builder.mode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Audio308040_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio308040_track_files);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio308040_track_titles);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio308040_track_descriptions);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio308040_track_types);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308040_playlist.json");
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The progress stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    showRefreshProgress();
  }

  /**
   * Shows the playlist in the list and starts any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308040));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaybackState; 0 is used before anything has been saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Without a bound service nothing here runs and both auto-play flags stay set.
    // onServiceConnected uses them later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||. Playback starts when the service is stopped, or when it is
        // paused on another playlist. A paused track of this playlist, or anything that is
        // playing, is never interrupted.
        if (audioService.isStopped() || audioService.isPaused() && !isMyPlaylist) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared even when nothing was started, so a later refresh of the list does not start the
        // track.
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isMyPlaylist) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Gets the preferences shared by the audio activities.
   *
   * @return The preferences.
   */
  private SharedPreferences getAudioPreferences() {
    // One preferences file shared by the audio activities, so shuffle and repeat settings carry
    // over between them. Per-activity data such as the list index goes to getPreferences
    // instead.
    return getSharedPreferences("com.TalmeMex.goodapp.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Gets the saved repeat mode.
   *
   * @return The repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored string is not a constant name, so
      // renaming RepeatMode constants breaks existing preferences. getString with a default never
      // yields null, so the fallbacks below apply only when prefs is null.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Gets the saved shuffle mode.
   *
   * @return The shuffle mode.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.ShuffleMode mode;
    if (prefs != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
      // constant. The fallbacks below are reached only when prefs is null.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.mode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the list position, the player state and the current track.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, and 0 is stored instead.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Checks whether the playback service is using this activity's playlist.
   *
   * @return True if the service plays this playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Checks whether this app may modify the system settings.
   *
   * @return True if the settings can be written.
   */
  private boolean canWriteSettings() {
    // From API 23, writing system settings needs a grant from the user. Earlier versions have no
    // such check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Checks whether the device has a phone.
   *
   * @return True if the device has a phone or the phone type is unknown.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone, so the ringtone option stays available.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows the refresh progress, or remembers to show it once the menu item exists.
   */
  private void showRefreshProgress() {
    // Before onCreateOptionsMenu has run there is no menu item. The flag is kept and applied
    // there, and it is also saved in the instance state.
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      pending = true;
    }
    refreshProgressVisible = pending;
  }

  /**
   * Resets the seek bar and the current time.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Hides the refresh progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressVisible = false;
  }

  /**
   * Updates the seek bar, the times, the title and the buttons from the playback service.
   */
  private void updateServiceState() {
    // Looked up on every call because onStop clears seekBar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only while it is unset or shows "no track", so an
          // error message or restored text is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitleText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Starts the per-second progress loop, which progressUpdater continues while playing.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener is set again on each call. Seeking reaches the service only for user drags
        // while this playlist plays.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(final SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // The service is missing or plays another playlist: the controls are reset and the list is
      // redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      showTicker();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to save the playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.SAVE", null, this,
        Audio308040_PlaylistManager.class);
    intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308040_playlist.json");
    // The manager reads the playlist from the static setter, so it must be set before
    // startService.
    Audio308040_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Starts flashing the current time.
   */
  private void startBlinking() {
    if (statusBlinker != null) {
      statusBlinker.start();
    }
  }

  /**
   * Stops flashing the current time and shows it.
   */
  private void showTicker() {
    if (statusBlinker != null && currentTimeView != null) {
      statusBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gets or constructs a Toast for toast notifications.
   *
   * @param text The text to display on the toast.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      // One Toast is reused, so quick repeated taps replace the text rather than queue several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Gets the key used for analytics events for this activity.
   *
   * @return The key.
   */
  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Gets the title of the activity for analytics.
   *
   * @return The title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio308040_activity_title);
  }

  /**
   * Gets the screen type for analytics.
   *
   * @return "Audio".
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Gets a value indicating whether the action bar should be tinted for custom colors.
   *
   * @return False.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Sets the layout of this activity.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Gets the class names of activities that are the ancestors of this activity.
   *
   * @return The class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Gets a value indicating whether this activity is a child of a main activity.
   *
   * @return True for detail style activities, false for main, top-level activities.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Determines if the parent activity is available.
   *
   * @return True if the activity can be reached by a navigation link, otherwise false.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Gets a value indicating whether the toolbar is enabled.
   *
   * @return True.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Closes the activity.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Continues a pending ringtone request once the write settings screen returns.
   *
   * @param requestCode The integer request code originally supplied to startActivityForResult().
   * @param resultCode  The integer result code returned by the child activity through its setResult().
   * @param intent      An Intent, which can return result data to the caller
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the request code used by requestWriteSettingsPermission. If writing is now allowed,
    // the saved type and position go on to the storage permission step. Otherwise the request is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Sets up the controls, the playlist and the ads.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio308040_activity_title);

    // Inflate the music controls
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
        controlsStub.setLayoutResource(R.layout.music_controls);
        // The inflated controls keep the root ID from their own layout.
        controlsStub.setInflatedId(View.NO_ID);
        View controls = controlsStub.inflate();
        if (controls == null) {
            controlsStub.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
        repeatButton.setOnClickListener(this);
    }

    // Create the playlist view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView must exist in audio_main. It is used here and in later code without a null
    // check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameIndex == -1) {
      appNameIndex = AppInfo.getAppNameIndex(this);
    }

    // Restore the saved state
    boolean restoringTrackInfo;
    if (state !=  null) {
      restoringTrackInfo = state.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastTrackInfoHtml = state.getString(SIS_KEY_LAST_BAD7_HTML);
      pendingTrackInfoItem = state.getParcelable(SIS_KEY_GETTING_TRACK_INFO);
      // A pending track info request restored from the state also counts as restoring the dialog.
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = state.getString(SIS_KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(SIS_KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(SIS_KEY_TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(SIS_KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = state.getInt(SIS_KEY_TRACK_INFO_SCROLL_Y, 0);

      // Button state
      statusText = state.getString(SIS_KEY_STATUS_TEXT);
      if (statusText != null) {
          setTrackTitle(statusText);
      }

      refreshProgressVisible = state.getBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionReady = state.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);

      playlistExpandable = state.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else {
      restoringTrackInfo = false;
    }

    // Get parameters from the calling activity
    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null) {
        autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Don't autoplay after a restore or when started from the notification
    autoPlayPending = state == null && !fromNotification;

    // While the playlist manager is active, its broadcast delivers the playlist, so no new load or
    // build is started.
    if (!Audio308040_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.fromBundle(this, R.array.Audio308040_track_types, R.array.Audio308040_track_files);
      if (playlistExpandable) {
          // Load the saved playlist
          refreshActionReady = true;
          // 86400000 ms is 24 hours. While the track info dialog is being restored, a max age of 0
          // is passed instead.
          startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
          // Build the playlist from the resources
          Playlist.Builder builder = new Playlist.Builder(this);
          builder.key = "Audio308040/playlist_791214_712673_308040";
          builder = builder.withTracks(this, R.array.Audio308040_track_files,
                  R.array.Audio308040_track_titles, R.array.Audio308040_track_descriptions,
                  R.array.Audio308040_track_types);

          builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
          builder.mode = getPlaylistMode();
          builder.repeatMode = getRepeatMode();
          builder.playlistId = getClass().getName();
          // A playlist that is not expandable is built synchronously from the resource arrays and
          // shown at once.
          playlist = builder.build();

          refreshPlaylistView();
      }
    }
    else {
      // On a restore, the expandable and refresh flags come from the saved state instead.
      if (state == null) {
        playlistExpandable = Playlist.fromBundle(this, R.array.Audio308040_track_types, R.array.Audio308040_track_files);
        refreshActionReady = playlistExpandable;
      }

      // Show refresh icon if the PlaylistManager is busy
      if (Audio308040_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Use the media stream volume controls
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Setup ads
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      // lastRotation holds -1 until this point.
      lastRotation = defaultDisplay.getRotation();
    }

    // Apply the theme colors
    applyThemeColors(-1);
  }

  /**
   * Creates a dialog.
   *
   * @param id The ID of the dialog to build.
   * @return The new Dialog.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    ProgressDialog progressDialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Inflate the content
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields
        // and its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // Build the dialog
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                // Both closing and cancelling clear showingTrackInfo, so the dialog is not
                // restored after a rotation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dlg) {
            // Cancelling stops the running fetch and removes the dialog. The next showDialog then
            // creates a new one, and onPrepareDialog starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Called when the context menu for a track is being built. It is not safe to hold
   * onto the menu after this method returns.
   *
   * @param menu     The context menu that is being built.
   * @param position The position of the track.
   */
  @Override
  public void buildContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.itemAt(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The group ID selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and the item ID carries the track position. onContextItemSelected reads both.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone, which matches the check in
      // setAsRingtone.
      if (showRingtoneOption && hasCellularPhone()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Constructs the activity menu.  This is called only the first time the menu is
   * requested.
   *
   * @param menu The options menu in which items are placed.
   * @return True to display the menu; false otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      // Configure "Share" action button
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // Remove "Share" action button
      menu.removeItem(R.id.share);
    }

    // A progress request made before the menu existed is applied now that refreshMenuItem is set.
    if (refreshActionReady) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressVisible) {
        showRefreshProgress();
      }
    }
    else {
      // Remove "Refresh" button
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the content ad.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Performs final cleanup.
   */
  @Override
  protected void onDestroy() {
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      // Cleared so later callbacks see no service.
      audioService = null;
      super.onDestroy();
  }

  /**
   * Handles the track context menu selections.
   *
   * @param item The selected menu item.
   * @return True when the selection is handled here.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item ID is the track position.
    int position = item.getItemId();

    if (position != -1) {
      Intent intent = null;

      switch (item.getGroupId()) {
         case 1:
          // Set as ringtone
          if (showRingtoneOption) {
            // The system settings grant is checked first. The storage permission request follows
            // once writing is allowed.
            if (canWriteSettings()) {
              requestRingtonePermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;

        case 2:
          // Set as notification sound
          if (showNotificationOption) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;

        case 3:
          // Set as alarm sound
          if (showAlarmOption) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        case 4:
          // Share item
          if (showShareOption) {
            if (playlist != null) {
              AudioItem audioItem = playlist.itemAt(position);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                if (text.length() == 0) {
                  String appInfo = AppInfo.getAppName(this, this.appNameIndex);
                  text = getString(R.string.listening_to, appInfo);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
              }
              else {
                 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 6:
          // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
              audioItem.source.isLive();

              // Get the track info
              pendingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

          case 11:
           // Download and play a track
           if (playlist != null) {
             AudioItem audioItem = playlist.itemAt(position);
             if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
               // Request code for the playback PendingIntent
               int transactionId = RequestCodes.next();

               final Playlist currentPlaylist = playlist;
               final String trackTitle = audioItem.title;

               Intent audioIntent = new Intent("com.TalmeMex.goodapp.audio.action.PLAY", null, this, AudioService.class);
               audioIntent.putExtra(EXTRA_ID, position);
               audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
               if (currentPlaylist != null) {
                 audioIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
               }
               audioIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio308040_PlaylistManager.getActionPrefix());
               if (trackTitle != null && !trackTitle.isEmpty()) {
                 audioIntent.putExtra(EXTRA_TRACK_TITLE, trackTitle);
               }
               Intent loadIntent = Audio308040_PlaylistManager.createLoadIntent(this, "Audio308040_playlist.json");
               // Each PendingIntent gets its own request code from RequestCodes.next().
               // PendingIntents whose intents differ only in extras count as the same one, so a
               // shared code with flags 0 would hand back an earlier intent with stale track
               // extras.
               audioIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

               // This PendingIntent goes to the cache service with the download and starts
               // AudioService with the PLAY action for this position and playlist id.
               PendingIntent receiver = PendingIntent.getService(this, transactionId, audioIntent, 0);
               if (receiver != null) {
                 // A bound cache service takes the download directly. Otherwise the request goes
                 // out as an intent that starts AudioCacheService, with AUTOPLAY set to true and
                 // the same PendingIntent attached.
                 if (audioCacheService != null) {
                   // Autoplay with no Toast
                   audioCacheService.enqueueDownload(audioItem.uri, false, true, receiver);
                 }
                 else {
                   intent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                   intent.putExtra(AC_EXTRA_URI, audioItem.uri);
                   intent.putExtra(AC_EXTRA_PLAY, true);
                   intent.putExtra(AC_EXTRA_AC_PENDING_INTENT, receiver);
                   this.startService(intent);
                 }
               }
               else {
                 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                 // This break leaves the switch, so the method still returns true but skips the
                 // analytics calls.
                 break;
               }
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
             }
           }
           break;

          case 12:
            // Download item
            if (playlist != null) {
              AudioItem audioItem = playlist.itemAt(position);
              if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri);
                }
                else {
                  intent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(AC_EXTRA_URI, audioItem.uri);
                  intent.putExtra(AC_EXTRA_PLAY, false);
                  this.startService(intent);
                }
              }
            }
            break;

          case 13:
            // Remove from cache
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.itemAt(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;

          case 16:
            // Pause
            if (audioService != null && playlist != null) {
              boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
              if (isMyPlaylist && playlist.canPlay(position)) {
                audioService.startIndex = 0;
                audioService.reset(false);
                intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                this.startService(intent);
              }
            }
            break;

          case 17:
            // Stop
            if (audioService != null && playlist != null) {
              boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
              if (isMyPlaylist && playlist.canPlay(position)) {
                audioService.startIndex = 0;
                audioService.reset(false);
                intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                this.startService(intent);
              }
            }
            break;

          case 14:
            // Play
          case 15:
            // Case 14 falls through to 15.
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

          case 18:
            // Play from beginning
            if (audioService != null && playlist != null) {
              boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
              boolean playing = false;

              if (isMyPlaylist && playlist.canPlay(position)) {
                // Rewind the track
                audioService.startIndex = 0;
                audioService.reset(false);
                // Rewinds in place and also resets the cached playback position, so a later start
                // begins at 0.
                audioService.seekTo(0);

                if (audioCacheService != null) {
                  audioCacheService.setItemPosition(playlist.urlAt(position), 0);
                }
                playing = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setItemPosition(playlist.urlAt(position), 0);
                playing = true;
              }

              if (playing) {
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;

          case 19:
            // Delete
            if (playlist != null) {
              AudioItem audioItem = playlist.itemAt(position);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteFromCache(audioItem.uri);
                }
                else {
                  intent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(AC_EXTRA_URI, audioItem.uri);
                  this.startService(intent);
                }
              }
            }
            break;

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Handles Refresh, Repeat All, Repeat Off, Share, Shuffle Off, Shuffle On menu selections.
   *
   * @param item The selected menu item.
   * @return False except when we handle the selection here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The list position is saved before re-expanding so refreshPlaylistView can restore it.
        savePlaybackState();
        // Reexpand the playlist
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.share:
        // Share item
        String text = "";

        // With a prepared service, the share text describes what the service plays, which may
        // belong to another playlist. Otherwise the current track of this playlist is used.
        if (audioService != null && audioService.hasTrack()) {
          String titleText = audioService.getTitleText();
          if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
            text =  getString(R.string.listening_to, titleText);
          }

          // Append the URI of a remote track
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isStream()) {
            if (text.length() > 0) {
              text += " ";
            }

            text += audioItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.currentIndex() != -1) {
            text = buildNowPlayingText(playlist.currentItem());
          }
        }

        // Falls back to the app's display name.
        if (text.length() == 0) {
          String appInfo = AppInfo.getAppName(this, this.appNameIndex);
          text = getString(R.string.listening_to, appInfo);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        // Stop the audio service
        if (audioService != null) {
          intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
        break;

      default:
        handled = false;
        break;
    }

    // Unhandled items go to the superclass.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  /**
   * Saves the list position and the player state.
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause so the list position survives leaving the screen.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Restores the instance state.
   *
   * @param bundle Activity state info.
   */
  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Resumes the activity.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is retained across a configuration change.
   *
   * @return The custom data.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves state information in an instance bundle.
   *
   * @param bundle Activity state info.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (pendingTrackInfoItem != null) {
      bundle.putParcelable(SIS_KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    bundle.putString(SIS_KEY_LAST_BAD7_HTML, lastTrackInfoHtml);
    bundle.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the dialog shows; otherwise the last stored value is
    // kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt(SIS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    bundle.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
    bundle.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    bundle.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    bundle.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
    bundle.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    bundle.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    bundle.putBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressVisible);
    bundle.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, refreshActionReady);
    bundle.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    bundle.putString(SIS_KEY_STATUS_TEXT, statusText);
  }

  /**
   * Binds the playback service and registers the broadcast receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the Playback service
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      // BIND_AUTO_CREATE creates the service if it is not running yet.
      Intent audioIntent = new Intent("com.TalmeMex.goodapp.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Create and register the receiver for service broadcasts
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.TalmeMex.goodapp.broadcast.STATE_CHANGED");
      filter.addAction("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.TalmeMex.goodapp.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Create and register the receiver for setting ringtone
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TalmeMex.goodapp.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Create and register the receiver for PlaylistManager
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Updates the controls from the service reference held now. The update for a new binding
    // follows in onServiceConnected.
    updateServiceState();
  }

  /**
   * Saves the playlist, unbinds the playback service and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist unless the playlist manager is about to
    if (playlistExpandable && !Audio308040_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Stop the cache sync
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // Unbind from the playback service
    if (serviceBound || serviceStartRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    // Unregister the AudioService receiver
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister the SetRingtoneReceiver
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Unregister the PlaylistManager receiver
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear the view refs
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Applies the toolbar swatch colors to the music controls.
   *
   * @param appColor    The toolbar color, or -1 if there is none.
   * @param systemColor The icon color, or -1 to use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int appColor, int systemColor) {
    // -1 means there is no toolbar color, and the background is left unchanged.
    if (appColor != -1) {
      toolbarColor = appColor;

      LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
      if (ml != null) {
          ml.setBackgroundColor(toolbarColor);
      }
    }

    // Set the track title text and icon colors
    applyThemeColors(systemColor);
  }

  /**
   * Does nothing when the user leaves the activity.
   */
  @Override
  protected void onUserLeaveHint() {}

  /**
   * Reloads or re-expands an expandable playlist.
   */
  @Override
  protected void onRestart() {
      super.onRestart();

    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio308040_PlaylistManager.readStatus(this);
      // A playlist last seen as expanded is expanded again. A saved one is reloaded if it is no
      // older than 24 hours.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
          startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Handles the music control buttons.
   *
   * @param view The view that was clicked.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {
        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play the current song
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                // Falls back to index 0 when there is no playlist.
                intent.putExtra(EXTRA_ID, playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause any service-played media
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop any service-played media
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Play the previous track if this playlist is playing, otherwise move the selection
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Play the next track if this playlist is playing, otherwise move the selection
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode to next in cycle
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
  }

  /**
   * Handles click events for the list items.
   *
   * @param position The position of the AudioItem being clicked in the playlist.
   */
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Fills the track info dialog, or starts getting the track info for the progress dialog.
   *
   * @param id     Value from Dialog ID constants.
   * @param dialog The dialog to be prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Populate the dialog data
        if (showingTrackInfo && trackInfoView != null) {
              TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
              if (titleView != null) {
                  String title = trackInfoTitle;
                  if(title == null || title.length() == 0) {
                      title = getString(R.string.track_has_no_title);
                  }
                  titleView.setText(title);
              }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
              if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                      artistText.setText(trackInfoArtist);
                      artistText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                      artistText.setVisibility(View.GONE);
                  }
              }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. Before the content is laid
                            // out there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // onPrepareDialog runs on every showDialog, so each showing starts a new fetch for
            // pendingTrackInfoItem.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Get the stream metadata only if it is new
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        LiveMetadataTask task = new LiveMetadataTask(new Audio308040_LiveMetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio308040_MetadataListener(this, item));
                        trackInfoTask = task;

                        // Open the file as an asset and get its details directly
                        try {
                            String itemUri = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            String itemFilePath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + itemUri : itemUri;
                            AssetFileDescriptor afd = getAssets().openFd(itemFilePath);

                            task.execute(afd);
                        } catch (IOException ioe) {
                            // An asset that cannot be opened still opens the dialog, with empty
                            // metadata.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio308040_TrackInfoWithoutMetadata(this, item));
                            }
                        }
                    } else {
                        // Get the track info from the file
                        ArtworkTask task = new ArtworkTask(new Audio308040_MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio308040_TrackInfoFailure(this));
                }
            }
            break;

        default:
            break;
    }
  }

  /**
   * Checks the current shuffle and repeat modes before the menu is displayed.
   *
   * @param menu The options menu.
   * @return The result of the superclass method.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the shuffle menu item radio button
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu = null;

    if (item != null) {
      subMenu = item.getSubMenu();

      if (subMenu != null) {
        // The radio checks follow the stored preferences, not the playlist fields.
        Playlist.ShuffleMode mode = getPlaylistMode();
        int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
              R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(modeId);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Check the repeat menu item radio button
    item = menu.findItem(R.id.repeat_mode);
    subMenu = null;

    if (item != null) {
      subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;

        switch (mode) {
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;

          default:
            break;
        }

        item = subMenu.findItem(modeId);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the results of permission requests.
   *
   * @param requestCode  The request code of the permission request.
   * @param permissions  The requested permissions.
   * @param grantResults The grant results for the corresponding permissions.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1:
        // Set as ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // Set as notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // Set as alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
    }
    // Cleared for every request code, including codes handed to the superclass, so a stale
    // position never carries into a later request.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Receives the results of setting a ringtone.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.TalmeMex.goodapp.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Updates the controls on playback service broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int current;

      // Ignore broadcasts for other playlists
      if (!isPlayingThisPlaylist()) {
          return;
      }

      if ("com.TalmeMex.goodapp.broadcast.STATE_CHANGED".equals(action)) {
        String extra = intent.getStringExtra("com.TalmeMex.goodapp.extra.STATE");
        intent.getIntExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
        switch (state) {
          case Playing:
            updateServiceState();
            updatePlayPauseButtons(true);
            showTicker();
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            showTicker();
            // On stop, the title is blanked unless it already reads "no track".
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            // Set the item title
            if (audioService != null) {
              setTrackTitle(audioService.getTitleText());
            }
            updatePlayPauseButtons(true);
            showTicker();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Refresh the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the track position display
        if (seekBar != null) {
          current = intent.getIntExtra("com.TalmeMex.goodapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(current);
          setCurrentTimeText(TimeFormatter.format(current));
        }
      }
      else if ("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Update the status text
        String status = intent.getStringExtra("com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to the no-track string. While the service is stopped, non-empty
        // text is replaced with a blank unless the title already reads "no track".
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                status = "";
              }
            }
          }
        }

        setTrackTitle(status);
      }
      else if (!"com.TalmeMex.goodapp.broadcast.TRACK_CHANGED".equals(action)
          && "com.TalmeMex.goodapp.broadcast.ERROR".equals(action)) {
        // Display the error message in the status text view
        String error = intent.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Receives audio cache service broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the playlist when the playlist manager has loaded, expanded or saved it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist field is replaced. It tells whether the service held no
        // playlist or the same list as the old one.
        boolean playlistMatch = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Keep the modes the user chose while the playlist was loading
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio308040_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;

          // Sync the playlist with the one in the AudioService
          syncServicePlaylist(playlist);

          // Populate the playlist
          refreshPlaylistView();
          updateModeIndicators();

          // Saved again at once, so the file holds the modes just applied.
          savePlaylist();

          // playlistMatch is false without a service, so audioService is non-null here.
          if (playlistMatch) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateServiceState();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatch = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Keep the modes the user chose while the playlist was expanding
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio308040_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;

          // Sync the playlist with the one in the AudioService
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateModeIndicators();

          if (playlistMatch) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Hide the refresh icon
        hideRefreshProgress();
      } else if (!"com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errString = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS");
        if (errString != null) {
          // valueOf throws on an unknown status name.
          PlaylistStatus error = PlaylistStatus.valueOf(errString);
          switch (error) {
            case ERROR_EXPANDING:
              // Only an expansion failure ends the refresh progress.
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates music item icons when individual tracks (Files) are cached, played, etc.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio308040 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean modified = false;
      AudioItem item;
      CacheItem.CacheState cacheStatus;
      CacheItem cacheItem;
      String uri;
      boolean isCurrent;
      int count;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageReady = NetworkState.isStorageAvailable();
        boolean connected = NetworkState.isConnected();

        if (activity.audioService != null) {
          boolean isMyPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

          // The item the service is playing, if it plays this playlist
          AudioItem mediaItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.itemAt(i);
            if (item != null) {
              uri = item.uri;
              isCurrent = item.isSameAs(mediaItem);

              if (activity.audioCacheService.hasItem(uri)) {
                cacheItem = activity.audioCacheService.getItem(uri);

                // Check that saved and downloaded files still exist
                if (cacheItem.saved) {
                  // A saved item stays saved only while storage is ready and its file
                  // exists. Otherwise it is marked unsaved.
                  if (!(storageReady && activity.isCachedFileAvailable(cacheItem.filename))) {
                    activity.audioCacheService.setItemSaved(uri, false);
                    modified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download is saved if its file exists while storage is ready, and
                  // otherwise drops back to NONE.
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                    activity.audioCacheService.setItemSaved(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }

                // Restart queued downloads, stop items that no longer play
                cacheStatus = cacheItem.state;
                // Queued downloads restart only while connected, and never for live
                // streams.
                if (connected && cacheStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                    && (!isMyPlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // Set the state of the current item
              if (isMyPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    // When the service is neither playing nor paused, the status is left as it is
                    // and the item does not count as modified.
                    continue;
                  }
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                }
                modified = true;
              }
            }
          }
        }
        else {
          // Without a bound playback service only the file checks run, and playback states are
          // left untouched.
          count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.itemAt(i);
            if (item != null) {
              uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.saved) {
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                    activity.audioCacheService.setItemSaved(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
      }

      // This flag decides in onPostExecute whether the list is redrawn.
      return Boolean.valueOf(modified);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;

      // A cancelled task does not touch the list.
      if (!isCancelled() && modified && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }
}
