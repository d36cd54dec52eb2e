/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time. Each outcome is reported through local broadcasts. Each step is also recorded as a
 * LoadStatus in private shared preferences, which other components poll through readStatus,
 * isLoading, isExpanding and isSaving. A successful LOAD or EXPAND stores its playlist in the
 * static currentPlaylist, and EXPAND and SAVE read it from there, so they need an earlier LOAD or
 * a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, so it can
 * flag the loader or expander that the worker is using.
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

public class Audio551935_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only the CANCEL action sets this flag and nothing in this class clears it, so it stays set
     * for the life of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; its name is sent as the status extra in error
     * and not-loaded broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance and can be read or replaced from
     * outside through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent. putStatus stores
     * status.name(), so stored values parse back through valueOf.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                status = LoadStatus.valueOf(preferences.getString(
                        "STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    public Audio551935_PlaylistManager() {
        super("Audio551935_PlaylistManager");
    }

    /**
     * The broadcaster must exist before onHandleIntent runs, because every outcome in that method
     * is reported through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a save in progress can finish. Load
     * work and any started or running expansion are cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != LoadStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null
                && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while the worker is busy. The intent is still passed to super, and onHandleIntent later
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see a load as soon
                // as it begins.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME");
                // A value of 0 or less turns the age check off. The default accepts ages up to one
                // day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING; the broadcast then
                // has no filename extra when it was null.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins even if a playlist came back; in
                // that case currentPlaylist is left unchanged.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, or LOADING when the
                // loader reported itself still running; the status extra tells receivers which
                // one.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers can fetch the
                        // new playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastIntent.putExtra(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // The static is read once into a local, so a setCurrentPlaylist call during the
                // expansion does not change the source used here.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.playlistId;
                Playlist expandedPlaylist = null;

                // get resource IDs
                int filesResId = intent.getIntExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResId = intent.getIntExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResId = intent.getIntExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                final String filename = intent.getStringExtra(
                        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // "".equals(null) is false, so a null filename still lets the save flag through;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if(!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                }
                // A cancel that arrived before this point ends the expansion before any expander
                // is built, and reports the source playlist ID.
                if(cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else if(sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before expand runs, so a CANCEL
                        // handled in onStartCommand can reach it mid-expansion. The source
                        // metadata is copied onto it before expanding.
                        playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.playlistId,
                                sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.genre = sourcePlaylist.genre;
                            expandedPlaylist = playlistExpander.expand(fileNames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Outcomes are checked in order: cancellation first, then a null result as
                // ERROR_EXPANDING, and otherwise success.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expandedPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // replaced and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID",
                                currentPlaylist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast. It moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, and sends its own saved or error broadcast.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(
                                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME"));
            } else if("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }



    /**
     * The time is taken before load, so age is measured from when the request started. For
     * example, with maxAgeMillis of one day (86,400,000) and a file saved 90,000,000 ms earlier,
     * the status becomes STALE and null is returned. A negative age, a save time later than now,
     * is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or still-running loader returns null and leaves the status as
                // LOADING; only a fresh playlist reaches AudioService.
                if(playlistLoader.isCancelled() || playlistLoader.isRunning()) {
                    // pass
                } else {
                    long ageMillis = currentTimeMillis - playlistLoader.savedTimeMillis;
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns the age check off, so any saved copy
     * is accepted. The caller still has to start the service with it.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.LOAD",
                null, context, Audio551935_PlaylistManager.class);
        intent.putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Null playlists and null or empty filenames fail with ERROR_SAVING and an error broadcast
     * before any file work starts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist. Because the status is
            // SAVING by now, onDestroy leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends PLAYLIST_SAVED with the filename once the save has completed without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio551935_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status extra carries the current status name so receivers can tell which step failed.
     * Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS",
                status.name());
        if(filename != null) {
            broadcastIntent.putExtra(
                    "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(
                    "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the stored preference in step. Every status change in this class goes
     * through here, so pollers in other components see the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, LoadStatus status) {

        final SharedPreferences preferences = getSharedPreferences(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus on any thread sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every action and broadcast name used here; the shared-preferences file
     * name is this string without the trailing dot.
     */
    public static String getPrefix() {
        return "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.";
    }
}
