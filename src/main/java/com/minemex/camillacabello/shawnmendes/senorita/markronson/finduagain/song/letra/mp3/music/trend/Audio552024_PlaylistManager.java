/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through in-process LocalBroadcastManager broadcasts.
 * Each step writes a LoadStatus both to the instance field and to SharedPreferences, so the static
 * is-checks read progress through readStatus without a service instance. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and expand and save
 * read it. A CANCEL intent is handled in onStartCommand on the calling thread rather than queued
 * work, so it can stop a loader or expander that is running on the worker thread.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each step stores its status in SharedPreferences so the static readStatus-based checks can read
 * progress from any context without a bound instance.
 */
public class Audio552024_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast string here begins with the text getPrefix returns, and
     * PREFERENCES_NAME is that text without its trailing dot; the extra keys below do not share
     * it.
     */
    private static final String ACTION_LOAD = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the SharedPreferences file that storeStatus writes and readStatus reads; both
     * must use the same name for the static checks to see progress.
     */
    private static final String PREFERENCES_NAME = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It stays null until a load succeeds or a caller
     * sets it, and while it is null an expand fails and a save reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Once set by a CANCEL intent it is never reset, so any later LOAD or EXPAND handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit intent for this service. The max age of 0 means a load through this
     * intent accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader is cancelled or still running. Each failure sets its own status so the caller can
     * report it in the NOT_LOADED broadcast. The time is read before load runs, so the time spent
     * loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            LoadStatus notLoadedStatus;
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // When the loader is already cancelled or running, nothing is loaded and null comes
                // back with the status left as the caller set it.
                if (!loader.isCancelled() && !loader.isRunning()) {
                    // Example: with maxAgeMillisecs 86400000 and a file saved 2 days earlier, age
                    // is 172800000, which is over the limit, so the result is STALE and null. A
                    // negative age means the saved time lies in the future, and it is also treated
                    // as stale.
                    long age = now - loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    this.setStatus(LoadStatus.FRESH);
                    // Status is set to FRESH before AudioService is told, so a readStatus call
                    // made during that callback already sees FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                notLoadedStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                notLoadedStatus = LoadStatus.ERROR_LOADING;
            }
            this.setStatus(notLoadedStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before this service has
     * handled any intent.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // LoadStatus constant name.
                status = LoadStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the text that every action and broadcast constant starts with. A receiver can use it
     * to recognise this service's intents; extra keys do not begin with it.
     */
    public static String getPrefix() {
        return "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast. An IOException from save leads to the same result after its stack
     * trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(LoadStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field that broadcastError copies into its intent and also the stored copy.
     * Callers therefore set the status before they broadcast.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs and before any broadcast about it is sent.
                editor.commit();
            }
        }
    }

    /**
     * The extras carry the current status name, so the receiver can tell which step failed. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * A true result means a LOAD or EXPAND has set its status and not yet replaced it with a final
     * one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    public Audio552024_PlaylistManager() {
        super("Audio552024_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked CANCELLED unless a save is in progress, so
        // a save that is already running is left to finish. An expander that has started or is
        // running is cancelled.
        if (this.status != LoadStatus.SAVING && this.loader != null) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isStarted())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true while the file is
                // read.
                this.setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent always sends 0, which skips the age
                // check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel check comes before the null check. A playlist cut short by
                // cancellation is reported as CANCELLED_LOADING through the error broadcast, not
                // as NOT_LOADED.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    // playlist could not be loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader ended up cancelled or running.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the shared current playlist before listeners
                    // hear of it, so a receiver can read it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                // Expansion always works on the shared current playlist, so a LOAD or
                // setCurrentPlaylist must come first. Otherwise the result is ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.playlistId;
                // All four array ids must be supplied. The default of 0 names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still counts as non-empty here. With the flag set, savePlaylist
                // then receives null and reports ERROR_SAVING after the expansion has succeeded.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander receives the source playlist's image, genre, author and
                            // description before expand runs, so build carries them into the
                            // expanded playlist.
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.genre = playlist.genre;
                            this.expander.author = playlist.author;
                            this.expander.description = playlist.description;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }

                    }
                }
                // An expander cancelled by this point is reported as cancelled, so no
                // EXPANDED broadcast and no save follow.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        // The order matters: EXPANDED is stored, AudioService is told, the
                        // expanded playlist becomes current and then the broadcast goes out. The
                        // save comes last because it reads the new playlist and replaces the
                        // status with SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so this earlier set only matters for a
                // check that reads the status before that call.
                this.setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are touched. A LOAD that is
                // finishing then sees at least one of the three cancel signals it checks after
                // loadPlaylist returns.
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
