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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local service for bookkeeping downloads and maintaining audio cache maps.
 * The audio cache map for each file is stored in a private file named by the
 * cache filename.
 */
public class AudioCacheService extends Service implements CacheSession {


    /** Registered cache maps, by filename */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a cache map for a specified file name in the service, or removes the
     * registration if the cache map is null.
     * @param filename The file name that the cache map relates to.
     * @param cacheMap The cache map to register.
     */
    public static void registerMap(final String filename, final AudioCacheMap cacheMap) {
        // Empty or null filenames are never registered. A ConcurrentHashMap rejects null keys and
        // values, so a null map removes the entry instead of storing it.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Looks up the cache map registered for the specified cache file.
     * @param filename The filename to retrieve the cache map of.
     * @return The requested cache map.
     */
    public static AudioCacheMap lookupMap(final String filename) {
        // Returns null before anything has been registered and for any unregistered filename.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Listener that processes deletion results.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap;

    /**
     * Initialize the local cache map
     */
    {
        // Done at construction so cacheMap is non-null before onCreate. onCreate replaces it if it
        // is null or AudioCacheMap.EMPTY.
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    /** Filename of the currently selected cache */
    private String currentFilename = "";

    /** Filename of a cache waiting to be loaded after the current save */
    private String pendingFilename = "";

    private StatusCallback listener;

    /**
     * Listener that processes item state changes
     */
    private StatusCallback itemListener = new StatusCallback() {
        @Override
        public final void onStatusChange(final String url, final CacheItem.CacheState state) {

            // Any item state change marks the cache as changed, which is what hasChanged and
            // saveIfChanged test.
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out by enum constant name. A receiver has to parse it back with
            // CacheState.valueOf.
            intent.putExtra("com.TalmeMex.goodapp.extra.STATUS", state.name());
            intent.putExtra("com.TalmeMex.goodapp.extra.FILE", url);
            broadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChange(url, state);
        }
    };
    
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true requests onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // Start the service if not started.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        // Save the cache, optionally only if it has changed.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
            // An empty or missing filename falls back to the current file. If both are empty,
            // startSaver returns without saving.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.TalmeMex.goodapp.extra.ONLY_IF_CHANGED", false);
            if ( ! onlyIfChanged || hasChanged()) saveCacheFile(filename);
            return Service.START_NOT_STICKY;
        }

        // Load the cache, if it exists, and merge it with the cache currently in memory.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
            return Service.START_NOT_STICKY;
        }

        // Nothing is done for this action.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        // Download a specified file.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(
                    intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.TalmeMex.goodapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT"));
            return Service.START_NOT_STICKY;
        }

        // Delete the specified file in the cache.
        if (action.equals("com.TalmeMex.goodapp.AudioCache.action.DELETE")) {
            // Falls through to the common return below.
            deleteFromCache(intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        NetworkState.init(this);

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel id "audio_cache" must match
        // the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure that the cacheMap is set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);

        // Set the listener for status changes in the cache item map.
        cacheMap.statusCallback = itemListener;

        // Each receiver is registered once per service instance. onDestroy unregisters it and sets
        // it back to null, so a recreated service registers it again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalmeMex.goodapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.TalmeMex.goodapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.TalmeMex.goodapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.TalmeMex.goodapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.TalmeMex.goodapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        // savingFilename and loadingFilename start as null. Resetting them to "" whenever a
        // receiver is registered gives a defined "nothing in progress" value for the equals checks
        // in the receivers, startSaver and startLoader.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered at this point, so the SAVED broadcast for this save
        // is not handled by this instance.
        saveIfChanged();

        // Free up the cache map from memory.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /** The broadcaster */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    
    /**
     * Processes downloader broadcasts, updating the cache map and forwarding some of
     * them as audio cache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioFile = intent.getStringExtra("com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME");
            // Downloader broadcasts are handled only for the current cache file, or for URIs the
            // current map already holds. Anything else is ignored, apart from the DOWNLOADED
            // forwarding to the updater.
            boolean isCurrentFile = (audioFile != null && audioFile.equals(currentFilename));

            if ("com.TalmeMex.goodapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrentFile || cacheMap.hasItem(uri))) {
                    final String path = intent.getStringExtra("com.TalmeMex.goodapp.extra.TO_PATH");

                    cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPending(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.TalmeMex.goodapp.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);

                }
            }

            if ("com.TalmeMex.goodapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.TalmeMex.goodapp.extra.TO_PATH");

                        // The item is marked saved before the status change, so the status
                        // listener and its broadcast already see it as saved.
                        cacheMap.setItemSaved(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // Process autoplay intent
                        final boolean autoplay = intent.getBooleanExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is dropped from pendingDownloads below, otherwise a
                        // download started by enqueueDownload would never count as pending here.
                        final boolean wasPending = isCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(uri, path);

                        // The counter is clamped at zero, so a result that was never counted
                        // cannot push it negative. When the last counted download ends, the cache
                        // is saved and the foreground notification is removed.
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // Downloads for another cache file are recorded by the updater.
                    if ( ! isCurrentFile) {
                        final String path = intent.getStringExtra("com.TalmeMex.goodapp.extra.TO_PATH");
                        if (audioFile != null && ! audioFile.isEmpty()
                                && uri != null && ! uri.isEmpty()
                                && path != null && ! path.isEmpty()) {
                            Intent updateIntent = new Intent("com.TalmeMex.goodapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first, including
                            // the autoplay ones. The three puts after it then set the updater's
                            // own keys.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME", audioFile);
                            updateIntent.putExtra("com.TalmeMex.goodapp.extra.KEY", uri);
                            updateIntent.putExtra("com.TalmeMex.goodapp.extra.PATH", path);
                            android.support.v4.content.ContextCompat.
                                    startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.TalmeMex.goodapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrentFile || cacheMap.hasItem(uri))) {

                    final long progress = intent.getLongExtra("com.TalmeMex.goodapp.extra.PROGRESS_BYTES", 0);
                    final long total    = intent.getLongExtra("com.TalmeMex.goodapp.extra.TOTAL_BYTES", 0);
                    final String to = intent.getStringExtra("com.TalmeMex.goodapp.extra.TO_PATH");
                    // Keeps only the last path component for the notification text, e.g.
                    // "/data/cache/a.mp3" becomes "a.mp3". Backslashes are tried only when the
                    // path has no forward slash.
                    String filePart = "";
                    if (to != null) {
                        filePart = to;
                        int index = filePart.lastIndexOf('/');
                        if (index < 0)
                            index = filePart.lastIndexOf('\\');
                        if (index >= 0)
                            filePart = filePart.substring(index + 1);
                    }

                    final Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in enqueueDownload, so this updates the
                    // foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.TalmeMex.goodapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrentFile || cacheMap.hasItem(uri))) {

                    cacheMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);

                    final boolean wasPending = isCurrentFile || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (wasPending && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.TalmeMex.goodapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.TalmeMex.goodapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(uri))) {

                    cacheMap.setItemStatus(uri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in the FILE extra. Otherwise the
                    // generic error is sent with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.TalmeMex.goodapp.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }

                    final boolean wasPending = isCurrentFile || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (wasPending && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Receives the file downloader broadcasts */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Processes saving related broadcasts, and forwards some of them as audio cache
     * broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                // Results for anything other than the file being saved are ignored. Each outcome
                // clears savingFilename and then starts a load that was waiting for this save.
                if (file != null && file.equals(savingFilename)) {

                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file);
                    broadcaster.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            }
            else if ("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {

                    sendCancelled(file);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.TalmeMex.goodapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {

                    sendError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /** A receiver for handling broadcasts of audio cache saver tasks */
    private AudioCacheSaverReceiver saverReceiver;

    /** Filename of the audio cache file that is currently being saved. */
    private String savingFilename;
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.TalmeMex.goodapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.TalmeMex.goodapp.extra.PATH");

                    // Process autoplay intent
                    final boolean autoplay = intent.getBooleanExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Autoplay above fires whether or not this service counted the download. Only
                    // a URI that is still pending releases a slot in activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.TalmeMex.goodapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.TalmeMex.goodapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.TalmeMex.goodapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** A receiver for handling broadcasts of audio cache updater tasks */
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (file != null && file.length() > 0) {

                    // Merge the loaded cache into the current one and delete its file
                    if (intent.getBooleanExtra("com.TalmeMex.goodapp.extra.MERGE_AND_DELETE", false)) {

                        boolean ok = false;
                        if (file != null && file.length() > 0 && ! file.equals(currentFilename)) {

                            AudioCacheMap newCache = lookupMap(file);
                            if (newCache != null) {

                                if (newCache != null) {

                                    // Bind the cache map's events to this instance
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusCallback = itemListener;

                                    if (newCache != cacheMap && cacheMap != null)
                                        newCache.addMissingItems(cacheMap);

                                    cacheMap = newCache;

                                    // Register the merged map under the current filename
                                    registerMap(currentFilename, cacheMap);
                                }

                                // Delete the cache file
                                final File cacheFile = getFileStreamPath(file);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onDeleteComplete(boolean success) {
                                            // Nothing to do once the file is deleted.
                                        }
                                    });
                                    fd.execute(path);
                                }

                                markNotFound(AudioCacheService.this, file);

                                // Take it out of the map
                                if (file != null && file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);

                                ok = true;
                            }
                        }
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(file);
                        }
                        // A merge result never falls through to the plain-load handling below,
                        // whether or not the merge happened.
                        return;
                    }

                    // A load that finishes after the current file has changed is ignored.
                    // selectCache finds the map registered for the file and fills in items it
                    // lacks from the map in use.
                    if ( file.equals(currentFilename)) {
                        selectCache(file, true);

                        if (file.equals(pendingFilename))
                            pendingFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(file);

                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    sendCancelled(file);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.TalmeMex.goodapp.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge file is marked so that loadAndMerge skips it from now on. A
                    // missing file for a plain load is reported only when it is the load in
                    // progress.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.TalmeMex.goodapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.TalmeMex.goodapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.TalmeMex.goodapp.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /** A receiver for handling broadcasts of audio cache loader tasks */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** The filename of the audio cache being loaded. */
    private String loadingFilename;


    /**
     * If the cache has changed since last save, and if a filename for cache has been defined,
     * then saves the cache map.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The preference key "notfound_" plus the filename must match the one read in loadAndMerge.
     */
    private static void markNotFound(final Context context, final String file) {
        if (file == null || file.length() <= 0) return;
        final SharedPreferences preferences = context
                .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("notfound_" + file, true);
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Save the current cache map, asynchronously, if the filename is specified and
     * the file specified by it is not in the process of being saved.
     * @param file_name The filename of the cache
     * @param cacheMap The cache map to save
     */
    private void startSaver(final String file_name, final AudioCacheMap cacheMap) {
        if (file_name == null || file_name.length() <= 0
                || cacheMap == null) return;
        if (!file_name.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(file_name, cacheMap);
            intent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file_name);
            savingFilename = file_name;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the local audio cache saver with the specified cache file name.
     * @param file_name The file name to be saved
     */
    private void saveCacheFile(final String file_name) {
        startSaver(file_name, cacheMap);
    }

    /**
     * Starts the local audio cache loader with the specified cache file name.
     * @param file_name The file name to load into the cache.
     */
    final void startLoader(final String file_name) {
        // A load for the file already being loaded is not started again.
        if (file_name == null || file_name.length() <= 0
                || file_name.equals(loadingFilename)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file_name);
        loadingFilename = file_name;
        startService(intent);

        // Whatever the current file is, it stops being pending after loading it starts.
        if (file_name.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Loads the specified cache file to be merged into the current cache, after which
     * the file is deleted.
     * @param file_name The name of the cache file to load
     */
    public final void loadAndMerge(final String file_name) {
        // Files marked not found and the current file are skipped. The loader is told to merge the
        // file into the current map and delete it, and its result arrives at
        // AudioCacheLoaderReceiver.
        if (file_name.length() <= 0) return;
        boolean markedNotFound = false;
        if (file_name.length() > 0) {
            final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                markedNotFound = preferences.getBoolean("notfound_" + file_name, false);
        }
        if ( ! markedNotFound && ! file_name.equals(currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file_name);
            intent.putExtra("com.TalmeMex.goodapp.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Selects the registered cache map for the file, or creates one and starts loading it.
     * @param file_name The name of the cache file
     * @param copyFromCurrent If true then items missing from the selected map are copied from the current one
     */

    private void selectCache(final String file_name, boolean copyFromCurrent) {

        // Without a registered map, an empty map becomes current and is registered before loading
        // starts, and nothing is copied from the previous map. currentFilename is set only at the
        // end, and still before any LOADED broadcast can be handled.
        AudioCacheMap newCache = lookupMap(file_name);

        if (newCache == null) {
            newCache = new AudioCacheMap(deleteCallback);
            newCache.statusCallback = itemListener;
            registerMap(file_name, newCache);
            cacheMap = newCache;
            startLoader(file_name);

        } else {

            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = itemListener;

            // Copy key-values from the old map into the new map.
            if (copyFromCurrent && cacheMap != null && newCache != cacheMap)
                newCache.addMissingItems(cacheMap);
            cacheMap = newCache;
        }
        currentFilename = file_name;
    }

    /**
     * Sets the filename of the cache to use, saving the previous cache if there was one.
     * The cache is loaded, asynchronously, to the service, if it isn't already there.
     * @param file_name The filename of the cache to load
     */
    public final void setCurrentFile(final String file_name) {
        // When no file has been current yet, the items in memory are carried into the new file's
        // map. Otherwise the old map is registered and saved under its own name before switching,
        // and nothing is copied across. An empty name does nothing.
        if (file_name.length() > 0) {
            if (cacheMap != null) {
                if (file_name.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(file_name, true);
                    return;
                }
                registerMap(currentFilename, cacheMap);
                saveCacheFile(currentFilename);
            }

            selectCache(file_name, false);
        }
    }

    /**
     * Returns true if there is anything new that needs to be saved based on the contents
     * of the cache.
     */
    private boolean hasChanged() {
        // Both times are wall-clock milliseconds. For example, a change at 1000 and a save at 900
        // gives true, and nothing changed since a save at 1200 gives false. lastSaveTime only
        // moves when a SAVED broadcast for the file being saved arrives, so a cancelled or failed
        // save leaves the cache counted as changed and a later save retries it.
        return lastChangeTime > lastSaveTime;
    }

    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Null whenever no download is pending. Every removal sets it back to null once it is empty.
     */
    private Set<String> pendingDownloads;

    private void addPending(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(final String uri) {
        return (pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Queues the download of the URI to the cache, unless it is already pending or,
     * when not overwriting, already in the cache.
     */
    public final boolean enqueueDownload(final String uri,
                                         final boolean overwrite,
                                         final boolean autoplay,
                                         final PendingIntent autoplayIntent) {

        // Don't put up multiple notifications when the queue is already cranking on one.
        if (isPending(uri)) return true;

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // The overwrite flag only decides whether an existing cached file short-circuits the
            // request. The downloader itself is always sent OVERWRITE false.
            if ( ! overwrite && cacheMap.isCached(uri)) {

                final String path = cacheMap.getPath(uri);

                if (new File(path).exists()) {

                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.TalmeMex.goodapp.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                    return true;
                }
            }

            // Without a network, or with no map or an empty URI, nothing is queued and false is
            // returned.
            if (NetworkState.isAvailable()) {

                cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);

                // Ensure that the needed directory structure has been created.
                final File cacheDir = new File(cacheMap.getPath());
                cacheDir.mkdirs();
                // The file name is assigned before getPath(uri) is read below, so the downloader
                // receives the path that includes it.
                final String fileName = cacheMap.createFileName(uri);
                cacheMap.setItemFileName(uri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI",    uri);
                intent.putExtra("com.TalmeMex.goodapp.extra.TO_PATH",     cacheMap.getPath(uri));
                intent.putExtra("com.TalmeMex.goodapp.extra.ACCEPT_HEADER",  "audio/*");
                intent.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file so its broadcasts can be routed
                // back by FileDownloaderReceiver, even if the current file has changed by then.
                intent.putExtra("com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.TalmeMex.goodapp.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.TalmeMex.goodapp.extra.OVERWRITE", false);

                // HTML replies, such as error or login pages, are not accepted as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.TalmeMex.goodapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Enqueues a download request without overwriting and without autoplay.
     * @param uri The URI to download to the cache.
     * @return True if the download was enqueued or the file is already in the cache, otherwise false
     */
    public final boolean download(final String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The first argument goes in the FILE extra and the translated text in ERROR_MESSAGE.
     * deleteCallback passes the item key as the first argument.
     */
    final void sendErrorMessage(final String key, final String translatedMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.ERROR_MESSAGE", translatedMessage);
        intent.putExtra("com.TalmeMex.goodapp.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", uri);
        intent.putExtra("com.TalmeMex.goodapp.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", uri);
        intent.putExtra("com.TalmeMex.goodapp.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void sendLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    final void sendCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.TalmeMex.goodapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalmeMex.goodapp.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Delete the cached file of the provided URI.
     * @param uri The URI, as a key, to the file to delete.
     * @return True if the item was in the cache, otherwise false.
     */
    public final boolean deleteFromCache(final String uri) {
        // Returns false without a map, for an empty URI, or for an item that is not cached. The
        // file is local, so no network is needed. The asynchronous delete reports its result
        // through the DELETED or ERROR broadcast.
        if (cacheMap != null
                && uri != null && uri.length() > 0) {

            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public final void onDeleteComplete(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemSaved(uri, false);
                                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                    sendDeleted(uri, path);
                                } else {
                                    sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fd.execute(path);
                        return true;
                    }

                    // The file is already gone, so the item is only marked as not saved.
                    cacheMap.setItemSaved(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                }

                // File doesn't exist (anymore), never needed to be deleted.
                return true;
            }
        }
        return false;
    }

    /**
     * Terminates a download that is queued or in progress.
     * @param uri The URI to cancel the download of.
     */
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState itemState = cacheMap.getItemStatus(uri);
            // Only queued or running downloads are cancelled. The outcome comes back as a
            // CANCELLED broadcast to FileDownloaderReceiver.
            if (itemState == CacheItem.CacheState.QUEUED
                || itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.TalmeMex.goodapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.TalmeMex.goodapp.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.TalmeMex.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final void setItemPosition(final String uri, int position) {
        if (cacheMap != null)
            cacheMap.setItemPosition(uri, position);
    }

    /**
     * Sets the current status of an cache map item.
     * @param uri The download URI of the file
     * @param state The file's current state information
     */
    public final void setItemStatus(final String uri, final CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setItemStatus(uri, state);
    }

    public final void setItemSaved(final String uri, boolean isSaved) {
        if (cacheMap != null)
            cacheMap.setItemSaved(uri, isSaved);
    }

    /**
     * Returns the cache item for the specified URI.
     * @param uri The download URI of the cache item
     */
    public final CacheItem getItem(String uri) {
        // With no map, an empty item is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Returns true if a map item exists for the specified URI.
     * @param uri The download URI of the file, the key to the map item.
     * @return True if a map item exists, otherwise false
     */
    public final boolean hasItem(String uri) {
        return (cacheMap != null) && cacheMap.hasItem(uri);
    }

    /**
     * Returns true if the item in the cache map, indicated by the specified uri, has its
     * file in the cache.
     * @param uri   The download URI of the item to check if is it in the cache.
     * @return True if the cache map has the key and the key points to a file in the cache.
     */
    public final boolean isCached(final String uri) { return (cacheMap != null) && cacheMap.isCached(uri); }

    /**
     * Returns file path for the specified url.
     * @param uri The uri to find the file path of.
     * @return The file path for the uri, or the string "" if there is no cache map.
     */
    public final String getPath(String uri) {
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }
}
