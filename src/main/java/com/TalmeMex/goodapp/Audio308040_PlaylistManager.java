/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. A LOAD reads the file header, rejects it when it is older than the
 * allowed age, and otherwise reads the playlist into the shared current playlist. An EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources and can then save
 * it. Each step records a status in shared preferences so that static helpers can query progress
 * without a service instance. A CANCEL intent marks the running loader or expander as cancelled
 * from onStartCommand, and the worker checks those marks after its step finishes.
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

public class Audio308040_PlaylistManager extends IntentService {
	/**
	 * Static, so the last loaded or expanded playlist outlives any single service instance and is
	 * what EXPAND and SAVE operate on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by the worker once its load has finished and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio308040_PlaylistManager() {
		super("Audio308040_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist; a LOAD intent
	 * without this extra gets a 24-hour limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(
				"com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.LOAD",
				null, context, Audio308040_PlaylistManager.class);
		load.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
				filename);
		load.putExtra(
				"com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return load;
	}

	/**
	 * Returns null when the header read is cancelled or fails, when the file is stale, or when
	 * reading throws; the status field records why, except in the header case, where it stays as
	 * the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = (this.loader = new Playlist.PlaylistLoader());
		if (loader != null) {
			try {
				long modifiedDate;
				long now = System.currentTimeMillis();
				// The header alone supplies the timestamp, so a stale file is rejected without
				// reading its tracks.
				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				modifiedDate = loader.timestamp;
				long age = now - modifiedDate;
				// Example: with a 24-hour limit of 86,400,000 ms, a file written 25 hours ago has
				// an age of 90,000,000 ms and is STALE; a timestamp in the future gives a negative
				// age and is STALE too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status persisted by setStatus, so callers need only a context; it returns UNKNOWN
	 * until the first status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.TalmeMex.goodapp.Audio308040.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name.
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.TalmeMex.goodapp.Audio308040.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or a write that throws IOException all end in
	 * ERROR_SAVING with an error broadcast; only a successful write returns early with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent
						.setAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent
						.putExtra(
								"com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This must come before broadcastError, which copies the current status into the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.TalmeMex.goodapp.Audio308040.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the failure status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalmeMex.goodapp.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a pending or running save is not marked
		// cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && loader != null) {
			boolean loaderCancellable = (loader.isPending() || loader.isRunning());
			if (loaderCancellable) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			boolean expanderCancellable = (expander.isPending() || expander.isRunning());
			if (expanderCancellable) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the IntentService worker thread; any action other than LOAD,
	 * EXPAND or SAVE falls through with no effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before any work so that isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent
						.getLongExtra(
								"com.TalmeMex.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
								1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancellation takes precedence even over a successful load: the playlist is
				// dropped and CANCELLED_LOADING is broadcast.
				boolean loaderCancelled = (loader != null && loader.isCancelled());
				boolean expanderCancelled = (this.expander != null && this.expander
						.isCancelled());
				if (cancelled || loaderCancelled || expanderCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						loadedIntent
								.putExtra(
										"com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
										filename);
						loadedIntent
								.putExtra(
										"com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoadedIntent
							.putExtra(
									"com.TalmeMex.goodapp.PlaylistManager.extra.STATUS",
									status.name());
					notLoadedIntent
							.putExtra(
									"com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			} else {
				if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.EXPAND"
						.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// Expansion starts from the current playlist; with none loaded the job fails
					// with ERROR_EXPANDING and no id.
					Playlist toBeExpanded = currentPlaylist;
					if (toBeExpanded != null) {
						String playlistId = toBeExpanded.id;
						String filename = intent
								.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
						// A null filename passes the empty-string test, so the flag alone decides,
						// and a later save with that null name ends in ERROR_SAVING.
						boolean save = (!"".equals(filename) && intent
								.getBooleanExtra(
										"com.TalmeMex.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false));
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, toBeExpanded.id);
							return;
						} else if (toBeExpanded != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										toBeExpanded.id,
										toBeExpanded.title);
								if (expander != null) {
									// Each missing resource id defaults to 0 and is passed to
									// getStringArray as it is.
									int filesResId = intent
											.getIntExtra(
													"com.TalmeMex.goodapp.PlaylistManager.extra.FILES_RES_ID",
													0);
									int titlesResId = intent
											.getIntExtra(
													"com.TalmeMex.goodapp.PlaylistManager.extra.TITLES_RES_ID",
													0);
									int descriptionsResId = intent
											.getIntExtra(
													"com.TalmeMex.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
													0);
									int trackTypesResId = intent
											.getIntExtra(
													"com.TalmeMex.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
													0);
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The new playlist keeps the source's id and title from the
									// constructor, and these lines copy its other metadata across.
									expander.description = toBeExpanded.description;
									expander.created = toBeExpanded.created;
									expander.author = toBeExpanded.author;
									expander.artworkUrl = toBeExpanded.artworkUrl;
									Playlist.PlaylistExpander expansion = expander.addTracks(files,
											titles, descriptions, trackTypes);
									playlist = expansion.build();
								}
							}
						}
						// A CANCEL that arrives while tracks are being added is caught here and
						// discards the built result.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.TalmeMex.goodapp.Audio308040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent
										.putExtra(
												"com.TalmeMex.goodapp.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving happens only after the EXPANDED status and broadcast, so a
							// save failure does not undo the expansion.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
				}
				if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.SAVE"
						.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					String filename = intent
							.getStringExtra("com.TalmeMex.goodapp.PlaylistManager.extra.FILENAME");
					// Saves whatever playlist is current at the moment the job runs, not at the
					// moment the intent was sent.
					savePlaylist(currentPlaylist, filename);
					return;
				} else if ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.CANCEL"
						.equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that is
	 * already running instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			boolean cancel = ("com.TalmeMex.goodapp.Audio308040.PlaylistManager.action.CANCEL"
					.equals(action));
			if (cancel) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to the superclass and queued afterwards, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
