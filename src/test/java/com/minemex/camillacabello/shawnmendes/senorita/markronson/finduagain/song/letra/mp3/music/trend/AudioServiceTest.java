/*
 * Tests AudioService with Robolectric's ShadowMediaPlayer, which gives every source a 1000 ms
 * length. Each test calls onStartCommand directly with action intents and idles the main looper so
 * that preparing and completion callbacks run. A receiver keeps the STATE extras and ERROR
 * messages of local broadcasts in arrival order, and tests compare those lists. The service holds
 * a playlist built from the Audio551922 arrays through PlaylistManagerTest.screenPlaylist. Other
 * tests load a second playlist by running Audio552024_PlaylistManager's load intent by hand, or
 * pass playlists through the service's static hooks.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are built on PX, shared with PlaylistManagerTest.
     */
    private static final String PX = PlaylistManagerTest.PX;
    /** Each track lasts this long on the host's MediaPlayer. */
    private static final int DURATION_MS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports DURATION_MS as its length and 0 as its preparation delay, so
        // preparing finishes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        IntentFilter filter = new IntentFilter(PX + "broadcast.STATE_CHANGED");
        filter.addAction(PX + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts go to errors; every other broadcast is a state change.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PX + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PX + "extra.STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = PlaylistManagerTest.screenPlaylist(app, "Audio551922", R.array.Audio551922_track_files,
                R.array.Audio551922_track_titles, R.array.Audio551922_track_descriptions, R.array.Audio551922_track_types);
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Calls onStartCommand directly with start id 1 each time. Actions that need no track get
        // index 0.
        service.onStartCommand(new Intent(action).putExtra(PX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Advances the clock 1010 ms, just past the track's end, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 10));
    }

    @Test
    public void playingATrackBroadcastsPreparingThenPlaying() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("First Song", service.getNowPlayingText());
        assertEquals(DURATION_MS, service.getDuration());
        // Track 0 plays without streaming, while track 2, the remote one, streams.
        assertFalse(service.isStreaming());

        send(service.getPlayAction(), 2);
        assertEquals("Remote Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackWhoseFileIsCachedPlaysFromThatFile() throws IOException {
        String uri = playlist.getUri(2);
        // Builds a map with an entry for track 2's URI that has a file name and a set flag, and
        // creates an empty file at that entry's path. The map is then put under the name
        // "AudioServiceTest" and removed in finally so other tests do not see it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(uri, cache.createFileName(uri));
        cache.setFlag(uri, true);
        java.io.File file = new java.io.File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.putCache("AudioServiceTest", cache);
        try {
            send(service.getPlayAction(), 2);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCache("AudioServiceTest", null);
        }
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // Position taken while paused; resuming must keep it.
        int position = service.getPosition();
        // PLAY of the paused track resumes it rather than starting it again.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(position, service.getPosition());

        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Remote Song", service.getNowPlayingText());
        // Two steps back from index 2 reach index 0.
        send(service.getPrevAction(), 0);
        send(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stop leaves position -1 and the no-track text, and records Stopped on the playlist.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        send(service.getPlayAction(), 0);
        finishTrack();
        // With repeat off, the end of track 0 moves on to track 1.
        assertEquals("repeat off moves on", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("one track plays it again", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 4 is the last, so under ALL_TRACKS its end wraps to 0, while under OFF it stops.
        send(service.getPlayAction(), 4);
        finishTrack();
        assertEquals("all tracks wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 4);
        finishTrack();
        assertTrue("repeat off stops after the last", service.isStopped());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceARound() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle builds the play order; with ALL_TRACKS, five track ends must visit all five
        // indexes once and come back to the first.
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < playlist.size(); i++) {
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<Integer>(played));
        assertEquals("the round starts again where it began", played.get(0), Integer.valueOf(playlist.getCurrentIndex()));
        send(service.getPrevAction(), 0);
        // Going back after the round lands on the last track played.
        assertEquals(played.get(played.size() - 1), Integer.valueOf(playlist.getCurrentIndex()));
    }

    /**
     * Builds a PLAY intent for the playlist id PX + "Audio552024", carrying a PendingIntent that
     * wraps the manager's load intent for fileName. Using trackIndex as the request code keeps
     * PendingIntents that differ only in extras from being merged into one.
     */
    private Intent playWithLoad(String fileName, int trackIndex) {
        Intent load = Audio552024_PlaylistManager.createLoadIntent(app, fileName);
        return new Intent(PX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PX + "extra.TRACK_INDEX", trackIndex)
                .putExtra(PX + "extra.PLAYER_TYPE", 0)
                .putExtra(PX + "extra.PLAYLIST_ID", PX + "Audio552024")
                .putExtra(PX + "extra.PLAYLIST_MANAGER_PREFIX", Audio552024_PlaylistManager.getPrefix())
                .putExtra(PX + "extra.TITLE", "Remote Song")
                .putExtra(PX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, trackIndex, load, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Runs the load intent the service sent, as the manager would. */
    private void runSentLoadIntent() {
        // The service started the load intent; it is run here on the test thread, then the looper
        // is idled.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio552024_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        idle();
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws IOException {
        Playlist saved = PlaylistManagerTest.screenPlaylist(app, "Audio552024", R.array.Audio552024_track_files,
                R.array.Audio552024_track_titles, R.array.Audio552024_track_descriptions, R.array.Audio552024_track_types);
        new Playlist.PlaylistLoader(saved).save(app, "Audio552024_playlist.json");

        service.onStartCommand(playWithLoad("missing.json", 1), 0, 1);
        runSentLoadIntent();
        // The missing file gives an error naming the TITLE extra, and the held playlist stays as
        // it was.
        assertEquals(Arrays.asList("Could not load the playlist of Remote Song"), errors);
        assertEquals(playlist, service.getPlaylist());

        service.onStartCommand(playWithLoad("Audio552024_playlist.json", 2), 0, 1);
        // Play waits for the load, so no state is sent before the load intent runs.
        assertTrue(states.isEmpty());
        runSentLoadIntent();
        assertEquals(PX + "Audio552024", service.getPlaylist().playlistId);
        // The loaded playlist takes the requested track index 2.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }

    @Test
    public void managerHookKeepsTheHeldPlaylistCurrent() {
        send(service.getPlayAction(), 2);
        Playlist copy = PlaylistManagerTest.screenPlaylist(app, "Audio551922", R.array.Audio551922_track_files,
                R.array.Audio551922_track_titles, R.array.Audio551922_track_descriptions, R.array.Audio551922_track_types);
        // A copy with the same playlist id replaces the held playlist and is pointed at the track
        // playing.
        AudioService.onPlaylistLoaded(copy);
        idle();
        assertEquals(copy, service.getPlaylist());
        assertEquals("pointed at the track that plays", 2, copy.getCurrentIndex());

        Playlist other = PlaylistManagerTest.screenPlaylist(app, "Audio552023", R.array.Audio552023_track_files,
                R.array.Audio552023_track_titles, R.array.Audio552023_track_descriptions, R.array.Audio552023_track_types);
        // A playlist with another id, passed through onPlaylistExpanded, leaves the held one in
        // place.
        AudioService.onPlaylistExpanded(other);
        idle();
        assertEquals("another screen's list is not taken", copy, service.getPlaylist());
    }
}
