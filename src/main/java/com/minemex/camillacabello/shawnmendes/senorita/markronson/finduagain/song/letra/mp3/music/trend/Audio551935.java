package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * <p>Plays audio tracks in a playlist.</p>
 */
public class Audio551935 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no theme has been chosen yet, and onCreate then takes
     * DefaultTrackNames.getDefaultThemeId. The value later picks the default track name used in
     * share text when nothing better is known.
     */
    int themeResId = -1;

    /**
     * Set by onToolbarSwatchReady when it receives a color other than -1, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * The tone request waiting on a permission step. The group is 1 (ringtone), 2 (notification
     * sound) or 3 (alarm sound) and also serves as the runtime permission request code; the item
     * is the row position. Both are -1 when nothing is pending, and they carry the request across
     * the trip to the system settings screen and back through onActivityResult and
     * onRequestPermissionsResult.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * under "StatusText", and several handlers compare it with the no_track string to decide
     * whether the title line may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showStatus, so a new status replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast statusToast = null;
    /**
     * applyThemeColors replaces both tints with colors from the toolbar theme or the swatch. The
     * inactive one is used by the shuffle and repeat indicators when their mode is off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected. bindingRequested turns true as soon as
     * bindService is called, before the connection arrives, so onStart does not bind a second time
     * and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays set after
     * onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null test in onStart keeps the receiver registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Holds the result of bindService from onStart, so onStop unbinds whenever the bind was
     * accepted, even if onServiceConnected has not run yet.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects and again after onStop. When it is null, the
     * cache menu actions start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the blink: true means the next tick shows the current time, false means it hides
     * it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility and then the phase. Until setCurrentTime
            // has looked up the time view, a tick changes nothing and the phase stays put.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected or refreshAdapter first finds both a playlist and a service consumes it
     * and resets it to -1, so it is acted on at most once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * The running cache reconciliation. startCacheSync cancels it before starting another, and
     * onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The following fields hold the contents of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after recreation; a null or empty string hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch for dialog 3 is in progress. It
     * is saved as a parcelable so that onCreate treats the track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and clearTrackInfoState.
     */
    BaseTrackInfoTask trackInfoLoader;
    /**
     * Stream URL compared by isDifferentFromLastBad; a live stream whose URL equals it gets an
     * empty info result instead of a new fetch. It is volatile so a write from another thread is
     * seen on the main thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the track list comes from Audio551935_PlaylistManager rather than being built in
     * onCreate. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and a connected service
     * exist; it is cleared after that attempt.
     */
    private boolean autoPlayOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, kept only when needRefreshAction is set. While the playlist expands,
     * its action view is replaced by a ProgressBar.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the options menu exists; onCreateOptionsMenu then
     * shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the options menu should offer refresh; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved so a recreated screen knows, and the
     * dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and the methods
     * that touch it check it for null.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Given an {@link AudioItem}, return text describing what is now playing.
     *
     * @param audioItem The {@link AudioItem} describing what is now playing
     *
     * @return Text describing what is now playing
     */

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the parts that are present, with commas
        // between them, then appends a space and the URI for remote items. For example, title
        // "Song", artist "A", no album and year "2001" give "Song (A, 2001)". Without a title the
        // URI alone is used, and with neither an empty string goes into the listening_to format.
        String musicTitle = "";

        if (audioItem != null &&
            (audioItem.title != null) &&
            (audioItem.title.length() > 0)) {
            String title = audioItem.title;
            boolean hasPart = false;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            String artistAlbumYear = "";
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // hasPart records whether a comma is needed before the next part; year comes last, so
            // it does not set it.
            if (hasArtist || hasAlbum || hasYear) {
                artistAlbumYear = " (";

                if (hasArtist) {
                    artistAlbumYear += artist;
                    hasPart = true;
                }

                if (hasAlbum) {
                    if (hasPart) {
                        artistAlbumYear += ", ";
                    }

                    artistAlbumYear += album;
                    hasPart = true;
                }

                if (hasYear) {
                    if (hasPart) {
                        artistAlbumYear += ", ";
                    }

                    artistAlbumYear += year;
                }

                artistAlbumYear += ")";
            }

            musicTitle = title + artistAlbumYear;

            if (audioItem.isRemote()) {
                if (musicTitle.length() > 0) {
                    musicTitle += " ";
                }

                musicTitle += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            musicTitle = audioItem.uri;
        }

        return getString(R.string.listening_to, musicTitle);
    }

    /**
     * Called when the Audio activity is first created.
     *
     * @param savedInstanceState State information for an activity being re-initialized after previously being
     *                           shut down; null otherwise
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the receivers can be registered and unregistered on it in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551935_activity_title);

        // The stub replaces itself with the music_controls layout. NO_ID leaves the inflated views
        // with their own ids, which the lookups below and later lookups by id depend on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflaterView = stub.inflate();

            if (inflaterView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later. The other buttons only need the click listener, which sends every tap
        // to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because onClick, playTrackAt and the receivers
        // use this reference without null checks when they redraw the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value already set before onCreate is kept.
        if (themeResId == -1) {
            themeResId = DefaultTrackNames.getDefaultThemeId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the info dialog was up or a fetch was in progress.
        // In that case the playlist load below accepts only a saved copy with a max age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title line before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();

        // AutoPlayTrack is the only starting extra this screen keeps.
        if (startingIntent != null) {
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // When the manager is idle, this instance decides how to get the playlist. When it is
        // already loading, for example for an earlier instance of this screen, no second request
        // is sent and the result arrives through PlaylistManagerReceiver.
        if (!Audio551935_PlaylistManager.isLoading(Audio551935.this)) {
            playlistExpandable = Playlist.isExpandable(Audio551935.this, R.array.Audio551935_track_types,
                                                       R.array.Audio551935_track_files
                                 );

            if (playlistExpandable) {
                // Makes onCreateOptionsMenu keep the refresh item for expandable playlists.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and types. Its playlistId is this class name, the same id
                // expandPlaylist uses; the download-and-play intent sends it as PLAYLIST_ID.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio551935.this);
                builder.storageKey = "Audio551935/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(Audio551935.this,
                         R.array.Audio551935_track_files,
                         R.array.Audio551935_track_titles,
                         R.array.Audio551935_track_descriptions,
                         R.array.Audio551935_track_types
                 );
                trackBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // list is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio551935.this, R.array.Audio551935_track_types,
                                                                               R.array.Audio551935_track_files
                                                         );
            }

            // Shows the spinner now if an expansion started earlier is still running;
            // showRefreshSpinner defers it until the menu exists.
            if (Audio551935_PlaylistManager.isExpanding(Audio551935.this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog id 2 is the track info view, and id 3 is the progress dialog whose preparation
        // starts a fetch; other ids go to the superclass.
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog fills it each time the dialog is shown
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // Clearing the flag keeps a later recreation from reopening the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds a new dialog and onPrepareDialog starts a new fetch. When no loader is
                // running, the cancel does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled decides whether the superclass also receives the item.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first so refreshAdapter can scroll back to it when
                // the expanded playlist arrives.
                saveScrollState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Stop is sent as an intent with the service's own stop action. Without a service
            // reference the item does nothing but still counts as handled.
            case R.id.stop: {
                AudioService audioService = this.audioService;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                // Share text is chosen in this order. First comes the service's now-playing text,
                // when it has a track and the text is not the no_track placeholder, followed by
                // the URI for a remote track. Next is the local playlist's current item through
                // buildNowPlayingText. Last is the listening_to string around the theme's default
                // track name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String musicTitle = audioService.getNowPlayingText();

                    if (musicTitle != null && musicTitle.length() > 0 &&
                        !musicTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, musicTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DefaultTrackNames.getDefaultName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is stored on every pause so refreshAdapter can restore it after
        // recreation or a playlist reload.
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Called to save UX state changes at the end of the activity's normal life cycle.
     *
     * @param savedInstanceState The current state data
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match those read in onCreate, including the track info fields
        // and the playlist flags.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll offset is read from the live view only while the dialog is up.
        // Otherwise no offset is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // When the screen comes back from being stopped, an expandable playlist is refreshed
        // according to the manager's stored status. EXPANDED means expand again, SAVED means
        // reload the saved copy with a one-day max age, and other statuses leave the list as it
        // is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            LoadStatus loadStatus = Audio551935_PlaylistManager.readStatus(this);

            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used when opening the write-settings screen. If writing is
        // now allowed and a tone request is pending, the request continues to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStorageAndSetTone(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the contents of a dialog will change.
     *
     * @param id     The dialog ID
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields, and the title falls back to
        // track_has_no_title. For artist, album, year, shoutcast and description, the heading,
        // divider and text are shown only when the field is non-empty; otherwise all three are
        // hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String trackInfoTitle = this.trackInfoTitle;

                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackInfoTitle = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(trackInfoTitle);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its new
                        // text. trackInfoScrollY comes from the saved state, or is 0 for newly
                        // fetched info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch each time it is prepared, and the loader kind depends on the
            // item. Live streams use MetadataLoader, packaged assets use AssetInfoLoader, and
            // other items use RemoteInfoLoader; results come back through a listener that holds
            // this activity and the item.
            final AudioItem currentTrack = trackInfoItem;

            if (currentTrack != null) {
                // Live streams go through MetadataLoader. If the URI is null or equals
                // lastBadStreamUrl, the dialog is filled at once with an empty result.
                if (currentTrack.source.isLiveStream()) {
                    if (isDifferentFromLastBad(currentTrack.uri)) {
                        trackInfoItem = currentTrack;
                        AudioResultListener trackInfoListener = new AudioResultListener(this, currentTrack);
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);
                        trackInfoLoader = metadataLoader;
                        metadataLoader.execute(new String[]{currentTrack.uri});
                    } else {
                        showTrackInfo(currentTrack, TrackMetadata.empty());
                    }

                    return;
                } else {
                    trackInfoItem = currentTrack;
                    AudioInfoListener trackInfoListener = new AudioInfoListener(this, currentTrack);

                    // The asset path joins the playlist folder and the item's uri; for example,
                    // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Without a folder the
                    // uri is used as it is.
                    if (currentTrack.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(trackInfoListener);
                        trackInfoLoader = assetLoader;

                        try {
                            String trackPath = currentTrack.uri;
                            // After a recreation the item is back before the playlist is; the
                            // asset cannot be found then, so the fallback below shows the item.
                            if (playlist == null) {
                                throw new IOException("No playlist for " + trackPath);
                            }

                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }

                            // AssetManager.openFd throws IOException when the asset cannot be
                            // opened as a file descriptor, and that lands in the fallback below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(trackPath);
                            assetLoader.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            // The failed fetch is cleared first, so a state save or a later
                            // request does not see it. The fallback task is posted rather than
                            // run, so it happens after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AudioFallbackTask(this, currentTrack));
                            }
                        }
                    } else {
                        RemoteInfoLoader trackLoader = new RemoteInfoLoader(trackInfoListener);
                        trackInfoLoader = trackLoader;
                        trackLoader.execute(new String[]{currentTrack.uri});
                    }
                }
            } else {
                // With no item to fetch, an error task is posted instead.
                if (handler != null) {
                    handler.post(new AudioErrorTask(this));
                }
            }
        }
    }

    /**
     * OnClickListener implementation. Handle UI events from button taps, etc.
     *
     * @param view The tapped view
     */

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local playlist to the service and asks it to start at the playlist's
            // current index, or at 0 without a playlist. PLAYER_TYPE 0 is the same value the other
            // play intents in this class send.
            if (viewId == R.id.play) {
                AudioService audioService = this.audioService;

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The start position is reset to 0 whenever a playlist is handed over; the
                    // track to play travels in TRACK_INDEX.
                    audioService.startPositionMs = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                AudioService audioService = this.audioService;

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                AudioService audioService = this.audioService;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next reach the service only when it is playing this playlist.
                // Otherwise the local cursor moves and the list is redrawn so the highlighted row
                // follows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the status passed along is
                // shown as a toast after the change.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String status;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    status = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, status);
                } else {
                    status = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, status);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time
                // showing text that describes the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String status;

                switch (repeatMode) {
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;

                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;

                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // OnItemClickListener implementation
    /**
     * Called when an item is clicked
     *
     * @param position The position of the selected item
     */

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION from a row that is no
        // longer bound.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Menu items carry the action in the group id (6 info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share) and the row position in the item id; onContextItemSelected decodes
        // the same pair. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that hasPhoneRadio accepts.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built, and the group id picks
        // the action. An id of -1 goes to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // When settings may be written, a tone group goes straight to the storage
                // permission step; otherwise it goes through the write-settings dialog first. Both
                // paths keep the group and position as the pending request.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(1, position);
                        } else {
                            requestWriteSettingsAndSetTone(1, position);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(2, position);
                        } else {
                            requestWriteSettingsAndSetTone(2, position);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTone(3, position);
                        } else {
                            requestWriteSettingsAndSetTone(3, position);
                        }
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent intentToSend = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String musicTitle = buildNowPlayingText(audioItem);

                                // When buildNowPlayingText yields empty text, the theme's default
                                // track name is used instead.
                                if (musicTitle.length() == 0) {
                                    musicTitle = getString(R.string.listening_to, DefaultTrackNames.getDefaultName(this, themeResId));
                                }

                                intentToSend = new Intent(Intent.ACTION_SEND);
                                intentToSend.setType("text/plain");
                                intentToSend.putExtra(Intent.EXTRA_TEXT, musicTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intentToSend != null) {
                            startActivity(intentToSend);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Download-and-play is skipped without a playlist, for an absent item, for an item
                // that is not cacheable, and for a live stream.
                case 11: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code from IdGenerator.next().
                    // PendingIntent.getService with flags 0 returns an existing PendingIntent when
                    // the intent matches and the request code is the same. Extras are not part of
                    // that match, so a shared code could hand back one that carries older extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    // The play intent is wrapped in a PendingIntent and handed to the cache
                    // service as the autoplay intent. It carries the track index, player type,
                    // playlist id, manager prefix, the title when present, and a pending load
                    // intent for "Audio551935_playlist.json".
                    Intent playIntent = new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                    }

                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio551935_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio551935_PlaylistManager.newLoadIntent(this, "Audio551935_playlist.json");
                    playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    // Without a PendingIntent nothing is queued and the user sees an error.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service takes the request directly. Otherwise
                    // AudioCacheService is started with a download intent that carries the same
                    // URI, the autoplay flag and the same PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.enqueue(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                                        playPendingIntent);

                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 12: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    // Download-only uses the same checks as download-and-play, and its request
                    // carries no autoplay.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService == null) {
                        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        startService(intent);
                    } else {
                        audioCacheService.enqueue(audioItem.uri);
                    }

                    break;
                }

                case 13: {
                    // Cancel needs the bound cache service; without it the item is not touched.
                    AudioCacheService audioCacheService = this.audioCacheService;

                    if (audioCacheService == null || playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null) {
                        break;
                    }

                    audioCacheService.cancel(audioItem.uri);
                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause acts only when this row is the current track of the playlist the
                    // service is playing. Before the pause intent is sent, the start position is
                    // reset and requestPlayback(false) is called.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPositionMs = 0;
                        audioService.requestPlayback(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case 17: {
                    // Stop uses the same check and the same preparation as pause, then sends the
                    // stop action.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPositionMs = 0;
                        audioService.requestPlayback(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case 18: {
                    // Rewinding the service's current track seeks to 0 and resets the cache
                    // number. For another row it only resets the cache number, and only when a
                    // cache service is bound. The list is redrawn when either branch ran.
                    AudioCacheService audioCacheService = this.audioCacheService;
                    boolean isCurrentTrack;
                    boolean handled = false;

                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.startPositionMs = 0;
                            audioService.requestPlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setNumber(playlist.getUri(position), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setNumber(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    AudioCacheService audioCacheService;

                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null) {
                        break;
                    }

                    audioCacheService = this.audioCacheService;

                    // Delete goes to the bound cache service, or to a started AudioCacheService
                    // with ACTION_DELETE when none is bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent(AudioCacheService.ACTION_DELETE,
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.delete(audioItem.uri);
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every group handled above returns true, even when its checks skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the service about changes in playback state.
         *
         * @param context The application context
         * @param intent  An intent describing the broadcast data
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback from another list does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.STATE");
                intent.getIntExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null name and for a name that is not a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                    // Preparing shows the new title, shows pause, stops the blink, and resets the
                    // position and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        // stopTimeBlink also forces the time to be visible, so a blink that ended
                        // on the hidden phase does not leave it invisible.
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up if it has not been found yet before
                        // resetting it. The title is cleared unless it already shows the no_track
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the whole control area, which also restarts the
                        // once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Paused:
                        // Paused shows play and blinks the current time until another state
                        // arrives.
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real title is blanked unless the title line already shows the placeholder; for
                // example, "Song" arriving while stopped becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ERROR_MESSAGE");

                // An error message replaces the title line; a null message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the {@link SetRingtoneService} about completion of setting the ringtone,
         * notification sound, or alarm sound.
         *
         * @param context The application {@link Context}
         * @param intent  The broadcast {@link Intent}
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService audioService = Audio551935.this.audioService;
                // Whether the service is on this playlist is worked out before the field is
                // replaced, since the comparison uses the old playlist. A service with no playlist
                // counts as being on it.
                boolean currentlyPlayingPlaylist = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    currentlyPlayingPlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                // The modes are read before the swap, so the new playlist takes the stored modes
                // instead of its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio551935_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio551935.this.playlist = newPlaylist;
                    Audio551935.this.playlist.repeatMode = repeatMode;
                    Audio551935.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio551935.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After the sync and redraw, the loaded list is written back through
                    // savePlaylist.
                    savePlaylist();

                    // This flag can be true only when the service was non-null at the moment it
                    // was read.
                    if (currentlyPlayingPlaylist) {
                        Audio551935.this.audioService.setPlaylist(playlist);
                        Audio551935.this.audioService.startPositionMs = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list restarts the time blink, since
                    // updatePlaybackUi stops it.
                    if ((Audio551935.this.audioService != null) && isPlayingThisPlaylist() &&
                        (Audio551935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loaded playlist, the list is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the LOADED steps except the save and the control refresh, since
                // the expansion request already asked for a save. The spinner is hidden whether or
                // not a playlist arrived.
                AudioService audioService = Audio551935.this.audioService;
                boolean currentlyPlayingPlaylist = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    currentlyPlayingPlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio551935_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio551935.this.playlist = newPlaylist;
                    Audio551935.this.playlist.repeatMode = repeatMode;
                    Audio551935.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio551935.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentlyPlayingPlaylist) {
                        Audio551935.this.audioService.setPlaylist(playlist);
                        Audio551935.this.audioService.startPositionMs = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, and only ERROR_EXPANDING hides the
                // spinner.
                String status = intent.getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS");

                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);

                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when the
     * service is already playing an equivalent list.
     *
     * @param newPlaylist The playlist to hand to the service
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginSync();

                // A carry-over of the service's track position is needed only when isEqualTo reports
                // that the service holds something other than this activity's playlist field.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // For example, the service holds a matching list at index 3, but item 3 is no
                    // longer the track it plays. The track is then looked up in newPlaylist by
                    // item and, failing that, by uri; if it is found at 5, the new list moves to
                    // index 5. An invalid index leaves the new list's cursor where it was.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist and the early return was not taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached after the carry-over and also when the service had no playlist at all. As
            // everywhere in this class, the start position is set to 0 whenever a playlist is
            // handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPositionMs = 0;
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink needs both the blinker and the time view; the view is left visible
        // afterwards.
        if (timeBlinker != null && currentTimeView != null)

        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request the write settings permission by showing a confirmation dialog.
     *
     * @param permissionGroup The permission group for the operation (actually, the
     *                        permission request code)
     * @param item            The item to set as a ringtone, notification sound, or
     *                        alarm sound
     */

    private void requestWriteSettingsAndSetTone(final int permissionGroup, int item) {
        // The pending request is stored before the dialog shows, because onActivityResult needs it
        // once the settings screen returns.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = item;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                              /**
                               * The user dismissed the permission dialog with either
                               * the Allow or Deny button.
                               * @param dialogInterface The dialog
                               * @param button The button clicked
                               */

                              @Override
                              public void onClick(DialogInterface dialogInterface, int button) {
                                  switch (button) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          // OK opens the system screen that lets the user allow
                                          // this package to modify system settings; its result
                                          // comes back with request code 50.
                                          Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          Uri uri = Uri.parse("package:" + Audio551935.this.getPackageName());
                                          permissionIntent.setData(uri);
                                          startActivityForResult(permissionIntent, 50);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          // Cancel, the negative button and any other button drop
                                          // the pending request.
                                          pendingPermissionGroup = -1;
                                          pendingPermissionItem = -1;
                                      }
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  pendingPermissionGroup = -1;
                                  pendingPermissionItem = -1;
                              }
                          }
        );
    }

    /**
     * Display a confirmation dialog.
     *
     * @param message        The dialog message
     * @param buttonListener The dialog DialogInterface.OnClickListener
     * @param cancelListener The dialog DialogInterface.OnCancelListener
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener
                                   ) {
        // Both buttons share one listener, which tells them apart by the button argument; a back
        // press or an outside tap goes to the cancel listener instead.
        new android.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void showStatus(String status) {
        // Null or empty text shows nothing.
        if (status != null && status.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        AudioService audioService = this.audioService;

        // The field is copied to a local so the null check and the call use the same reference.
        // The result is true only when a service and a playlist exist and isSamePlaylist matches
        // the service's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        int tint;
        // SHUFFLE tints the current image with the active color. SEQUENTIAL and any other mode
        // reset the shuffle icon and use the inactive color.
        switch (shuffleMode) {
            case SHUFFLE:
                tint = activeTint;
                shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                tint = inactiveTint;
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                tint = inactiveTint;
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        // The local playlist takes the mode first and is reshuffled when shuffle turns on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or it is
            // another object than the local one, which was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is stored by name under "PLAYLIST_MODE", which getSavedShuffleMode reads back;
        // commit writes it synchronously.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showStatus(status);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        int tint;
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
        // active tint. OFF and any other mode use the plain icon with the inactive tint.
        switch (repeatMode) {
            case ONE_TRACK:
                tint = activeTint;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                tint = inactiveTint;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                tint = activeTint;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                tint = inactiveTint;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // The service takes the mode first, then the local playlist, then the indicator. The mode
        // is stored under "REPEAT_MODE" for getSavedRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showStatus(status);
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use; if the layout lacks it, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void hideRefreshSpinner() {
        // Clears the spinner and drops any deferred spinner request.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private void showRefreshSpinner() {
        // Without a menu item the request is remembered, and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes. It is separate from the
        // activity's own getPreferences file, which holds the scroll position.
        return getSharedPreferences("com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // With a preferences object the result cannot be null: an absent key gives OFF, and
            // valueOf throws for a stored name that is not a RepeatMode constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // The playlist, service and OFF fallbacks are reached only when getSavedRepeatMode
        // returned null, that is, when there was no preferences object.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // Likewise, these fallbacks apply only when no preferences object was available;
        // SEQUENTIAL is the last choice.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void loadPlaylist(long maxAge) {
        // Asks Audio551935_PlaylistManager to load "Audio551935_playlist.json", passing maxAge as
        // MAX_AGE_MILLISECS. Callers pass one day, or 0 when track info is being restored. The
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent playlistLoader = new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.LOAD",
                                           null,
                                           this,
                                           Audio551935_PlaylistManager.class);

        playlistLoader.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                                "Audio551935_playlist.json");
        playlistLoader.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAge);
        startService(playlistLoader);
    }

    private void restoreScrollPosition() {
        SharedPreferences tracklistState = getPreferences(Context.MODE_PRIVATE);

        if (tracklistState != null) {
            // With no stored position the list scrolls to the top.
            int listIndex = tracklistState.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as for an empty list or a row taller than the screen, and 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences tracklistState = getPreferences(Context.MODE_PRIVATE);

            if (tracklistState != null) {
                SharedPreferences.Editor editor = tracklistState.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's playback state and current index are stored alongside the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent playlistSaver = new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.SAVE",
                                          null,
                                          this,
                                          Audio551935_PlaylistManager.class);

        playlistSaver.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                               "Audio551935_playlist.json");
        // The manager's current playlist is set before the service starts, so the save writes this
        // screen's instance.
        Audio551935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaver);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play is shown when nothing is playing or the service is on another playlist, and pause
        // is shown otherwise. When both buttons exist, exactly one of them is visible.
        boolean showPlay = !isPlaying || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service on this playlist, the controls fall back to the idle look: a
            // disabled bar, play shown, both times at 0:00, the no_track title and no blink.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress values from the service and
                // from user drags share the same units.
                seekBar.setMax(audioService.getDuration());

                // The service's title is applied only when no title view is cached yet, no title
                // is set, or the title shows the placeholder. An error or other message already on
                // screen is therefore kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    String musicTitle = audioService.getNowPlayingText();
                    setTrackTitle(musicTitle);
                }

                int seekPosition = audioService.getPosition();

                // A position or duration of -1 is shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // While playing, progressUpdater is scheduled to run after 1000 ms, and it keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist on a background thread and reports
     * whether anything changed, so onPostExecute can redraw the list on the main thread. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551935 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean update = false;

            // Without a playlist or a bound cache service nothing is done, and the result is
            // false.
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean downloadsEnabled = DownloadPrefs.isEnabled();
                    boolean offlineDownloads = DownloadPrefs.isEnabled();

                    if (activity.audioService != null) {
                        boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service plays another list, tracks are compared with
                        // AudioItem.empty() instead of the service's current item.
                        AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int length = activity.playlist.size();

                        // The loop checks isCancelled between items, so cancel(true) from
                        // startCacheSync or onStop ends it early.
                        for (int i = 0; i < length; ++i) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem audioItem = activity.playlist.getItem(i);

                            if (audioItem == null) {
                                continue;
                            }

                            String uri = audioItem.uri;
                            boolean matchesCurrentTrack = audioItem.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);

                                // A flagged entry whose file cannot be found gets its flag cleared
                                // with setFlag(uri, false); this covers downloads being disabled,
                                // no file name, or no file at getFilePath. A DOWNLOADED entry gets
                                // the flag when its file exists and is set back to NONE otherwise.
                                if (entry.pinned) {
                                    boolean exists = downloadsEnabled
                                                     && activity.audioCacheService != null
                                                     && entry.fileName != null
                                                     && entry.fileName.length() > 0
                                                     && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        update = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = downloadsEnabled
                                                     && activity.audioCacheService != null
                                                     && entry.fileName != null
                                                     && entry.fileName.length() > 0
                                                     && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (exists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                                CacheItem.CacheState entryState = entry.state;

                                // QUEUED entries are enqueued again when downloads are enabled and
                                // the item may be cached. An entry left PLAYING or STREAMING that
                                // is not the service's current track on this list is set to
                                // STOPPED.
                                if (offlineDownloads && (entryState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.enqueue(audioItem.uri);
                                    }
                                } else if ((entryState == CacheItem.CacheState.PLAYING) || (entryState == CacheItem.CacheState.STREAMING)) {
                                    if (!activePlaylist || !matchesCurrentTrack) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The current track's entry becomes STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED while paused. In any
                            // other state it is left as it is.
                            if (activePlaylist && matchesCurrentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setState(uri, state);
                                update = true;
                            }
                        }
                    } else {
                        // Without an audio service only the flag and DOWNLOADED checks run.
                        // Entries that needed no change skip setting the update flag by using
                        // continue.
                        int length = activity.playlist.size();

                        for (int i = 0; i < length; ++i) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem audioItem = activity.playlist.getItem(i);

                            if (audioItem == null) {
                                continue;
                            }

                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);

                                if (entry.pinned) {
                                    boolean exists = downloadsEnabled
                                                     && activity.audioCacheService != null
                                                     && entry.fileName != null
                                                     && entry.fileName.length() > 0
                                                     && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = downloadsEnabled
                                                     && activity.audioCacheService != null
                                                     && entry.fileName != null
                                                     && entry.fileName.length() > 0
                                                     && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (exists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not redraw, and neither does a run that changed nothing.
            boolean update = (Boolean) result;

            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position to the bar and the time label, and while
            // playing it schedules itself again after 1000 ms. The loop ends once playback stops
            // or onStop drops the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A connection with the audioService has been established.
     * <p>
     * Require a connected {@link AudioService} before playback can commence.
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called when we are connected to the {@link AudioService}.
         *
         * @param name Component name of the connected service (AudioService)
         * @param service Service binder (ServiceBinder)
         */

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is read from the binder's serviceReference; the checks below allow for
            // it being null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed at once, and a paused service on this list restarts the
            // time blink.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Adopt the service's playlist when it matches ours, otherwise hand ours to the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with an empty playlist gets this screen's playlist. A service holding
                // the same playlist is adopted instead, so both share one instance and its cursor,
                // and the adapter is pointed at it. A service on some other playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio551935.this.playlist);
                    audioService.startPositionMs = 0;
                    audioService.requestPlayback(false);
                } else if (Audio551935.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio551935.this.playlist = servicePlaylist;
                    audioService.startPositionMs = 0;
                    audioService.requestPlayback(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending AutoPlayTrack index takes priority over autoPlayOnLoad, and both are
                // cleared after the play.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators are refreshed even when there is no playlist yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the connection with the service disconnects unexpectedly.
         * <p/>
         * This could happen if {@link AudioService} crashes or is killed, or if it simply releases its resources.
         *
         * @param name Component name of the connected service (AudioService)
         */

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy. playTrackAt
            // binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connect, the cache service is asked to prefetch "audio_cache.dat" and to select
            // "Audio551935_cache.dat" before a sync with the playlist starts.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.prefetch("audio_cache.dat");
            audioCacheService.select("Audio551935_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    static private String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551935_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void requestStorageAndSetTone(final int permissionGroup, int item) {
        // The request is stored before branching, so onRequestPermissionsResult or the rationale
        // dialog can pick it up. Without storage permission, the user first sees an explanation
        // when the system says one is due; otherwise the system request starts directly, with the
        // group as the request code. With the permission, the tone is set at once and the request
        // is cleared.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int button) {
                                          switch (button) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  ActivityCompat.requestPermissions(Audio551935.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup
                                                                                    );

                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  pendingPermissionGroup = -1;
                                                  pendingPermissionItem = -1;
                                              }
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup
                );
            }
        } else {
            // Groups other than 1, 2 and 3 set no tone.
            switch (permissionGroup) {
                case 1:
                    setAsTone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsTone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsTone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private String getSetToneLabel(int type) {
        int stringId;

        // Only the three RingtoneManager tone types have labels; any other type throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean canWriteSettings() {
        boolean permitted = true;

        // Below VERSION_CODES.M the check passes without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    private void setAsTone(int item, int toneType) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for a ringtone; each failure shows its own toast. An item that
        // passes is sent to SetRingtoneService with the playlist folder and the tone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetToneLabel(toneType)),
                                       Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneRadio() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_ITEM",
                                        audioItem);
                        intent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_TYPE",
                                        toneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetToneLabel(toneType)),
                           Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a radio; PHONE_TYPE_NONE is the
        // only type that does not.
        boolean hasRadio = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasRadio;
    }

    boolean isDifferentFromLastBad(final String uri) {
        // A null uri counts as not different, so a live stream without a URI also skips the fetch.
        return ((uri != null) && (!uri.equals(lastBadStreamUrl)));
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it is still saved and compared
        // later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrackAt(int position) {
        // The cursor moves even when nothing can be played, so the highlighted row follows the
        // tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        // Playback needs an adapter row at the position and a service reference. The playlist is
        // handed over with the start position reset before the play intent goes out.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPositionMs = 0;
            audioService.requestPlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound, it is bound with the same intent, and the controls
            // refresh in onServiceConnected instead of here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void expandPlaylist() {
        // Before the service starts, the manager gets a fresh playlist shell with this class name
        // as id and the stored modes. It is then asked to fill the shell from the four resource
        // arrays and save it to "Audio551935_playlist.json". The spinner runs until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent playlistExpander = new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.action.EXPAND",
                                             null,
                                             getApplicationContext(),
                                             Audio551935_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio551935/playlist_1";
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio551935_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID",
                                  R.array.Audio551935_track_files);
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID",
                                  R.array.Audio551935_track_titles);
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  R.array.Audio551935_track_descriptions);
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  R.array.Audio551935_track_types);
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
                                  "Audio551935_playlist.json");
        playlistExpander.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                  true);
        startService(playlistExpander);
        showRefreshSpinner();
    }

    void clearTrackInfoState() {
        // With both cleared, onSaveInstanceState no longer stores a pending fetch, and a later
        // cancel finds no loader.
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // New track info starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        // Nothing to do here: onPrepareDialog(2) fills the views on the showDialog(2) that follows.
    }

    /**
     * Reconciles the cache entries with this playlist once both the cache service and the playlist
     * are there; a sync still running is replaced.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            // activity is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackResult) {
        // The fetch state is cleared at once, and the dialog work is posted so it runs on the main
        // thread.
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 String newLine = System.getProperty("line.separator");
                                 String shoutcast = "";

                                 // Only the TrackMetadata.empty() instance itself counts as no
                                 // result, because it is compared by reference.
                                 if (trackResult != null && trackResult != TrackMetadata.empty()) {
                                     // With a description, the title becomes the item title, a
                                     // blank line, and the description; for example, "Radio" and
                                     // "News" give "Radio", an empty line, then "News", joined
                                     // with the platform line separator.
                                     if (trackResult.getDescription().length() > 0) {
                                         trackInfoTitle = trackItem.title + newLine
                                                          + newLine + trackResult.getDescription();
                                     } else {
                                         trackInfoTitle = trackItem.title;
                                     }

                                     // online != 0 selects the online status line. The listener,
                                     // peak, maximum and bitrate lines follow, one per line, in
                                     // the shoutcast field.
                                     String onlineStatusLine
                                         = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                                     String listeners
                                         = getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);

                                     String peakListeners = getString(R.string.metadata_peak_listeners, trackResult.peakListeners);

                                     String maxListeners = getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                                     String bitrate = getString(R.string.metadata_bitrate, trackResult.bitrate);

                                     shoutcast = onlineStatusLine + newLine
                                                 + listeners + newLine +
                                                 peakListeners + newLine +
                                                 maxListeners + newLine +
                                                 bitrate;
                                 } else {
                                     trackInfoTitle = trackItem.title;
                                 }

                                 trackInfoShoutcast = shoutcast;
                                 // Artist, album and year are blanked so their rows hide. The
                                 // description comes from the item, and the dialog starts at the
                                 // top.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = trackItem.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isDifferentFromLastBad(trackItem.uri);
                             }
                         }
            );
        }
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as click and context menu
        // listener, and later calls hand the new playlist to the existing adapter. Each call
        // restores the saved scroll position and restarts the cache sync.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio551935
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            // A stopped service switches to the pending track. A paused service switches only when
            // it is paused on a different playlist, so a paused session of this list is kept.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(pendingAutoPlayTrack);
                } else {
                    if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrackAt(pendingAutoPlayTrack);
                        }
                    }
                }

                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrackAt(0);
                        }
                    }
                }
            }

            // autoPlayOnLoad is dropped once a playlist and a service have both been seen, whether
            // or not anything started.
            autoPlayOnLoad = false;
        }
    }

    private void applyThemeColors(int activeColor) {
        // -1 means the active tint is taken from the primary color of the toolbar theme; without
        // that theme, the current tint stays. The inactive tint is the theme's secondary color for
        // that active tint, or the active tint itself when there is no theme.
        if (activeColor != -1) {
            activeTint = activeColor;
        } else {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }

        inactiveTint = activeTint;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), activeTint);
        }

        // Play, pause, prev, next, the title and both time labels use the active tint. The shuffle
        // and repeat indicators start with the inactive tint until their update methods run.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
        // A toolbar color of -1 leaves the controls' background as it is; the tints are applied
        // either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(activeColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;

        // Request codes 1, 2 and 3 are the tone groups from requestStorageAndSetTone, and a grant
        // sets the pending item as the matching tone type. Other codes go to the superclass, and
        // the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsTone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsTone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsTone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }

                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so neither outlives the
        // screen.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when sharing is enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenus check the entries for the current shuffle and
        // repeat modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode = subMenu.findItem(id);

                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMode = subMenu.findItem(id);

                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is attached again to the same container after a delayed load.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start; bindingRequested prevents a second bind while
        // the first connection is pending.
        if (!serviceBound) {
            if (!bindingRequested) {
                bindingRequested = true;
                Intent startIntent = new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.START",
                                                 null, this, AudioService.class);
                startIntent.putExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound while the screen is started.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered on the LocalBroadcastManager, so they hear only broadcasts
        // sent within this app's process. The null checks keep each one to a single registration
        // per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the service connects, this shows the idle controls.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written before leaving, unless a save or an expansion (which
        // ends in a save) is already running.
        if (playlistExpandable) {
            if (!Audio551935_PlaylistManager.isSaving(Audio551935.this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the cache service reference is cleared, since the
        // task reads that reference through the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unbinds even when the bind is still pending, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the view references ends the progress loop and makes the next updates look the
        // views up again; the spinner is also cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
