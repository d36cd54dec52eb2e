/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a LoadStatus both in the volatile
 * field and in shared preferences, so the static isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding helpers can answer from any context while the service is not running. A load
 * accepts a saved playlist only if it is no older than the requested max age. An expand builds a
 * new playlist from the current one plus four string-array resources, and a save writes the
 * current playlist to a file. The static currentPlaylist links these: a successful load or expand
 * replaces it, and expand and save read it, so a load or setCurrentPlaylist must come first.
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

public class Audio552023_PlaylistManager extends IntentService {
    /**
     * Action names are built from getPrefix(); calling it from a static initializer works because
     * it only returns a literal.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Extra keys shared by the request intents and the result broadcasts.
     */
    private static final String EXTRA_PLAYLIST_FILE_NAME = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Preferences file that holds the last status under the key "STATUS", read back by getStatus.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.sampledev.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552023.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives a destroyed service instance for as long as the process lives, and
     * the static getters can read it without a service.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel request in onStartCommand; load checks it after reading, and expand checks
     * it before reading resources.
     */
    private volatile boolean cancelled;

    public Audio552023_PlaylistManager() {
        super("Audio552023_PlaylistManager");
    }

    /**
     * Builds the intent a caller passes to startService to queue a load of the named playlist
     * file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio552023_PlaylistManager.ACTION_LOAD, null, context, Audio552023_PlaylistManager.class);

        intent.putExtra(Audio552023_PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, fileName);
        // A max age of 0 disables the age check.
        intent.putExtra(Audio552023_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale, or the
     * loader was cancelled or is still running; in each null case the status tells which, except
     * that a cancelled or running loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from the moment
                // the request began.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                // savedTimeMillis is only trusted once the loader has finished without being
                // cancelled.
                if (!playlistLoader.isCancelled() && !playlistLoader.isRunning()) {
                    long savedTime = playlistLoader.savedTimeMillis;
                    // For example, a playlist saved two hours ago with a max age of one day
                    // (86,400,000 ms) gives an age of 7,200,000, which is accepted; a saved time
                    // in the future gives a negative age and is treated as stale.
                    long age = currentTime - savedTime;
                    // Check how old Playlist is.
                    // If too old assume we should refresh it.
                    // If maxAgeMillis is 0 or less then ignore.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        // We've got the Playlist we need.
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Need to refresh. We have stale Playlist info.
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is not sent as an error; onHandleIntent broadcasts NOT_LOADED
                // carrying this status instead.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component;
     * it returns UNKNOWN if no status was ever stored, and valueOf throws IllegalArgumentException
     * if the stored text is not a LoadStatus name.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(Audio552023_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {
        return "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552023.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that later expand and save requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio552023_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if
     * writing throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null
                || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        // Replacing the shared loader lets onDestroy and onStartCommand see this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, playlistFileName);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(playlistFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * commit() writes the preference synchronously, so getStatus in another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The saved broadcast carries only the file name, not the playlist id.
     */
    private void broadcastSaved(String playlistFileName) {
        // Broadcast under new Playlist name.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio552023_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The enum is stored by name so getStatus can turn it back with valueOf.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(Audio552023_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reads the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio552023_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn the cause from this status, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this answers from the persisted status, not from a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, so every broadcast in onHandleIntent has a
        // manager to send through.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active load or save is marked
        // cancelled.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is started or running is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(LoadStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                // If the extra is absent the max age defaults to one day; createLoadIntent always
                // puts 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // Try and load a previous playlist.
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                // Any one of the three cancel flags turns the result into CANCELLED_LOADING, even
                // if a playlist was loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio552023_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, playlistFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio552023_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // loader was still running.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = Audio552023_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept so later error broadcasts name the playlist that was being
                // expanded.
                String currentPlaylistId = playlist.playlistId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                // Each resource id is 0 when its extra is absent.
                int filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                // saveAfterExpanding is only read when the file name is not the empty string;
                // otherwise it stays false.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else {
                    // Expand the Playlist.

                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the current playlist's id and title, then takes
                        // its description, author, genre and image URL.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                        if (playlistExpander != null) {
                            // Read the list of file names, titles, descriptions and track types from resources.
                            String[] fileNames = r.getStringArray(filesId);
                            String[] titles = r.getStringArray(titlesId);
                            String[] descriptions = r.getStringArray(descriptionsId);
                            String[] trackTypes = r.getStringArray(trackTypesId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.imageUrl = playlist.imageUrl;

                            // The four arrays are passed in the order file names, titles,
                            // descriptions, track types.
                            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancelled while expanding.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Broadcast expanded Playlist
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Audio552023_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later save request
                        // writes it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist sets its own statuses and sends its own broadcast, so after a
                    // save the persisted status ends as SAVED or ERROR_SAVING instead of EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does all checks and broadcasts.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = Audio552023_PlaylistManager.getCurrentPlaylist();
                final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that
     * onHandleIntent is still doing; the cancel intent is still queued by super and then ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio552023_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service once queued work is done, and onDestroy cancels what
                // is still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
