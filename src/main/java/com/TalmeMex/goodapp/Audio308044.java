/*
 * Shows a track list with a mini player and drives AudioService with start-service intents, while
 * reading its state through a bound reference. The playlist is either built from string-array
 * resources or, when expandable, loaded, expanded and saved by Audio308044_PlaylistManager, which
 * answers through local broadcasts. onStart binds the service and registers three local receivers,
 * and onStop undoes both, so service updates reach the screen only between those calls. Shuffle
 * and repeat modes live in shared preferences and are copied to both the activity's and the
 * service's playlist. Context actions show track info from background metadata tasks, set system
 * sounds after permission steps, share text and manage cached downloads.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio308044 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private static boolean enabledFlag = true;
	/**
	 * -1 means not looked up yet. onCreate fills it once from AppInfo.getAppNameIndex, and both
	 * share paths use it to fall back to the app name when no track text is available.
	 */
	int appNameId = -1;
	/**
	 * Apart from the restore in onCreate, setTrackTitleText is its only writer, so it matches the
	 * shown title. It is saved across recreation and compared with the no_track string to decide
	 * whether service text may replace the title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set by updateRefreshItem when refresh progress must start before the menu exists;
	 * onCreateOptionsMenu then starts it and stopRefreshAnimation clears it. It is saved, so a
	 * rotation during an expansion keeps the progress request.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is true.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.fromBundle. When true the playlist goes through
	 * Audio308044_PlaylistManager: it is loaded in onCreate and onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once, by
	 * refreshPlaylistView or by the service connection, so a rotation or a return to the screen
	 * does not start track 0 again.
	 */
	private boolean autoPlayOnStart;

	/**
	 * The item whose track info is being fetched. It is set before TRACK_INFO_PROGRESS is shown,
	 * cleared by showTrackInfo or by cancelling the progress dialog, and saved across recreation.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask metadataTask;
	/**
	 * URI compared by isDifferentFromLastHtml; a live item whose URI equals it opens the
	 * track-info dialog without a live metadata query. Saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the TRACK_INFO dialog is open; its OK button or cancelling clears it. The
	 * trackInfo fields below hold the text onPrepareDialog writes into that dialog and are saved
	 * in onSaveInstanceState, so a recreated dialog shows the same content and scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private boolean retainingInstance;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The playlist shown by the adapter. It can be replaced by the service's own object when the
	 * two match (onServiceConnected), or by the manager's playlist when a load or expansion
	 * finishes.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state; -1 means none. It takes priority over autoPlayOnStart and is reset to -1 after
	 * one use.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Written only in onServiceConnected. onServiceDisconnected clears just serviceBound and
	 * leaves this reference set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * One Toast is kept so showToast replaces the text of the message already on screen instead of
	 * creating a new one for each mode change.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Main color from the toolbar swatch; onToolbarSwatchReady also paints the mini-player
	 * background with it.
	 */
	private int toolbarColor;
	/**
	 * accentColor tints the transport buttons, time texts and title, and marks active shuffle or
	 * repeat; secondaryColor tints the inactive indicators. applyThemeColor recomputes both.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Set when bindService is called and cleared in onStop. It keeps onStart from binding a second
	 * time before the first bind reaches onServiceConnected. unbindService runs if either this
	 * flag or serviceBound is set, because a connection passed to bindService can be unbound
	 * before it connects.
	 */
	private boolean serviceBindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Visibility the next titleBlinker tick applies; it is flipped after each tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Made with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the activity; showTrackInfo uses it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private CacheSession cacheSession;
	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set by cacheConnection. Download, delete and position actions call it directly when present
	 * and otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int screenRotation = -1;
	/**
	 * Context-menu group (RINGTONE, NOTIFICATION or ALARM) and track index of a sound request
	 * waiting on a confirmation dialog, the write-settings screen or a permission result. -1 in
	 * both means nothing is pending, and every path that ends a request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Builds share text for one item: the title, then a parenthesis with the non-empty album,
	 * artist and year, then the URI for a stream. An item with no title uses its URI alone, and a
	 * null item gives an empty core. For title "Song", empty album, artist "Band" and year "1999"
	 * the core is "Song (Band, 1999)". The core is finally placed into the listening_to format
	 * string.
	 */
	private String formatNowPlaying(final AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean emptyAlbum = album == null || album.length() == 0;
				boolean emptyArtist = artist == null || artist.length() == 0;
				boolean emptyYear = year == null || year.length() == 0;

				// The parenthesis is added only when at least one of the three parts is present.
				// The branches keep album, artist, year order and put ", " only between parts that
				// exist, so album "A" with year "2001" gives " (A, 2001)".
				if (!emptyAlbum || !emptyArtist || !emptyYear) {
					nowPlaying += " (";

					if (!emptyAlbum) {
						nowPlaying += album;

						if (!emptyArtist) {
							nowPlaying += ", " + artist;
						}

						if (!emptyYear) {
							nowPlaying += ", " + year;
						}
					} else if (!emptyArtist) {
						nowPlaying += artist;

						if (!emptyYear) {
							nowPlaying += ", " + year;
						}
					} else if (!emptyYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// A stream's text ends with its URI after one space. An item with an empty title
				// takes the else branch and gets the URI alone, without any parenthesis.
				if (item.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			} else {
				final String url = item.uri;

				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					final int startIndex = 0;

					audioService.startIndex = startIndex;

					final Intent intent = new Intent(
							audioService.playAction(), null, this,
							audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist
							.currentIndex() : 0;

					intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.pauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.stopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this same playlist.
				// Otherwise they just move the local current index and redraw the list, so the
				// highlighted row changes without starting playback.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
							audioService.previousAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
							audioService.nextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode currentMode = getShuffleMode();

				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode currentMode = getRepeatMode();

				// From ONE_TRACK a press selects ALL_TRACKS and shows repeating_all_songs; from
				// ALL_TRACKS it returns to OFF.
				switch (currentMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public final void buildContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.itemAt(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isCellularCapable()) {
				menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title reported for analytics; getActivityTypeForAnalytics pairs it with the type
		// "Audio".
		return getString(R.string.Audio308044_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		final Resources resources = getResources();
		final String[] stringArray = resources
				.getStringArray(R.array.activity_000_classes);

		return stringArray;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		final boolean reachable = parentResolver.isReachable(this, "material");

		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio308044_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// NO_ID leaves the inflated root with the id from its own layout instead of assigning a
		// new one; a null result hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility later; the other buttons only need the click listener.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameIndex(this);
		}

		boolean restoringTrackInfo;

		// restoringTrackInfo is true when a track-info dialog was open or a fetch was running at
		// save time. In that case the load below passes a maximum age of 0 instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null) {
			// The autoplay extra is read only on a fresh start, so a rotation does not replay the
			// requested track.
			pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A launch from the notification, and any recreation, leave autoPlayOnStart false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable playlist is requested from it and
		// handled later on PLAYLIST_LOADED, while a fixed playlist is built here from the track
		// arrays and shown at once. When a load is already running this instance waits for the
		// same broadcast, recomputing the expandable flag only on a fresh start and showing
		// refresh progress if an expansion is under way.
		if (!Audio308044_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.fromBundle(this,
					R.array.Audio308044_track_types,
					R.array.Audio308044_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the stored
				// playlist file.
				final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;

				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY
						: 0L);
			} else {
				final Playlist.Builder builder = new Playlist.Builder(this);

				// Same key literal as in expandPlaylist, so both paths describe the same playlist.
				builder.key = "Audio308044/playlist_791214_712673_308044";

				final Playlist.Builder loaded = builder.withTracks(this,
						R.array.Audio308044_track_files,
						R.array.Audio308044_track_titles,
						R.array.Audio308044_track_descriptions,
						R.array.Audio308044_track_types);

				loaded.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
				// Modes come from preferences rather than the resources, so the user's last
				// shuffle and repeat choice applies to the newly built list.
				loaded.mode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.fromBundle(this,
								R.array.Audio308044_track_types,
								R.array.Audio308044_track_files);
			}

			if (Audio308044_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to derive the accent from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadBanner(this, layout);
	}

	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		final Object instance = super.onRetainCustomNonConfigurationInstance();

		return instance;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;

		if (id == R.id.share) {
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getTitleText();

				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				final AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				nowPlaying = formatNowPlaying(playlist.currentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}

			final Intent sendIntent = new Intent("android.intent.action.SEND");

			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
			startActivity(sendIntent);
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.refresh) {
			// Scroll position and playback state are stored before the expansion replaces the
			// list, so refreshPlaylistView can scroll back to the same row.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.stopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}

			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		}

		if (handled) {
			return true;
		}

		final boolean onParent = super.onOptionsItemSelected(item);

		if (onParent) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int shuffleID;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleID = R.id.shuffle_mode_off;
				} else {
					shuffleID = R.id.shuffle_mode_on;
				}

				final MenuItem shuffleItem = subMenu.findItem(shuffleID);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();

			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final int repeatID;

				switch (repeatMode) {
				case OFF:
					repeatID = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatID = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatID = R.id.repeat_mode_all;
					break;

				default:
					repeatID = R.id.repeat_mode_off;
					break;
				}

				final MenuItem repeatItem = subMenu.findItem(repeatID);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			final PlaylistStatus status = Audio308044_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;

				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			final Intent intent = new Intent(
					"com.TalmeMex.goodapp.audio.action.START", null, this,
					AudioService.class);

			// PLAYER_TYPE 0 is the same value the play button sends.
			intent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final String[] actions = //
			{//
			"com.TalmeMex.goodapp.broadcast.STATE_CHANGED",
					"com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.TalmeMex.goodapp.broadcast.POSITION_CHANGED",
					"com.TalmeMex.goodapp.broadcast.TRACK_CHANGED",
					"com.TalmeMex.goodapp.broadcast.ERROR" };
			// The first action goes into the constructor and the rest are added in the loop; the
			// same pattern builds all three filters.
			final IntentFilter filter = new IntentFilter(actions[0]);

			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final String[] actions = //
			{//
			"com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET",
					"com.TalmeMex.goodapp.SetRingtoneService.ERROR"
			};
			final IntentFilter filter = new IntentFilter(actions[0]);

			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final String[] actions = //
			{//
			"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.ERROR"
			};
			final IntentFilter filter = new IntentFilter(actions[0]);

			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio308044_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A track-info fetch still running is cancelled, so its result opens no dialog on this
	 * destroyed screen. A recreated screen starts the fetch again.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(final int mainColor,
			final int titleColor) {
		if (mainColor != -1) {
			toolbarColor = mainColor;

			final LinearLayout miniPlayer = (LinearLayout) findViewById(R.id.music_controls);

			if (miniPlayer != null) {
				miniPlayer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * accentColor becomes the given color, or the contrast of the toolbar theme's color when color
	 * is -1; with -1 and no toolbar theme the previous accent stays. secondaryColor is the toolbar
	 * color dimmed toward the accent, or the accent itself without a toolbar theme. The shuffle
	 * and repeat indicators get the secondary color here, and updateShuffleIcon and
	 * updateRepeatIcon switch them to the accent for active modes.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils
						.getThemeColor(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}

		secondaryColor = accentColor;

		final int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(
					ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		final ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the list, updates the icon, stores the
	 * mode name under PLAYLIST_MODE and shows the optional toast. The local list is shuffled
	 * whenever SHUFFLE is chosen. The service's list is shuffled only when there is no local list
	 * or sameTracksAs reports different tracks.
	 */
	private void applyPlaylistMode(final Playlist.ShuffleMode mode,
			final String toastText) {
		if (playlist != null) {
			playlist.mode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.mode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean differentTracks = (playlist != null) ? !serviceList
						.sameTracksAs(playlist) : true;

				if (differentTracks) {
					serviceList.shuffle();
				}
			}
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIcon(mode);

		final SharedPreferences pref = getAppPreferences();
		final SharedPreferences.Editor editor = (pref != null) ? pref.edit()
				: null;

		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			// commit writes the preference before returning.
			editor.commit();
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local playlist, updates the icon,
	 * stores the name under REPEAT_MODE and shows the optional toast. A null toast text, as the
	 * options menu passes, shows nothing.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode mode,
			final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences pref = getAppPreferences();
		final SharedPreferences.Editor editor = (pref != null) ? pref.edit()
				: null;

		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * A playlist built with the fixed key, the stored modes and the class-name id, but without
	 * withTracks, is published as the manager's current playlist. The EXPAND intent then passes
	 * the four track array ids and the JSON file name and asks for a save afterwards. The finished
	 * list comes back on PLAYLIST_EXPANDED, and updateRefreshItem shows progress until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308044.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio308044_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);

		builder.key = "Audio308044/playlist_791214_712673_308044";
		builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
		builder.mode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio308044_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID",//
				R.array.Audio308044_track_files);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID",//
				R.array.Audio308044_track_titles);
		intent.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",//
				R.array.Audio308044_track_descriptions);
		intent.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",//
				R.array.Audio308044_track_types);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",//
				"Audio308044_playlist.json");
		intent.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Reads PLAYLIST_MODE from the app preferences with SEQUENTIAL as default. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode constant. The fallbacks
	 * to the playlist, the service and SEQUENTIAL apply only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences pref = getAppPreferences();
		final Playlist.ShuffleMode ret = (pref != null) ? Playlist.ShuffleMode
				.valueOf(pref.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (ret == null) {
			if (playlist != null) {
				return playlist.mode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			return Playlist.ShuffleMode.SEQUENTIAL;
		}

		return ret;
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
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
	 * Asks the manager to load the JSON playlist file, passing the maximum age in milliseconds.
	 * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an expansion on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308044.PlaylistManager.action.LOAD",//
				null, this, Audio308044_PlaylistManager.class);

		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				"Audio308044_playlist.json");
		intent.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch fields at once, then on the handler's thread removes the progress dialog,
	 * fills the track-info fields and shows TRACK_INFO. Artist, album and year are reset to empty,
	 * so onPrepareDialog hides those three sections; the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS);

					// A null result, or the object returned by TrackMetadata.empty(), gives only
					// the item title and no stream section. Otherwise a non-empty song title is
					// added after a blank line, so item "Radio" and song "Tune" give "Radio", an
					// empty line, then "Tune". The stream section lists online or offline status,
					// listener counts and bitrate on separate lines.
					if (result != null && result != TrackMetadata.empty()) {
						final String lineSeparator = System
								.getProperty("line.separator");

						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title
								+ lineSeparator
								+ lineSeparator
								+ result.getSongTitle() : item.title;
						trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The adapter is created on the first call and afterwards only given the new playlist, so the
	 * RecyclerView keeps one adapter. The "listIndex" stored by savePlaybackState restores the
	 * scroll position, 0 when none is stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio308044));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

		if (pref != null) {
			final int index = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs both a playlist and a bound service. A pending track from the intent
		// takes priority over track 0. Playback starts only while the service is stopped, or is
		// paused on a different playlist, so a track the service is already playing is not
		// restarted.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				final boolean isSame = playlist.matches(audioService
						.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSame)) {
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			} else if (!autoPlayOnStart) {
				return;
			} else {
				final boolean isSame = playlist.matches(audioService
						.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Installs a freshly loaded or expanded playlist in the service. If the service's list
	 * matches the new one, the service's position is carried over: first by its row, then by
	 * looking up its current item, then by that item's URL. If the service's list is a different
	 * playlist, the method returns and the service keeps its own.
	 */
	private void mergeIntoAudioService(final Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			final Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.refreshState();

				// When the service's list isEqualTo the activity's playlist field, no position is
				// copied and only the playback state below is transferred.
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.matches(playlist)) {
						return;
					}

					// carry over the playback position
					int row = serviceList.currentIndex();

					// The service's own row is kept only when it is not -1 and its item equals the
					// service's current item. Otherwise the current item is searched in the new
					// list, then by its URI. If the service reports row 4 but now plays a
					// different item found at row 7 of the new list, row 7 is used. A row that is
					// still -1 or out of range leaves the new list's index unchanged.
					if (row == -1
							|| !AudioItem.areSame(serviceList.itemAt(row),
									audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService
								.getCurrentItem();

						if (currentItem != null) {
							row = playlist.indexOf(currentItem);

							if (row == -1) {
								row = playlist.indexOf(currentItem.uri);
							}
						} else {
							row = -1;
						}
					}

					if (playlist.isValidIndex(row)) {
						playlist.setCurrentIndex(row);
					}
				}

				playlist.playbackState = audioService.getState();
			}

			// Reached when the service had no list, an equal list or a matching one; it takes the
			// new list and startIndex goes back to 0.
			audioService.setPlaylist(playlist);

			final int startIndex = 0;

			audioService.startIndex = startIndex;
		}
	}

	/**
	 * This named preference file holds the shuffle and repeat modes; the scroll and playback
	 * position use getPreferences instead, which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.TalmeMex.goodapp.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Same pattern as getShuffleMode, with REPEAT_MODE and default OFF; an unknown stored name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences pref = getAppPreferences();
		final Playlist.RepeatMode modeRet = (pref != null) ? Playlist.RepeatMode
				.valueOf(pref.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;

		if (modeRet == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			return Playlist.RepeatMode.OFF;
		}

		return modeRet;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();

		if (index != -1) {
			final int group = item.getGroupId();

			switch (group) {
			// Only records the item and shows the progress dialog; onPrepareDialog for
			// TRACK_INFO_PROGRESS starts the fetch itself.
			case MENU_TRACK_INFO: {
				final AudioItem audioItem = (playlist != null) ? playlist
						.itemAt(index) : null;

				if (audioItem != null) {
					audioItem.source.isLive();
					gettingTrackInfo = audioItem;
					showDialog(TRACK_INFO_PROGRESS);
				}

				break;
			}

			case RINGTONE:
				if (ringtoneMenuEnabled) {
					// From Android M on, the app must first be allowed to modify system settings;
					// without it the request goes through the settings screen and resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						setAsSoundWithPermission(RINGTONE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE, index);
					}
				}

				break;

			case NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION, index);
					}
				}

				break;

			case ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(ALARM, index);
					} else {
						requestWriteSettingsPermission(ALARM, index);
					}
				}

				break;

			case SHARE:
				// Shares one row's formatted text; a missing playlist or item gives an error toast
				// instead.
				if (shareMenuEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(index);

						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}

							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT",
									nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;

			case DOWNLOAD_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(index);

					// Queues a download that starts playback when done. The play intent for
					// AudioService carries the track index, player type, playlist id, manager
					// prefix, title and a PendingIntent that loads the playlist file. It is
					// wrapped in a PendingIntent that goes to the cache service, directly when
					// bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent. If no
					// PendingIntent comes back, a toast is shown and nothing is queued.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.source.isLive()) {
						// Both PendingIntents get a fresh request code from RequestCodes.
						// PendingIntents with equal intents and an equal request code are reused
						// by the platform, so two downloads could otherwise share one play action
						// with the first track's extras.
						final int playIntentID = RequestCodes.next();
						final Playlist localPlaylist = playlist;
						final String title = audioItem.title;
						final Intent intent = new Intent(
								"com.TalmeMex.goodapp.audio.action.PLAY",
								null, this, AudioService.class);

						intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", index);
						intent.putExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);

						if (localPlaylist != null) {
							intent.putExtra(
									"com.TalmeMex.goodapp.extra.PLAYLIST_ID",
									localPlaylist.id);
						}

						intent.putExtra(
								"com.TalmeMex.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio308044_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.TalmeMex.goodapp.extra.TITLE",
									title);
						}

						final Intent loadIntent = Audio308044_PlaylistManager
								.createLoadIntent(this,
										"Audio308044_playlist.json");

						intent.putExtra(
								"com.TalmeMex.goodapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));

						final PendingIntent playIntent = PendingIntent
								.getService(this, playIntentID, intent, 0);

						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										audioItem.uri, false, true, playIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra(
										"com.TalmeMex.goodapp.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.TalmeMex.goodapp.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;

			case DOWNLOAD:
				// Plain download without autoplay, through the bound cache service or a DOWNLOAD
				// intent; live or uncacheable items are skipped.
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(index);

					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							final Intent intent = new Intent(
									"com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.TalmeMex.goodapp.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.TalmeMex.goodapp.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}

				break;

			case DOWNLOAD_CANCEL:
				// Cancelling needs the bound cache service; there is no intent path.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.itemAt(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			// Both groups start the chosen track.
			case PLAY:
			case SET_CURRENT:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case PAUSE:
				// Pause and stop act only when the service holds this playlist and the row can
				// play. startIndex goes to 0 and reset(false) runs before the action intent is
				// sent.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.canPlay(index)) {
					final int startIndex = 0;

					audioService.startIndex = startIndex;

					final boolean autoPlay = false;

					audioService.reset(autoPlay);

					final Intent intent = new Intent(
							audioService.pauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;

			case STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.canPlay(index)) {
					final int startIndex = 0;

					audioService.startIndex = startIndex;

					final boolean autoPlay = false;

					audioService.reset(autoPlay);

					final Intent intent = new Intent(
							audioService.stopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;

			// Resets a track's saved position to 0. When the service holds this playlist and the
			// row can play, the service is reset and seeked to 0 and the cache position cleared
			// too; otherwise only the cache position is cleared, which needs the bound cache
			// service. The list is redrawn only if something changed.
			case MARK_AS_NEW: {
				boolean isChanged = false;

				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.canPlay(index)) {
						final int startIndex = 0;

						audioService.startIndex = startIndex;

						final boolean autoPlay = false;

						audioService.reset(autoPlay);

						final int offset = 0;

						audioService.seekTo(offset);

						if (audioCacheService != null) {
							audioCacheService.setItemPosition(
									playlist.urlAt(index), offset);
						}

						isChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(
								playlist.urlAt(index), 0);
						isChanged = true;
					}

					if (isChanged) {
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Removes the cached file through the bound cache service or a DELETE intent.
			case DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(index);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							final Intent intent = new Intent(
									"com.TalmeMex.goodapp.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.TalmeMex.goodapp.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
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
	 * The view is looked up on first use and then kept.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a TYPE_ constant to its display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three TYPE_ constants.
	 */
	private String getSoundTypeName(final int type) {
		final String name;

		switch (type) {
		case TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Checks run in order: external storage must be mounted, the playlist must exist, the index
	 * must name an item, the item must not be live, and a ringtone needs a phone radio. Each
	 * failure shows a toast, and if none fails SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtoneService(final int index, final int type) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final AudioItem audioItem;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.itemAt(index);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// onWiFi is true when isCellularCapable reports no phone radio; only
						// TYPE_RINGTONE is refused then, while notification and alarm sounds go
						// through.
						final boolean onWiFi = !isCellularCapable();

						if (onWiFi && type == TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this,
									SetRingtoneService.class);

							intent.putExtra(
									"com.TalmeMex.goodapp.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.TalmeMex.goodapp.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The local index is set first, so the list highlights the row even when nothing can play.
	 * Playback needs an adapter item and a service reference: the service takes this playlist,
	 * startIndex 0 and reset(false), then the play intent with TRACK_INDEX. If the connection is
	 * not bound the same intent is also used to bind; otherwise the mini player is refreshed.
	 * trackTitleView is dropped so the next title update looks it up again.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		final AudioItem item = (adapter != null) ? adapter
				.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			final int startIndex = 0;

			audioService.startIndex = startIndex;

			final boolean autoPlay = false;

			audioService.reset(autoPlay);

			final Intent intent = new Intent(audioService.playAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.TalmeMex.goodapp.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is recorded before the view is touched, so it is kept even when the title view is
	 * missing.
	 */
	private void setTrackTitleText(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.TalmeMex.goodapp.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.TalmeMex.goodapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, merge it
	 * into the service and redraw. LOADED also saves the list and restarts the blink when this
	 * playlist is paused; EXPANDED stops the refresh progress. NOT_LOADED starts an expansion, and
	 * an ERROR with status ERROR_EXPANDING stops the progress. PLAYLIST_SAVED changes nothing
	 * here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: true when a service is present and either
				// has no playlist or holds one matching the current one. A service playing some
				// other playlist is not handed the new list.
				final boolean updateService = !(audioService == null || audioService
						.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));
				// Stored modes overwrite whatever modes the loaded list carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getShuffleMode();
				final Playlist loaded = Audio308044_PlaylistManager
						.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;
					mergeIntoAudioService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adopted list is written back to the file right away.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}

				return;
			}

			if ("com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean updateService = !(audioService == null || audioService
						.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getShuffleMode();
				final Playlist expanded = Audio308044_PlaylistManager
						.getCurrentPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;
					mergeIntoAudioService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			// Of the remaining actions only ERROR enters here. Its STATUS extra must name a
			// PlaylistStatus constant, since valueOf throws for any other name; statuses other
			// than ERROR_EXPANDING are ignored.
			if (!"com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.TalmeMex.goodapp.Audio308044.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				final String status = intent
						.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS");

				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	/**
	 * Updates the mini player from playback broadcasts, but only while the service holds this
	 * playlist; broadcasts about another playlist's playback are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.TalmeMex.goodapp.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.TalmeMex.goodapp.extra.STATE");

				intent.getIntExtra("com.TalmeMex.goodapp.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant: valueOf throws
				// IllegalArgumentException for another name and NullPointerException for null.
				final AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);

				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getTitleText());
					}

					// During preparation the pause button shows, the blink stops and the position
					// reads 0:00.
					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// seekBar may have been dropped by onStop, so it is looked up again before the
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();

					// Unless the title already shows the no_track placeholder, it is blanked when
					// playback stops.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				case Playing:
					// refreshPlaybackUi posts progressRunnable while playing, which restarts the
					// one-second position updates.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					// While paused the current-time text blinks.
					if (titleBlinker != null) {
						titleBlinker.start();
					}

					break;

				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalmeMex.goodapp.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Skipped while seekBar is null, as it is after onStop.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.TalmeMex.goodapp.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.TalmeMex.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String text = intent
						.getStringExtra("com.TalmeMex.goodapp.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. While the service is stopped,
				// non-empty text becomes "" unless the title shows the placeholder: a stopped
				// service sending "Song" while the title reads "Song" leaves the title blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitleText(text);
			} else if ("com.TalmeMex.goodapp.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.TalmeMex.goodapp.broadcast.ERROR".equals(action)) {
				final String message = intent
						.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Remembers the request and asks for confirmation. OK opens the system screen for letting this
	 * package modify settings, whose result comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS; any other button, or cancelling the dialog, clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							final DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE://
						{
							final Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							// The "package:" URI selects this app's entry on that settings screen.
							final Uri uri = Uri
									.parse("package:com.TalmeMex.goodapp");

							intent.setData(uri);
							startActivityForResult(intent,
									REQUEST_CODE_WRITE_SETTINGS);
						}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * The runtime check for modifying system settings exists from Android M on; earlier versions
	 * have no such switch, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Writes to this activity's private preferences the first completely visible row (0 when none
	 * is) and, with a playlist, its playback state name and current index. refreshPlaylistView
	 * reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = (pref != null) ? pref
					.edit() : null;

			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);

				if (playlist != null) {
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.currentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as capable; otherwise any phone type other than
	 * PHONE_TYPE_NONE means a phone radio is present.
	 */
	private boolean isCellularCapable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null)
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Storage-permission step of a sound request. Without the permission it requests it, first
	 * showing a rationale dialog when the platform asks for one; the menu group doubles as the
	 * request code so onRequestPermissionsResult can map it back. With the permission granted it
	 * starts SetRingtoneService at once and clears the pending request; ALARM on track 2 becomes
	 * startSetRingtoneService(2, TYPE_ALARM).
	 */
	private void setAsSoundWithPermission(final int requestCode, final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								switch (i) {
								case DialogInterface.BUTTON_POSITIVE://
								{
									final String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

									// The stored pendingRequestCode is used because the dialog
									// outlives this call; it equals requestCode unless another
									// request replaced it meanwhile.
									ActivityCompat.requestPermissions(
											Audio308044.this, permissions,
											pendingRequestCode);
								}

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				final String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

				ActivityCompat.requestPermissions(this, permissions,
						requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE:
				startSetRingtoneService(arg, TYPE_RINGTONE);
				break;

			case NOTIFICATION:
				startSetRingtoneService(arg, TYPE_NOTIFICATION);
				break;

			case ALARM:
				startSetRingtoneService(arg, TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingRequestArg, TYPE_RINGTONE);
			}

			break;

		case NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingRequestArg, TYPE_NOTIFICATION);
			}

			break;

		case ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingRequestArg, TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent resultData) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setAsSoundWithPermission(pendingRequestCode,
							pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Does nothing until currentTimeView has been looked up; after stopping it forces the view
	 * visible, since a tick may have left it invisible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the secondary color; SHUFFLE keeps the current
	 * drawable and switches to the accent color, marking the mode as active.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			final int color;

			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat drawable in the secondary color; ONE_TRACK shows the repeat-one
	 * drawable and ALL_TRACKS the repeat drawable, both in the accent color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			final int color;

			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this,
						R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case TRACK_INFO_PROGRESS: {
			dialog = new ProgressDialog(this);

			final String message = getString(R.string.getting_track_info);

			((ProgressDialog) dialog).setMessage(message);
			((ProgressDialog) dialog).setIndeterminate(true);

			final DialogInterface.OnCancelListener listener = //
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								gettingTrackInfo = null;
								removeDialog(TRACK_INFO_PROGRESS);
							}
						}
					};

			((ProgressDialog) dialog).setOnCancelListener(listener);
			break;
		}

		case TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			final DialogInterface.OnClickListener onClick = //
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog,
						final int which) {
					showingTrackInfo = false;
				}
			};
			final DialogInterface.OnCancelListener onCancel = //
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			dialog = new android.support.v7.app.AlertDialog.Builder(this)//
					.setTitle(R.string.track_info_dialog_title)//
					.setView(trackInfoView)//
					.setPositiveButton(android.R.string.ok, onClick)//
					.setOnCancelListener(onCancel)//
					.create();
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflated body of the TRACK_INFO dialog; null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Ids for showDialog, removeDialog and the switches in onCreateDialog and onPrepareDialog.
	 */
	static final int TRACK_INFO_PROGRESS = 3;
	static final int TRACK_INFO = 2;

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					final String trackTitle = (trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);

					textView.setText(trackTitle);
				}

				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutCastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutCastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutCastLine != null) {
						shoutCastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.GONE);
					}

					if (shoutCastLine != null) {
						shoutCastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the restored offset is applied after the new text has been
							// measured and laid out.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			break;

		case TRACK_INFO_PROGRESS: {
			final AudioItem audioItem = gettingTrackInfo;

			if (audioItem != null) {
				// Live items go to LiveMetadataTask unless their URI equals lastBadHtml, in which
				// case the dialog opens at once without metadata. Assets are read through a file
				// descriptor, and any other item goes to ArtworkTask with its URI. Each branch
				// stores its task in metadataTask so cancelling or onDestroy can stop it.
				if (audioItem.source.isLive()) {
					// a stream whose metadata failed last time is not queried again
					if (isDifferentFromLastHtml(audioItem.uri)) {
						final LiveMetadataTask task = new LiveMetadataTask(new Audio308044_LiveMetadataListener(this, audioItem));

						metadataTask = task;
						task.execute(audioItem.uri);
						return;
					}

					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}


				if (audioItem.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(
							new Audio308044_MetadataListener(this, audioItem));

					metadataTask = task;

					try {
						final String url = audioItem.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder, "/", then the item URI: folder
						// "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or empty folder
						// uses the URI alone.
						final String path = folder != null
								&& !"".equals(folder) ? folder + "/" + url
								: url;

						task.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(path) });
						return;
					} catch (final IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and
						// Audio308044_TrackInfoWithoutMetadata is posted to show the dialog from
						// the item alone.
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfo = null;

						if (handler != null) {
							handler.post(new Audio308044_TrackInfoWithoutMetadata(this, audioItem));
						}

						return;
					}
				}

				final ArtworkTask task = new ArtworkTask(new Audio308044_MetadataListener(this, audioItem));

				metadataTask = task;
				task.execute(audioItem.uri);
				return;
			}

			// With no item to fetch, Audio308044_TrackInfoFailure is posted instead.
			if (handler != null) {
				handler.post(new Audio308044_TrackInfoFailure(this));
			}

			break;
		}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml: null gives false, "a" against a
	 * stored "b" gives true, and so does any non-null URL while lastBadHtml is null.
	 */
	private boolean isDifferentFromLastHtml(final String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only when both references exist and the activity's playlist matches the service's.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.matches(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * Needs the bound cache service and a non-empty name; the name is resolved through the cache
	 * service's getPath and checked on disk.
	 */
	private boolean cachedFileExists(final String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view or, before the menu
	 * exists, sets startProgressWhenReady so onCreateOptionsMenu does it.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Polls the service once a second while it plays, reposting itself on the seek bar. A position
	 * of -1 shows 0:00. The loop ends when the service stops playing or when seekBar or
	 * audioService is null.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int seekPos = audioService.getPosition();

				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Collapses the refresh item's action view and drops any progress still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The activity's playlist is published to the manager before SAVE is sent; the intent itself
	 * carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.TalmeMex.goodapp.Audio308044.PlaylistManager.action.SAVE",//
				null, this, Audio308044_PlaylistManager.class);

		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				"Audio308044_playlist.json");
		Audio308044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-finds seekBar, which onStop drops. With no service, or a service on another playlist, the
	 * bar is disabled and the player shows 0:00 and no_track. Otherwise the bar's maximum is the
	 * duration, position and times come from the service (-1 shows 0:00), progressRunnable starts
	 * while playing, and user drags are sent to the service while it holds this playlist.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				final int duration = audioService.getDuration();

				seekBar.setMax(duration);

				// The service's title is applied only when no title view is cached, no status is
				// known or the status is the placeholder, so text set by a broadcast, such as an
				// error message, is kept.
				if ((trackTitleView == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getTitleText());
				}

				final int seekPos = audioService.getPosition();

				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					final int startPos = 0;

					seekBar.setProgress(startPos);
					setCurrentTimeText("0:00");
				}

				final int totalDuration = audioService.getDuration();

				if (totalDuration != -1) {
					setTotalTimeText(TimeFormatter.format(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				final int startPos = 0;

				seekBar.setProgress(startPos);
			}

			final SeekBar.OnSeekBarChangeListener listener = //
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};

			seekBar.setOnSeekBarChangeListener(listener);
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause shows only when playing is true and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean isPlayingTrack = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One click listener serves OK and Cancel and tells them apart by its which argument;
	 * cancelling the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
				.create().show();
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
				final IBinder componentService) {
			// serviceRef gives the AudioService instance. The UI is redrawn before the playlist
			// sync below, and again by playTrack if the sync starts playback.
			final ServiceBinder binder = (ServiceBinder) componentService;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update UI
			refreshPlaybackUi();

			// A paused service on this playlist starts the current-time blink as soon as the
			// screen connects.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				final AudioService.PlaybackState playbackState = audioService
						.getState();

				if (playbackState == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Sync the playlist with the one held by the service
			if (playlist != null && audioService != null) {
				// The service's list decides. If it is missing or empty, it receives ours. If it
				// matches ours, we adopt the service's object so both share one current index. If
				// it is a different playlist, both sides are left unchanged.
				final Playlist listFromService = audioService.getPlaylist();

				if ((listFromService == null)
						|| (listFromService.size() == 0)) {
					// Copy our playlist to the service
					audioService.setPlaylist(playlist);

					final int startIndex = 0;

					audioService.startIndex = startIndex;

					final boolean autoPlay = false;

					audioService.reset(autoPlay);
				} else {
					if (playlist.matches(listFromService)) {
						playlist = listFromService;

						final int startIndex = 0;

						audioService.startIndex = startIndex;

						final boolean autoPlay = false;

						audioService.reset(autoPlay);

						final AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(listFromService);
						}
					}
				}

				// A pending track from the launching intent wins over the plain autoplay of track
				// 0. Each is used at most once, and both flags are cleared so a later reconnect
				// does not start playback again. Playback starts only while the service is stopped,
				// or paused on a different playlist.
				final boolean isIdle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0) {
					if (isIdle) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						if (isIdle) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, its current file is set to "audio_cache.dat" and this
	 * screen's "Audio308044_cache.dat" records are merged in.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
				final IBinder componentService) {
			final ServiceBinder binder = (ServiceBinder) componentService;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio308044_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// request codes for the write-storage permission and context menu groups
	final static int RINGTONE = 1;

	final static int NOTIFICATION = 2;

	final static int ALARM = 3;

	final static int SHARE = 4;

	final static int MENU_TRACK_INFO = 6;

	final static int DOWNLOAD_PLAY = 11;

	final static int DOWNLOAD = 12;

	final static int DOWNLOAD_CANCEL = 13;

	final static int PLAY = 14;

	final static int SET_CURRENT = 15;

	final static int PAUSE = 16;

	final static int STOP = 17;

	final static int MARK_AS_NEW = 18;

	final static int DELETE = 19;

	// sound types passed to SetRingtoneService
	final static int TYPE_RINGTONE = 1;

	final static int TYPE_NOTIFICATION = 2;

	/**
	 * The TYPE_ values are a separate numbering from the menu groups; setAsSoundWithPermission and
	 * onRequestPermissionsResult translate RINGTONE, NOTIFICATION and ALARM into them.
	 */
	final static int TYPE_ALARM = 4;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Returns "audio_event": "Audio" lowercased, then "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible; ticks before the view is
	 * looked up do nothing. It is started while paused and stopped by stopTitleBlink.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				final int visibility;

				if (titleBlinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reconciles the cache service's records with files on disk and with the playback state, off
	 * the main thread. activity must be assigned before execute, since doInBackground reads the
	 * playlist and both services through it. The result tells whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio308044 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;

			// Work needs a playlist and the bound cache service. Storage availability decides
			// whether saved files count, and connectivity decides whether queued downloads start.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean allowCache = NetworkState.isStorageAvailable();
				final boolean allowDownload = NetworkState.isConnected();

				if (activity.audioService != null) {
					// currentItem is the service's item when it holds this playlist; otherwise it
					// is AudioItem.empty(), and isCurrentItem comes from comparing against that.
					final boolean isSamePlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = isSamePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();

					// isCancelled is checked between tracks, so the cancel in onStop stops the
					// loop after the current track.
					for (int t = 0; t < trackCount && !isCancelled(); t++) {
						final AudioItem audioItem = activity.playlist.itemAt(t);

						if (audioItem != null) {
							final String url = audioItem.uri;
							final boolean isCurrentItem = audioItem
									.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService
										.getItem(url);

								// A saved record whose file is gone, or whose storage is
								// unavailable, is marked unsaved. A DOWNLOADED record not yet
								// marked saved becomes saved when its file exists and otherwise
								// drops back to NONE.
								if (cacheItem.saved) {
									if (!(allowCache && activity
											.cachedFileExists(cacheItem.filename))) {
										activity.audioCacheService
												.setItemSaved(url, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache
											&& activity
													.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService
												.setItemSaved(url, true);
									} else {
										activity.audioCacheService
												.setItemStatus(url,
														CacheItem.CacheState.NONE);
									}

									dataChanged = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// With a connection, QUEUED items that are cacheable and not live
								// start downloading. Records left PLAYING or STREAMING for any
								// item other than the service's current one on this playlist
								// become STOPPED.
								if (allowDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.source.isLive()) {
										activity.audioCacheService
												.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(
											url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left
							// alone.
							if (isSamePlaylist && isCurrentItem) {
								final CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(url,
										state);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run, with the same saved and
					// DOWNLOADED rules as above.
					final int trackCount = activity.playlist.size();

					for (int t = 0; t < trackCount && !isCancelled(); t++) {
						final AudioItem audioItem = activity.playlist.itemAt(t);

						if (audioItem != null) {
							final String url = audioItem.uri;

							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService
										.getItem(url);

								if (cacheItem.saved) {
									if (allowCache
											&& activity
													.cachedFileExists(cacheItem.filename)) {
										continue;
									}

									activity.audioCacheService.setItemSaved(
											url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowCache
											&& activity
													.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService
												.setItemSaved(url, true);
									} else {
										activity.audioCacheService
												.setItemStatus(url,
														CacheItem.CacheState.NONE);
									}
								}

								dataChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService localCacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;

			// Redraws only when the task was not cancelled and a record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
