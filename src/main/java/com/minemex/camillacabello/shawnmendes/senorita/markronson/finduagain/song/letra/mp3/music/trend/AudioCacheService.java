/*
 * Runs an Android service that keeps one current audio cache map, tied to a cache file name, plus
 * a static registry of maps by file name. Clients drive it through start intents handled in
 * onStartCommand, or through the binder returned by onBind, which gives direct access to methods
 * such as select, prefetch, enqueue, cancel and delete. Loading, saving and downloading are handed
 * to the AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader services. Their
 * results come back as local broadcasts to four inner receivers, which update the map and resend
 * each outcome under this class's own BROADCAST_ actions. The shared fields savingName and
 * loadingName suppress duplicate requests, pendingDownloads and activeDownloads decide how long
 * the download notification stays in the foreground, and the change and save timestamps decide
 * whether a save is still needed.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache map, loads and saves it through
 * {@link AudioCacheLoader} and {@link AudioCacheSaver}, downloads files through
 * {@link FileDownloader} and reports changes as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Process-local broadcast manager that both receives results from the helper services and
     * sends this service's own broadcasts. It is assigned in onCreate, so none of the broadcast
     * helpers may run before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Sets up the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four result receivers. Each receiver is created only while its
     * field is null, so a second pass through this code cannot register the same receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Earlier versions post the download
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
            );
            // With low importance and no badge, lights or vibration, the frequent progress updates
            // come without sound. Secret visibility keeps the notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser normally supplies the map. A null map or the shared EMPTY instance
        // is replaced by a fresh map of capacity 1024 carrying the delete listener, so later calls
        // never write into the shared empty instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(cacheCapacity(), deleteListener);
        }
        // The initialiser does not attach statusListener. Attaching it here means every state
        // change in the map marks the cache as changed and is rebroadcast as STATUS_CHANGE.
        currentMap.statusListener = statusListener;
        // Subscribes to the five FileDownloader result actions. The default category is added to
        // the filter because an intent only matches a filter that contains every category the
        // intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Subscribes to the three AudioCacheSaver outcomes. Setting savingName to the empty string
        // means startSave will accept any non-empty name.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingName = "";
            }
        }
        // Subscribes to the four AudioCacheLoader outcomes. Clearing loadingName lets startLoad
        // accept the first real name it is given.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        // Subscribes to the AudioCacheUpdater outcomes, which report downloads recorded for a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Teardown order matters here. The receivers go first, so no result can arrive during
     * shutdown. The last save starts while currentMap is still set, and only after that are the
     * listeners detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingName is cleared before saveIfChanged runs below. Otherwise a save of the
            // current name that is still in flight would make startSave skip the final save.
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes the map only if it changed after the last completed save started. The result of
        // this save is no longer received, because the saver receiver is already unregistered.
        saveIfChanged();
        // The map can stay reachable through the static caches registry after this service is
        // gone. Detaching both listeners stops it from calling back into the destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removeListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Bound clients get a ServiceBinder constructed with this instance, and through it they call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. START only makes sure the service is running, and SET_ITEM
     * performs nothing. Both SAVE_CACHE and LOAD_CACHE fall back to currentName when the filename
     * extra is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a SAVE_CACHE intent without a filename while currentName is "a" saves
                // "a". If currentName is also empty, the file name stays null or empty and
                // startSave ignores the request.
                if ((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0) {
                    fileName = currentName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the
                // start of the last completed save.
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0) {
                    fileName = currentName;
                }
                startLoad(fileName);
            }
            else if (action.equals(ACTION_SET_ITEM)) {
            }
            else if (action.equals(ACTION_DOWNLOAD)) {
                // Missing boolean extras default to false, and the autoplay PendingIntent may be
                // null. enqueue handles all of these cases.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                enqueue(
                        fromUri,
                        overwrite,
                        autoplay,
                        autoplayIntent
                );
            }
            else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                delete(fromUri);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, so no
        // command is redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Actions this service sends to its clients over the local broadcast manager.
     */
    public static final String BROADCAST_ERROR = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.DOWNLOAD";

    /**
     * Extra keys shared by start intents, by the helper services' requests and results, and by
     * this service's broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FILENAME";
    public static final String EXTRA_FILE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FILE";
    public static final String EXTRA_STATUS = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.STATUS";
    public static final String EXTRA_MERGE_AND_DELETE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.KEY";
    public static final String EXTRA_PATH = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PATH";
    public static final String EXTRA_TIMESTAMP = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TOTAL_BYTES";

    /**
     * The same id names the channel created in onCreate and the channel used by the notification
     * builder, so the two must stay equal.
     */
    public static final String CHANNEL_ID = "audio_cache";

    // Broadcasts
    final void broadcastCancelled(String fileName) {
        // Each broadcast helper builds an intent with one BROADCAST_ action and the default
        // category, adds its extras, and sends it only inside the app process through
        // LocalBroadcastManager.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant puts an empty string in the file extra and adds no message, so a receiver
     * reading EXTRA_ERROR_MESSAGE gets null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String fileName, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver can turn it back into a CacheState
        // with valueOf.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An optional extra listener, told about each status change after the broadcast has gone out,
     * whenever it is set.
     */
    private CacheLoader.Listener externalListener;

    /**
     * Attached to whichever map is current. Every status change moves lastChangeMillis forward,
     * which is what later makes hasChanged true and lets a conditional save go ahead.
     */
    private CacheLoader.Listener statusListener = new CacheLoader.Listener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            markChanged();
            broadcastStatusChanged(uri, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * The cache file name that currentMap belongs to. The empty string means no name has been
     * selected, and then saveIfChanged does nothing.
     */
    private String currentName = "";
    private String pendingLoadName = "";
    /**
     * The name whose save is in flight. startSave refuses that same name until any saver result
     * for it clears the field back to the empty string.
     */
    private String savingName;
    /**
     * The name whose plain load is in flight. startLoad ignores a repeat request for it. The
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingName;
    /**
     * URIs of downloads this service is waiting on. The set is created when first needed and
     * dropped back to null once it empties, which is why isQueued checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts foreground requests made by enqueue that have no result yet. finishDownload never
     * lets it go below zero.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so it outlives any single service instance. It maps a cache file name to its map, is
     * created on first putCache as a ConcurrentHashMap, and getCachedFile searches all of its
     * entries.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * lastChangeMillis is set by markChanged, and lastSaveMillis is set by markSaved. hasChanged
     * compares the two.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    private long saveStartMillis;
    /**
     * Passed to every map this service creates, and set as removeListener on maps it adopts. A
     * successful removal broadcasts DELETED, and a failed one broadcasts ERROR with a localized
     * message that contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private AudioCacheMap currentMap = new AudioCacheMap(cacheCapacity(), deleteListener);

    private void markChanged() {
        lastChangeMillis = System.currentTimeMillis();
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save start
     * counts as already saved.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Saves under currentName. While no name is selected, startSave rejects the empty name and
     * nothing is written.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentName, currentMap);
        }
    }

    /**
     * Records loadingName before starting AudioCacheLoader, so a second request for the same name
     * is dropped until the result arrives at AudioCacheLoaderReceiver. Null, empty and
     * already-loading names are ignored.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Copies the save's start time rather than the current time, so a change made while the save
     * runs stays newer. Example: a save starts at t=100, a change happens at t=150, and SAVED
     * arrives at t=200. lastSaveMillis becomes 100, and 150 > 100 keeps hasChanged true.
     */
    private void markSaved() {
        lastSaveMillis = saveStartMillis;
    }

    /*
    Write the current cache map to a file using the AudioCacheSaver service.
     */
    private void saveCache(String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * Registers the map under currentName even when startSave then skips the save because the same
     * name is already being saved. This keeps the outgoing map reachable through getCache and
     * getCachedFile.
     */
    private void saveCurrent() {
        putCache(currentName, currentMap);
        saveCache(currentName);
    }

    /**
     * Built on first use and then reused. Because the builder is ongoing and set to alert only
     * once, each later build replaces the same notification quietly. Text and progress set by one
     * caller stay on the builder until someone overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Only a download handed to FileDownloader makes a foreground request. Each request adds
        // one to activeDownloads, and that download's result takes one away in finishDownload.
        // The notification is removed only at zero. For example, two downloads count to 2. The
        // first finish leaves 1 and keeps the notification, and the second reaches 0, then saves
        // and stops the foreground state.
        activeDownloads++;
        // The progress notification in FileDownloaderReceiver uses the same id, so each progress
        // update replaces this foreground notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * At zero, any pending changes are saved and the foreground notification is removed. The clamp
     * keeps an extra result, one not matched by a foreground request, from leaving a negative
     * count behind.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'.
     * Examples: "/music/a/song.mp3" gives "song.mp3", "dir\y.mp3" gives "y.mp3", "song" stays
     * "song", and null gives "".
     */
    private static String fileNameOf(String str) {
        if (str == null) {
            return "";
        }
        int idx = str.lastIndexOf('/');
        if (idx < 0) {
            idx = str.lastIndexOf('\\');
        }
        if (idx >= 0) {
            str = str.substring(idx + 1);
        }
        return str;
    }

    /**
     * A fixed capacity given to every map this service creates.
     */
    static int cacheCapacity() {
        return 1024;
    }

    /*
    Receives the broadcasts of the AudioCacheSaver service for the cache file being saved
    and starts a pending load once saving has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only results whose file name equals savingName are acted on. Results for any other name
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingName)) {
                    // Only SAVED moves lastSaveMillis forward. After CANCELLED or ERROR,
                    // hasChanged stays true, so the next saveIfChanged tries the save again.
                    markSaved();
                    broadcastSaved(fileName);
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastCancelled(fileName);
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /*
    Receives the broadcasts of the AudioCacheLoader service. A loaded file either becomes
    the current cache or, when merging was requested, is merged into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A LOADED result carrying MERGE_AND_DELETE comes from prefetch and is merged into the
         * current map. A plain load is adopted only if its name is still currentName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // The flag is read back from the loader's result, where prefetch set it in its
                    // request.
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                        if (fileName.equals(currentName)) {
                            // Calls setCurrent with merge set. If a map is registered under the
                            // name, its merge is called with the old current map before it becomes
                            // current. If no map is registered, a fresh one is created and another
                            // load is started.
                            setCurrent(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // A load counts as a change, so the next conditional save writes the
                            // adopted map back to its file.
                            markChanged();
                            broadcastLoaded(fileName);
                            loadingName = "";
                        }
                        else if (fileName.equals(loadingName)) {
                            // The user selected another name before this load finished, so the
                            // result is discarded and only the in-flight guard is cleared.
                            loadingName = "";
                        }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingName)) {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a prefetch, the name is recorded in SharedPreferences so that prefetch never
                // asks for it again. For a plain load of the name currently loading, a generic
                // error goes out instead.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Prefetch errors produce no broadcast and are not recorded, so a later prefetch
                // of the same name is still attempted.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /*
    Receives the broadcasts of the AudioCacheUpdater service, which records downloads
    made for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles a download that was recorded for another cache file. Autoplay fires first. Then
         * the download counter is released, but only when this service was tracking the key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    // A PendingIntent cancelled by its creator throws CanceledException. That only
                    // skips the autoplay and does not abort the result handling.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a tracked key was counted by
                    // startForegroundNotification, so only a tracked key calls finishDownload.
                    if (isQueued(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates send no broadcast of their own. They only release a
                // download this service was tracking.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Dropping the empty set means the next addPending creates a new one.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /*
    Receives the broadcasts of the FileDownloader service, updates the cache entries
    and the download notification and passes downloads for other cache files on to
    the AudioCacheUpdater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * current is true when the result belongs to currentName. Results for other cache files
         * still update currentMap when that map already holds an entry for the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean current = fileName != null && fileName.equals(currentName);
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // enqueue already added this URI. Because pendingDownloads is a set, adding it
                // again here keeps a single entry.
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.hasItem(fromUri))) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The flag is set to true and the state to DOWNLOADED on the current map
                        // before the broadcast goes out.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // pending is worked out before removePending, because once the URI is
                        // removed isQueued would return false. A download for the current file
                        // always counts, since enqueue counted it. A download for another file
                        // counts only if it was tracked.
                        boolean pending = current || isQueued(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (pending) {
                            finishDownload();
                        }
                    }
                    // A download for another cache file goes to AudioCacheUpdater together with
                    // the downloader's extras, so that file's own map records it. This happens
                    // whether or not the current map also held the URI.
                    if (!current) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        startUpdater(fileName, fromUri, path, intent);
                    }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.hasItem(fromUri))) {
                    // The byte counts are narrowed to int for setProgress, so sizes up to
                    // Integer.MAX_VALUE come through unchanged. Missing extras default to 0.
                    long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    String name = "";
                    if (path != null) {
                        name = fileNameOf(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.hasItem(fromUri))) {
                    // The state becomes CANCELLED, and the counter is released only for a download
                    // that was counted.
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean pending = current || isQueued(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.hasItem(fromUri))) {
                    // When the downloader supplies a message, it is forwarded together with the
                    // URI. Otherwise the generic error with an empty file is sent.
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    boolean pending = current || isQueued(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Safe to call with a null key or when no set exists; both cases return false.
     */
    final boolean isQueued(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * ArraySet is the support library's compact set for small collections.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * All three values must be non-empty, or no request is sent. The source intent's extras are
     * copied first, so the explicit cache file name, key and path override any extras of the same
     * name.
     */
    private void startUpdater(String fileName, String key, String path, Intent sourceIntent) {
        if (fileName != null && !fileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class
                    );
                    if (sourceIntent != null) {
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                    intent.putExtra(AudioCacheService.EXTRA_KEY, key);
                    intent.putExtra(AudioCacheService.EXTRA_PATH, path);
                    // On Android O and later, ContextCompat.startForegroundService uses
                    // startForegroundService, which requires the started service to call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the name as true in the private preferences file
     * "AudioCacheService". apply writes it in the background. Nothing in this class clears the
     * flag, so prefetch skips that name from then on.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty key, and for any name that has never been flagged.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * A null or empty key is ignored. A null map removes the entry for the key. The registry is
     * created on the first call.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /** The cached file of a URI in any held cache, or null. AudioService plays it from there. */
    public static File getCachedFile(String uri) {
        // ConcurrentHashMap gives no fixed iteration order, so when several maps hold the URI the
        // first one found with an existing file wins. The isFile check skips entries whose file is
        // gone.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                if (map.isAvailable(uri)) {
                    File file = new File(map.getFilePath(uri));
                    if (file.isFile()) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    public static AudioCacheMap getCache(String key) {
        AudioCacheMap res = null;
        if (key != null && key.length() > 0) {
            if (caches != null) {
                res = caches.get(key);
            }
        }
        return res;
    }

    /**
     * This setter and the three below do nothing when no map is current, which is the case after
     * onDestroy.
     */
    public final void setNumber(String key, int number) {
        if (currentMap != null) {
            currentMap.setNumber(key, number);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    public final void setNumber(String key, int number, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setNumber(key, number, state);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    /**
     * Skips null or empty names, a null map, and a name already being saved. The map is registered
     * under the name before AudioCacheSaver is started in the foreground.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingName = filename;
            // The start time, not the finish time, later becomes lastSaveMillis in markSaved.
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*
    Merges the loaded cache of another file into the current one, then deletes that file
    and marks it as not found.
     */
    private boolean mergeCache(String filename) {
        boolean res = false;
        // Returns false for the current name itself, and when no map is registered under the
        // prefetched name.
        if (filename != null && filename.length() > 0 && !filename.equals(currentName)) {
            AudioCacheMap other = getCache(filename);
            if (other != null) {
                if (other != null) {
                    other.removeListener = deleteListener;
                    other.statusListener = statusListener;
                    // other.merge is called with the old current map, and then other takes its
                    // place under currentName. Example: with current "main" and prefetched "old",
                    // the "old" map becomes the new "main" map, and the "old" entry is removed
                    // below.
                    if (other != currentMap && currentMap != null) {
                        other.merge(currentMap);
                    }
                    currentMap = other;
                    putCache(currentName, currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion's result is not used.
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    new DeleteTask(
                        new DeleteTask.Listener() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        }
                    )
                    .execute(file.getAbsolutePath());
                }
                // Flagged so that prefetch never loads this name again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                res = true;
            }
        }
        return res;
    }

    /**
     * Switches the current map to the one registered under name. If there is none, it registers a
     * fresh map and starts a load, and the later LOADED result calls this method again with merge
     * set.
     */
    private void setCurrent(String name, boolean merge) {
        AudioCacheMap map = getCache(name);
        if (map == null) {
            currentMap = new AudioCacheMap(cacheCapacity(), deleteListener);
            currentMap.statusListener = statusListener;
            putCache(name, currentMap);
            startLoad(name);
        }
        else {
            // The adopted map gets this service's listeners, so its deletions and status changes
            // are reported like those of the previous map.
            map.removeListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // The name is updated only after the map has been swapped, so currentName and currentMap
        // change together.
        currentName = name;
    }

    public final void prefetch(String name) {
        // Does nothing for names flagged as not found and for the current name. The request
        // carries MERGE_AND_DELETE, so its LOADED result goes to mergeCache rather than replacing
        // the current map.
        if (name.length() > 0 && !isNotFound(this, name)) {
            if (!name.equals(currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with currentName "a", select("b") saves "a" and switches to "b" without merging.
     * When no name was chosen yet, the switch merges, so entries added before the first selection
     * carry over. Selecting the current name does nothing.
     */
    public final void select(String name) {
        if (name.length() > 0) {
            if (currentMap != null) {
                if (name.equals(currentName)) {
                    return;
                }
                // saveCurrent runs before setCurrent, so the save still uses the old name and the
                // old map.
                if (currentName != null && currentName.length() > 0) {
                    saveCurrent();
                    setCurrent(name, false);
                } else {
                    setCurrent(name, true);
                }
            } else {
                setCurrent(name, false);
            }
        }
    }

    // Downloads and files
    public final String getCachePath() {
        // Returns the empty string when no map is current.
        String res = "";
        if (currentMap != null) {
            res = currentMap.getDirectory();
        }
        return res;
    }

    public final boolean hasItem(String url) {
        boolean res = false;
        if (currentMap != null) {
            res = currentMap.hasItem(url);
        }
        return res;
    }

    public final boolean isAvailable(String url) {
        boolean res = false;
        if (currentMap != null) {
            res = currentMap.isAvailable(url);
        }
        return res;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String url) {
        if (currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Acts only when downloads are enabled and the URI is available in the current map. The return
     * value says that deletion was started or that the file was already missing, not that it
     * succeeded; the outcome arrives later as DELETED or ERROR.
     */
    public final boolean delete(final String uri) {
        boolean res = false;
        if (currentMap != null && uri != null && uri.length() > 0) {
            // With downloads disabled, nothing is deleted and the method returns false.
            if (DownloadPrefs.isEnabled()) {
                if (currentMap.isAvailable(uri)) {
                    final String path = currentMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new DeleteTask(
                                new DeleteTask.Listener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Runs when DeleteTask reports back. On success, the item
                                        // is reset to unflagged READY, so isAvailable no longer
                                        // reports it.
                                        if (success) {
                                            currentMap.setFlag(uri, false);
                                            currentMap.setState(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            )
                            .execute(path);
                        }
                        else {
                            // The file is already gone, so the entry is reset at once and no
                            // broadcast is sent.
                            currentMap.setFlag(uri, false);
                            currentMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // True even when the stored path is empty and nothing was done.
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counter is released later, when
     * FileDownloader's CANCELLED result reaches FileDownloaderReceiver.
     */
    public final void cancel(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                ) ;
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a URI already tracked, true when the file is already cached, and true when
     * a download is started. It returns false when no map is current, when the URI is null or
     * empty, or when downloads are disabled.
     */
    public final boolean enqueue(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already tracked gets no second request, so one URI cannot be counted
        // twice.
        if (isQueued(uri)) {
            return true;
        }
        boolean res = false;
        if (currentMap != null && uri != null && uri.length() > 0) {
            // An entry marked available but whose file is missing falls through, and the file is
            // downloaded again.
            if (!overwrite && currentMap.isAvailable(uri)) {
                String path = currentMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    // The file is there already, so a requested autoplay starts now.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }
            // Downloads must be enabled; otherwise the method returns false without touching the
            // map.
            if (DownloadPrefs.isEnabled()) {
                // The foreground count goes up by one here. finishDownload takes it back down when
                // the result for this URI arrives.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentMap.setState(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(currentMap.getDirectory());
                // The result of mkdirs is ignored. It returns false when the directory already
                // exists, which is harmless here.
                dir.mkdirs();
                String name = currentMap.createFileName(uri);
                currentMap.setFileName(uri, name);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentMap.getFilePath(uri));
                intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentName);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
                ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, types);
                startService(intent);
                // The URI is tracked only after the request has been sent. That tracking is what
                // lets the receivers call finishDownload for results belonging to other cache
                // files.
                addPending(uri);
                res = true;
            }
        }
        return res;
    }

    /**
     * The same as a plain request with no overwrite and no autoplay.
     */
    public final boolean enqueue(String uri) {
        return enqueue(uri, false, false, null);
    }

    /**
     * This and getFileName return the empty string when no map is current.
     */
    public final String getFilePath(String uri) {
        String res = "";
        if (currentMap != null) {
            res = currentMap.getFilePath(uri);
        }
        return res;
    }

    public final String getFileName(String uri) {
        String res = "";
        if (currentMap != null) {
            res = currentMap.getFileName(uri);
        }
        return res;
    }

}
