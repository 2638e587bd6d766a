/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * start intents for play, pause, stop, previous and next. onCreate either builds the playlist
 * directly from resource arrays or asks Audio308041_PlaylistManager to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * which syncServicePlaylist and refreshAdapter then apply. onStart binds the player service and
 * registers three local receivers, and onStop unbinds and unregisters them, so callbacks arrive
 * only between those two calls. The fields playlist, audioService, serviceBound and
 * serviceStarting are shared by every path, while shuffle and repeat modes are kept in
 * SharedPreferences and copied into both the activity's and the service's playlist. A per-track
 * context menu sets sounds after permission checks, shares text, opens a two-step track info
 * dialog and issues cache download, delete and playback commands.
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
 * Audio player screen that lists the tracks of a playlist and controls playback.
 */
public class Audio308041 extends AndromoActivity implements View.OnClickListener, AudioListAdapter
		.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * One checker instance is shared by every instance of this activity because the field is
	 * static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached, passing this activity
		// and the fixed key "material".
		return Audio308041.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static String getEventName() {
		// Yields "audio_event"; the literal is lowercased again on every call.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio308041_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Last text passed to setTrackTitle; it is saved in instance state and compared against the
	 * no_track string to decide whether a later update may overwrite the title.
	 */
	private String statusText;
	/**
	 * Background color for the music controls, taken from onToolbarSwatchReady when it reports a
	 * color other than -1.
	 */
	private int toolbarColor;
	/**
	 * Set in onCreate; all three receivers are registered and unregistered through this manager,
	 * so onStart and onStop depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Null until playerConnection connects and again after onDestroy; nearly every path checks it
	 * for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so the background pass does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and restored after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfoDialog, saved in onSaveInstanceState,
	 * restored in onCreate and rendered by onPrepareDialog, which hides any section whose string
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value means a fetch is in progress, and it is
	 * saved as a parcelable so a recreated activity knows a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * Compared by isNewHtml against a stream URI; restored from instance state in onCreate and
	 * written back in onSaveInstanceState.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist comes from the manager service instead of being built in onCreate; it
	 * enables saving in onStop and reloading or re-expanding in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; cleared once an
	 * auto-play attempt has been made with both playlist and service present.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator; null while the menu
	 * is not created or when refresh is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgress;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes
	 * from the manager service.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be on screen; cleared by the dialog's OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it is replaced whenever the manager broadcasts a loaded or expanded
	 * playlist, and it is handed to the service on play.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index used to look up the app name for share text; -1 until onCreate resolves it.
	 */
	int appNameId = -1;
	// Permission request code / sound kind (1 ringtone, 2 notification, 3 alarm) waiting for a grant
	private int pendingSoundType = -1;
	// Playlist index of the track waiting for a grant
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * primaryColor and secondaryColor keep these initial values until applyThemeColors overwrites
	 * them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set once the connection is live; serviceStarting marks a bind that has been
	 * issued but may not yet be connected.
	 */
	private boolean serviceBound = false;
	/**
	 * onStop unbinds when either flag is set, so a bind that never connected is still released,
	 * and onStart skips binding while either is set to avoid a second bind.
	 */
	private boolean serviceStarting = false;
	/**
	 * cacheBound and cacheService are set by cacheConnection; while cacheService is null, cache
	 * actions fall back to start intents for AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * These flags decide which entries buildContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the paused-time blink; each blinker tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread
	 * even when they are posted from metadata callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is read only
	 * on a fresh launch so recreation does not replay it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			// The binder carries a reference to the service; get() can yield null, which is why
			// later steps test audioService before use.
			Audio308041.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio308041.this.serviceBound = true;
			// Refreshes the controls from the service's current state before the playlist is
			// reconciled below.
			Audio308041.this.updatePlaybackUi();
			// Restarts the blinking time when the service is already paused on this playlist, for
			// example after the activity was stopped and started again during a pause.
			if (Audio308041.this.audioService != null && Audio308041.this.isPlayingCurrentPlaylist() && Audio308041.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio308041.this.blinker != null) {
				Audio308041.this.blinker.start();
			}
			if (Audio308041.this.playlist != null && Audio308041.this.audioService != null) {
				final Playlist v = Audio308041.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist and
				// is reset to start at index 0.
				if (v == null || v.size() == 0) {
					Audio308041.this.audioService.setPlaylist(Audio308041.this.playlist);
					Audio308041.this.audioService.startIndex = 0;
					Audio308041.this.audioService.reset(false);
				}
				else if (Audio308041.this.playlist.matches(v)) {
					Audio308041.this.playlist = v;
					Audio308041.this.audioService.startIndex = 0;
					Audio308041.this.audioService.reset(false);
					final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio308041.this.recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(v);
					}
				}
				// A track index from the launch intent wins over auto-playing the first track.
				// Both flags are cleared so auto-play fires once per launch. It starts only while
				// the service is stopped, or paused on another playlist.
				final boolean idle = Audio308041.this.audioService.isStopped() || (Audio308041.this.audioService.isPaused() && !Audio308041.this.playlist.matches(Audio308041.this.audioService.getPlaylist()));
				if (Audio308041.this.autoPlayTrack >= 0) {
					if (idle) {
						Audio308041.this.playTrackAt(Audio308041.this.autoPlayTrack);
					}
					Audio308041.this.autoPlayTrack = -1;
					Audio308041.this.autoPlayOnStart = false;
				}
				else if (Audio308041.this.autoPlayOnStart) {
					if (idle) {
						Audio308041.this.playTrackAt(0);
					}
					Audio308041.this.autoPlayOnStart = false;
				}
			}
			// Indicators show the persisted modes, which win over whatever the service reports.
			Audio308041.this.updateShuffleIndicator(Audio308041.this.getShuffleMode());
			Audio308041.this.updateRepeatIndicator(Audio308041.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the bound flag is cleared; audioService still references the service object, so
			// null checks alone do not prove a live connection.
			Audio308041.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			// Same binder pattern as the player connection; the cache service reference is
			// obtained through the binder's reference.
			Audio308041.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio308041.this.cacheBound = true;
			// The current cache file is set before a second file is loaded and merged into it, so
			// the merge targets audio_cache.dat.
			Audio308041.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio308041.this.cacheService.loadAndMerge("Audio308041_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio308041.this.cacheBound = false;
			// A lost connection also drops the cache session tied to it.
			Audio308041.this.cacheSession = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (Audio308041.this.currentTimeView != null) {
				if (Audio308041.this.blinkVisible) {
					Audio308041.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio308041.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio308041.this.blinkVisible = !Audio308041.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed time, then reposts itself after 1000 ms only while
	 * the service reports playing, so the loop stops on its own when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio308041.this.audioService != null) {
				if (Audio308041.this.seekBar != null) {
					final int position = Audio308041.this.audioService.getPosition();
					// A position of -1 means the service has none; the elapsed time then shows
					// "0:00".
					if (position != -1) {
						Audio308041.this.seekBar.setProgress(position);
						Audio308041.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio308041.this.seekBar.setProgress(position);
						Audio308041.this.setCurrentTimeText("0:00");
					}
					if (Audio308041.this.audioService.isPlaying()) {
						Audio308041.this.seekBar.postDelayed(Audio308041.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void applyThemeColors(int color) {
		// A color of -1 means the color is derived from the toolbar theme as a contrasting color;
		// if there is no toolbar theme, primaryColor keeps its previous value.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				this.primaryColor = color;
			}
		}
		else {
			this.primaryColor = color;
		}
		// Secondary starts equal to primary and is replaced by a dimmed variant only when a
		// toolbar theme attribute is present.
		this.secondaryColor = this.primaryColor;
		final int toolbarTheme2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) {
			this.secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme2), this.primaryColor);
		}
		// Play, pause, prev, next, the title and both times take the primary color, while the
		// shuffle and repeat indicators take the secondary color, so inactive modes look dimmed.
		final ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.primaryColor);
		}
		final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}
		final ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryColor);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings grant, so the check passes without
		// asking the system.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(final int n, final int n2) {
		// Stores the sound kind and track index so the grant screen's result can resume the same
		// request.
		this.pendingSoundType = n;
		this.pendingTrackIndex = n2;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// OK opens the system write-settings screen for this package with request code
					// 50, which onActivityResult recognises.
					final Intent t = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					t.setData(Uri.parse("package:com.TalmeMex.goodapp"));
					Audio308041.this.startActivityForResult(t, 50);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					// Cancel, or any other button, drops the pending request so a later grant does
					// not act on it.
					Audio308041.this.pendingSoundType = -1;
					Audio308041.this.pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				// Dismissing the dialog without a button also forgets the pending request.
				Audio308041.this.pendingSoundType = -1;
				Audio308041.this.pendingTrackIndex = -1;
			}
		});
	}

	private void applySoundWithPermission(final int n, final int n2) {
		// The pending fields are written first because the permission request below uses
		// pendingSoundType as its request code and the result handler reads pendingTrackIndex.
		this.pendingSoundType = n;
		this.pendingTrackIndex = n2;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirmation dialog explains the storage
			// need before the real request is made.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio308041.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio308041.this.pendingSoundType);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							Audio308041.this.pendingSoundType = -1;
							Audio308041.this.pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio308041.this.pendingSoundType = -1;
						Audio308041.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the request goes straight to the system; the pending fields stay
			// set until onRequestPermissionsResult clears them.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
		}
		else {
			// Storage is already granted: sound kind 1 maps to a ringtone, 2 to a notification
			// sound and 3 to an alarm, and any other value does nothing.
			switch (n) {
			case 1: {
				this.setAsRingtone(n2, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsRingtone(n2, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsRingtone(n2, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			// The request is finished, so the pending state is cleared for the next one.
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setTrackTitle(final String statusText) {
		// statusText is updated even when the title view cannot be found, so the saved state still
		// reflects the latest text.
		this.statusText = statusText;
		// The view lookup is cached; onStop and playTrackAt reset the cache so the next call looks
		// the view up again.
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText((CharSequence)statusText);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText((CharSequence)text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText((CharSequence)text);
		}
	}

	private boolean isNewHtml(final String s) {
		// Null always counts as not new; any other string is new unless it equals lastHtml.
		return s != null && !s.equals(this.lastHtml);
	}

	private boolean cachedFileExists(final String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// name is resolved to a full path by the cache service and checked on disk.
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both OK and Cancel, so each listener passed in switches
		// on the button value it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as a phone being present; only PHONE_TYPE_NONE
		// makes this false, which hides and refuses the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three sound types.
	 */
	private String getSoundTypeName(final int n) {
		int n2;
		switch (n) {
		case RingtoneManager.TYPE_RINGTONE: {
			n2 = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			n2 = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			n2 = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + n);
		}
		}
		return this.getString(n2);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and phone present unless the type is not a ringtone; each failure shows a long
	 * toast, and success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.itemAt(trackIndex);
				}
				if (audioItem != null) {
					// A live stream has no fixed file to save, so it is refused with a message
					// naming the sound type.
					if (audioItem.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (this.isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent t = new Intent((Context)this, (Class)SetRingtoneService.class);
						t.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_ITEM", audioItem);
						t.putExtra("com.TalmeMex.goodapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						t.putExtra("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						// The work runs in the service, and its outcome is reported through the
						// RINGTONE_SET or ERROR broadcasts registered in onStart.
						this.startService(t);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfoDialog(final AudioItem trackInfoItem, final TrackMetadata metadata) {
		// Clearing the task and item first marks the fetch as finished, so onSaveInstanceState no
		// longer records it as pending.
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			// The dialog work is posted to the UI-thread handler because metadata callbacks may
			// run on another thread.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog so a later showDialog(3) builds a fresh one and
					// starts a new fetch.
					Audio308041.this.removeDialog(3);
					String trackInfoShoutcast = "";
					// TrackMetadata.empty() is compared by reference and means no metadata; then
					// only the item title is shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String property = System.getProperty("line.separator");
						String trackInfoTitle;
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Morning Show" and song title "Song A" give
							// "Morning Show", two line separators, then "Song A".
							trackInfoTitle = trackInfoItem.title + property + property + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = trackInfoItem.title;
						}
						Audio308041.this.trackInfoTitle = trackInfoTitle;
						// Builds five lines: online or offline (a nonzero streamStatus means
						// online), current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						trackInfoShoutcast = new StringBuilder()
								.append(Audio308041.this.getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
								.append(Audio308041.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(property)
								.append(Audio308041.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(property)
								.append(Audio308041.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(property)
								.append(Audio308041.this.getString(R.string.metadata_bitrate, metadata.bitrate))
								.toString();
					}
					else {
						Audio308041.this.trackInfoTitle = trackInfoItem.title;
					}
					// An empty string here makes onPrepareDialog hide the stream statistics
					// section.
					Audio308041.this.trackInfoShoutcast = trackInfoShoutcast;
					// This path never has artist, album or year, so those sections are always
					// hidden in the dialog it opens.
					Audio308041.this.trackInfoArtist = "";
					Audio308041.this.trackInfoAlbum = "";
					Audio308041.this.trackInfoYear = "";
					Audio308041.this.trackInfoDescription = trackInfoItem.description;
					// A new dialog opens scrolled to the top rather than at a saved offset.
					Audio308041.this.trackInfoScrollY = 0;
					Audio308041.this.showingTrackInfo = true;
					// showDialog(2) builds the dialog once through onCreateDialog, and
					// onPrepareDialog refills it from the fields on every show.
					Audio308041.this.showDialog(2);
					Audio308041.this.isNewHtml(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Carries the service's playback position over to a freshly loaded playlist and hands that
	 * playlist to the service; callers assign the new playlist to this.playlist first, so the
	 * isEqualTo test compares the service's playlist with the new one.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
					// The service is playing some unrelated playlist, so it is left untouched and
					// keeps its own playlist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service playlist's own index is trusted only if its item is the one the
					// service is really playing; otherwise the service's current item is searched
					// in the new playlist, first as an item and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state so the list shows the
				// right playing or paused marker.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			// Also reached when the service had no playlist, in which case the new playlist is
			// simply installed.
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Preferences win; the playlist or service mode is only a fallback when no preferences are
	 * available. A stored value that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode saved = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// A missing key yields SEQUENTIAL, so whenever preferences are available the stored or
			// default value is used.
			saved = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		Playlist.ShuffleMode mode = saved;
		if (saved == null) {
			if (this.playlist != null) {
				mode = this.playlist.mode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		// SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE keeps the current icon
		// in the primary color, and any other mode falls back to the dimmed shuffle icon.
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (playlistMode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			}
			case SHUFFLE: {
				color = this.primaryColor;
				break;
			}
			default: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String s) {
		// The activity's playlist takes the mode first and is reshuffled when the mode is SHUFFLE.
		if (this.playlist != null) {
			this.playlist.mode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist v = null;
		if (this.audioService != null) {
			v = this.audioService.getPlaylist();
		}
		if (v != null) {
			v.mode = mode;
			// The service's playlist is shuffled on its own only when there is no activity
			// playlist or sameTracksAs reports that the two differ; otherwise only its mode is
			// set.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !v.sameTracksAs(this.playlist))) {
				v.shuffle();
			}
		}
		// Redraws the list because shuffling changes the order or markers the rows show.
		final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		this.updateShuffleIndicator(mode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				edit.commit();
			}
		}
		// Menu selections pass null so no toast appears; the indicator button passes a message.
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode saved = null;
		final SharedPreferences prefs = this.getPrefs();
		// Same lookup order as getShuffleMode: the stored value, defaulting to OFF, wins whenever
		// preferences are available.
		if (prefs != null) {
			saved = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		Playlist.RepeatMode repeatMode = saved;
		if (saved == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			// OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the primary
			// color, and ALL_TRACKS shows the repeat icon in the primary color.
			case OFF: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.primaryColor;
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttributeColor((Context)this, R.attr.colorPrimary));
				color = this.primaryColor;
				break;
			}
			default: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		// The service takes the mode first so playback already underway follows it; then the
		// activity's playlist, the indicator and the stored preference are updated.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name; getRepeatMode turns it back with valueOf, which throws on
				// any other string.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * Builds the "listening to" text for one item: the title followed by whichever of artist,
	 * album and year are non-empty in parentheses, with a stream's URI appended after a space.
	 */
	private String formatTrackText(final AudioItem audioItem) {
		String s = "";
		String trackText = s;
		if (audioItem != null) {
			trackText = s;
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				else {
					hasArtist = false;
				}
				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				else {
					hasAlbum = false;
				}
				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				else {
					hasYear = false;
				}
				s = title;
				// Examples: artist "A" and year "1999" give "Song (A, 1999)"; album "B" and year
				// "1999" give "Song (B, 1999)"; year alone gives "Song (1999)"; none of the three
				// gives "Song".
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					String string;
					if (hasArtist) {
						string = s + artist;
						if (hasAlbum) {
							string = string + ", " + album;
						}
						String s2 = string;
						if (hasYear) {
							s2 = string + ", " + year;
						}
						s = s2;
					}
					else {
						string = s;
						if (hasAlbum) {
							final String s3 = string = s + album;
							s = s3;
							if (hasYear) {
								string = s3 + ", " + year;
							}
						}
						s = string;
						if (!hasAlbum) {
							s = string;
							if (hasYear) {
								s = string + year;
							}
						}
					}
					s += ")";
				}
				trackText = s;
				if (audioItem.isStream()) {
					String string2 = s;
					if (s.length() > 0) {
						string2 = s + " ";
					}
					trackText = string2 + audioItem.uri;
				}
			}
			else {
				// With no title the URI alone is used, and with neither a title nor a URI the
				// listening_to string receives an empty value.
				final String uri = audioItem.uri;
				trackText = s;
				if (uri != null) {
					trackText = s;
					if (uri.length() > 0) {
						trackText = audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Moves the playlist cursor, looks the item up through the adapter so the index means a list
	 * row, installs the playlist in the service with a reset, and starts the play action with that
	 * index; nothing is sent when the adapter or service is missing.
	 */
	private void playTrackAt(final int lastTrackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(lastTrackIndex);
		}
		final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = adapter.getItem(lastTrackIndex);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.reset(false);
			final Intent t = new Intent(this.audioService.playAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
			t.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", lastTrackIndex);
			this.startService(t);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and the
			// connection callback refreshes the UI; otherwise the UI is refreshed right away.
			if (!this.serviceBound) {
				this.serviceStarting = true;
				this.bindService(t, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in a fixed-name file, separate from getPreferences, which holds
		// the list position and player state for this activity alone.
		return this.getSharedPreferences("com.TalmeMex.goodapp.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved; -1, meaning no row is fully visible, is stored
			// as 0 so refreshAdapter scrolls to the top.
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						// Player state is stored by enum name together with the current index,
						// which is -1 when nothing is selected.
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.currentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service exists, this activity has a playlist, and that playlist
		// matches the one the service holds.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Asks the manager service to load the JSON playlist file no older than the given age; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long n) {
		final Intent intent = new Intent("com.TalmeMex.goodapp.Audio308041.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Audio308041_PlaylistManager.class);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308041_playlist.json");
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		this.startService(intent);
	}

	private void savePlaylist() {
		final Intent t = new Intent("com.TalmeMex.goodapp.Audio308041.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Audio308041_PlaylistManager.class);
		t.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308041_playlist.json");
		// The playlist is published through the static setter before the SAVE request starts, so
		// the manager finds it when it handles the request.
		Audio308041_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(t);
	}

	private void refreshAdapter() {
		if (this.recyclerView != null) {
			// The adapter is created on the first call and afterwards only rebound to the current
			// playlist, keeping the same adapter object.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter((Context)this, (AudioListAdapter.ItemClickListener)this, (AudioListAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_audio308041));
			}
			else {
				final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Restores the scroll position written by savePlaylistState, defaulting to the
				// top.
				final int int1 = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(int1);
				}
			}
			// Repeats the auto-play rule of the service connection for the case where the playlist
			// arrives after the service is already bound.
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					final boolean a = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
						this.playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				}
				else {
					// With no auto-play pending, autoPlayOnStart is left untouched and the method
					// ends here.
					if (!this.autoPlayOnStart) {
						return;
					}
					final boolean a2 = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
						this.playTrackAt(0);
					}
				}
				// Cleared once both a playlist and a service were present, so auto-play is tried
				// only once per launch.
				this.autoPlayOnStart = false;
			}
		}
	}

	private void expandPlaylist() {
		// The manager is seeded with a playlist that carries only the key, modes and id; the
		// tracks come from the four resource arrays named in the extras.
		final Intent intent = new Intent("com.TalmeMex.goodapp.Audio308041.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Audio308041_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder((Context)this);
		builder.key = "Audio308041/playlist_791214_712673_308041";
		builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
		builder.mode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio308041_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308041_track_files);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308041_track_titles);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308041_track_descriptions);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308041_track_types);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME", "Audio308041_playlist.json");
		// The manager saves the result after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save again.
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The animation ends when PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		this.startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// If the menu item does not exist yet, startProgress stays true and onCreateOptionsMenu
		// starts the animation when it creates the item.
		this.startProgress = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgress = false;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgress = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Live controls appear only when the service is playing this activity's playlist; any
			// other state resets the controls to the idle "no track" look.
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title is used only when no title is shown yet or the placeholder
					// is shown, so text from a NOW_PLAYING_TEXT_CHANGED broadcast is not
					// overwritten.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTitleText());
					}
					final int c = this.audioService.getPosition();
					if (c != -1) {
						this.seekBar.setProgress(c);
						this.setCurrentTimeText(TimeFormatter.format(c));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int i = this.audioService.getDuration();
					if (i != -1) {
						this.setTotalTimeText(TimeFormatter.format(i));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						// Starts the once-per-second progress loop, which keeps running only while
						// the service reports playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
						// The third argument is true only for user drags, so setProgress calls
						// from the progress loop never trigger a seek.
						if (b && Audio308041.this.audioService != null) {
							// Dragging while another playlist plays only moves the shown time; the
							// seek goes to the service only for this playlist.
							if (Audio308041.this.isPlayingCurrentPlaylist()) {
								Audio308041.this.audioService.seekTo(n);
							}
							Audio308041.this.setCurrentTimeText(TimeFormatter.format(n));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// Redraws the rows so no row keeps a playing marker.
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(final boolean b) {
		// Pause is shown only when playing is requested and the service holds this playlist; play
		// is shown in every other case, so exactly one of the two is visible when both exist.
		final boolean b2 = b && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (b2) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (b2) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Stopping the blinker may leave the time hidden mid-cycle, so it is made visible again;
		// nothing happens while the time view has not been looked up yet.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(final Bundle bundle) {
		// The superclass call is made first because it sets the content view that the lookups
		// below depend on.
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio308041_activity_title);
		// The music controls stub is inflated in place; setInflatedId with NO_ID keeps the
		// inflated layout's own id so the controls remain reachable by their ids.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip layout passes when
		// the data changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameIndex(this);
		}
		boolean trackInfoPending;
		// A saved bundle means recreation: dialog state, status text and refresh flags are
		// restored instead of being recomputed.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was in flight, which counts as pending even when
			// the dialog was not showing.
			if (this.trackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		final Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The launch intent's track index is honoured only on a fresh launch, so recreation
			// does not start it again.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Example: a fresh launch from the launcher sets true; a launch from the notification or
		// any recreation sets false.
		this.autoPlayOnStart = bundle == null && !fromNotification;
		// When no load is already running, Playlist.fromBundle decides whether the manager service
		// supplies the playlist (true) or it is built here from the four resource arrays.
		if (!Audio308041_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.fromBundle(this, R.array.Audio308041_track_types, R.array.Audio308041_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A maximum age of 0 is passed while a track info dialog is showing or pending;
				// otherwise the larger limit applies.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio308041/playlist_791214_712673_308041";
				final Playlist.Builder builder2 = builder.withTracks(this, R.array.Audio308041_track_files, R.array.Audio308041_track_titles, R.array.Audio308041_track_descriptions, R.array.Audio308041_track_types);
				builder2.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
				builder2.mode = this.getShuffleMode();
				builder2.repeatMode = this.getRepeatMode();
				builder2.playlistId = this.getClass().getName();
				this.playlist = builder2.build();
				// A playlist built directly is shown at once, and refreshAdapter handles any
				// pending auto-play.
				this.refreshAdapter();
			}
		}
		else {
			// A load is already running: flags are recomputed only on a fresh launch, and the
			// playlist arrives through the broadcast receivers registered in onStart.
			if (bundle == null) {
				this.needRefresh = this.playlistExpandable = Playlist.fromBundle(this, R.array.Audio308041_track_types, R.array.Audio308041_track_files);
			}
			// If the manager is in the middle of expanding, the refresh animation is resumed.
			if (Audio308041_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The rotation at creation is recorded for later comparison.
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read on every start so a changed preference takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The START action binds with auto-create; skipped while a bind is live or already in
		// flight.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			final Intent t = new Intent("com.TalmeMex.goodapp.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
			t.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
			this.bindService(t, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, so a repeated onStart does not
		// register it twice; onStop unregisters it and sets it back to null.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.TalmeMex.goodapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TalmeMex.goodapp.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			final AudioServiceReceiver audioReceiver = new AudioServiceReceiver();
			// A freshly constructed receiver is never null, so this branch always registers it.
			if ((this.audioReceiver = audioReceiver) != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.TalmeMex.goodapp.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			final SetRingtoneReceiver ringtoneReceiver = new SetRingtoneReceiver();
			if ((this.ringtoneReceiver = ringtoneReceiver) != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)ringtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();
			if ((this.playlistReceiver = playlistReceiver) != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)playlistReceiver, intentFilter3);
			}
		}
		// Brings the controls in line with the service as far as it is known at this point; the
		// bind callback refreshes them again once connected.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-built playlist is written back on stop unless a save is already running.
		if (this.playlistExpandable && !Audio308041_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinds whether the bind completed or is still in flight, then clears both flags so the
		// next onStart binds again.
		if (this.serviceBound || this.serviceStarting) {
			this.unbindService(this.playerConnection);
			this.serviceStarting = (this.serviceBound = false);
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up afresh after the next start.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the shuffle radio item matching the stored mode; any mode other than
				// SEQUENTIAL checks the "on" item.
				final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				// OFF and any unmatched mode check the "off" item.
				int id = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
				case ONE_TRACK: {
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					id = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
				}
				final MenuItem item4 = subMenu2.findItem(id);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled and references are dropped before the superclass tears
		// the activity down, so late callbacks find no item or service.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved every time the activity leaves the
		// foreground.
		this.savePlaylistState();
		this.retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built playlists are refreshed on restart: an EXPANDED status expands again,
		// while a SAVED status reloads the saved file within the age limit.
		if (this.playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio308041_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
		// A toolbar color of -1 leaves the controls background unchanged, while the second color
		// is always applied, -1 meaning the colors are derived from the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(final int n, final int n2, final Intent intent) {
		// Request code 50 is the write-settings screen; on a grant the pending request retries
		// through applySoundWithPermission, which moves on to the storage permission step.
		if (n == 50) {
			if (this.canWriteSettings()) {
				// Both pending values must be present, so a result arriving after the request was
				// cancelled does nothing.
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
					this.applySoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		// Codes 1 to 3 are the sound kinds used as request codes by applySoundWithPermission; a
		// grant applies that kind to the stored track index.
		switch (n) {
		case 1: {
			if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(n, array, array2);
			break;
		}
		}
		// Pending state is cleared after every result, including denials and codes passed to the
		// superclass.
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored offset, if any, is not written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		switch (n) {
		// Dialog 2 shows the track info; its OK button and cancel both clear showingTrackInfo so
		// recreation does not reopen it.
		case 2: {
			this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder((Context)this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio308041.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio308041.this.showingTrackInfo = false;
				}
			}).create();
		}
		// Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch, forgets the
		// item and removes the dialog so the next show builds a fresh one.
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog((Context)this);
			progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					if (Audio308041.this.infoTask != null) {
						Audio308041.this.infoTask.cancel(true);
						Audio308041.this.infoTask = null;
						Audio308041.this.trackInfoItem = null;
						Audio308041.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(n);
		}
		}
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// The title falls back to the track_has_no_title string when trackInfoTitle is
				// null or empty.
				final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					CharSequence charSequence;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						charSequence = this.trackInfoTitle;
					}
					else {
						charSequence = this.getString(R.string.track_has_no_title);
					}
					textView.setText(charSequence);
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// 8 is the value of View.GONE, used for the text views of empty sections.
				int n2 = 8;
				// Each section shows its heading, divider and text only when its string is
				// non-empty, and hides all three otherwise.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText((CharSequence)this.trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (viewById != null) {
						viewById.setVisibility(View.GONE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(n2);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(View.VISIBLE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText((CharSequence)this.trackInfoAlbum);
						textView3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (viewById3 != null) {
						viewById3.setVisibility(View.GONE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(n2);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(View.VISIBLE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText((CharSequence)this.trackInfoYear);
						textView4.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (viewById5 != null) {
						viewById5.setVisibility(View.GONE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(n2);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(View.VISIBLE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText((CharSequence)this.trackInfoShoutcast);
						textView5.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (viewById7 != null) {
						viewById7.setVisibility(View.GONE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(n2);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText((CharSequence)this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; otherwise scrollTo could be clamped to an empty view.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio308041.this.trackInfoScrollY);
								}
							});
						}
						// Returns early after restoring the scroll, so the offset is restored only
						// when a description is present.
						return;
					}
				}
				else {
					if (viewById9 != null) {
						viewById9.setVisibility(View.GONE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(n2);
					}
				}
			}
		}
		else if (n == 3) {
			// Showing the progress dialog is what starts the fetch: live streams use
			// LiveMetadataTask, assets use AssetMetadataTask, and all other items use ArtworkTask;
			// results go to listener objects built with this activity and the item.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.source.isLive()) {
					// A live stream whose URI is not new per isNewHtml skips the network fetch and
					// shows the dialog without metadata.
					if (this.isNewHtml(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						final LiveMetadataTask infoTask = new LiveMetadataTask(new Audio308041_LiveMetadataListener(this, trackInfoItem));
						this.infoTask = infoTask;
						infoTask.execute(new String[] { trackInfoItem.uri });
						return;
					}
					this.showTrackInfoDialog(trackInfoItem, TrackMetadata.empty());
					return;
				}
				this.trackInfoItem = trackInfoItem;
				if (trackInfoItem.isAsset()) {
					final AssetMetadataTask infoTask2 = new AssetMetadataTask(new Audio308041_MetadataListener(this, trackInfoItem));
					this.infoTask = infoTask2;
					try {
						String uri = trackInfoItem.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" open the asset "audio/a.mp3"; a
						// null or empty folder leaves the URI unchanged.
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						infoTask2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(uri) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio308041_TrackInfoWithoutMetadata(this, trackInfoItem));
						}
						return;
					}
				}
				final ArtworkTask infoTask3 = new ArtworkTask(new Audio308041_MetadataListener(this, trackInfoItem));
				this.infoTask = infoTask3;
				infoTask3.execute(new String[] { trackInfoItem.uri });
				return;
			}
			// No item to fetch, so a failure runnable is posted to the UI thread.
			if (this.handler != null) {
				this.handler.post(new Audio308041_TrackInfoFailure(this));
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts at the playlist's current index,
			// or at 0 when there is no playlist; unlike playTrackAt it does not reset the service
			// first.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				final Intent t = new Intent(this.audioService.playAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
				int trackIndex;
				if (this.playlist != null) {
					trackIndex = this.playlist.currentIndex();
				}
				else {
					trackIndex = 0;
				}
				t.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
				t.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
				this.startService(t);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.pauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.stopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
			}
		}
		else {
			if (id == R.id.prev) {
				// When the service plays this playlist, the step goes to the service; otherwise
				// only this playlist's cursor moves and the list is redrawn, without starting
				// playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.previousAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.nextAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			// This item only reports with a toast that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			this.savePlaylistState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			// The repeat menu items act only when a playlist exists; otherwise the selection falls
			// through to the superclass.
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.share: {
			String trackText = "";
			// Share text prefers the service's now-playing title whenever the service has a track,
			// with a stream's URI appended, and falls back to the current item of this playlist.
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String nowPlaying = this.audioService.getTitleText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					trackText = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + currentItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.currentIndex() != -1) {
				trackText = this.formatTrackText(this.playlist.currentItem());
			}
			// With nothing to share, the text names the app instead.
			final String shareText = trackText.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : trackText;
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false for the shuffle items, so after the mode changes the selection
			// is also passed to the superclass.
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.stopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its icon or removed from the menu
		// entirely.
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-built playlists; a refresh animation requested
		// earlier starts now that the item exists.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgress) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public final void onItemClick(final int n) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (n < 0) {
			return;
		}
		this.playTrackAt(n);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// buildContextMenu uses the track index as the item id and the action as the group id, so
		// both are recovered here.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 stores the item and shows the progress dialog, whose onPrepareDialog starts the
		// metadata fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem infoItem = this.playlist.itemAt(itemId);
				if (infoItem != null) {
					infoItem.source.isLive();
					this.trackInfoItem = infoItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1: {
			if (this.ringtoneEnabled) {
				// Sound kinds 1 to 3 first need the write-settings grant and then the storage
				// permission; either step may defer the work until a result callback arrives.
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(1, itemId);
				}
				else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(2, itemId);
				}
				else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		}
		case 3: {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(3, itemId);
				}
				else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		}
		case 4: {
			if (this.shareEnabled) {
				// The share intent is built only when both the playlist and the item exist; each
				// failure shows a toast instead.
				Intent t5 = null;
				if (this.playlist != null) {
					final AudioItem shareItem = this.playlist.itemAt(itemId);
					if (shareItem != null) {
						String trackText;
						if ((trackText = this.formatTrackText(shareItem)).length() == 0) {
							trackText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
						}
						t5 = new Intent("android.intent.action.SEND");
						t5.setType("text/plain");
						t5.putExtra("android.intent.extra.TEXT", trackText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (t5 != null) {
					this.startActivity(t5);
				}
			}
			return true;
		}
		case 11: {
			if (this.playlist == null) {
				return true;
			}
			final AudioItem playItem = this.playlist.itemAt(itemId);
			// Group 11 downloads a cacheable, non-live item and plays it when the download
			// finishes; other items are ignored.
			if (playItem == null || !playItem.isCacheable() || playItem.source.isLive()) {
				return true;
			}
			// Each PendingIntent gets its own request code from RequestCodes.next(), so the play
			// intent and the playlist-load intent stay distinct.
			final int requestCode = RequestCodes.next();
			final Playlist playlist = this.playlist;
			final String title = playItem.title;
			final Intent t = new Intent("com.TalmeMex.goodapp.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
			t.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", itemId);
			t.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
			if (playlist != null) {
				t.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_ID", playlist.id);
			}
			t.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX", Audio308041_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				t.putExtra("com.TalmeMex.goodapp.extra.TITLE", title);
			}
			final Intent loadIntent = Audio308041_PlaylistManager.createLoadIntent((Context)this, "Audio308041_playlist.json");
			// The play intent carries a pending load of the saved playlist file, paired with the
			// manager's action prefix.
			t.putExtra("com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, RequestCodes.next(), loadIntent, 0));
			final PendingIntent service = PendingIntent.getService((Context)this, requestCode, t, 0);
			if (service == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			// A bound cache service queues the download directly; otherwise a DOWNLOAD intent with
			// auto-play carries the same play intent.
			if (this.cacheService != null) {
				this.cacheService.enqueueDownload(playItem.uri, false, true, service);
			}
			else {
				final Intent t3 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
				t3.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", playItem.uri);
				t3.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", true);
				t3.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT", service);
				this.startService(t3);
			}
			break;
		}
		case 12: {
			if (this.playlist == null) {
				return true;
			}
			final AudioItem downloadItem = this.playlist.itemAt(itemId);
			// Group 12 downloads without auto-play, under the same cacheability and live checks as
			// group 11.
			if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.source.isLive()) {
				return true;
			}
			if (this.cacheService != null) {
				this.cacheService.download(downloadItem.uri);
				return true;
			}
			final Intent t2 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
			t2.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", downloadItem.uri);
			t2.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false);
			this.startService(t2);
			return true;
		}
		case 13: {
			// Group 13 cancels a download only through a bound cache service; without one nothing
			// happens.
			if (this.playlist == null || this.cacheService == null) {
				return true;
			}
			final AudioItem cancelItem = this.playlist.itemAt(itemId);
			if (cancelItem != null) {
				this.cacheService.cancelDownload(cancelItem.uri);
			}
			return true;
		}
		case 14:
		// Groups 14 and 15 both play the chosen track; like group 11 they reach the shared
		// trailing calls after the switch.
		case 15: {
			this.playTrackAt(itemId);
			break;
		}
		case 16: {
			// Pause (16) and stop (17) act only when the service holds this playlist and the item
			// can play; the service is reset before the action is sent.
			if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.reset(false);
				this.startService(new Intent(this.audioService.pauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
			}
			return true;
		}
		case 17: {
			if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.reset(false);
				this.startService(new Intent(this.audioService.stopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
			}
			return true;
		}
		case 18: {
			if (this.audioService == null || this.playlist == null) {
				return true;
			}
			boolean changed = false;
			// Group 18 rewinds: with this playlist in the service, the service seeks to 0 and the
			// cached position is zeroed; otherwise only the cached position is zeroed, which needs
			// a bound cache service.
			if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.reset(false);
				this.audioService.seekTo(0);
				if (this.cacheService != null) {
					this.cacheService.setItemPosition(this.playlist.urlAt(itemId), 0);
				}
				changed = true;
			}
			else if (this.cacheService != null) {
				this.cacheService.setItemPosition(this.playlist.urlAt(itemId), 0);
				changed = true;
			}
			// The list is redrawn only when a position was actually changed.
			if (changed) {
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return true;
		}
		case 19: {
			if (this.playlist == null) {
				return true;
			}
			// Group 19 deletes the cached copy, directly through a bound service or with a DELETE
			// intent otherwise.
			final AudioItem deleteItem = this.playlist.itemAt(itemId);
			if (deleteItem == null) {
				return true;
			}
			if (this.cacheService != null) {
				this.cacheService.deleteFromCache(deleteItem.uri);
				return true;
			}
			final Intent t4 = new Intent("com.TalmeMex.goodapp.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
			t4.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", deleteItem.uri);
			this.startService(t4);
			return true;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Only cases that break out of the switch reach these calls; every other case returns
		// earlier.
		getEventName();
		this.getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public final void buildContextMenu(final ContextMenu item, final int n) {
		// Entries are added only for a valid index; the track index is used as the item id of each
		// entry.
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem b = this.playlist.itemAt(n);
			// The info entry and the title header need the item itself; without it a generic
			// header is used.
			if (b != null) {
				item.setHeaderTitle(b.title);
				item.add(6, n, 0, R.string.audio_context_menu_track_info);
			}
			else {
				item.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone, matching the refusal in setAsRingtone.
			if (this.ringtoneEnabled && this.isPhoneAvailable()) {
				item.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				item.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				item.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				item.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Brings the download and playback states of the cache in line with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio308041 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object... array) {
			// Runs on a background thread, reading the activity's playlist and calling the cache
			// service for each item; cancellation is checked before each item.
			final Playlist playlist = this.activity.playlist;
			boolean b = false;
			if (playlist != null && this.activity.cacheService != null) {
				final boolean storageReady = NetworkState.isStorageAvailable();
				final boolean connected = NetworkState.isConnected();
				if (this.activity.audioService != null) {
					final boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When another playlist is in the service, AudioItem.empty() is compared
					// instead of the service's current item.
					final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					b = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.itemAt(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.cacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A saved item whose file is missing, or whose storage is
								// unavailable, is marked unsaved.
								if (cacheItem.saved) {
									if (!(storageReady && this.activity.cachedFileExists(cacheItem.filename))) {
										this.activity.cacheService.setItemSaved(uri, false);
										b = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && this.activity.cachedFileExists(cacheItem.filename)) {
										this.activity.cacheService.setItemSaved(uri, true);
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									b = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A queued item resumes downloading only when connected and only
								// if it is cacheable and not live.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										this.activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									b = true;
								}
							}
							// The current item's cache state then follows the service: STREAMING
							// or PLAYING while playing, PAUSED while paused, and unchanged in any
							// other state.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								b = true;
							}
						}
					}
				}
				else {
					// Without a service only the stored files are reconciled; playback states are
					// left as they are.
					final int count = this.activity.playlist.size();
					b = false;
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem item = this.activity.playlist.itemAt(j);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.cacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.saved) {
									if (storageReady && this.activity.cachedFileExists(cacheItem.filename)) {
										continue;
									}
									this.activity.cacheService.setItemSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && this.activity.cachedFileExists(cacheItem.filename)) {
										this.activity.cacheService.setItemSaved(uri, true);
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								b = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.cacheService;
			}
			// The result tells onPostExecute whether any cache entry changed.
			return Boolean.valueOf(b);
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean b = (Boolean)o;
			// Runs on the UI thread and redraws the list only if the task was not cancelled and
			// something changed.
			if (!this.isCancelled() && b && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!Audio308041.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.TalmeMex.goodapp.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.TalmeMex.goodapp.extra.STATE");
				intent.getIntExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
				// The state extra must be an exact PlaybackState name; valueOf throws on null or
				// any other string.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
				case Preparing: {
					// Preparing shows the new title and the pause button and resets the progress
					// to 0 before playback starts.
					if (Audio308041.this.audioService != null) {
						Audio308041.this.setTrackTitle(Audio308041.this.audioService.getTitleText());
					}
					Audio308041.this.updatePlayPauseButtons(true);
					Audio308041.this.stopBlinking();
					if (Audio308041.this.seekBar != null) {
						Audio308041.this.seekBar.setProgress(0);
					}
					Audio308041.this.setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					if (Audio308041.this.seekBar == null) {
						Audio308041.this.seekBar = (SeekBar)Audio308041.this.findViewById(R.id.seekbar);
					}
					if (Audio308041.this.seekBar != null) {
						Audio308041.this.seekBar.setProgress(0);
					}
					Audio308041.this.setCurrentTimeText("0:00");
					Audio308041.this.updatePlayPauseButtons(false);
					Audio308041.this.stopBlinking();
					// Stopped blanks the title unless the no_track placeholder is already shown.
					if (Audio308041.this.statusText != null && !Audio308041.this.statusText.equals(Audio308041.this.getString(R.string.no_track))) {
						Audio308041.this.setTrackTitle("");
					}
					break;
				}
				case Playing: {
					// Playing refreshes all controls, including the max and the progress loop.
					Audio308041.this.updatePlaybackUi();
					Audio308041.this.updatePlayPauseButtons(true);
					Audio308041.this.stopBlinking();
					break;
				}
				case Paused: {
					// Paused shows the play button and starts blinking the elapsed time.
					Audio308041.this.updatePlayPauseButtons(false);
					if (Audio308041.this.blinker != null) {
						Audio308041.this.blinker.start();
					}
					break;
				}
				default:
					break;
				}
				// Any state change redraws the rows so their playing markers follow.
				final RecyclerView.Adapter adapter = Audio308041.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio308041.this.seekBar != null) {
					// The seek position defaults to 0 when the extra is missing.
					final int intExtra2 = intent.getIntExtra("com.TalmeMex.goodapp.extra.SEEK_POSITION", 0);
					Audio308041.this.seekBar.setProgress(intExtra2);
					Audio308041.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
				}
			}
			else if ("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder; while the service is
				// stopped and a real title is shown, the title is blanked instead.
				if (s == null || s.length() == 0) {
					s = Audio308041.this.getString(R.string.no_track);
				}
				else if (Audio308041.this.audioService != null && Audio308041.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio308041.this.statusText != null && !Audio308041.this.statusText.equals(Audio308041.this.getString(R.string.no_track))) {
					s = "";
				}
				Audio308041.this.setTrackTitle(s);
			}
			else if ("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.TalmeMex.goodapp.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title.
				final String stringExtra2 = intent.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");
				if (stringExtra2 != null) {
					Audio308041.this.setTrackTitle(stringExtra2);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced: true when the service has no playlist
				// or holds the previous one, meaning the service may take the new one.
				final boolean b = Audio308041.this.audioService != null && (Audio308041.this.audioService.getPlaylist() == null || Audio308041.this.audioService.getPlaylist().matches(Audio308041.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio308041.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio308041.this.getShuffleMode();
				final Playlist currentPlaylist = Audio308041_PlaylistManager.getCurrentPlaylist();
				// The stored shuffle and repeat modes override those in the loaded playlist before
				// it is synced to the service and shown.
				if (currentPlaylist != null) {
					Audio308041.this.playlist = currentPlaylist;
					Audio308041.this.playlist.repeatMode = repeatMode;
					Audio308041.this.playlist.mode = shuffleMode;
					Audio308041.this.syncServicePlaylist(Audio308041.this.playlist);
					Audio308041.this.refreshAdapter();
					Audio308041.this.updateShuffleIndicator(Audio308041.this.getShuffleMode());
					Audio308041.this.updateRepeatIndicator(Audio308041.this.getRepeatMode());
					// The loaded playlist is written back through the manager; for
					// PLAYLIST_EXPANDED this is skipped because the expand request already asks
					// the manager to save.
					Audio308041.this.savePlaylist();
					if (b) {
						Audio308041.this.audioService.setPlaylist(Audio308041.this.playlist);
						Audio308041.this.audioService.startIndex = 0;
					}
					Audio308041.this.updatePlaybackUi();
					// Blinking resumes if the service is paused on the new playlist.
					if (Audio308041.this.audioService != null && Audio308041.this.isPlayingCurrentPlaylist() && Audio308041.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio308041.this.blinker != null) {
						Audio308041.this.blinker.start();
					}
				}
			}
			else if ("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from the resource arrays.
				Audio308041.this.expandPlaylist();
			}
			else if ("com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean b2 = Audio308041.this.audioService != null && (Audio308041.this.audioService.getPlaylist() == null || Audio308041.this.audioService.getPlaylist().matches(Audio308041.this.playlist));
				final Playlist.RepeatMode repeatMode2 = Audio308041.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = Audio308041.this.getShuffleMode();
				final Playlist currentPlaylist2 = Audio308041_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null) {
					Audio308041.this.playlist = currentPlaylist2;
					Audio308041.this.playlist.repeatMode = repeatMode2;
					Audio308041.this.playlist.mode = shuffleMode2;
					Audio308041.this.syncServicePlaylist(Audio308041.this.playlist);
					Audio308041.this.refreshAdapter();
					Audio308041.this.updateShuffleIndicator(Audio308041.this.getShuffleMode());
					Audio308041.this.updateRepeatIndicator(Audio308041.this.getRepeatMode());
					if (b2) {
						Audio308041.this.audioService.setPlaylist(Audio308041.this.playlist);
						Audio308041.this.audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager offered no playlist.
				Audio308041.this.stopRefreshAnimation();
			}
			else if (!"com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.TalmeMex.goodapp.Audio308041.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// Only an expansion error stops the animation; load and save errors are
					// ignored, and an unknown status name makes valueOf throw.
					switch (PlaylistStatus.valueOf(stringExtra)) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						Audio308041.this.stopRefreshAnimation();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else {
				"com.TalmeMex.goodapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
