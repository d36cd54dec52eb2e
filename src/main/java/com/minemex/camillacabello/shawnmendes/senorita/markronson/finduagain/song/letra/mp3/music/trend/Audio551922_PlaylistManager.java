/*
 * Runs playlist work from queued intents on the service's background worker. A load action reads a
 * stored playlist and checks its age. An expand action builds a fuller playlist from the current
 * one plus four string-array resources. A save action writes the current playlist to a file. Each
 * step records a LoadStatus both in a field and in private shared preferences, so the static
 * helpers can answer from any component, and outcomes go out as local broadcasts. The static
 * currentPlaylist links the actions: load and expand replace it, while expand and save read it.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio551922_PlaylistManager extends IntentService {
    /**
     * Extra key for the playlist file name, used both in request intents and in the loaded,
     * not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME";
    /**
     * Action names are built from getPrefix, which as a static method can be called while these
     * static fields are initialised.
     */
    private static final String LOAD_ACTION = getPrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
    private static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
    private static final String MAX_AGE = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_ARG = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_ARG = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_ARG = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_ARG = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPAND_ARG = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String SHARED_PREFS_FILENAME = "com.examplestudio.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String STATUS_EXTRA = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS";
    private static final String SAVE_ACTION = getPrefix() + "action.SAVE";
    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, and a later start creates a new instance.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand sets these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio551922_PlaylistManager() {
        super("Audio551922_PlaylistManager");
        // Starts as UNKNOWN so that broadcastError, which calls status.name(), never sees null
        // before the first setStatus.
        this.status = LoadStatus.UNKNOWN;
    }

    static Intent buildLoadIntent(Context packageContext, String playlistFileName) {
        Intent intent = new Intent(LOAD_ACTION, null, packageContext, Audio551922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when maxAgeMillis is above zero.
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes uncancelled and fresh, and otherwise returns
     * null. The loader is kept in a field so onStartCommand and onDestroy can flag it while the
     * load runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        LoadStatus failStatus = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // The age is measured from when this load began, not from when it finished.
            long startTime = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            // Returns null without changing the status, so the caller tells a cancel apart from a
            // failure by checking the loader's isCancelled.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isRunning()) {
                return null;
            }
            // A stored playlist older than maxAgeMillis (or dated in the future) is stale
            long ageMillis = startTime - this.playlistLoader.savedTimeMillis;
            // With a one-day limit of 86,400,000 ms, a playlist saved 90,000,000 ms before the
            // start gives an age above the limit, so the status is STALE. A negative age is also
            // STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(LoadStatus.STALE);
                return null;
            }
            Playlist result = this.playlistLoader.toPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService is told about the playlist before the caller sets currentPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            failStatus = LoadStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failStatus = LoadStatus.ERROR_LOADING;
        }
        // failStatus is non-null here, since only the two catch blocks fall through to this line.
        setStatus(failStatus);
        return null;
    }

    /**
     * Reads the persisted status rather than a field, so it works with no running service
     * instance. saveStatus writes the enum's name(), which valueOf maps back; a missing key gives
     * UNKNOWN.
     */
    static LoadStatus getStatus(ContextWrapper ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        return (sp == null || !sp.contains(STATUS)) ?
                LoadStatus.UNKNOWN : LoadStatus.valueOf(sp.getString(STATUS, LoadStatus.UNKNOWN.name()));
    }

    /**
     * broadcastError builds its action from this same prefix written out in full, so both must
     * change together.
     */
    public static String getPrefix() {
        return "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the field, so a cancel can reach
     * it during the save.
     */
    private void savePlaylist(Playlist playlist, String srcFileName) {
        if (playlist == null || srcFileName == null || "".equals(srcFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(srcFileName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, srcFileName);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(srcFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(srcFileName, null);
        }
    }

    /**
     * The field is updated before the value is persisted, and callers broadcast after this, so
     * broadcastError sends the new status name.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intentComplete = new Intent();
        intentComplete.setAction(PLAYLIST_SAVED_ACTION);
        intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
        intentComplete.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intentComplete);
    }

    /**
     * commit writes synchronously, so getStatus called right after this returns sees the new
     * value.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Every failure uses this one action; STATUS_EXTRA names the failure. File name and playlist
     * id are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentComplete = new Intent();
        intentComplete.setAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.ERROR");
        intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
        intentComplete.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            intentComplete.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentComplete.putExtra(PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intentComplete);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they report what the last status change recorded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = getStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = getStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this manager; onCreate runs before onStartCommand and
        // onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader that is loading or saving is flagged CANCELLED.
        // This leaves a save in progress to finish.
        if (this.status != LoadStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A started or running expander is cancelled in every case.
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist;
        // A null intent gives a null action, which matches no branch, so nothing happens.
        if (intent == null) {
            action = null;
        } else {
            action = intent.getAction();
        }
        if (LOAD_ACTION.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the load
            // runs.
            setStatus(LoadStatus.LOADING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default age limit is one day.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            playlist = loadPlaylist(playlistFileName, maxAgeMillis);
            // Cancellation takes precedence: even if a playlist came back, a cancel flag on the
            // service, loader or expander gives CANCELLED_LOADING.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            } else if (playlist == null) {
                Intent intentComplete = new Intent();
                intentComplete.setAction(PLAYLIST_NOT_LOADED_ACTION);
                intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                intentComplete.putExtra(STATUS_EXTRA, this.status.name());
                intentComplete.putExtra(EXTRA_FILENAME, playlistFileName);
                this.localBroadcastManager.sendBroadcast(intentComplete);
            } else if (playlist != null) {
                Intent intentComplete2 = new Intent();
                intentComplete2.setAction(PLAYLIST_LOADED_ACTION);
                intentComplete2.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                intentComplete2.putExtra(EXTRA_FILENAME, playlistFileName);
                intentComplete2.putExtra(PLAYLIST_ID, playlist.playlistId);
                this.localBroadcastManager.sendBroadcast(intentComplete2);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // The static is read once into a local, so a later setCurrentPlaylist call cannot
            // change the source partway through.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.playlistId;
                // Callers must supply all four array ids. A missing extra defaults to 0, which is
                // never a valid resource id, so getStringArray would throw.
                int filesResId = intent.getIntExtra(FILES_RES_ID_ARG, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_ARG, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ARG, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ARG, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs SAVE_AFTER_EXPAND set and a non-empty name. A null name passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = "".equals(saveFileName) ? false : intent
                        .getBooleanExtra(SAVE_AFTER_EXPAND_ARG,
                                false);
                playlist = null;
                // A cancel that arrived before expansion starts stops the work here, before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the source's id and title and is given its
                        // description, genre, author and image URL, so the expanded playlist keeps
                        // them.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.description = sourcePlaylist.description;
                            expander.genre = sourcePlaylist.genre;
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during expand wins over a built playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the order is: EXPANDED status, AudioService notified, currentPlaylist
                // replaced, expanded broadcast, then the optional save. Receivers therefore get
                // the expanded broadcast before any saved or error broadcast from the save.
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intentComplete3 = new Intent();
                        intentComplete3.setAction(PLAYLIST_EXPANDED_ACTION);
                        intentComplete3.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentComplete3.putExtra(PLAYLIST_ID, playlist.playlistId);
                        this.localBroadcastManager.sendBroadcast(intentComplete3);
                    }
                    if (save) {
                        savePlaylist(playlist, saveFileName);
                    }
                } else {
                    // This covers a null result from build and the case where getResources
                    // returned null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor an id.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
            // broadcast.
            setStatus(LoadStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread for each start, while the worker may be busy with an earlier intent.
     * The flags set here are read by that worker. The cancel intent is still passed to super, so
     * it is queued and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they reach the task that is currently running
        if (intent != null && CANCEL_ACTION
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
