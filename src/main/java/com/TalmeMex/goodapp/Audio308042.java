/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound AudioService: play,
 * pause, previous and next, a seek bar, shuffle and repeat toggles, and a per-track context menu
 * for sounds, sharing, track info and caching. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it, and the answer comes
 * back as a local broadcast. onStart binds AudioService and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. When the service connects, its playlist is
 * reconciled with this one and a pending auto-play may start. The playlist, the service reference
 * and the auto-play and permission fields are shared by the lifecycle callbacks, the receivers and
 * the menus.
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for row taps
 * and context menus, so the adapter reports track indexes back into onItemClick and
 * buildContextMenu.
 */
public class Audio308042 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppNameIndex.
	 */
	int appNameIndex = -1;
	/**
	 * Starting colour, kept until applyTheme runs from onCreate or onToolbarSwatchReady;
	 * applyTheme also copies it into tintColor.
	 */
	private int accentColor = -536870913;
	/**
	 * The trackInfo fields hold the text of the track info dialog. setTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored across recreation so a dialog
	 * that was open can be redrawn.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle. Several places compare it with the no_track string to tell
	 * whether a real title is showing.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Together with pendingTrackIndex this records a ringtone, notification or alarm request that
	 * is waiting for a permission; -1 in both means nothing is pending. Denial, cancel and the
	 * permission result all reset them to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart tests both so it does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareItem = true;
	private boolean blinkVisible = false;
	/**
	 * True on a fresh launch that did not come from a notification; the first chance to play
	 * consumes it by starting track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu. Until then progressPending
	 * records that the refresh animation should start once the item appears.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private BlinkHelper blinkHelper;
	private Playlist playlist;
	private CacheSession cacheSession;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper;
	 * showTrackInfo relies on it to move work from metadata callbacks onto this thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes precedence over
	 * autoPlayPending and is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;
	boolean showingTrackInfo;
	/**
	 * Compared with a stream uri by isNewHtml to decide whether live metadata must be fetched
	 * again.
	 */
	volatile String lastHtml;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the fetch itself; both
	 * are cleared when the result is shown, when the progress dialog is cancelled, or in
	 * onDestroy.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Ticks once a second while the service reports playing: it copies the service position into
	 * the seek bar and current-time label, then posts itself again. As soon as isPlaying is false
	 * it stops rescheduling, so the loop ends by itself.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int audioServicePosition = audioService.getPosition();
				// A position of -1 shows 0:00 on the label instead of a formatted time.
				if (audioServicePosition != -1) {
					seekBar.setProgress(audioServicePosition);
					setCurrentTime(TimeFormatter.format(audioServicePosition));
				} else {
					seekBar.setProgress(audioServicePosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Only objects are created here: the two service connections and the blink helper. No view is
	 * touched, because the layout does not exist yet.
	 */
	public Audio308042() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder exposes the service through serviceRef; the cast assumes AudioService
				// returns a ServiceBinder.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// Drawn before the playlist is reconciled, so the controls already reflect
				// whatever the service holds.
				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused && blinkHelper != null) {
						blinkHelper.start();
					}
				}
				// When the service holds no playlist, or an empty one, it takes this screen's
				// playlist. When it holds a matching one, the screen adopts the service's instance
				// instead, so both act on the same object and the adapter shows the service's
				// current index and state.
				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.reset(false);
					} else if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.reset(false);
						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(svcPlaylist);
						}
					}
					// An explicit AutoPlayTrack from the launch intent takes priority over
					// autoPlayPending, which starts track 0. Both flags are consumed so playback
					// starts only once, and only while the service is stopped or paused on another
					// playlist.
					boolean shouldPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (shouldPlay) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (shouldPlay) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
				// The indicators are drawn from the modes stored in preferences, because the
				// service may have arrived with a different playlist object.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// sets it to null.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// The cache service is pointed at a shared file and then merges this screen's own
				// cache file into it; the names must match what the cache service expects.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio308042_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				cacheSession = null;
			}
		};
		// Toggles the current-time label between visible and invisible on each tick, which makes
		// it blink while playback is paused. stopBlinking ends the cycle and leaves the label
		// visible.
		blinkHelper = new BlinkHelper(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Builds the text for a share. A title with extra fields gives "title (artist, album, year)"
	 * with empty fields and their commas left out, for example title Song, artist A, year 2001 and
	 * no album give "Song (A, 2001)". A stream then adds a space and its uri, and an item without
	 * a title falls back to its uri. The result is passed through the listening_to format string,
	 * so even a null item yields that string's text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				String details = "";
				if (hasArtist || hasAlbum || hasYear) {
					details += item.title + " (";
					if (hasArtist) {
						details += itemArtist;
						if (hasAlbum) {
							details += ", " + itemAlbum;
						}
						if (hasYear) {
							details += ", " + itemYear;
						}
					} else {
						if (hasAlbum) {
							details += itemAlbum;
							if (hasYear) {
								details += ", " + itemYear;
							}
						} else {
							if (hasYear) {
								details += itemYear;
							}
						}
					}
					details += ")";
				} else {
					details += item.title;
				}
				text += details;
				if (item.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * First step of setting a sound once the settings check has passed. The code and index are
	 * kept in fields so the dialog listeners and onRequestPermissionsResult can still see them
	 * after this method returns.
	 */
	private void requestRingtonePermission(int permissionRequestCode, int pendingTrackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				// The rationale dialog appears only when the system asks for one. Its OK button
				// makes the real request under the stored code, and the answer arrives in
				// onRequestPermissionsResult.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio308042.this,
												new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
												Audio308042.this.permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio308042.this.permissionRequestCode = -1;
										Audio308042.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio308042.this.permissionRequestCode = -1;
								Audio308042.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
						permissionRequestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other
			// type makes getSoundTypeLabel throw.
			switch (permissionRequestCode) {
				case 1:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum
	 * acceptable age in milliseconds. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.LOAD",
				null,
				this,
				Audio308042_PlaylistManager.class
		);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				"Audio308042_playlist.json");
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for one item. With stream metadata the title becomes the item title,
	 * a blank line and the current song title, and a status block follows. Artist, album and year
	 * are set to empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata shoutcastMetadata) {
		String shoutcastInfo = "";
		// The comparison with TrackMetadata.empty() is by reference, so only that exact instance
		// counts as having no metadata.
		if (shoutcastMetadata != null &&
				shoutcastMetadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = shoutcastMetadata.getSongTitle().length() > 0 ? item.title + newline +
					newline + shoutcastMetadata.getSongTitle() : item.title;
			// A streamStatus of 0 selects the offline text and any other value the online text.
			shoutcastInfo = getString(shoutcastMetadata.streamStatus == 0 ? R.string
					.metadata_status_offline :
					R.string.metadata_status_online) + newline;
			shoutcastInfo += getString(R.string.metadata_current_listeners,
					shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + newline;
			shoutcastInfo += getString(R.string.metadata_peak_listeners,
					shoutcastMetadata.peakListeners) + newline;
			shoutcastInfo += getString(R.string.metadata_max_listeners,
					shoutcastMetadata.maxListeners) + newline;
			shoutcastInfo += getString(R.string.metadata_bitrate,
					shoutcastMetadata.bitrate);
		} else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a metadata task's listener, so the dialog work is posted to the handler.
	 * The pending fields are cleared first so that cancelling the progress dialog can no longer
	 * cancel a task that has already finished.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastMetadata) {
		pendingTask = null;
		pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog opens, so the two
					// never show at once.
					removeDialog(3);
					setTrackInfo(item, shoutcastMetadata);
					// A newly shown track starts at the top; only a restored dialog keeps a saved
					// scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent colour and keeps whatever drawable is set. SEQUENTIAL
	 * and any other mode reset the plain icon with the dimmed tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist, then to the service's. The service copy is
	 * not shuffled again when it has the same tracks as the screen's, which after adoption in
	 * onServiceConnected can be the same object, so one toggle produces one shuffle. The mode is
	 * stored under PLAYLIST_MODE, where getShuffleMode reads it back. The menu passes a null
	 * notification, which skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String notification) {
		if (this.playlist != null) {
			this.playlist.mode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (this.audioService != null) {
			svcPlaylist = this.audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.mode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffles the service's playlist only when it differs from the local one, or when
				// there is no local playlist.
				if (!(this.playlist != null && svcPlaylist.sameTracksAs(this.playlist))) {
					svcPlaylist.shuffle();
				}
			}
		}
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the dimmed tint, ONE_TRACK the repeat-one icon in the
	 * accent colour, and ALL_TRACKS the plain icon in the accent colour. In that case the later
	 * setColorFilter call replaces the filter set just before it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, redraws the indicator and stores
	 * it under REPEAT_MODE for getRepeatMode. Either the service or the playlist may be absent,
	 * and the mode is still stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * The same click listener receives both buttons, so callers switch on the which argument. Back
	 * or a tap outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String confirmMessage,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible when both views exist. Pause shows only when the
	 * service is playing this screen's playlist, so playback started from another playlist leaves
	 * the play button showing. The views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean servicePlaying) {
		boolean playing = servicePlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the cache service knows a local copy of the file and it still exists.
	private boolean isCachedFileAvailable(String path) {
		// Files without a cache path and a missing cache service both count as unavailable.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	/**
	 * A null lastHtml makes every non-null uri new; a null uri is never new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Used when the app may not change system settings. OK opens the system screen for that
	 * permission under request code 50, and onActivityResult then continues with the stored code
	 * and index. Cancel or back discards the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int pendingTrackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TalmeMex.goodapp"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio308042.this.permissionRequestCode = -1;
								Audio308042.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio308042.this.permissionRequestCode = -1;
						Audio308042.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Gives target to the service. When the service holds a different playlist that still matches
	 * target, the current index is first aligned to the service's current item. If the service's
	 * own index points elsewhere, the item is looked up in target by identity and then by uri. For
	 * example, a service at index 4 whose item at 4 is not its current item may map to index 7 in
	 * target. A service playlist that does not match target stops the method before anything is
	 * handed over.
	 */
	private void syncPlaylist(Playlist target) {
		if (this.audioService != null && target != null) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.refreshState();
				boolean samePlaylist = svcPlaylist.isEqualTo(this.playlist);
				if (!samePlaylist) {
					if (!svcPlaylist.matches(target)) {
						return;
					}
					int position = svcPlaylist.currentIndex();
					if (position == -1 || !AudioItem.areSame(svcPlaylist.itemAt(position),
							this.audioService.getCurrentItem())) {
						AudioItem svcItem = this.audioService.getCurrentItem();
						if (svcItem != null) {
							position = target.indexOf(svcItem);
							if (position == -1) {
								position = target.indexOf(svcItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index of -1, or one outside target, leaves target's current index
					// unchanged.
					if (target.isValidIndex(position)) {
						target.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied so target reports the same state as the
				// service.
				target.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(target);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 derives the accent colour as the contrast colour of the toolbar theme; if that
	 * theme attribute is missing the previous accent stays. tintColor starts as the accent and,
	 * when the theme exists, becomes a dimmed blend of the two. The transport controls get the
	 * accent, the shuffle and repeat indicators the tint.
	 */
	private void applyTheme(int color) {
		int themeIndex;
		if (color == -1) {
			themeIndex = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (themeIndex != 0) {
				int contrastColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this,
						themeIndex));
				this.accentColor = contrastColor;
			}
		} else {
			this.accentColor = color;
		}
		this.tintColor = this.accentColor;
		themeIndex = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeIndex != 0) {
			this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this,
					themeIndex), this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Type is a RingtoneManager type. Checks run in order: storage mounted, playlist present,
	 * valid index, not a live stream, and a phone for ringtones. The write itself is done by
	 * SetRingtoneService.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.playlist != null) {
				AudioItem ringtoneItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					ringtoneItem = this.playlist.itemAt(trackIndex);
				}
				if (ringtoneItem != null) {
					// The live-stream check runs before the phone check, so a stream is refused
					// whatever the type.
					boolean isStream = ringtoneItem.source.isLive();
					if (isStream) {
						String typeName = getSoundTypeLabel(type);
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								typeName), Toast.LENGTH_LONG).show();
						return;
					}
					boolean phoneAvailable = isPhoneAvailable();
					if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The write happens in SetRingtoneService, which receives the item, the
					// playlist folder and the type; it reports back through the RINGTONE_SET or
					// ERROR broadcast that SetRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeLabel(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String times) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(times);
		}
	}

	/**
	 * Moves the local selection, then plays only if the adapter has an item at that index. The
	 * service gets this playlist, is reset, and receives a play intent with TRACK_INDEX. titleView
	 * is cleared so the next setTrackTitle looks the view up again. If the service is not bound
	 * yet, the same intent is used to bind it and onServiceConnected redraws the controls. Without
	 * a service only the selection moves.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)
				this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.reset(false);
				Intent intent = new Intent(
						this.audioService.playAction(),
						null,
						this,
						this.audioService.getClass()
				);
				intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.serviceConnection,
							BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String times) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(times);
		}
	}

	private static String getEventName() {
		// Always returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException; callers
	 * must pass one of those three.
	 */
	private String getSoundTypeLabel(int type) {
		int labelID = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelID);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks against the
	 * no_track string still see the latest text.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * Registers an empty playlist shell with the manager, carrying the key, the stored modes and
	 * the class name as playlist id. The manager builds the tracks from the resource array ids in
	 * the intent and saves the result, then answers with PLAYLIST_EXPANDED. The refresh animation
	 * runs until that broadcast or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio308042_PlaylistManager.class
		);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.key = "Audio308042/playlist_791214_712673_308042";
		playlistBuilder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
		playlistBuilder.mode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.playlistId = getClass().getName();
		Audio308042_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio308042_track_files);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio308042_track_titles);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio308042_track_descriptions);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio308042_track_types);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				"Audio308042_playlist.json");
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later swaps the playlist into it. The scroll position
	 * comes from the activity's own preferences, where savePlaybackState writes it, not from the
	 * file getPrefs opens. An explicit auto-play track wins over autoPlayPending, which plays
	 * track 0. Either one starts only when the service is stopped, or paused on a different
	 * playlist, and both are then consumed. With neither set the method returns early.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this,
					this, this.playlist,
					R.layout.audio_list_row_audio308042);
			this.recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)
					this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				boolean shouldPlay = this.audioService.isStopped();
				if (shouldPlay ||
						(this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				boolean shouldPlay = this.audioService.isStopped();
				if (shouldPlay ||
						(this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes for this screen.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.TalmeMex.goodapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so the fallback below runs only when getPrefs returns null.
	 * There it prefers the local playlist's mode, then the service's. valueOf throws if the stored
	 * string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = Playlist.RepeatMode.OFF;
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (this.playlist != null) {
				mode = this.playlist.mode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				}
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row as listIndex for refreshList, using 0 when no row is
	 * fully visible or the list is empty, plus the playlist's state and current track. Nothing is
	 * written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisibleRow = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRow == -1) {
				firstVisibleRow = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleRow);
					if (this.playlist != null) {
						prefsEditor.putString("playerState",
								this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								this.playlist.currentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Despite the name, it checks only that the service holds a playlist matching this one; it is
	 * true while paused or stopped too.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Before API 23 apps needed no runtime grant to write settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE makes it
	 * false.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = false;
			}
		}
		return phoneAvailable;
	}

	/**
	 * When the menu has not been created yet, the request is only recorded and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressPending = false;
	}

	/**
	 * seekBar is looked up again on each call because onStop sets it to null. Without a service,
	 * or with the service on another playlist, the controls show an idle state. Otherwise the
	 * bar's maximum and position come from the service, the title is replaced only while it is
	 * unset or still no_track so broadcast text is kept, and the progress loop starts if the
	 * service is playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitleText());
					}
					int audioServicePosition = audioService.getPosition();
					String time;
					if (audioServicePosition != -1) {
						seekBar.setProgress(audioServicePosition);
						time = TimeFormatter.format(audioServicePosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int audioServiceDuration = audioService.getDuration();
					time = "0:00";
					if (audioServiceDuration != -1) {
						time = TimeFormatter.format(audioServiceDuration);
					}
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act. The service seeks only when it holds this playlist, but the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								String time;
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								time = TimeFormatter.format(progress);
								setCurrentTime(time);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * The playlist is registered with the manager before the save request, because the manager
	 * saves its current playlist; it answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308042.PlaylistManager.action.SAVE",
				null,
				this,
				Audio308042_PlaylistManager.class
		);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				"Audio308042_playlist.json");
		Audio308042_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Also forces the label visible, so a blink cycle stopped mid-way does not leave the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && currentTimeView != null) {
			this.blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308042_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		playTrackAt(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action and its item id for the track index;
	 * onContextItemSelected decodes both. The ringtone entry is left out on devices without
	 * telephony, where setRingtone would refuse it anyway.
	 */
	@Override
	public void buildContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem contextItem = this.playlist.itemAt(trackIndex);
			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.title);
				menu.add(6, trackIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhoneAvailable()) {
				menu.add(1, trackIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, trackIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, trackIndex, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, trackIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		return type;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the system settings screen opened by
		// requestWriteSettingsPermission. The grant is read from Settings rather than from
		// resultCode; if granted, the stored request moves on to the storage permission step,
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1
						&& this.pendingTrackIndex != -1) {
					requestRingtonePermission(this.permissionRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(
						this.audioService.playAction(),
						null,
						this,
						this.audioService.getClass()
				);
				intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.currentIndex() : 0);
				intent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(
						this.audioService.pauseAction(),
						null,
						this,
						this.audioService.getClass()
				));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(
						this.audioService.stopAction(),
						null,
						this,
						this.audioService.getClass()
				));
			}
		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist being true guarantees audioService is not null here. Otherwise
			// only the local selection moves and the list is redrawn to show it.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						this.audioService.previousAction(),
						null,
						this,
						this.audioService.getClass()
				));
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						this.audioService.nextAction(),
						null,
						this,
						this.audioService.getClass()
				));
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as their item id and the action as their group
		// id. The group ids must match those passed to menu.add in buildContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 take the settings-permission path first when the app may not write
			// system settings, and otherwise go straight to the storage permission step.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem mediaItem = this.playlist.itemAt(trackIndex);
						if (mediaItem != null) {
							String message = this.buildNowPlayingText(mediaItem);
							// buildNowPlayingText returns formatted text from the listening_to
							// string, so the message is non-empty whenever the format string
							// itself produces text.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppInfo.getAppName(this, this.appNameIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
			// metadata task that fetches its info.
			case 6:
				if (this.playlist != null) {
					AudioItem mediaItem = this.playlist.itemAt(trackIndex);
					if (mediaItem != null) {
						mediaItem.source.isLive();
						this.pendingItem = mediaItem;
						this.showDialog(3);
					}
				}
				break;
			// Downloads the track and plays it afterwards. The play request is wrapped in a
			// PendingIntent together with a nested PendingIntent that reloads the playlist file.
			// Each gets its own code from RequestCodes.next, because PendingIntents with the same
			// code and an equal intent are treated as one and the extras are not part of that
			// equality.
			case 11:
				if (this.playlist != null) {
					AudioItem menuAudioItem = this.playlist.itemAt(trackIndex);
					if (menuAudioItem != null && menuAudioItem.isCacheable()
							&& !menuAudioItem.source.isLive()) {
						int requestID = RequestCodes.next();
						Playlist menuPlaylist = this.playlist;
						String title = menuAudioItem.title;
						Intent playIntent = new Intent("com.TalmeMex.goodapp.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
						if (menuPlaylist != null) {
							playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_ID", menuPlaylist.id);
						}
						playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio308042_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.TalmeMex.goodapp.extra.TITLE", title);
						}
						Intent loadIntent = Audio308042_PlaylistManager.createLoadIntent(this,
								"Audio308042_playlist.json");
						playIntent.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestID, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent starts the cache service with the same uri and the autoplay
						// PendingIntent.
						if (this.cacheService != null) {
							this.cacheService.enqueueDownload(menuAudioItem.uri, false, true, pendingIntent);
						} else {
							Intent getTrackIntent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							getTrackIntent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", menuAudioItem.uri);
							getTrackIntent.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", true);
							getTrackIntent.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(getTrackIntent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem menuAudioItem = this.playlist.itemAt(trackIndex);
					if (menuAudioItem != null && menuAudioItem.isCacheable()
							&& !menuAudioItem.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(menuAudioItem.uri);
						} else {
							Intent intent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", menuAudioItem.uri);
							intent.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem menuAudioItem = this.playlist.itemAt(trackIndex);
					if (menuAudioItem != null) {
						this.cacheService.cancelDownload(menuAudioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop the service, but only when it holds this playlist and
			// the track can play.
			case 16:
				if (audioService != null && this.playlist != null
						&& this.playlist.matches(audioService.getPlaylist())
						&& this.playlist.canPlay(trackIndex)) {
					audioService.startIndex = 0;
					audioService.reset(false);
					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && this.playlist != null
						&& this.playlist.matches(audioService.getPlaylist())
						&& this.playlist.canPlay(trackIndex)) {
					audioService.startIndex = 0;
					audioService.reset(false);
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinds a track to position 0. When the service holds this playlist it also seeks to
			// 0, and the cache record is reset whenever the cache service is bound. The list is
			// redrawn only if something changed.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean reset = false;
					if (this.playlist.matches(audioService.getPlaylist())
							&& this.playlist.canPlay(trackIndex)) {
						audioService.startIndex = 0;
						audioService.reset(false);
						audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemPosition(this.playlist.urlAt(trackIndex), 0);
						}
						reset = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemPosition(this.playlist.urlAt(trackIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem menuAudioItem = this.playlist.itemAt(trackIndex);
					if (menuAudioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteFromCache(menuAudioItem.uri);
						} else {
							Intent intent = new Intent("com.TalmeMex.goodapp.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", menuAudioItem.uri);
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

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, and the
	 * recycler and layout manager exist before refreshList can run. Saved state is restored before
	 * the playlist decision, because it affects the maximum age. The theme is applied last, once
	 * every tinted view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio308042_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameIndex == -1) {
			this.appNameIndex = AppInfo.getAppNameIndex(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = this.showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play comes only from a fresh launch; after recreation the saved bundle is
			// present and the extra is ignored, so a rotation does not restart playback.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle: an expandable playlist is loaded from its
		// saved file, and a fixed one is built directly from the resource arrays.
		boolean managerBusy = Audio308042_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			this.playlistExpandable = Playlist.fromBundle(this,
					R.array.Audio308042_track_types,
					R.array.Audio308042_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is 24 hours: a saved playlist older than that is not accepted. 0 is
				// passed instead when the track info dialog was showing or being fetched.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = "Audio308042/playlist_791214_712673_308042";
				Playlist.Builder resourceBuilder = playlistBuilder.withTracks(this,
						R.array.Audio308042_track_files,
						R.array.Audio308042_track_titles,
						R.array.Audio308042_track_descriptions,
						R.array.Audio308042_track_types);
				resourceBuilder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
				resourceBuilder.mode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy its answer arrives later as a broadcast. On a fresh start
			// the expandable flag is computed here, and after recreation the restored value is
			// kept.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.fromBundle(this,
						R.array.Audio308042_track_types,
						R.array.Audio308042_track_files);
			}
			if (Audio308042_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the running metadata task and removes the dialog, so it is built fresh next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(R.layout.audio_track_info,
								null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only for expandable playlists; an animation requested before the
	 * menu existed starts here. Share is forced into the action bar with its icon, or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch so its listener does not act on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// With a current track in the service, the message uses the service's title plus
				// the uri for streams. Otherwise it is built from the local current item; an empty
				// result falls back to the app name.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitleText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					if (this.playlist != null &&
							this.playlist.currentIndex() != -1) {
						message = buildNowPlayingText(this.playlist.currentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, this.appNameIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also gets the item after
			// the mode has changed.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.stopAction(), null, this,
							audioService.getClass()
					));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			boolean result;
			result = super.onOptionsItemSelected(item);
			if (result) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Scroll position and playback state are saved on every pause so refreshList can restore
		// them.
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section is shown with its heading and separator only when its text is
				// non-empty, and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleText = null;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText = this.trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						textView.setText(titleText);
					}
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View separatorView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					separatorView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					separatorView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					separatorView = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null &&
							this.trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(
							R.id.description_heading);
					separatorView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.description_text);

					if (this.trackInfoDescription != null &&
							this.trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the dialog has not been laid out
								// yet; scrolling now would be clamped to zero.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Starts one of three fetches for the stored item. A live stream is fetched only
				// when its uri differs from lastHtml, and otherwise shown at once with empty
				// metadata. An asset is opened from the assets, prefixed by the playlist folder
				// when there is one. Anything else goes to ArtworkTask with its uri.
				if (this.pendingItem != null) {
					AudioItem audioItem = this.pendingItem;
					boolean isStream = audioItem.source.isLive();
					if (isStream) {
						if (isNewHtml(audioItem.uri)) {
							this.pendingItem = audioItem;
							LiveMetadataTask liveMetadataTask = new LiveMetadataTask(new Audio308042_LiveMetadataListener(this, audioItem));
							this.pendingTask = liveMetadataTask;
							liveMetadataTask
									.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						this.pendingItem = audioItem;
						boolean isAsset = audioItem.isAsset();
						if (isAsset) {
							AssetMetadataTask assetMetadataTask =
									new AssetMetadataTask(new Audio308042_MetadataListener(this, audioItem));
							this.pendingTask = assetMetadataTask;
							try {
								String pathToMetadata = audioItem.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder != null &&
										!"".equals(folder)) {
									pathToMetadata = folder + "/" + pathToMetadata;
								}
								AssetFileDescriptor assetFileDescriptor =
										getAssets().openFd(pathToMetadata);
								assetMetadataTask.execute(assetFileDescriptor);
							} catch (IOException io) {
								io.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio308042_TrackInfoWithoutMetadata(this, audioItem));
								}
							}
						} else {
							ArtworkTask artworkTask =
									new ArtworkTask(new Audio308042_MetadataListener(this, audioItem));
							this.pendingTask = artworkTask;
							artworkTask.execute(audioItem.uri);
						}
					}
				} else {
					// Without a stored item, for example when the dialog is prepared again after
					// recreation with nothing pending, a failure runnable is posted instead.
					if (this.handler == null) break;
					this.handler.post(new Audio308042_TrackInfoFailure(this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		// Ticks the submenu entries that match the stored modes; a missing submenu or item is
		// skipped.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode playlistMode =
						getShuffleMode();
				item = submenu.findItem(
						(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resID = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						resID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resID = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(resID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Uses the same code-to-type mapping as requestRingtonePermission: 3 is the alarm type. The
	 * pending request is cleared whatever the outcome, including for codes this class did not
	 * issue.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, a
		// SAVED status reloads the file with the 24-hour limit, and any other status does nothing.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus pStatus = Audio308042_PlaylistManager.getStatus(this);
			if (pStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (pStatus == PlaylistStatus.SAVED) {
					long maxAge = 86400000L;
					loadPlaylist(maxAge);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
			Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		Object object =
				super.onRetainCustomNonConfigurationInstance();
		return object;
	}

	/**
	 * Captures the info dialog's scroll position only while it is showing; otherwise no scroll key
	 * is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		int scrollY;
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				this.trackInfoDescription);
		savedInstanceState.putBoolean
				(
						"StartProgressWhenActionReady",
						this.progressPending
				);
		savedInstanceState.putBoolean
				(
						"NeedRefreshAction",
						this.refreshNeeded
				);
		savedInstanceState.putBoolean
				(
						"PlaylistIsExpandable",
						this.playlistExpandable
				);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with the START action unless a bind is already done or under way; the connection
	 * callback does the rest. Each receiver is registered only while its field is null, and onStop
	 * clears the fields, so a repeated onStart does not register twice. The closing
	 * refreshPlaybackUi shows the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent(
					"com.TalmeMex.goodapp.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection,
					BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.TalmeMex.goodapp.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction
					(
							"com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED"
					);
			audioServiceFilter.addAction
					(
							"com.TalmeMex.goodapp.broadcast.POSITION_CHANGED"
					);
			audioServiceFilter.addAction
					(
							"com.TalmeMex.goodapp.broadcast.TRACK_CHANGED"
					);
			audioServiceFilter.addAction("com.TalmeMex.goodapp.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver
						(
								this.audioServiceReceiver,
								audioServiceFilter
						);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter
							(
									"com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET"
							);
			ringtoneFilter.addAction("com.TalmeMex.goodapp.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver
						(
								this.ringtoneReceiver,
								ringtoneFilter
						);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter
							(
									"com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
			playlistFilter.addAction
					(
							"com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
			playlistFilter.addAction
					(
							"com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
			playlistFilter.addAction
					(
							"com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					);
			playlistFilter.addAction
					(
							"com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.ERROR"
					);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver
						(
								this.playlistReceiver,
								playlistFilter
						);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. The service
	 * is unbound even if the bind is still in progress, since bindService has already been called.
	 * Cached views are dropped because the layout may be replaced before the next onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable &&
				!Audio308042_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the control bar colour unchanged, but the text colour is always
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyTheme(primaryTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if ("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET".equals
					(
							action
					)) {
			} else if ("com.TalmeMex.goodapp.SetRingtoneService.ERROR".equals
					(
							action
					)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = true;
				// Parsed as audioService == null || (service has a playlist && it does not match).
				// It is checked against the old playlist before it is replaced; a service with no
				// playlist counts as current. A null service makes it false, which also guards the
				// setPlaylist call below.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				// The manager's current playlist replaces this screen's, keeps the stored shuffle
				// and repeat modes, is synced into the service and then redrawn.
				Playlist playlist =
						Audio308042_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio308042.this.playlist = playlist;
					Audio308042.this.playlist.repeatMode = repeatMode;
					Audio308042.this.playlist.mode = shuffleMode;
					syncPlaylist(Audio308042.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(Audio308042.this.playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused && blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				Playlist playlist =
						Audio308042_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio308042.this.playlist = playlist;
					Audio308042.this.playlist.repeatMode = repeatMode;
					Audio308042.this.playlist.mode = shuffleMode;
					syncPlaylist(Audio308042.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(Audio308042.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TalmeMex.goodapp.Audio308042.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus;
				String pStatus = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS");
				if (pStatus != null) {
					// The STATUS extra must hold a PlaylistStatus name; valueOf throws otherwise.
					// Only expansion errors stop the refresh animation.
					playlistStatus = PlaylistStatus.valueOf(pStatus);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into UI updates. Every broadcast is ignored while the service holds
	 * another playlist, so the controls only ever follow this screen's playback.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.TalmeMex.goodapp.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra
						(
								"com.TalmeMex.goodapp.extra.STATE"
						);
				intent.getIntExtra
						(
								"com.TalmeMex.goodapp.extra.PLAYER_TYPE",
								0
						);
				// The STATE extra must name a PlaybackState; valueOf throws on a missing or
				// unknown value.
				AudioService.PlaybackState state =
						AudioService.PlaybackState
								.valueOf(stateStr);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitleText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.TalmeMex.goodapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String time = TimeFormatter.format(seekPosition);
					setCurrentTime(time);
				}
			} else if ("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text that arrives while the service is
				// stopped is blanked, unless the title already shows no_track.
				boolean textValid = nowPlayingText != null && nowPlayingText.length() != 0;
				if (!textValid) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.TalmeMex.goodapp.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on storage and
	 * with the service's playback, off the main thread. It returns whether the list needs a
	 * redraw, which onPostExecute applies. activity must be assigned before execute is called.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Integer, Object> {
		Audio308042 activity;

		@Override
		protected final Object doInBackground
				(
						Object[] taskArgs
				) {
			boolean uiUpdateRequired = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReady = NetworkState.isStorageAvailable();
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentAudioItem;
					if (isCurrentPlaylist) {
						currentAudioItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the playback-status updates
						// below are skipped, because isCurrentPlaylist is false.
						currentAudioItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String playableUri = audioItem.uri;
							boolean isCurrentAudioItem =
									audioItem.isSameAs(currentAudioItem);
							// A record marked saved whose file is gone becomes unsaved. A
							// DOWNLOADED record becomes saved if its file exists and returns to
							// NONE if not. When storage is unavailable, files count as missing.
							if (activity.cacheService.hasItem(playableUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(playableUri);
								if (cacheItem.saved) {
									boolean isAvailable = false;
									if (storageReady) {
										isAvailable = activity.isCachedFileAvailable(cacheItem.filename);
									}
									if (!isAvailable) {
										activity.cacheService.setItemSaved(
												playableUri, false);
										uiUpdateRequired = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = false;
									if (storageReady) {
										isAvailable =
												activity.isCachedFileAvailable(cacheItem.filename);
									}
									if (isAvailable) {
										activity.cacheService.setItemSaved(
												playableUri, true);
									} else {
										activity.cacheService.setItemStatus
												(
														playableUri,
														CacheItem.CacheState.NONE
												);
									}
									uiUpdateRequired = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// When connected, QUEUED cacheable non-live items start
								// downloading. A PLAYING or STREAMING record for an item that is
								// not the service's current one becomes STOPPED.
								if (connected &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.cacheService.download
												(
														audioItem.uri
												);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentAudioItem)) {
									activity.cacheService.setItemStatus
											(
													playableUri,
													CacheItem.CacheState.STOPPED
											);
									uiUpdateRequired = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. For example, a cached file
							// playing locally gets PLAYING and a network stream gets STREAMING.
							if (isCurrentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(playableUri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(playableUri,
												CacheItem.CacheState.PLAYING);
									}
									uiUpdateRequired = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(playableUri,
											CacheItem.CacheState.PAUSED);
									uiUpdateRequired = true;
								}
							}
						}
					}
				} else {
					// Without a service only the storage checks run; no download or playback
					// status changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem =
								activity.playlist.itemAt(i);
						if (audioItem != null) {
							String playableUri =
									audioItem.uri;
							if (activity.cacheService.hasItem(playableUri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(playableUri);
								if (cacheItem.saved) {
									boolean isAvailable = false;
									if (storageReady) {
										isAvailable =
												activity.isCachedFileAvailable(cacheItem.filename);
									}
									if (!isAvailable) {
										activity.cacheService.setItemSaved(
												playableUri, false);
										uiUpdateRequired = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = false;
									if (storageReady) {
										isAvailable =
												activity.isCachedFileAvailable(cacheItem.filename);
									}
									if (isAvailable) {
										activity.cacheService.setItemSaved(
												playableUri, true);
									} else {
										activity.cacheService.setItemStatus
												(
														playableUri,
														CacheItem.CacheState.NONE
												);
									}
									uiUpdateRequired = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return Boolean.valueOf(uiUpdateRequired);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute
				(
						Object result
				) {
			// A cancelled task does not touch the list, and neither does a task whose result
			// reports no change.
			Boolean uiUpdateRequired = (Boolean) result;
			if (!isCancelled() && uiUpdateRequired &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
