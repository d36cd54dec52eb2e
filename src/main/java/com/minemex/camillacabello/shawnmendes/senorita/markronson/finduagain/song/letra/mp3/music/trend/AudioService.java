/*
 * Plays a playlist's tracks inside a service. Start commands carrying the action constants choose
 * play, pause, stop, previous or next. Each track gets a fresh MediaPlayer that is prepared
 * asynchronously and reports back through its listeners. A PLAY naming a playlist the service does
 * not hold first sends that playlist's load intent and listens for the manager's broadcasts. It
 * plays the requested track only after the loaded playlist has also arrived through the static
 * hooks. State, track, now-playing text, seek results and errors go out as local broadcasts, and
 * setState mirrors each state into the held playlist.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it for its state and start it with
 * the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service {
    /** Sent by name in the STATE extra, so the names keep this exact case. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    /**
     * Shared start of every action, extra and broadcast name below. The manager broadcasts heard
     * in playAfterLoad are built from a separate prefix passed in the PLAY intent.
     */
    private static final String PREFIX = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * PLAY on the held playlist reads this with -1 as default (current or first track); PLAY that
     * waits for a load reads it with 0 as default.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * An ordinal of PlayerType. readPlayerType ignores values outside the enum's range, and
     * setState sends the current ordinal back with every state broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * playAfterLoad appends broadcast.PLAYLIST_LOADED, broadcast.PLAYLIST_NOT_LOADED and
     * broadcast.ERROR to this prefix to build the actions it listens for.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that playAfterLoad sends to have the playlist named by EXTRA_PLAYLIST_ID
     * loaded.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    /**
     * Position in ms from getCurrentPosition, sent in POSITION_CHANGED once a seek completes.
     */
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the managers' static hooks. Set and cleared on the main thread. */
    private static volatile AudioService instance;

    /** The offset in ms at which the next prepared track starts; used once, then reset to 0. */
    public int startPositionMs;

    /**
     * Null until a PLAY-with-load succeeds or setPlaylist is called, so the command paths check it
     * before use.
     */
    private Playlist playlist;
    /**
     * The track handed to the current MediaPlayer. It is null once stopped, which is what
     * hasTrack, isStreaming and getNowPlayingText test.
     */
    private AudioItem currentItem;
    /**
     * A new instance per track, released before the next one is made and set to null on stop.
     */
    private MediaPlayer player;
    /**
     * Set by setDataSource: true only when a non-asset track has no cached file and plays from its
     * URI.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType;
    /**
     * Read by getRepeatMode only while no playlist is held; otherwise the playlist's own mode
     * wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcaster;

    /** The PLAY-with-load path: what to play once the named playlist has been loaded. */
    private boolean playbackRequested;
    /**
     * updatePlaylist matches loaded playlists against this id to fill pendingPlaylist.
     */
    private String pendingPlaylistId;
    private String pendingTitle;
    private int pendingTrackIndex;
    private Playlist pendingPlaylist;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The stored preference; a PLAYER_TYPE extra on a later start or bind overrides it.
        playerType = PodcastPreferences.getPlayerType(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks already posted to the main thread find no service and drop their
        // playlist.
        instance = null;
        // Also discards any pending load before the player is freed.
        unregisterManagerReceiver();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind can set the player type too, read the same way as on a start command.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loads only when both the id and the load intent are present and the id differs from
            // the held playlist's. Otherwise it plays from the playlist already held.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                playAfterLoad(intent, playlistId, loadIntent);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // The service ends itself after STOP, so a later command starts a new instance with no
            // playlist.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                // startTrack restarts whatever index is current after previous(), always with a
                // new MediaPlayer.
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the current track simply keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so no null-intent restart
        // occurs.
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        int type = intent == null ? -1 : intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
        // Example: with three PlayerType values, 0 to 2 are taken, while -1 (absent) or 3 leaves
        // the current type.
        if (type >= 0 && type < PlayerType.values().length) {
            playerType = PlayerType.values()[type];
        }
    }

    /** Called on a manager's worker thread after a saved playlist has been loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        postToService(playlist);
    }

    /** Called on a manager's worker thread with the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        postToService(playlist);
    }

    private static void postToService(final Playlist playlist) {
        // The hooks run on a worker thread, so the playlist is handed to the main looper, where
        // all service state changes. instance is read inside the runnable, so a service destroyed
        // in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null) {
                    service.updatePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist that a PLAY is waiting for is kept for the manager's LOADED broadcast. A new
     * copy of the playlist the service holds replaces it, pointed at the track that is playing.
     * A list with no tracks leaves the service's list alone.
     */
    private void updatePlaylist(Playlist loaded) {
        // Checked first, so a pending load wins even if the held list has the same identity.
        if (loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId)) {
            pendingPlaylist = loaded;
        } else if (loaded.size() > 0 && loaded.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                // Points the new copy at the playing track, found by indexOf.
                loaded.setCurrentIndex(loaded.indexOf(currentItem));
            }
            // The copy takes over the live state that setState wrote into the old list.
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /**
     * Sends the playlist's load intent and plays TRACK_INDEX of the playlist once that manager
     * broadcasts PLAYLIST_LOADED.
     */
    private void playAfterLoad(Intent intent, String playlistId, PendingIntent loadIntent) {
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Drops any earlier wait, so only the latest PLAY-with-load can ever play.
        unregisterManagerReceiver();
        pendingPlaylistId = playlistId;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Default 0 here, not -1: a freshly loaded list starts at its first track.
        pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        pendingPlaylist = null;
        playbackRequested = true;
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Every action not ending in PLAYLIST_LOADED (that is, NOT_LOADED or ERROR) counts
                // as failure.
                onManagerBroadcast(broadcast.getAction().endsWith("broadcast.PLAYLIST_LOADED"));
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // Lets broadcasts carrying CATEGORY_DEFAULT still match; an intent with no categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so a manager that answers at once is not
        // missed.
        broadcaster.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is treated like a failed load: the error goes out and the
            // wait ends.
            onManagerBroadcast(false);
        }
    }

    private void onManagerBroadcast(boolean loaded) {
        // Both are read before unregisterManagerReceiver clears them.
        Playlist ready = pendingPlaylist;
        boolean play = playbackRequested;
        unregisterManagerReceiver();
        // The LOADED broadcast alone is not enough: the playlist must have arrived through a
        // posted hook before it, or this counts as failure. If playback was withdrawn with
        // requestPlayback(false), a successful load is dropped quietly.
        if (loaded && ready != null) {
            if (play) {
                playlist = ready;
                startTrack(pendingTrackIndex);
            }
        } else {
            // pendingTitle is not reset on unregister, so it still names the request. Example: a
            // title of Hits gives "Could not load the playlist of Hits".
            broadcastError("Could not load the playlist" + (pendingTitle == null ? "" : " of " + pendingTitle));
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        // The pending fields are cleared even when no receiver is registered.
        pendingPlaylistId = null;
        pendingPlaylist = null;
        playbackRequested = false;
    }

    /**
     * Plays the track at index: -1 means the playlist's current track, or its first. A paused
     * track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError("No playlist to play");
            return;
        }
        if (index == -1) {
            // Example: current index 3 in a five-track list plays 3, while an invalid current
            // index plays 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track while Preparing, Playing or Paused is not restarted. Only a Paused player
        // resumes; a Preparing one starts by itself in onPrepared.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A null item returns before the current player is released, so the current playback goes
        // on.
        if (item == null) {
            broadcastError("No track at " + index);
            return;
        }
        // Only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // TRACK_CHANGED carries no extras; receivers read the track from the bound service.
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A screen sets startPositionMs before the track starts; 90000 starts 1.5 minutes
                // in. It is reset after every prepare, so later tracks start at 0.
                if (startPositionMs > 0) {
                    mp.seekTo(startPositionMs);
                }
                startPositionMs = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                stop();
                broadcastError("Could not play " + describe(item) + " (" + what + ", " + extra + ")");
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
            }
        });
        try {
            setDataSource(player, item);
            // Preparing is broadcast before prepareAsync, and it holds until onPrepared switches
            // to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not open " + item.uri, e);
            stop();
            broadcastError("Could not play " + describe(item));
        }
    }

    /** The one place that picks where a track's data comes from. */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            // An asset is opened as a descriptor into the app package; the offset and length
            // select the track's bytes within it.
            AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            // A cached download is preferred to the network; only without one is the track marked
            // streaming.
            File cached = AudioCacheService.getCachedFile(item.uri);
            streaming = cached == null;
            mediaPlayer.setDataSource(cached != null ? cached.getPath() : item.uri);
        }
    }

    /** In AUTOMATIC mode the playlist moves on by its repeat and shuffle modes; else it stops. */
    private void onTrackEnded() {
        if (playlist != null && playlist.mode == Playlist.PlaylistMode.AUTOMATIC
                && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // Also reached when the list is not AUTOMATIC, and stop() then clears the track.
            stop();
        }
    }

    private void pause() {
        // Only a Playing player pauses. A Preparing one is left alone and still starts in
        // onPrepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The now-playing text is resent only if a track was loaded, while the Stopped state is
        // broadcast on every call.
        boolean hadTrack = currentItem != null;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        if (hadTrack) {
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that anyone holding the playlist sees the service's state.
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void broadcastNowPlayingText() {
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static String describe(AudioItem item) {
        return item.title == null || item.title.isEmpty() ? item.uri : item.title;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track that is playing goes on; the next one comes from this playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Whether a PLAY that waits for its playlist to load still plays once it arrives. Screens turn
     * it off before their own commands, so a late load does not override them.
     */
    public void requestPlayback(boolean play) {
        playbackRequested = play;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded and plays from its URL rather than from a local file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        // Only Playing and Paused have a prepared player; other states answer -1 without touching
        // it.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        // A seek in other states is dropped; startPositionMs is the way to start a track at an
        // offset.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(positionMs);
        }
    }

    /** The current track's title, or R.string.no_track when nothing is loaded. */
    public String getNowPlayingText() {
        return currentItem == null ? getString(R.string.no_track) : describe(currentItem);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept locally so the mode survives while no playlist is held; setPlaylist does not copy
        // it into a later list.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle is reported as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
