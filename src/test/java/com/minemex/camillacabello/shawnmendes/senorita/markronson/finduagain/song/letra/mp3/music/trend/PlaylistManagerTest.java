/*
 * Checks the per-screen playlist manager services on load, save and expand requests, driven
 * through Robolectric. Each test builds a manager with its request intent and calls onHandleIntent
 * directly, so the work runs on the test thread. It then reads the result two ways: the last local
 * broadcast caught by listen, and the manager's static current playlist. The expand tests put a
 * loopback HTTP server in front as the proxy, so remote playlist files come from plsBody. listen
 * must be registered before a request is handled, and last() must run after it.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package name with its trailing dot; extra keys and playlist ids are formed by appending to
     * it, e.g. PX + "Audio551922".
     */
    static final String PX = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast matched by listen, in delivery order; last() reads the newest one.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; it can
     * change between requests within one test.
     */
    private volatile String plsBody;

    @After
    public void tearDown() {
        // Only tests that called startMediaHost have a server; clearing the proxy properties stops
        // later tests in the same JVM from being routed to a stopped port.
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    /**
     * The track arrays name the media host; a local server on an ephemeral port stands in for it
     * as the HTTP proxy. It answers radio.pls with plsBody, or 404 when that is null.
     */
    private void startMediaHost() throws IOException {
        // Port 0 lets the OS pick a free port; the real one is read back from getAddress() below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            byte[] body = plsBody == null ? new byte[0] : plsBody.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so null gives a bare 404; an empty
            // but non-null plsBody also sends 200 with no body.
            exchange.sendResponseHeaders(plsBody == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With these properties, plain HTTP requests made through java.net go to this server
        // whatever host the URL names, and the server matches on the path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The default non-proxy list includes localhost and 127.*, so it is emptied to keep
        // loopback URLs going through the proxy as well.
        System.setProperty("http.nonProxyHosts", "");
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // A filter with categories still matches intents that carry none; adding DEFAULT also lets
        // broadcasts tagged with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each action is the manager's prefix + "broadcast." + name, e.g. prefix +
        // "broadcast.PLAYLIST_LOADED".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent last() {
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so the queue
        // must be drained first; with nothing received, get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Builds a screen's playlist from its four track arrays; for screen "Audio551922" the storage
     * key is "Audio551922/playlist" and the id is PX + "Audio551922".
     */
    static Playlist screenPlaylist(Context context, String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withTracks(context, files, titles, descriptions, types);
        expander.storageKey = screen + "/playlist";
        expander.playlistId = PX + screen;
        return expander.build();
    }

    @Test
    public void loadGivesSavedPlaylistElseNotLoaded() throws IOException {
        // Writes the file first so the first load has something to read; the five-track assertion
        // below is the size of that screen's arrays.
        new Playlist.PlaylistLoader(screenPlaylist(app, "Audio551922", R.array.Audio551922_track_files,
                R.array.Audio551922_track_titles, R.array.Audio551922_track_descriptions, R.array.Audio551922_track_types))
                .save(app, "Audio551922_playlist.json");
        String prefix = Audio551922_PlaylistManager.getPrefix();
        listen(prefix);

        Intent load = Audio551922_PlaylistManager.buildLoadIntent(app, "Audio551922_playlist.json");
        // onHandleIntent is called directly, so handling is synchronous and the broadcast is
        // queued before last() idles the looper.
        Robolectric.buildService(Audio551922_PlaylistManager.class, load).create().get().onHandleIntent(load);
        Intent loaded = last();
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PX + "Audio551922", loaded.getStringExtra(PX + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(5, Audio551922_PlaylistManager.getCurrentPlaylist().size());

        // A name with no saved file must give PLAYLIST_NOT_LOADED with status NOT_FOUND, not an
        // error broadcast.
        Intent missing = Audio551922_PlaylistManager.buildLoadIntent(app, "missing.json");
        Robolectric.buildService(Audio551922_PlaylistManager.class, missing).create().get().onHandleIntent(missing);
        Intent notLoaded = last();
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(PX + "PlaylistManager.extra.STATUS"));
    }

    /**
     * Seeds the manager with an empty playlist that carries only the id, so the id check after
     * expanding shows it survived the expand.
     */
    private Playlist expand552023() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.playlistId = PX + "Audio552023";
        Audio552023_PlaylistManager.setCurrentPlaylist(base.build());
        Intent expand = new Intent(Audio552023_PlaylistManager.getPrefix() + "action.EXPAND", null, app, Audio552023_PlaylistManager.class)
                .putExtra(PX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio552023_track_files)
                .putExtra(PX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552023_track_titles)
                .putExtra(PX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552023_track_descriptions)
                .putExtra(PX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552023_track_types)
                .putExtra(PX + "PlaylistManager.extra.FILENAME", "");
        Robolectric.buildService(Audio552023_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        assertEquals(Audio552023_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        Playlist expanded = Audio552023_PlaylistManager.getCurrentPlaylist();
        assertEquals(PX + "Audio552023", expanded.playlistId);
        return expanded;
    }

    @Test
    public void expandPutsRemotePlaylistEntriesInPlace() throws IOException {
        startMediaHost();
        listen(Audio552023_PlaylistManager.getPrefix());

        // The asserted sizes fit a five-track array whose last entry is the playlist file: two PLS
        // entries give 5 − 1 + 2 = 6, placed at indexes 4 and 5.
        plsBody = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:18765/stream\nTitle1=Stub Radio Live\n"
                + "File2=http://localhost:18765/remote_song.mp3\n";
        Playlist expanded = expand552023();
        assertEquals(6, expanded.size());
        assertEquals("http://localhost:18765/stream", expanded.getUri(3));
        assertEquals("http://localhost:18765/stream", expanded.getUri(4));
        assertEquals("Stub Radio Live", expanded.getItem(4).title);
        assertEquals(AudioItem.Source.STREAM, expanded.getItem(4).source);
        // An entry with no title takes the playlist entry's own; an audio file name is a file.
        assertEquals("Stub Radio Playlist", expanded.getItem(5).title);
        assertEquals(AudioItem.Source.FILE, expanded.getItem(5).source);

        // One M3U entry gives 5 − 1 + 1 = 5, and the #EXTINF text becomes its title.
        plsBody = "#EXTM3U\n#EXTINF:-1,M3U Radio\nhttp://localhost:18765/stream\n";
        expanded = expand552023();
        assertEquals(5, expanded.size());
        assertEquals("M3U Radio", expanded.getItem(4).title);

        // A 404 for the playlist file drops its entry, leaving 4 tracks; the earlier entries, such
        // as index 3, stay where they were.
        plsBody = null;
        expanded = expand552023();
        assertEquals(4, expanded.size());
        assertEquals("first_song.mp3", expanded.getUri(0));
        assertEquals("http://localhost:18765/stream", expanded.getUri(3));
    }

    /**
     * With the player holding the screen's list, sends the screen's EXPAND (action and extras
     * prefixed as that screen names them) to its manager, after handing the manager the empty base
     * playlist as the screen does.
     */
    private void expand(AudioService player, String screen, String actionPrefix, String extras,
            Consumer<Playlist> setBase, Consumer<Intent> manager) {
        // Resource names follow "<screen>_track_<kind>"; for index 3 the kind is "types", not
        // "track_types", so Audio551935 gives Audio551935_track_types. A missing name gives id 0.
        String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        int[] ids = new int[arrays.length];
        Intent expand = new Intent(actionPrefix + "action.EXPAND").putExtra(extras + "FILENAME", "");
        for (int i = 0; i < arrays.length; i++) {
            String name = screen + "_track_" + (i == 3 ? "types" : arrays[i].toLowerCase());
            ids[i] = app.getResources().getIdentifier(name, "array", app.getPackageName());
            expand.putExtra(extras + arrays[i] + "_RES_ID", ids[i]);
        }
        // The player gets the screen's full list first, then the manager gets only the empty base.
        // Seeing the expanded list in the player therefore proves the manager handed it over.
        player.setPlaylist(screenPlaylist(app, screen, ids[0], ids[1], ids[2], ids[3]));
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.playlistId = PX + screen;
        setBase.accept(base.build());
        manager.accept(expand);
        // Drains the main looper so whatever the manager posted or broadcast reaches the player
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandHandsTheExpandedPlaylistToThePlayerThatHoldsTheList() {
        // One player is shared by all four screens, so each check also shows that the new list
        // replaced the one before it.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService player = controller.get();
        String example = "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.";

        expand(player, "Audio551922", Audio551922_PlaylistManager.getPrefix(), PX + "PlaylistManager.extra.",
                Audio551922_PlaylistManager::setCurrentPlaylist,
                i -> Robolectric.buildService(Audio551922_PlaylistManager.class, i).create().get().onHandleIntent(i));
        // assertSame checks identity: the player holds the manager's own playlist object, not an
        // equal copy.
        assertSame(Audio551922_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        expand(player, "Audio551935", Audio551935_PlaylistManager.getPrefix(), PX + "PlaylistManager.extra.",
                Audio551935_PlaylistManager::setCurrentPlaylist,
                i -> Robolectric.buildService(Audio551935_PlaylistManager.class, i).create().get().onHandleIntent(i));
        assertSame(Audio551935_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        expand(player, "Audio552023", Audio552023_PlaylistManager.getPrefix(), PX + "PlaylistManager.extra.",
                Audio552023_PlaylistManager::setCurrentPlaylist,
                i -> Robolectric.buildService(Audio552023_PlaylistManager.class, i).create().get().onHandleIntent(i));
        assertSame(Audio552023_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        // This screen's manager reads its extras under a different package prefix, so that prefix
        // is passed in.
        expand(player, "Audio552024", Audio552024_PlaylistManager.getPrefix(), example + "PlaylistManager.extra.",
                Audio552024_PlaylistManager::setCurrentPlaylist,
                i -> Robolectric.buildService(Audio552024_PlaylistManager.class, i).create().get().onHandleIntent(i));
        assertSame(Audio552024_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        controller.destroy();
    }

    @Test
    public void saveThenLoadGivesSameTracks() {
        Playlist playlist = screenPlaylist(app, "Audio551935", R.array.Audio551935_track_files,
                R.array.Audio551935_track_titles, R.array.Audio551935_track_descriptions, R.array.Audio551935_track_types);
        // Non-default index and repeat mode, so the round trip shows these settings are stored as
        // well as the tracks.
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        String prefix = Audio551935_PlaylistManager.getPrefix();
        listen(prefix);

        Audio551935_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(prefix + "action.SAVE", null, app, Audio551935_PlaylistManager.class)
                .putExtra(PX + "PlaylistManager.extra.FILENAME", "Audio551935_playlist.json");
        Robolectric.buildService(Audio551935_PlaylistManager.class, save).create().get().onHandleIntent(save);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());

        // Clearing the current playlist means the loaded one can only come from the saved file.
        Audio551935_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audio551935_PlaylistManager.newLoadIntent(app, "Audio551935_playlist.json");
        Robolectric.buildService(Audio551935_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audio551935_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals(playlist.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
            assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
            assertEquals(playlist.getItem(i).source, loaded.getItem(i).source);
        }
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.playlistId, loaded.playlistId);
    }
}
