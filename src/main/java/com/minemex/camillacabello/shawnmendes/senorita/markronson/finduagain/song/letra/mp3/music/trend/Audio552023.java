/*
 * Shows a playlist of audio tracks as a list with player controls, and drives playback through a
 * bound AudioService and per-track caching through a bound AudioCacheService. onCreate builds the
 * playlist from resource arrays, or, when the playlist is expandable, asks the playlist manager
 * service to load or expand it; the result comes back as a local broadcast that replaces the
 * shared playlist field and hands it to the audio service. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service references
 * are only usable between those two calls. Shuffle and repeat modes are persisted in shared
 * preferences and read back by getShuffleMode and getRepeatMode. Context menu entries lead to
 * ringtone setting behind permission checks, sharing, a track info dialog and cache actions.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.Manifest;
import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552023 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Prefix for every action, extra and broadcast name below, so these strings must match what
	 * the audio, cache, ringtone and playlist manager services use; it also forms the package URI
	 * for the write-settings screen.
	 */
	private static final String PACKAGE_NAME = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend";

	// audio service extras
	private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
	/**
	 * Extras read by the audio service; the track index goes with each play request, and the
	 * playlist id, manager prefix, title and load intent go only into the autoplay intent built
	 * for a cache download.
	 */
	private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

	/**
	 * START is the action of the bind intent in onStart and PLAY is the action of the autoplay
	 * PendingIntent; the two cache actions are sent only when the cache service is not bound.
	 */
	private static final String ACTION_AUDIO_START = PACKAGE_NAME + ".audio.action.START";
	private static final String ACTION_AUDIO_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
	private static final String ACTION_CACHE_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";

	// audio service broadcasts
	private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
	/**
	 * These five broadcasts form the filter that onStart registers for AudioServiceReceiver.
	 */
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	// playlist manager actions, broadcasts and extras
	private static final String PLAYLIST_MANAGER_NAME = PACKAGE_NAME + ".Audio552023.PlaylistManager";
	/**
	 * LOAD, EXPAND and SAVE are sent by startPlaylistLoad, expandPlaylist and savePlaylist; the
	 * five broadcasts are handled by PlaylistManagerReceiver.
	 */
	private static final String ACTION_PLAYLIST_LOAD = PLAYLIST_MANAGER_NAME + ".action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = PLAYLIST_MANAGER_NAME + ".action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = PLAYLIST_MANAGER_NAME + ".action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_NAME + ".broadcast.ERROR";
	/**
	 * The extra prefix is built from PACKAGE_NAME plus ".PlaylistManager", not from
	 * PLAYLIST_MANAGER_NAME, so the extras and the actions use different prefixes.
	 */
	private static final String PLAYLIST_EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";

	// ringtone service extras and broadcasts
	private static final String RINGTONE_SERVICE_NAME = PACKAGE_NAME + ".SetRingtoneService";
	/**
	 * The ringtone service receives the item, the playlist folder and one of the SOUND_TYPE_
	 * values.
	 */
	private static final String EXTRA_AUDIO_ITEM = RINGTONE_SERVICE_NAME + ".AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = RINGTONE_SERVICE_NAME + ".AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = RINGTONE_SERVICE_NAME + ".RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = RINGTONE_SERVICE_NAME + ".RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = RINGTONE_SERVICE_NAME + ".ERROR";

	/**
	 * File for the persisted shuffle and repeat modes; the list scroll position goes through
	 * getPreferences, which is a separate per-activity file.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".AudioActivity";

	/**
	 * Passed unchanged as EXTRA_RINGTONE_TYPE; getSoundTypeName accepts only these three values
	 * and throws on any other.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	private static boolean initialized = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio552023_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the type string and appends a suffix, so it always returns "audio_event".
	 */
	private static String getEventName() {
		String activityType = "Audio".toLowerCase();
		return activityType + "_event";
	}

	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a title may be
	 * replaced or cleared.
	 */
	private String statusText;
	// controls
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
	 * broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;

	/**
	 * Replaced by the playlist broadcasts and by onServiceConnected when the service already holds
	 * the same playlist; the adapter, menus and controls all read this field.
	 */
	private Playlist playlist;		// current playlist
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; the context menu sets it before showing the progress
	 * dialog, and it is cleared once the info is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info loader; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	BaseTrackInfoTask infoTask;
	// scroll position of last displayed track info dialog
	int trackInfoScrollY;
	/**
	 * Volatile, so a write from another thread is seen here; a live stream whose URI equals this
	 * value gets empty metadata instead of a new fetch.
	 */
	volatile String lastBadStreamUrl;
	
	// parts of the track info dialog
	String trackInfoTitle;
	/**
	 * Strings shown by onPrepareDialog; fillTrackInfo sets all of them and onSaveInstanceState
	 * saves them.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * A request code and a track index saved while a permission prompt or the settings screen is
	 * pending; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These flags decide which context menu entries are added and whether their selections are
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	// the recycler view and its layout manager
	protected RecyclerView recyclerView;
	/**
	 * Supplies the first fully visible position for saveScrollPosition and scrolls back in
	 * restoreScrollPosition.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the playlist comes from the playlist manager; it decides the load path in onCreate,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start at track 0 once both the playlist and the service are ready; onCreate
	 * resets it to false, and refreshAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay, and it
	 * is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when bindService is called, so onStart does not bind a second time before the connection
	 * arrives; onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation then.
	 */
	private boolean progressWhenReady;
	/**
	 * Only non-null while the refresh entry is kept in the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the refresh entry stays in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * Kept at this initial value when no toolbar theme attribute resolves; otherwise
	 * applyToolbarColors replaces both values.
	 */
	private int primaryColor = -0x20000001;
	private int accentColor = -0x20000001;

	/**
	 * A single Toast is reused, so a new message replaces the one already shown.
	 */
	private Toast toast = null;

	/**
	 * Filled once in onCreate and used to pick the fallback name in share texts.
	 */
	int defaultNameIndex = -1;

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Only non-null while the cache service is bound; onStop sets it back to null.
	 */
	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick toggles the current-time view while playback is paused; stopBlinking stops the
	 * ticks and leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so posted work runs on the activity's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run copies the service position into the seek bar and time text, and reposts itself
	 * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Registered in onStart for the ringtone service outcomes; neither outcome changes any state
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action)) {
				// ringtone was set successfully
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
				// something went wrong setting selected item as ringtone
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results; loaded and expanded playlists replace the field, a
	 * missing stored playlist triggers expansion, and an expansion error ends the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; it is also true when the service has no playlist yet.
				boolean sameAsPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the field changes, so the new playlist takes the stored
				// modes rather than whatever it was saved with.
				Playlist.RepeatMode playerRepeat = getRepeatMode();
				Playlist.ShuffleMode playerShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio552023_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playerRepeat;
					playlist.shuffleMode = playerShuffle;
					// Syncing first lets the new playlist carry the service's current index and
					// state before the list draws it.
					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back here; an expanded one is not, because the
					// expand request already asks the manager to save afterwards.
					savePlaylist();
					// The service only adopts the new playlist when it was playing this list or
					// had none, which leaves a different list that is playing untouched.
					if (sameAsPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPositionMs = 0;
					}
					updateUi();
					// A paused track restores the blinking time display after the reload.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// With no stored playlist, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean sameAsPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode playerRepeat = getRepeatMode();
				Playlist.ShuffleMode playerShuffle = getShuffleMode();
				Playlist expandedPlaylist = Audio552023_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = playerRepeat;
					playlist.shuffleMode = playerShuffle;
					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameAsPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPositionMs = 0;
					}
				}
				// Runs even when no expanded playlist is available, so the spinner cannot get
				// stuck.
				stopRefreshAnimation();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// LoadStatus constant.
					LoadStatus playlistStatus = LoadStatus.valueOf(status);
					// Only ERROR_EXPANDING has a reaction; any other status is ignored.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from the audio service broadcasts; every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Paused:
					updateMusicControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					updateUi();
					updateMusicControls(true);
					stopBlinking();
					break;
				case Stopped:
					// A Stopped broadcast can arrive before updateUi has looked up the seek bar.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updateMusicControls(false);
					stopBlinking();
					// The title is cleared only when it shows something other than the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateMusicControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so that the row indicators follow
				// the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String description = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text falls back to no_track; while stopped, any other status text is
				// replaced by an empty title.
				if (description == null || description.length() == 0) {
					description = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								description = "";
							}
						}
					}
				}
				setTrackTitle(description);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Binding the audio service leads here; it refreshes the UI, reconciles this playlist with the
	 * service's, and then performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// get() may yield null, which is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			serviceBound = true;
			updateUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// update playlist, if needed
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist; for the same playlist the service's
				// instance replaces the field so both share one index and state; for a different
				// playlist the service is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPositionMs = 0;
					audioService.requestPlayback(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPositionMs = 0;
					audioService.requestPlayback(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track wins over the general autoplay request; both are consumed here
				// so they run only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs after the service is known, so modes not found in preferences can come from the
			// service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Binding the cache service leads here; it loads the cache index and this activity's cache
	 * file, and then reconciles the playlist with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
			// onStart already stores bindService's result in this flag; both places set it.
			cacheBound = true;
			audioCacheService.prefetch(CACHE_INDEX_FILE_NAME);
			audioCacheService.select(CACHE_FILE_NAME);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private boolean cacheBound;

	/**
	 * The shared index file is prefetched and the per-activity file is selected once the cache
	 * service connects.
	 */
	private static final String CACHE_INDEX_FILE_NAME = "audio_cache.dat";
	private static final String CACHE_FILE_NAME = "Audio552023_cache.dat";

	/**
	 * The key is the storage key given to every PlaylistExpander here; the file name is what the
	 * manager loads from and saves to.
	 */
	private static final String PLAYLIST_FILE_KEY = "Audio552023/playlist_2";
	private static final String PLAYLIST_FILE_NAME = "Audio552023_playlist.json";

	/**
	 * Sets up the controls and the list, restores saved dialog and status state, and then either
	 * builds the playlist at once or starts a manager load; a load already running is left to
	 * finish and report by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552023_activity_title);

		// The control bar is inflated from the stub before any button lookups, since the buttons
		// live inside it.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead
			// of taking one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updateMusicControls switches their visibility
		// later; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Must exist in the layout: later code calls methods on it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean canShowTrackInfo = false;

		if (defaultNameIndex == -1) {
			defaultNameIndex = DefaultTrackNames.getDefaultThemeId(this);
		}

		// A saved pending item means an info fetch was running, so the playlist load below skips
		// its age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_TAG);
			lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_STREAM_URL);
			// the item whose track info was being retrieved
			pendingItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_ITEM_EXTRA);
			if (pendingItem != null) {
				canShowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the spinner, refresh and expandable flags so that the options menu is
			// rebuilt in the same state.
			progressWhenReady = savedInstanceState.getBoolean(IS_LOADING_EXTRA);
			needRefresh = savedInstanceState.getBoolean(ENABLE_REFRESH_EXTRA);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_EXTRA);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is idle, an expandable playlist is loaded with a one-day limit, or
		// with 0 when a track info dialog must be restored; a fixed playlist is built directly
		// from the four resource arrays.
		if (!Audio552023_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio552023_track_types, R.array.Audio552023_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				startPlaylistLoad(showingTrackInfo || canShowTrackInfo ? 0 : MAX_PLAYLIST_AGE_MILLISECS);
			} else {
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
				pb.storageKey = PLAYLIST_FILE_KEY;
				pb = pb.withTracks(this,
					R.array.Audio552023_track_files,
					R.array.Audio552023_track_titles,
					R.array.Audio552023_track_descriptions,
					R.array.Audio552023_track_types);
				pb.mode = Playlist.PlaylistMode.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, which isSamePlaylist comparisons with
				// the service can then match.
				pb.playlistId = getClass().getName();
				playlist = pb.build();
				refreshAdapter();
			}

		} else {

			// When the manager is already busy, its broadcast supplies the playlist; a fresh start
			// still works out whether a refresh entry is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio552023_track_types, R.array.Audio552023_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio552023_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	private View trackInfoView;

	/**
	 * Creates the two dialogs; the info dialog's view is kept in trackInfoView so that
	 * onPrepareDialog can fill it, and cancelling the progress dialog also cancels the running
	 * loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo strings, or starts the loader that will fetch them
	 * for the progress dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section below shows its heading, divider and text only when its string is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View heading, line;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// shoutcast info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; trackInfoScrollY comes
							// from saved state, or is 0 for fresh info.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Picks a loader by source: live streams use MetadataLoader, assets use AssetInfoLoader on
		// a file descriptor, and anything else uses RemoteInfoLoader; each handler gets the item
		// to report back with.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Stream metadata is fetched only when the URI differs from lastBadStreamUrl. Otherwise
				// the dialog opens with empty metadata.
				if (item.source.isLiveStream()) {
					// A null URI counts as not different, so it also gets the empty-metadata
					// dialog.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataLoader.ResultCallback callback = new Audio552023_TrackResultHandler(this, item);
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						infoTask = metadataLoader;
						metadataLoader.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new Audio552023_TrackInfoHandler(this, item);
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
						infoTask = assetLoader;
						try {
							String assetName = item.uri;
							// After a recreation the item is back before the playlist is; the
							// asset cannot be found then, so the catch below shows the item.
							if (playlist == null) {
								throw new IOException("No playlist for " + assetName);
							}
							String folder = playlist.folder;
							// The asset path is joined with the playlist folder; for example,
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && ! "".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetLoader.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio552023_TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoLoader remoteLoader = new RemoteInfoLoader(callback);
						infoTask = remoteLoader;
						remoteLoader.execute(new String[] {item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to load, so the progress dialog is
				// closed on the next loop pass, with a toast saying so.
				if (handler != null) {
					handler.post(new Audio552023_TrackInfoError(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True only for a non-null URI that differs from the last bad stream URL.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && ! uri.equals(lastBadStreamUrl);
	}

	/**
	 * Metadata other than TrackMetadata.empty(), compared by reference, adds its description to
	 * the title and builds the stream statistics lines; artist, album and year are always blanked
	 * here, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getDescription().length() > 0
					? item.title + separator + separator + metadata.getDescription()
					: item.title;
			// A non-zero online value selects the online text.
			String status = getString(metadata.online != 0
					? R.string.metadata_status_online
							: R.string.metadata_status_offline);
			String current = getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast = status + separator
					+ current + separator
					+ peak + separator
					+ max + separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch, so the progress dialog is
	 * removed and the info dialog shown on the activity's looper.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null; 
		if (handler != null) {
			handler.post(new Runnable() { 
				@Override
				public void run() { 
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				} 
			});
		} 
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;		// 1 day

	/**
	 * Asks the playlist manager to load the playlist file with the given maximum age; the result
	 * comes back as BROADCAST_PLAYLIST_LOADED or NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
			Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio552023_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
			startService(intent);
	}

	/**
	 * Builds the "listening to" text: a titled item becomes its title plus any album, artist and
	 * year in brackets, for example "Song (A, B)" for album A and artist B; remote items add their
	 * URI, untitled items use the URI alone, and a null item gives an empty description.
	 */
	private String buildTrackDescription(AudioItem item) {

		// if playlist item has a title, use that for better descriptions

		String desc = "";

		if (item != null) {

			String itemTitle = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (itemTitle != null && itemTitle.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")"; 
				}
				desc = itemTitle;
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays a list row: the current index is set first, then, only when both the row item and the
	 * service exist, the service gets the playlist and a play intent with the index, and a bind is
	 * started if none exists yet.
	 */
	private void playTrack(int position) {
		// set the current track so when service is bound onServiceConnected() will start playback of the correct track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPositionMs = 0;
			audioService.requestPlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// clear the existing title as it may still show old information from current playback
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateUi();
			}
		}
	}

	/**
	 * Only the SOUND_TYPE_ constants are accepted. Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		// Maps each SOUND_TYPE_ value to its label for toast messages.
		int labelId;
		switch (soundType) {
		case SOUND_TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case SOUND_TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case SOUND_TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that ringtones are only set on phones; then it hands
	 * the item, folder and type to SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtoneOrSound(int index, int soundType) {
		if (checkExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(EXTRA_AUDIO_ITEM, item);
						intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the text as statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTimeTotal(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Keeps the share entry as an action with its own icon, or removes it; the refresh entry is
	 * kept only when needRefresh is set, and a spinner requested earlier starts as soon as that
	 * entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			// find the share option so we have the correct menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// ensure our version of the share icon is used
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the current modes; every shuffle mode other than
	 * SEQUENTIAL marks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem shuffleMI = menu.findItem(R.id.shuffle_mode);
		if (shuffleMI != null) {
			SubMenu shuffleSubMenu = shuffleMI.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int checkedId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
						MenuItem checkedMI = shuffleSubMenu.findItem(checkedId); 
						if (checkedMI != null) {
							checkedMI.setChecked(true);
						}
			}
		}
		MenuItem repeatMI = menu.findItem(R.id.repeat_mode);
		if (repeatMI != null) {
			SubMenu repeatSubMenu = repeatMI.getSubMenu();
			int checkedId = R.id.repeat_mode_off;
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedMI = repeatSubMenu.findItem(checkedId); 
				if (checkedMI != null) {
					checkedMI.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged, but the control colours are
	 * still reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout mcc = (LinearLayout)findViewById(R.id.music_controls);
			if (mcc != null) {
				mcc.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme, if one resolves; the accent colour
	 * is the theme's secondary colour, or the primary colour when there is no theme. Primary tints
	 * the transport buttons and texts, and accent tints the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
				this.primaryColor = titleTextColor;
			}
		} else {
			this.primaryColor = titleTextColor;
		}
		accentColor = primaryColor;
		int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), primaryColor);
		}
		// set the play and pause colors to theme colorPrimary value
		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(primaryColor);
		}
		ImageView prevBtn = (ImageView)findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn = (ImageView)findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationText = (TextView)findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(primaryColor);
		}
	}

	/**
	 * Sequential shows the accent tint and shuffle shows the primary tint; the SHUFFLE case keeps
	 * whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles this playlist and the service's; the service's is skipped when it is the same
	 * instance, so one list is never shuffled twice. The mode is then committed synchronously to
	 * preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the accent tint and the plain icon, ONE_TRACK the repeat-one icon; in ALL_TRACKS
	 * the later primary SRC_IN filter replaces the colorPrimary filter set just before.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and preferences, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The shuffle entries leave handled false, so super still sees them; the repeat entries count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Share text prefers the service's now-playing text plus a remote URI, then the playlist's
		// current item, then the default track name.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (! title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						shareText = buildTrackDescription(playlist.getCurrentItem());
					}
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, DefaultTrackNames.getDefaultName(this, defaultNameIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Items not handled above are passed to super.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the audio service unless a bind is bound or pending, binds the cache service, and
	 * registers each receiver only while its field is null; onStop nulls the fields, so each start
	 * registers once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent;
			intent = new Intent(ACTION_AUDIO_START, null, Audio552023.this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateUi();
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * so the SAVE request has the playlist to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio552023_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		Audio552023_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's
	 * current track and playback state when both refer to the same playlist.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// If the service's list differs from the old field but matches the new one, the new list
		// gets the service's current track index; for example, with no service index and the
		// playing URI at row 2 of the new list, index 2 is set. A service playing a different
		// playlist makes this return early, so the service is not handed the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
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
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPositionMs = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty cached file name; the existence check uses the
	 * path the service derives from the URI.
	 */
	private boolean isCachedFilePresent(String uri, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The gate used by the receiver, the controls and seeking: true only when the service holds
	 * this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on each call; for this playlist it shows the duration, position
	 * and title and starts the one-second progress loop, and otherwise resets everything to the
	 * idle no_track state.
	 */
	private void updateUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// audioService may not have set the title by this point, so don't reset it if its been set
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service is playing this
						// playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateMusicControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateMusicControls(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while active and this playlist is
	 * playing.
	 */
	private void updateMusicControls(boolean active) {

		active = active && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The blinker is left running when the time view has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the scroll position so that the next refreshAdapter can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Seeds the manager with an empty playlist that carries the id, key and modes, then passes the
	 * resource array ids, file name and save flag so the manager fills, saves and reports it; the
	 * spinner runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio552023_PlaylistManager.class);
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.storageKey = PLAYLIST_FILE_KEY;
		pb.mode = Playlist.PlaylistMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.playlistId = getClass().getName();
		Audio552023_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio552023_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio552023_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio552023_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio552023_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter or gives the existing one the new playlist, restores scrolling and
	 * starts a cache sync; autoplay then runs only when the service is stopped, or paused on
	 * another playlist, while the autoplay requests are cleared either way.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552023));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		} else {
			return;
		}
		restoreScrollPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}


	/**
	 * Keys of the saved-state bundle, written in onSaveInstanceState and read in onCreate; both
	 * sides must use the same strings.
	 */
	private static final String LAST_BAD_STREAM_URL = "LastBad7Html";
	private static final String IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
	private static final String IS_LOADING_EXTRA = "StartProgressWhenActionReady";
	private static final String ENABLE_REFRESH_EXTRA = "NeedRefreshAction";
	private static final String TRACK_INFO_ITEM_EXTRA = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
	private static final String TRACK_INFO_DIALOG_TAG = "ShowingTrackInfo";
	private static final String STATUS_TEXT_EXTRA = "StatusText";

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is open;
	 * otherwise the saved bundle has no offset and restore uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(TRACK_INFO_ITEM_EXTRA, pendingItem);
		}
		outState.putString(LAST_BAD_STREAM_URL, lastBadStreamUrl);
		outState.putBoolean(TRACK_INFO_DIALOG_TAG, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
		outState.putBoolean(IS_LOADING_EXTRA, progressWhenReady);
		outState.putBoolean(ENABLE_REFRESH_EXTRA, needRefresh);
		outState.putBoolean(IS_EXPANDABLE_EXTRA, playlistExpandable);
		outState.putString(STATUS_TEXT_EXTRA, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Cancelling the loader keeps its result from arriving after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The first three codes serve both as storage permission request codes and as the action keys
	 * in checkPermissionAndSet; 50 marks the return from the write-settings screen.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_PENDING_REQUEST = 50;

	/**
	 * Play sends the playlist's current index, or 0 without a playlist; previous and next go
	 * through the service while it plays this playlist, and otherwise only move the list's current
	 * index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPositionMs = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Each entry uses the row position as its item id and an action as its group id; the ringtone
	 * entry is offered only on devices with phone hardware.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CM_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(CM_GROUP_SET_RINGTONE, position, 0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CM_GROUP_SET_NOTIFICATION_SOUND, position, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CM_GROUP_SET_ALARM_SOUND, position, 0, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CM_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Group ids that onContextItemSelected switches on.
	 */
	private static final int CM_GROUP_SHARE = 4;
	private static final int CM_GROUP_TRACK_INFO = 6;

	private static final int CM_GROUP_SET_RINGTONE = 1;
	private static final int CM_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CM_GROUP_SET_ALARM_SOUND = 3;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the playlist position and the group id carries the action, as
		// set up in onCreateTrackContextMenu.
		int position = item.getItemId();
		// -1 is not a row position, so super handles the item.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// The three sound actions first need write-settings access, then storage permission; each
		// step can prompt and resumes later with the saved request code and index.
		case CM_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(SET_RINGTONE_REQUEST, position);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
				}
			}
			break;
		case CM_GROUP_SET_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(SET_NOTIFICATION_REQUEST, position);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
				}
			}
			break;
		case CM_GROUP_SET_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(SET_ALARM_REQUEST, position);
				} else {
					requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
				}
			}
			break;
		case CM_GROUP_SHARE:
			if (shareEnabled) {
				int message = 0;
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String track = buildTrackDescription(selectedItem);
						// buildTrackDescription wraps its text in listening_to, so the
						// default-name fallback is used only if that format yields an empty
						// string.
						if (track.length() == 0) {
							track = getString(R.string.listening_to, DefaultTrackNames.getDefaultName(this, defaultNameIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
					} else {
						message = R.string.error_could_not_get_selected_item;
					}
				} else {
					message = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case CM_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// The progress dialog's prepare step reads pendingItem, so it must be set
					// before showDialog.
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// download and then play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					// try to make a unique request id here
					int requestId = IdGenerator.next();
					// Two ids from IdGenerator give the play intent and the playlist load intent
					// distinct request codes, so one PendingIntent cannot replace the other.
					Intent intent;
					Playlist currentPlaylist = playlist;
					final String title = selectedItem.title;
					intent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
					intent.putExtra(EXTRA_TRACK_INDEX, position);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.playlistId);
					}
					intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio552023_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra(EXTRA_TITLE, title);
					}
					Intent playlistLoadIntent = Audio552023_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
					int playlistRequestCode = IdGenerator.next();
					PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this,
							playlistRequestCode, playlistLoadIntent, 0);				
					intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingPlaylistLoadIntent);
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
							intent, 0);
					// The play PendingIntent goes to the bound cache service with autoPlay set,
					// or, without a bound service, inside a DOWNLOAD intent to the cache service.
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueue(selectedItem.uri,
									false,  // highPriority
									true,   // autoPlay
									autoPlayIntent);
						} else {
							intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download later
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Live streams and items that are not cacheable are skipped silently.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					Intent intent;
					if (audioCacheService == null) {
						intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					} else {
						audioCacheService.enqueue(selectedItem.uri);
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancel(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// always start playback from the given selected item
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// pause
			if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& playlist.isCurrentIndex(position)) {
				audioService.startPositionMs = 0;
				audioService.requestPlayback(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& playlist.isCurrentIndex(position)) {
				audioService.startPositionMs = 0;
				audioService.requestPlayback(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// rewind the item
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPositionMs = 0;
					audioService.requestPlayback(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setNumber(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setNumber(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete downloaded file
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					Intent intent;
					// Without a bound cache service, the delete goes out as an intent instead.
					if (audioCacheService == null) {
						intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						startService(intent);
					} else {
						audioCacheService.delete(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above reports the selection as consumed.
		return true;
	}	

	/**
	 * Before Android M, no runtime write-settings check is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	private static boolean checkExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Saves the pending action first; OK opens the system write-settings page for this package,
	 * whose return is handled in onActivityResult, while any other button or a cancel clears the
	 * pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + PACKAGE_NAME));
					startActivityForResult(intent, WRITE_SETTINGS_PENDING_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Saves the pending action; without storage permission it shows a rationale dialog or requests
	 * the permission directly, and the answer arrives in onRequestPermissionsResult. With
	 * permission it runs the action now and clears the pending state.
	 */
	private void checkPermissionAndSet(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The listener runs later, so it reads the saved field rather than the
							// parameter.
							ActivityCompat.requestPermissions(Audio552023.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				setAsRingtoneOrSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_REQUEST:
				setAsRingtoneOrSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST:
				setAsRingtoneOrSound(trackIndex, SOUND_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only the first grant result is checked; the pending state is cleared for every request code,
	 * including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
			}
			break;
		case SET_NOTIFICATION_REQUEST:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
			}
			break;
		case SET_ALARM_REQUEST:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PENDING_REQUEST:
			// redo the pending request once the settings permission was granted
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex =  -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the
	 * playlist's state and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Defaults to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

	/**
	 * Preferences win; the playlist, then the service, then OFF are used only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatMode();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeat;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		} else {
			repeat = null;
		}
		return repeat;
	}

	/**
	 * Same order as getRepeatMode: preferences first, with SEQUENTIAL as the final default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadShuffleMode();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffle;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffle = null;
		}
		return shuffle;
	}

	/**
	 * For expandable playlists the list is reloaded by the manager's last status: EXPANDED expands
	 * again, SAVED loads with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			LoadStatus status = Audio552023_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Saves unless the manager is already saving or expanding, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops cached views, so the next onStart starts
	 * from a clean state.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio552023_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			bindRequested = serviceBound = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Puts a progress bar in the refresh entry; before the menu exists, the request is kept in
	 * progressWhenReady instead.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Supplies the layout for the base activity to inflate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		if (playlist != null && audioCacheService != null
				&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			// A finished AsyncTask cannot be executed again, so each sync uses a new task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	/**
	 * Brings the cache state of every playlist item in line with the files on storage
	 * and with what the audio service is currently playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Runs on a worker thread and reads the activity's fields directly. Pinned items whose
		 * file is gone are unpinned, unpinned DOWNLOADED items are pinned or reset by whether
		 * their file exists, QUEUED items are enqueued again, and stale PLAYING or STREAMING items
		 * become STOPPED; the current item takes the service's state. Without a service, only the
		 * file checks run.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Both flags come from the same call, so storage and download decisions share one
				// preference.
				boolean storageAvailable = DownloadPrefs.isEnabled();
				boolean downloadAllowed = DownloadPrefs.isEnabled();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the empty item is used as the current item, so no row
					// of this playlist matches the service's track.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// Cancellation is checked before each item, so onStop can end the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(storageAvailable && isCachedFilePresent(uri, cacheItem.fileName))) {
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(uri, cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									// Counts as a change even when only the pin flag was set.
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										audioCacheService.enqueue(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// cache state.
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && isCachedFilePresent(uri, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(uri, cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
