/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending action intents to a bound AudioService, while mirroring the service's
 * state in the seek bar, time labels, title and play/pause buttons. onStart binds the audio and
 * cache services and registers three local broadcast receivers, and onStop releases all of them,
 * so service references are only usable between those two callbacks. The playlist field is
 * reconciled with the service's playlist whenever the service connects or the playlist manager
 * reports a loaded or expanded playlist. Context-menu actions cover track info dialogs, cache
 * downloads, and setting a track as a sound, which passes through write-settings and
 * storage-permission steps tracked in pendingRequestCode and pendingPosition.
 */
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

public class Audio552024 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

  // requestCodes
  private final static int REQUEST_SET_SOUND_RINGTONE       = 1;
  /**
   * The three sound codes 1 to 3 are also used as runtime-permission request codes by
   * requestSaveTo, and onRequestPermissionsResult maps them back to a sound type. Code 50 stays
   * distinct so onActivityResult can tell the return from the write-settings screen apart from
   * them.
   */
  private final static int REQUEST_SET_SOUND_NOTIFICATION   = 2;
  private final static int REQUEST_SET_SOUND_ALARM          = 3;
  private final static int REQUEST_MODIFY_SYSTEM_SETTINGS   = 50;

  // dialog ids
  final static int DIALOG_TRACK_INFO                        = 2;
  /**
   * onCreateDialog and onPrepareDialog switch on these ids. DIALOG_TRACK_INFO (2) is the text
   * dialog, and DIALOG_METADATA_GET (3) is the progress dialog shown while that text is fetched.
   */
  final static int DIALOG_METADATA_GET                      = 3;

  private static boolean             firstRun            = true;
  private final static String        TITLE               = "Audio";
  /**
   * TITLE lowercased plus a suffix gives "audio_event", which getAnalyticsEvent returns.
   */
  private final static String        ANALYTICS_EVENT     = TITLE.toLowerCase() + "_event";

  /**
   * Static, so one checker serves every instance. isParentReachable asks it about the parent named
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker   = new AndromoActivity.ParentChecker();

  /**
   * -1 means not chosen yet. onCreate replaces it with DefaultTrackNames' default theme id, and
   * that id picks the default name used in share text when nothing better exists.
   */
  int themeIndex = -1;
  private int                        toolbarColor;

  /**
   * Holds the sound request code across the write-settings screen and the permission dialogs. -1
   * means nothing is pending, and the dialog, settings and permission callbacks reset it once they
   * finish.
   */
  private int                        pendingRequestCode  = -1;
  /**
   * Playlist position chosen from the context menu, kept beside pendingRequestCode so the sound
   * can be set after the user returns from a permission step.
   */
  private int                        pendingPosition     = -1;

  private PlayerType playerType  = PlayerType.STREAM;
  /**
   * Created lazily by getToast and reused by showToast for the shuffle and repeat messages, so
   * only one toast object is ever made.
   */
  private Toast              toast               = null;

  /**
   * ARGB defaults that last until applyThemeColors runs in onCreate. accentColor tints the player
   * buttons, title and times, and active indicators. iconColor tints the shuffle and repeat
   * indicators when they are off.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;

  /**
   * Becomes true only in onServiceConnected and false on disconnect or in onStop.
   */
  private boolean            serviceBound        = false;
  /**
   * Set just before bindService, so onStart does not bind twice while a connection is still
   * pending, and onStop still unbinds a bind that has not reported yet.
   */
  private boolean            bindingInProgress   = false;
  private AudioService audioService;
  /**
   * Holds bindService's return value, so it is already true once the bind request is accepted,
   * before cacheConnection reports.
   */
  private boolean            cacheBound;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver    audioServiceReceiver;
  private SetRingtoneReceiver      setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager     broadcastManager;
  /**
   * These flags gate both which context-menu entries are added and whether a chosen entry is acted
   * on in onContextItemSelected.
   */
  private boolean            allowRingtone       = true;
  private boolean            allowNotificationSound = true;
  private boolean            allowAlarmSound     = true;
  private boolean            allowShare          = true;
  private boolean            showShareAction     = true;
  /**
   * Flipped on each blink tick; its value decides whether that tick shows or hides the current
   * time.
   */
  private boolean            timeBlinkVisible    = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on that thread
   * after the current callback has returned.
   */
  private final Handler              handler             = new Handler();
  /**
   * Non-null from the moment startCacheSync creates a task until onStop cancels it. startCacheSync
   * starts nothing while it is set, so at most one sync runs per start/stop cycle.
   */
  private CacheSyncTask             cacheSyncTask;

  /**
   * The inflated info dialog content, set in onCreateDialog. onPrepareDialog fills its views and
   * onSaveInstanceState reads its scroll offset.
   */
  private View                       trackInfoView;
  /**
   * Vertical scroll of the info dialog's text. It is saved while the dialog shows, reapplied in
   * onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int                       trackInfoScrollY;
  /**
   * These strings hold the info dialog's text. showTrackInfo fills them, onPrepareDialog displays
   * them, and they travel through the saved instance state so the dialog can be rebuilt after
   * recreation.
   */
  String                    trackInfoTitle;
  String                    trackInfoAlbum;
  String                    trackInfoArtist;
  String                    trackInfoYear;
  String                    trackInfoShoutcast;
  String                    trackInfoDescription;
  /**
   * The item whose info is being fetched. onPrepareDialog for DIALOG_METADATA_GET reads it, and it
   * is parcelled into the saved state so the fetch restarts after recreation.
   */
  AudioItem                        pendingItem;
  /**
   * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  BaseTrackInfoTask                infoLoadTask;
  /**
   * isDifferentFromLastBad compares stream URLs with this value, and a match makes the metadata
   * step skip the fetch. It is saved and restored under the "LastBad7Html" key.
   */
  volatile String           lastBadStreamUrl;
  /**
   * True when the track resource arrays need expansion through the playlist manager service. It
   * decides whether onCreate loads through the manager or builds the playlist at once, whether
   * onStop saves, and whether onRestart reloads.
   */
  private boolean           playlistExpandable;
  /**
   * Asks for track 0 to start once both service and playlist are ready; whichever handler acts on
   * it clears it.
   */
  private boolean           refreshPending;
  /**
   * Rotation of the default display, read once in onCreate; -1 until then.
   */
  private int                        displayRotation     = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first of
   * onServiceConnected and updateList to have both service and playlist plays it and resets it to
   * -1.
   */
  private int                        autoPlayTrack       = -1;
  /**
   * Set when the activity is retained across a configuration change, cleared in onPause.
   */
  private boolean            retainingConfig;

  protected RecyclerView             recyclerView;
  protected LinearLayoutManager      layoutManager;
  /**
   * Null when the refresh action was removed or the menu is not built yet. startRefreshAnimation
   * then only records the request in progressRunning.
   */
  private MenuItem           refreshMenuItem;
  /**
   * True when a refresh animation was requested before refreshMenuItem existed.
   * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved with
   * the instance state.
   */
  private boolean            progressRunning;
  /**
   * Keeps the refresh item in the options menu. It is set for expandable playlists and saved with
   * the instance state.
   */
  private boolean            needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled. After recreation it
   * forces onCreate to load the playlist regardless of age.
   */
  boolean                   showingTrackInfo;
  /**
   * The list shown and the one handed to the service. It is null until onCreate builds it or the
   * playlist manager delivers it, which is why most handlers test it first. It can be swapped for
   * the service's instance when both are the same playlist.
   */
  private Playlist           playlist;
  private CacheLoader        cacheLoader;
  private SeekBar            seekBar;
  private TextView           currentTimeView;
  private TextView           totalTimeView;
  private TextView           titleView;
  private ImageButton        playButton;
  private ImageButton        pauseButton;
  /**
   * Last text given to setTrackTitle, saved with the instance state. Handlers compare it with the
   * no_track string to tell whether a real title is showing.
   */
  private String                     statusText;

  /**
   * Once connected, the service and this screen settle on one playlist. If the service holds a
   * non-empty playlist that isSamePlaylist matches, the local field takes the service's instance.
   * If the service's playlist is null or empty, the local one is handed over. A different
   * non-empty playlist on the service is left alone. Only after this are pending auto-play and
   * refresh requests handled.
   */
  private ServiceConnection          serviceConnection   = new ServiceConnection() {

    @Override
    public final void onServiceConnected( ComponentName name,
        IBinder service ) {
      audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();
      serviceBound = true;

      // Update the ui after binding to service
      updateControls();

      // continue blinking "Paused"
      if ( audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {

        if ( timeBlinker != null ) {
          timeBlinker.start();
        }
      }


      // Nothing is reconciled or played until both the local playlist and the service exist; the
      // other path that handles these requests is updateList.
      if ( playlist != null && audioService != null ) {

        final Playlist servicePlaylist = audioService.getPlaylist();

        // if we have a service playlist, update to that and maybe reset
        if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {

          // Adopting the service's instance means later index and mode changes made here act on
          // the very object the service plays from.
          if ( playlist.isSamePlaylist( servicePlaylist ) ) {

            playlist = servicePlaylist;
            audioService.startPositionMs = 0;
            audioService.requestPlayback( false );
            final AudioListAdapter adapter = ( AudioListAdapter ) recyclerView
                .getAdapter();
            if ( adapter != null ) {

              adapter.setPlaylist( servicePlaylist );
            }
          }
        }
        // if no service playlist, give it local (data-loaded) playlist
        else {

          // The service has nothing to play, so it receives the data-loaded playlist; its current
          // track stays as the playlist has it.
          audioService.setPlaylist( playlist );
          audioService.startPositionMs = 0;
          audioService.requestPlayback( false );
        }


        // if user tapped a track from another activity, play it
        if ( autoPlayTrack >= 0 ) {
          // autoPlayTrack takes precedence over refreshPending, and both are cleared so the
          // request runs only once.
          playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          refreshPending = false;
        } else if ( refreshPending ) {
          // Unlike updateList, this path starts track 0 without first checking whether the service
          // is stopped or paused.
          playTrack( 0 );
          refreshPending = false;
        }
      }

      // The indicators follow getShuffleMode and getRepeatMode, which read the saved preference
      // first, so they show the saved choice even if the service playlist says otherwise.
      updateShuffleIcon( getShuffleMode() );
      updateRepeatIcon( getRepeatMode() );
    }

    @Override
    public final void onServiceDisconnected( ComponentName name ) {
      // audioService keeps its reference here; only serviceBound records that the connection is
      // gone.
      serviceBound = false;
    }
  };


  /**
   * When the cache service connects, it receives its two cache file names and a cache sync is
   * attempted. The sync starts only if the playlist is already present; otherwise updateList
   * starts it once the playlist arrives.
   */
  private ServiceConnection          cacheConnection     = new ServiceConnection() {

    @Override
    public final void onServiceConnected( ComponentName name,
        IBinder service ) {

      // Both connections cast the binder to ServiceBinder and take the service from its
      // serviceReference.
      audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
      cacheBound = true;

      // register caches at same time as loading metadata
      audioCacheService.prefetch( "audio_cache.dat" );
      audioCacheService.select( "Audio552024_cache.dat" );
      // Registration above happens before the sync, so the task reads cache state from the
      // selected cache file.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected( ComponentName name ) {
      cacheBound = false;
      // Clearing cacheBound lets the next onStart bind the cache service again.
      cacheLoader = null;
    }
  };


  // blinks the current time while paused
  private BlinkController timeBlinker = new BlinkController(
      new Runnable() {

    @Override
    public void run()
    {

      // Each tick flips the visibility of the current time. stopTimeBlink makes it visible again.
      if ( currentTimeView != null ) {
        currentTimeView.setVisibility(
            timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );

        timeBlinkVisible = !timeBlinkVisible;
      }
    }
      } );


  /**
   * Polls once a second while the service plays. Each run writes the position into the bar and the
   * time label, then reposts itself only while isPlaying still holds, so the loop ends on its own
   * after a pause or stop. updateControls starts the loop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {

      if ( audioService != null )
      {

        if ( seekBar != null )
        {
          int currentPositionMs = audioService
          .getPosition();

          // getPosition returns -1 when there is no position; the label then shows 0:00 and the
          // bar, which clamps progress to its range, sits at 0.
          if ( currentPositionMs != -1 )
          {
            seekBar.setProgress( currentPositionMs );
            setCurrentTimeText( TimeFormatter.format( currentPositionMs ) );
          }

          // not preparing or anything
          else
          {
            seekBar.setProgress( currentPositionMs );
            setCurrentTimeText( "0:00" );
          }

          // Reposting on the seek bar ties the callback to that view's message queue.
          if ( audioService.isPlaying() ) {
            seekBar.postDelayed(
                progressRunnable, 1000L );
          }
        } // seekBar not null
      } // service is not null
    }
  };


  @Override
  protected String getActivityTitleForAnalytics() {
    // The analytics title comes from the same string resource as the toolbar title set in
    // onCreate.
    return getString( R.string.Audio552024_activity_title );
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return TITLE;
  }


  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names are taken from a string array resource rather than built in
    // code.
    return getResources().getStringArray(
        R.array.activity_000_classes );
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }


  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent is decided by the static checker for the key "material".
    return parentChecker
        .isReachable( this, "material" );
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  @Override
  public void onActivityResult( int requestCode, int resultCode,
      Intent data ) {
    // The settings screen's result code is ignored and the permission is checked directly. If
    // writing is now allowed, the pending save resumes through requestSaveTo, which may still ask
    // for storage permission. If not, the pending request is dropped.
    if ( requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS ) {

      // don't care about resultCode, just check again
      if ( canWriteSettings() ) {

        if ( pendingRequestCode != -1
            && pendingPosition != -1 ) {
          requestSaveTo( pendingRequestCode, pendingPosition );
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    // Every request code, including 50, also reaches the base class.
    super.onActivityResult( requestCode, resultCode, data );
  }


  @Override
  public void onBackPressed() {

    super.onBackPressed();
    return;
  }


  @Override
  public void onClick( View v ) {
    if ( v == null ) {
      return;
    }

    final int viewId = v.getId();

    // Play hands the local playlist to the service, then sends the play action with the playlist's
    // current index, or 0 without a playlist. Player type 0 matches the value used by onStart.
    if ( viewId == R.id.play ) {

      if ( audioService != null ) {

        // setPlaylist runs even when playlist is null, so the service is always pointed at this
        // screen's list.
        audioService.setPlaylist( playlist );
        audioService.startPositionMs = 0;

        final Intent serviceIntent = new Intent( audioService.getPlayAction(),
            null, this, audioService.getClass() );
        serviceIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0 );
        serviceIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0 );
        startService( serviceIntent );
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }

    } else if ( viewId == R.id.pause ) {

      if ( audioService != null ) {
        startService( new Intent( audioService.getPauseAction(), null,
            this, audioService.getClass() ) );
      }

    } else if ( viewId == R.id.stop ) {

      if ( audioService != null ) {
        startService( new Intent( audioService.getStopAction(), null,
            this, audioService.getClass() ) );
      }

    } else if ( viewId == R.id.prev ) {

      // When the service is on this playlist, the service moves to the previous track. Otherwise
      // only the local current index moves and the list is redrawn, without starting playback.
      // Without a playlist there is only an error toast.
      if ( isPlayingCurrentPlaylist() ) {
        startService( new Intent( audioService.getPrevAction(), null,
            this, audioService.getClass() ) );
      } else if ( playlist != null ) {
        playlist.previous();

        final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else {

        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG )
            .show();
      }

    } else if ( viewId == R.id.next ) {

      if ( isPlayingCurrentPlaylist() ) {
        startService( new Intent( audioService.getNextAction(), null,
            this, audioService.getClass() ) );
      } else if ( playlist != null ) {
        playlist.advance( Playlist.AdvanceReason.MANUAL );

        final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else {

        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG )
            .show();
      }

    } else if ( viewId == R.id.indicator_shuffle ) {

      // The shuffle button toggles between the two modes and toasts the new state; setPlaylistMode
      // also reshuffles when turning shuffle on.
      if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
        setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
            getString( R.string.audio_shuffle_is_on ) );
      } else {
        setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
            getString( R.string.audio_shuffle_is_off ) );
      }

    } else if ( viewId == R.id.indicator_repeat ) {

      final Playlist.RepeatMode repeatMode = getRepeatMode();

      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a tap while
      // ONE_TRACK is active sets ALL_TRACKS and toasts repeating_all_songs.
      switch ( repeatMode ) {

      case OFF:
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
            getString( R.string.repeating_current_song ) );
        break;
      case ONE_TRACK:
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
            getString( R.string.repeating_all_songs ) );
        break;
      case ALL_TRACKS:
        setRepeatMode( Playlist.RepeatMode.OFF,
            getString( R.string.repeat_is_off ) );
        break;
      default:
        break;
      }

    }
  }


  @Override
  public final void onItemClick( int itemPosition ) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if ( itemPosition < 0 ) {
      return;
    }

    playTrack( itemPosition );

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }


  @Override
  public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {

    // create menu
    if ( playlist != null && playlist.isValidIndex( position ) ) {
      // The group id of each entry encodes its action, and the item id carries the playlist
      // position. onContextItemSelected switches on the group and uses the item id as the index: 6
      // is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
      final AudioItem item = playlist.getItem( position );

      if ( item != null ) {
        menu.setHeaderTitle( item.title );
        menu.add(
            6,
            position,
            0,
            R.string.audio_context_menu_track_info );
      } else {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }



      // The ringtone entry also needs hasTelephony, so devices that report no phone type do not
      // get it.
      if ( allowRingtone && hasTelephony() ) {
        menu.add( 1, position, 0,
            R.string.audio_context_menu_ringtone );
      }

      if ( allowNotificationSound ) {

        menu.add( 2, position, 0,
            R.string.audio_context_menu_notification_sound );
      }

      if ( allowAlarmSound ) {

        menu.add( 3, position, 0,
            R.string.audio_context_menu_alarm_sound );
      }

      if ( allowShare ) {

        menu.add( 4, position, 0,
            R.string.audio_context_menu_share );
      }

    } // if valid position
  }


  @Override
  public boolean onContextItemSelected( final MenuItem menuItem ) {

    final int menuItemId = menuItem.getItemId();

    // An item id of -1 carries no position and goes straight to the base class.
    if ( menuItemId == -1 ) {
      return super.onContextItemSelected( menuItem );
    }

    Intent intent;
    final int groupId = menuItem.getGroupId();

    // Groups 11 to 19 are not added by onCreateTrackContextMenu above; they are handled here for
    // menus that use the same group-and-position scheme.
    switch ( groupId ) {

    // track info
    case 6:

      if ( playlist != null ) {

        final AudioItem item = playlist.getItem( menuItemId );

        if ( item != null ) {
          // The item is kept in pendingItem before showDialog, because onPrepareDialog for
          // DIALOG_METADATA_GET starts the fetch from that field.
          pendingItem = item;
          showDialog( DIALOG_METADATA_GET );
        }
      }
      break;

    // ringtone
    case 1:

      if ( allowRingtone ) {

        // Before Android M canWriteSettings is always true. From M on the user is first sent to
        // the system write-settings screen, and the request continues in onActivityResult.
        if ( canWriteSettings() ) {

          requestSaveTo( REQUEST_SET_SOUND_RINGTONE,
              menuItemId );
        } else {
          requestWriteSettingsPermission(
              REQUEST_SET_SOUND_RINGTONE,
              menuItemId );
        }
      }
      break;

    // notification sound
    case 2:

      if ( allowNotificationSound ) {

        if ( canWriteSettings() ) {

          requestSaveTo(
              REQUEST_SET_SOUND_NOTIFICATION,
              menuItemId );
        } else {
          requestWriteSettingsPermission(
              REQUEST_SET_SOUND_NOTIFICATION,
              menuItemId );
        }
      }
      break;

    // alarm sound
    case 3:

      if ( allowAlarmSound ) {

        if ( canWriteSettings() ) {

          requestSaveTo( REQUEST_SET_SOUND_ALARM, menuItemId );
        } else {
          requestWriteSettingsPermission(
              REQUEST_SET_SOUND_ALARM, menuItemId );
        }
      }

      break;

    // share
    case 4:

      if ( allowShare ) {
        intent = null;

        if ( this.playlist != null ) {
          final AudioItem item = this.playlist
              .getItem( menuItemId );

          if ( item != null ) {
            // describeItem builds the text from title, album, artist and year, adds the URI of a
            // remote item, and wraps the result in the listening_to string.
            String subject = describeItem( item );
            if ( subject.length() == 0 ) {
              subject = getString(
                  R.string.listening_to,
                  DefaultTrackNames
                      .getDefaultName(
                          this,
                          themeIndex ) );
            }

            intent = new Intent(
                Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, subject );
          } else {

            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG )
                .show();

          }
        } else { // this.playlist == null

          Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG )
              .show();
        }

        if ( intent != null ) {
          startActivity( intent );
        }
      }

      break;

    // download and play when done
    case 11:

      if ( this.playlist != null ) {

        final AudioItem item = this.playlist
            .getItem( menuItemId );

        if ( item != null && item.isCacheable()
            && !item.source.isLiveStream() ) {

          // The autoplay intent tells the audio service which track of which playlist to play:
          // index, playlist id, manager prefix, an optional title, and a nested PendingIntent that
          // loads the saved playlist JSON through the manager.
          final int pendingIntentId = IdGenerator.next();
          final Playlist currentPlaylist = this.playlist;
          final String title = item.title;

          final Intent autoplayIntent = new Intent(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.PLAY", null, this,
              AudioService.class );
          autoplayIntent.putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX",
              menuItemId );
          autoplayIntent.putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0 );

          // currentPlaylist was copied from the field just above, which was already checked for
          // null, so the id is always added here.
          if ( currentPlaylist != null ) {

            autoplayIntent
            .putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_ID",
                currentPlaylist.playlistId );
          }
          autoplayIntent
          .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_MANAGER_PREFIX",
              Audio552024_PlaylistManager
              .getPrefix() );

          if ( title != null && !title.isEmpty() ) {
            autoplayIntent.putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TITLE", title );
          }

          // The nested load intent lets whoever fires the autoplay request reload the playlist
          // from Audio552024_playlist.json if it is not in memory.
          final Intent loadIntent = Audio552024_PlaylistManager
              .createLoadIntent( this,
                  "Audio552024_playlist.json" );

          autoplayIntent
          .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent
              .getService(
                  this,
                  IdGenerator.next(),
                  loadIntent,
                  0 ) );

          // Each PendingIntent gets its own IdGenerator request code. PendingIntents with equal
          // request codes and matching intents would otherwise be shared and overwrite each
          // other's extras.
          final PendingIntent autoplayPendingIntent = PendingIntent
              .getService( this, pendingIntentId,
                  autoplayIntent, 0 );

          if ( autoplayPendingIntent != null ) {

            // With the cache service bound, the download is queued on it directly. Otherwise the
            // same request goes out as a start intent, so the service is started to handle it.
            if ( audioCacheService != null ) {
              audioCacheService.enqueue( item.uri,
                  false, true, autoplayPendingIntent );
            } else {

              // start the cache download service
              final Intent downloadIntent = new Intent(
                  AudioCacheService.ACTION_DOWNLOAD, null,
                  getApplicationContext(),
                  AudioCacheService.class );

              downloadIntent.putExtra(
                  AudioCacheService.EXTRA_FROM_URI,
                  item.uri );
              downloadIntent.putExtra(
                  AudioCacheService.EXTRA_AUTOPLAY, true );
              downloadIntent
              .putExtra(
                  AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                  autoplayPendingIntent );
              startService( downloadIntent );
            }

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          } else {

            Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG )
                .show();
          }
        } // valid item
      } // playlist != null

      break;

    // download only
    case 12:

      if ( this.playlist != null ) {

        final AudioItem item = this.playlist.getItem( menuItemId );

        // Live streams and non-cacheable items are skipped without any message.
        if ( item != null && item.isCacheable() && !item.source.isLiveStream() ) {

          if ( audioCacheService == null ) {

            Intent downloadIntent = new Intent(
                AudioCacheService.ACTION_DOWNLOAD, null,
                getApplicationContext(), AudioCacheService.class );
            downloadIntent.putExtra( AudioCacheService.EXTRA_FROM_URI,
                item.uri );
            downloadIntent.putExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
            startService( downloadIntent );
          } else {
            audioCacheService.enqueue( item.uri );
          }
        }
      }

      break;

    // cancel download
    case 13:

      // Cancelling needs the bound cache service; unlike download and delete there is no
      // start-intent fallback.
      if ( this.playlist != null
          && audioCacheService != null ) {

        final AudioItem item = this.playlist
            .getItem( menuItemId );

        if ( item != null ) {
          audioCacheService.cancel( item.uri );
        }
      }
      break;

    // play
    case 14:
    // Groups 14 and 15 both start the track at the item's position and send the same analytics
    // calls as a row tap.
    case 15:

      playTrack( menuItemId );
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;

    // pause
    case 16:

      // Pause acts only when this position is the current index of a playlist that the service is
      // also on; for other positions nothing happens.
      if ( audioService != null && playlist != null ) {
        final Playlist audioServicePlaylist = audioService
            .getPlaylist();
        final boolean onSamePlaylist = playlist
            .isSamePlaylist( audioServicePlaylist );
        final boolean samePlaylistIndex = onSamePlaylist
            && playlist.isCurrentIndex( menuItemId );

        if ( onSamePlaylist && samePlaylistIndex ) {

          audioService.startPositionMs = 0;
          audioService.requestPlayback( false );

          intent = new Intent( audioService.getPauseAction(),
              null, this, audioService.getClass() );
          startService( intent );
        }
      }
      break;

    // stop
    case 17:

      if ( audioService != null && playlist != null ) {
        final Playlist audioServicePlaylist = audioService
            .getPlaylist();
        final boolean onSamePlaylist = playlist
            .isSamePlaylist( audioServicePlaylist );
        final boolean samePlaylistIndex = onSamePlaylist
            && playlist.isCurrentIndex( menuItemId );

        if ( onSamePlaylist && samePlaylistIndex ) {

          audioService.startPositionMs = 0;
          audioService.requestPlayback( false );

          intent = new Intent( audioService.getStopAction(),
              null, this, audioService.getClass() );
          startService( intent );
        }
      }
      break;

    // reset position
    case 18:

      // Resetting the current track seeks the player to 0 and, with the cache service bound, sets
      // that URI's stored number to 0. For any other track only the stored number is reset, which
      // needs the cache service. The list is redrawn only when something was reset.
      if ( audioService != null && playlist != null ) {
        final Playlist audioServicePlaylist = audioService
            .getPlaylist();

        boolean reset = false;
        final boolean onSamePlaylist = playlist
            .isSamePlaylist( audioServicePlaylist );
        final boolean samePlaylistIndex = onSamePlaylist
            && playlist.isCurrentIndex( menuItemId );


        // our track == current track
        if ( onSamePlaylist && samePlaylistIndex ) {
          // requestPlayback(false) and startPositionMs = 0 are set on the service before the seek,
          // as in the pause and stop cases.
          audioService.startPositionMs = 0;
          audioService.requestPlayback( false );

          audioService.seekTo( 0 );

          if ( audioCacheService != null ) {
            audioCacheService.setNumber(
                playlist.getUri( menuItemId ), 0 );
          }

          reset = true;
        }

        // our track, other track
        else if ( audioCacheService != null ) {
          audioCacheService.setNumber( playlist
              .getUri( menuItemId ), 0 );
          reset = true;
        }


        if ( reset ) {
          final RecyclerView.Adapter adapter = recyclerView
              .getAdapter();
          if ( adapter != null ) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      break;

    // delete from cache
    case 19:

      if ( this.playlist != null ) {

        final AudioItem item = this.playlist
            .getItem( menuItemId );

        if ( item != null ) {

          // Without a bound cache service the delete request is sent as a start intent, so it
          // still happens.
          if ( audioCacheService == null ) {
            Intent removeIntent = new Intent(
                AudioCacheService.ACTION_DELETE,
                null, getApplicationContext(),
                AudioCacheService.class );
            removeIntent.putExtra(
                AudioCacheService.EXTRA_FROM_URI,
                item.uri );
            startService( removeIntent );
          } else {
            audioCacheService.delete( item.uri );
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected( menuItem );
    }

    // Every handled group returns true so the base class does not also act on the item.
    return true;
  }


  @Override
  public void onCreate( final Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    // The local broadcast manager is kept for registering and unregistering the three receivers in
    // onStart and onStop.
    broadcastManager = LocalBroadcastManager
        .getInstance( this );

    setToolbarTitle( R.string.Audio552024_activity_title );

    // add the controls
    final ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
    if ( stub != null ) {
      stub.setLayoutResource( R.layout.music_controls );
      // View.NO_ID lets the inflated controls keep the id set in their own layout.
      stub.setInflatedId( View.NO_ID );

      // inflate stub, hide if not available
      View controls = stub.inflate();
      if ( controls == null ) {
        stub.setVisibility( View.GONE );
      }
    }

    // player buttons
    if ( playButton == null ) {
      // A button already found is reused; only missing ones are looked up before the listener is
      // set.
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      playButton.setOnClickListener( this );
    }

    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      pauseButton.setOnClickListener( this );
    }

    final ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );
    if ( prevButton != null ) {
      prevButton.setOnClickListener( this );
    }

    final ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );
    if ( nextButton != null ) {
      nextButton.setOnClickListener( this );
    }

    // indicators
    final ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( shuffleButton != null ) {
      shuffleButton.setOnClickListener( this );
    }

    final ImageButton repeatButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
    if ( repeatButton != null ) {
      repeatButton.setOnClickListener( this );
    }

    // setup recyclerView
    recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
    // setHasFixedSize says the list's size does not depend on its content, so item changes do not
    // relayout the whole RecyclerView.
    recyclerView.setHasFixedSize( true );

    // use a linear layout manager
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    // The default theme id is fetched only while themeIndex still holds its initial -1.
    if ( themeIndex == -1 ) {
      themeIndex = DefaultTrackNames.getDefaultThemeId( this );
    }

    boolean restored;
    // A restore counts as "restored" when the info dialog was showing or an info fetch was
    // pending, and either case forces a fresh playlist load below.
    if ( savedInstanceState != null ) {

      restored = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = restored;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      lastBadStreamUrl = savedInstanceState.getString( "LastBad7Html" );

      // A non-null item here means a metadata fetch was running; onPrepareDialog starts it again
      // when the managed progress dialog is restored.
      pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      if ( pendingItem != null ) {

        restored = true;
      }

      trackInfoTitle = savedInstanceState
          .getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState
          .getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState
          .getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState
          .getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState
          .getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState
          .getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt(
          "TrackInfoScrollY", 0 );

      // Restored text goes through setTrackTitle so the title view shows it again.
      statusText = savedInstanceState.getString( "StatusText" );
      if ( statusText != null ) {

        setTrackTitle( statusText );
      }

      // These three flags are put back as saved; when the manager is idle the branch below sets
      // playlistExpandable and needRefreshAction again.
      progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    } else {
      restored = false;
    }

    // get intent extras
    Intent intent = getIntent();
    if ( intent != null ) {

      // -1 means no auto-play request; a non-negative value is played once both service and
      // playlist exist.
      autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
      intent.getBooleanExtra( "fromNotification", false );
    }

    // Always cleared here; it only gets set again by code that wants a refresh.
    refreshPending = false;

    // setup playlist loading
    if ( ! Audio552024_PlaylistManager.isLoadingOrExpanding( this ) ) {

      // While the manager is idle, an expandable playlist is loaded from its JSON file through the
      // manager service. Otherwise the playlist is built at once from four track resource arrays.
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio552024_track_types,
          R.array.Audio552024_track_files );

      if ( playlistExpandable ) {

        // Expandable playlists get the refresh action in the options menu.
        needRefreshAction = true;

        // on rotation/restore, force load
        final long maxAge = ! ( showingTrackInfo || restored )? DateUtils.DAY_IN_MILLIS
            : 0L;
        // The maximum age is one day. After a restore,
        // or while track info is showing, it is 0, which forces a fresh load so the list matches
        // the restored state.
        loadPlaylist( maxAge );
      } else {

        // The non-expandable playlist is built synchronously, so updateList runs at once. It uses
        // the same storage key and playlist id as expandPlaylist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
            this );
        // The same storage key "Audio552024/playlist_3" is used in expandPlaylist.
        playlistExpander.storageKey = "Audio552024/playlist_3";

        playlistExpander = playlistExpander.withTracks(
            this,
            R.array.Audio552024_track_files,
            R.array.Audio552024_track_titles,
            R.array.Audio552024_track_descriptions,
            R.array.Audio552024_track_types );

        playlistExpander.mode = Playlist.PlaylistMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        playlist = playlistExpander.build();

        updateList();
      }
    } // end if not loading
    else {

      // While the manager is busy, its result arrives through PlaylistManagerReceiver. After a
      // restore the saved flags are kept; on a fresh start they are worked out again.
      if ( savedInstanceState == null ) {

        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio552024_track_types,
            R.array.Audio552024_track_files );
        needRefreshAction = playlistExpandable;
      }

      // Only an expansion shows the refresh spinner; a plain load does not.
      if ( Audio552024_PlaylistManager.isExpanding( this ) ) {
        startRefreshAnimation();
      }
    }

    // set up volume control to mimic media audio stream
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    // create the ad
    AdManager.attach(
        this,
        ( LinearLayout ) findViewById( R.id.contentAdLayout ) );


    // check current/last orientation
    final Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
    // getDefaultDisplay can return null, in which case displayRotation stays -1.
    if ( display != null ) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the accent from the toolbar theme.
    applyThemeColors( -1 );
  }


  @Override
  protected Dialog onCreateDialog(
      int id )
  {
    Dialog dialog;

    switch ( id )
    {
    // The view is kept in trackInfoView because managed dialogs are created once but prepared on
    // every showDialog, and onPrepareDialog fills this view each time.
    case DIALOG_TRACK_INFO:

      LayoutInflater factory = LayoutInflater
      .from( this );
      trackInfoView = factory
      .inflate(
          R.layout.audio_track_info,
          null );

      dialog = new android.app.AlertDialog.Builder( this )
      .setView(
          trackInfoView )
          .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                DialogInterface dialog,
                int which )
            {

              // Confirming or cancelling clears showingTrackInfo, so the saved state records the
              // dialog as closed.
              showingTrackInfo = false;
            }
          } )
          .setOnCancelListener( new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(
                DialogInterface dialog )
            {
              showingTrackInfo = false;
            }
          } )
          .create();

      break;

    case DIALOG_METADATA_GET: {

      // The progress dialog has no buttons; only a cancel stops the loader. removeDialog then
      // discards it so the next request builds a fresh dialog.
      ProgressDialog loadingDialog = new ProgressDialog( this );
      dialog = loadingDialog;
      loadingDialog.setMessage( getString( R.string.getting_track_info ) );
      loadingDialog.setIndeterminate( true );
      // Cancelling does anything only while a loader is running; otherwise the dialog simply
      // closes.
      loadingDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(
                    DialogInterface dialog) {

                  if ( infoLoadTask != null ) {

                    infoLoadTask.cancel( true );
                    infoLoadTask = null;
                    pendingItem = null;

                    removeDialog( DIALOG_METADATA_GET );

                  }
                }
              } );
    }
    break;

    default:
      dialog = super.onCreateDialog( id );
      break;
    } // end switch

    return dialog;
  }


  @Override
  public boolean onCreateOptionsMenu(
      Menu menu ) {
    MenuInflater inflater = getMenuInflater();
    inflater
    .inflate(
        R.menu.audio_list_options_menu,
        menu );

    // With showShareAction the share item is pinned to the toolbar with its share icon; otherwise
    // it is removed from the menu.
    if ( showShareAction ) {

      final MenuItem shareMenu = menu.findItem( R.id.share );
      if ( shareMenu != null ) {

        shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        if ( shareMenu != null ) {
          shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

          shareMenu.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }


    // don't show refreshAction if was overridden
    if ( needRefreshAction ) {
      // Keeping the refresh item lets startRefreshAnimation put a spinner on it.
      refreshMenuItem = menu.findItem( R.id.refresh );

      // progressRunning means a spinner was requested before the item existed, so it is started
      // now.
      if ( progressRunning ) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super
        .onCreateOptionsMenu( inflater, menu, false );
    }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.attach(
        this,
        ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
  }


  @Override
  public void onDestroy() {

    // Cancelling the loader makes the task skip onPostExecute, so no result arrives at a destroyed
    // activity.
    if ( infoLoadTask != null ) {
      infoLoadTask.cancel( true );
      infoLoadTask = null;
    }

    pendingItem = null;

    // The binding already ended in onStop; dropping the reference stops later callbacks from using
    // a stale service.
    audioService = null;

    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(
      MenuItem item ) {
    boolean handled = false;
    final int itemId = item.getItemId();

    // Go-to-current-track only shows the no_current_track toast.
    if ( itemId == R.id.goto_current_track ) {
      Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
      handled = true;
    }

    else if ( itemId == R.id.share ) {

      String subject = "";

      // Share text prefers the service's now-playing text, unless it is empty or equals no_track,
      // and adds the URI of a remote current item. Example: title "Song" with a remote item gives
      // listening_to("Song") followed by a space and the URI.
      if ( audioService != null && audioService.hasTrack() ) {

        final String title = audioService.getNowPlayingText();
        if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {

          subject = getString( R.string.listening_to, title );
        }


        final AudioItem currentItem = audioService.getCurrentItem();

        if ( currentItem != null ) {

          if ( currentItem.isRemote() ) {

            if ( subject.length() > 0 ) {
              subject += " ";
            }

            subject += currentItem.uri;
          }
        }
      }

      // not playing or nothing for current track
      else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {

        // This local fallback is used only when the service is missing or has no track, and only
        // if the playlist has a current index.
        subject = describeItem( playlist.getCurrentItem() );
      }

      // nothing running, use default
      if ( subject.length() == 0 ) {

        // When nothing produced text, the default track name for themeIndex is used.
        subject = getString( R.string.listening_to, DefaultTrackNames
            .getDefaultName( this, themeIndex ) );
      }

      Intent intent = new Intent( Intent.ACTION_SEND );
      intent.setType( "text/plain" );
      intent.putExtra( Intent.EXTRA_TEXT, subject );

      startActivity( intent );

      handled = true;
    } else if ( itemId == R.id.shuffle_mode_off ) {
      // Shuffle choices set the mode without a toast and leave handled false, so the base class
      // also receives the item.
      setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
    } else if ( itemId == R.id.shuffle_mode_on ) {
      setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
    }

    else if ( itemId == R.id.repeat_mode_off ) {
      // Repeat choices are applied and marked handled only when a playlist exists; otherwise the
      // base class receives them.
      if ( playlist != null ) {

        setRepeatMode( Playlist.RepeatMode.OFF, null );
        handled = true;
      }
    } else if ( itemId == R.id.repeat_mode_single ) {
      if ( playlist != null ) {

        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
        handled = true;
      }
    } else if ( itemId == R.id.repeat_mode_all ) {
      if ( playlist != null ) {

        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
        handled = true;
      }
    }

    else if ( itemId == R.id.refresh ) {

      // The scroll position is stored first so the refreshed list can be returned to the same row.
      saveScrollPosition();
      expandPlaylist();

      getAnalyticsEvent();
      getActivityTitleForAnalytics();

      handled = true;
    } else if ( itemId == R.id.stop ) {
      if ( audioService != null ) {

        startService( new Intent( audioService.getStopAction(), null,
            this, audioService.getClass() ) );
      }

      handled = true;
    }

    // This reduces to handled || super.onOptionsItemSelected(item): the base class is asked only
    // when nothing here handled the item.
    return handled ||
        ( !handled && super.onOptionsItemSelected( item ) );
      }


  @Override
  public void onPause() {
    super.onPause();

    // Saving the position on every pause lets restoreScrollPosition return to it after the next
    // list update.
    saveScrollPosition();
    // Cleared here; it becomes true again only when the activity is retained for recreation.
    retainingConfig = false;
  }


  @Override
  protected void onPrepareDialog(
      int id,
      Dialog dialog )
  {
    super.onPrepareDialog( id, dialog );

    if ( id == DIALOG_TRACK_INFO )
    {
      // Each field is shown with its heading and divider line only when non-empty. A null or empty
      // field hides all three, so no blank section remains. The title instead falls back to
      // track_has_no_title.
      if ( showingTrackInfo && trackInfoView != null )
      {
        TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
        if ( textView != null )
        {
          textView
          .setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle
                  : getString( R.string.track_has_no_title ) );
        }

        // artist
        final View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
        final View artistLineView = trackInfoView.findViewById( R.id.artist_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
        {

          if ( artistHeadingView != null )
          {
            artistHeadingView.setVisibility( View.VISIBLE );
          }
          if ( artistLineView != null )
          {
            artistLineView.setVisibility( View.VISIBLE );
          }

          if ( textView != null )
          {
            textView.setText( trackInfoArtist );
            textView.setVisibility( View.VISIBLE );
          }
        }

        // hide heading and text if no artist
        else
        {
          if ( artistHeadingView != null )
          {
            artistHeadingView.setVisibility( View.GONE );
          }
          if ( artistLineView != null )
          {
            artistLineView.setVisibility( View.GONE );
          }
          if ( textView != null )
          {
            textView.setVisibility( View.GONE );
          }
        }

        // album
        final View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
        final View albumLineView = trackInfoView.findViewById( R.id.album_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
        {

          if ( albumHeadingView != null )
          {
            albumHeadingView.setVisibility( View.VISIBLE );
          }
          if ( albumLineView != null )
          {
            albumLineView.setVisibility( View.VISIBLE );
          }

          if ( textView != null )
          {
            textView.setText( trackInfoAlbum );
            textView.setVisibility( View.VISIBLE );
          }
        }

        // hide heading and text if no album
        else
        {
          if ( albumHeadingView != null )
          {
            albumHeadingView.setVisibility( View.GONE );
          }
          if ( albumLineView != null )
          {
            albumLineView.setVisibility( View.GONE );
          }
          if ( textView != null )
          {
            textView.setVisibility( View.GONE );
          }
        }

        // year
        final View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
        final View yearLineView = trackInfoView.findViewById( R.id.year_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

        if ( trackInfoYear != null && trackInfoYear.length() > 0 )
        {

          if ( yearHeadingView != null )
          {
            yearHeadingView.setVisibility( View.VISIBLE );
          }
          if ( yearLineView != null )
          {
            yearLineView.setVisibility( View.VISIBLE );
          }

          if ( textView != null )
          {
            textView.setText( trackInfoYear );
            textView.setVisibility( View.VISIBLE );
          }
        }

        // hide heading and text if no year
        else
        {
          if ( yearHeadingView != null )
          {
            yearHeadingView.setVisibility( View.GONE );
          }
          if ( yearLineView != null )
          {
            yearLineView.setVisibility( View.GONE );
          }
          if ( textView != null )
          {
            textView.setVisibility( View.GONE );
          }
        }

        // shoutcast
        final View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
        final View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
        {

          if ( shoutcastHeadingView != null )
          {
            shoutcastHeadingView.setVisibility( View.VISIBLE );
          }
          if ( shoutcastLineView != null )
          {
            shoutcastLineView.setVisibility( View.VISIBLE );
          }

          if ( textView != null )
          {
            textView.setText( trackInfoShoutcast );
            textView.setVisibility( View.VISIBLE );
          }
        }

        // hide heading and text if no shoutcast
        else
        {
          if ( shoutcastHeadingView != null )
          {
            shoutcastHeadingView.setVisibility( View.GONE );
          }
          if ( shoutcastLineView != null )
          {
            shoutcastLineView.setVisibility( View.GONE );
          }
          if ( textView != null )
          {
            textView.setVisibility( View.GONE );
          }
        }

        // description
        final View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
        final View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );

        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
        {

          if ( descriptionHeadingView != null )
          {
            descriptionHeadingView.setVisibility( View.VISIBLE );
          }
          if ( descriptionLineView != null )
          {
            descriptionLineView.setVisibility( View.VISIBLE );
          }

          if ( textView != null )
          {
            textView.setText( trackInfoDescription );
            textView.setVisibility( View.VISIBLE );

            // restore scroll position
            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // right away would be limited by the old content height.
              scrollView.post( new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo( 0, trackInfoScrollY );
                }
              } );
            }
          }
        }

        // hide heading and text if no description
        else
        {
          if ( descriptionHeadingView != null )
          {
            descriptionHeadingView.setVisibility( View.GONE );
          }
          if ( descriptionLineView != null )
          {
            descriptionLineView.setVisibility( View.GONE );
          }
          if ( textView != null )
          {
            textView.setVisibility( View.GONE );
          }
        }
      }
    } else if ( id == DIALOG_METADATA_GET )
    {
      // Live streams use MetadataLoader with TrackResultHandler, assets use AssetInfoLoader on an
      // opened file descriptor, and other items use RemoteInfoLoader. Each loader is stored in
      // infoLoadTask so a cancel can reach it.
      final AudioItem item = pendingItem;

      if ( item != null )
      {
        // live streams
        if ( item.source.isLiveStream() )
        {
          // A stream URL equal to lastBadStreamUrl skips the fetch, and showTrackInfo is called at
          // once with empty metadata.
          if ( isDifferentFromLastBad( item.uri ) )
          {
            pendingItem = item;

            // Stream results go to TrackResultHandler; file and asset results go to the
            // TrackInfoHandler built below.
            final MetadataLoader loader = new MetadataLoader( new TrackResultHandler( this, item ) );
            infoLoadTask = loader;
            loader.execute( new String[] { item.uri } );
            return;
          }

          // we've been here, don't do it again
          showTrackInfo( item, TrackMetadata.empty() );
          return;
        }

        pendingItem = item;

        final TrackInfoCallback callbackInterface = new TrackInfoHandler( this, item );

        // assets
        if ( item.isAsset() )
        {
          // The asset path is the playlist folder joined to the item's name. openFd fails for a
          // missing asset, and that failure is caught below.
          final AssetInfoLoader loader = new AssetInfoLoader( callbackInterface );
          infoLoadTask = loader;
          try
          {
            final String fileName = item.uri;
            // After a recreation the item is back before the playlist is; the asset cannot be
            // found then, so the fallback below shows the item.
            if ( playlist == null ) {
              throw new IOException( "No playlist for " + fileName );
            }
            final String folder = playlist.folder;
            // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
            // folder leaves the name unchanged.
            final String path = ( folder != null && !"".equals( folder ) ) ? folder + "/" + fileName : fileName;

            loader.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
          } catch ( IOException e )
          {
            // Both the missing-playlist case and a failed openFd end here, and the fallback then
            // shows the item's own title and description.
            e.printStackTrace();
            infoLoadTask = null;
            pendingItem = null;

            // Failure handling is posted so that the fallback runs after this prepare callback
            // has returned.
            if ( handler != null )
            {
              handler.post( new TrackInfoFallback( this, item ) );
            }
          }
          return;
        }

        // regular files
        final RemoteInfoLoader loader = new RemoteInfoLoader( callbackInterface );
        // Remote loaders take the item's URI as their single parameter.
        infoLoadTask = loader;
        loader.execute( new String[] { item.uri } );
      } else
      {
        // A prepare without a pending item can happen after a restore. The progress dialog is
        // removed, with an error toast, through a post rather than from inside its own prepare call.
        if ( handler != null )
        {
          handler.post( new ToastErrorRunnable( this ) );
        }
      }
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(
      Menu menu ) {
    MenuItem toModify = menu
    .findItem( R.id.shuffle_mode );
    if ( toModify != null ) {

      final SubMenu submenu = toModify.getSubMenu();
      if ( submenu != null ) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Exactly one shuffle entry is checked: shuffle_mode_off for SEQUENTIAL, shuffle_mode_on
        // for anything else.
        final int checkId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
            toModify = submenu.findItem( checkId );

            if ( toModify != null ) {

              toModify.setChecked( true );
            }
      }
    }

    toModify = menu
    .findItem( R.id.repeat_mode );
    if ( toModify != null ) {

      final SubMenu submenu = toModify.getSubMenu();
      if ( submenu != null ) {
        // Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS pick the other two.
        int checkId = R.id.repeat_mode_off;

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch ( repeatMode ) {

        case ONE_TRACK:
          checkId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        toModify = submenu.findItem( checkId );

        if ( toModify != null ) {

          toModify.setChecked( true );
        }
      }
    }

    return super.onPrepareOptionsMenu( menu );
  }


  @Override
  public void onRequestPermissionsResult(
      final int requestCode,
      final String[] permissions,
      final int[] grantResults ) {

    // The permission request code equals the sound request code (1 to 3), which maps it back to
    // the sound type. pendingPosition holds the playlist position chosen from the context menu.
    switch ( requestCode ) {

    case REQUEST_SET_SOUND_RINGTONE:
      // An empty grantResults array arrives when the request was interrupted and is treated as a
      // denial.
      if ( grantResults.length > 0 &&
      grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {

        setAsSound( pendingPosition, RingtoneManager.TYPE_RINGTONE );
      }
      break;

    case REQUEST_SET_SOUND_NOTIFICATION:
      if ( grantResults.length > 0 &&
      grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {

        setAsSound( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
      }
      break;

    case REQUEST_SET_SOUND_ALARM:
      if ( grantResults.length > 0 &&
      grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {

        setAsSound( pendingPosition, RingtoneManager.TYPE_ALARM );
      }
      break;

    default:
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      break;
    }

    // The pending state is cleared for every request code, including codes passed on to the base
    // class.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }


  @Override
  protected void onRestart() {
    super.onRestart(); 

    // Only expandable playlists are refreshed on return; a status other than EXPANDED or SAVED
    // leaves the list as it is.
    if ( playlistExpandable ) {

      AdManager.refresh();

      // The manager's stored status tells whether the last run expanded the playlist or only saved
      // it.
      final LoadStatus status = Audio552024_PlaylistManager
          .readStatus( this );

      // An expanded playlist is expanded again. A saved one is loaded only if it is younger than a
      // day.
      if ( status == LoadStatus.EXPANDED ) {
        expandPlaylist();
        return;
      }
      if ( status == LoadStatus.SAVED ) {
        loadPlaylist( DateUtils.DAY_IN_MILLIS );
      }
    }
  }


  @Override
  protected void onRestoreInstanceState(
      final Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState );
  }


  @Override
  public void onResume() {
    super.onResume();
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag marks that this instance is handing over to a replacement after a configuration
    // change.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(
      final Bundle savedInstanceState ) {
    super.onSaveInstanceState( savedInstanceState );


    // pendingItem is parcelled only while a fetch is running, and onCreate treats its presence as
    // a restore.
    if ( pendingItem != null ) {
      savedInstanceState.putParcelable(
          "GettingTrackInfo",
          pendingItem );

    }


    // record showing track info
    savedInstanceState.putString( "LastBad7Html", lastBadStreamUrl );
    // The flag is always written, so onCreate reads false for a dialog that was closed.
    savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll offset is taken from the live view only while the dialog shows; otherwise the key
    // is left out and onCreate reads its default of 0.
    if ( showingTrackInfo && trackInfoView != null ) {
      final View scrollView = trackInfoView
      .findViewById( R.id.scrollview );
      if ( scrollView != null ) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState
        .putInt(
            "TrackInfoScrollY",
            trackInfoScrollY );
      }
    }
    savedInstanceState.putString( "TrackInfoTitle",
        trackInfoTitle );
    savedInstanceState.putString( "TrackInfoAlbum",
        trackInfoAlbum );
    savedInstanceState.putString( "TrackInfoArtist",
        trackInfoArtist );
    savedInstanceState.putString( "TrackInfoYear",
        trackInfoYear );
    savedInstanceState.putString( "TrackInfoShoutcast",
        trackInfoShoutcast );
    savedInstanceState.putString( "TrackInfoDescription",
        trackInfoDescription );
    // Saved so a spinner requested before the menu existed can still start after recreation.
    savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressRunning );
    savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
    savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    savedInstanceState.putString( "StatusText", statusText );
  }


  @Override
  public void onStart() {
    super.onStart();

    // The player type is read from preferences on each start.
    playerType = PodcastPreferences.getPlayerType( this );

    // re-bind to the services
    if ( !serviceBound && !bindingInProgress ) {
      // Marking the bind as in progress stops a second bind if onStart runs again before the
      // connection reports.
      bindingInProgress = true;

      final Intent startIntent = new Intent( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.START", null, this, AudioService.class );
      startIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0 );
      // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on the
      // main thread.
      bindService( startIntent, serviceConnection, Context.BIND_AUTO_CREATE );
    }
    if ( !cacheBound ) {
      // The cache service is bound with a plain explicit intent; its return value becomes
      // cacheBound.
      cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
    }


    // register broadcast receivers
    if ( audioServiceReceiver == null ) {
      // All five service broadcasts go to AudioServiceReceiver, which ignores them unless the
      // service is on this playlist.
      IntentFilter intentFilter = new IntentFilter(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED" );
      intentFilter.addAction( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      intentFilter.addAction( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED" );
      intentFilter.addAction( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED" );
      intentFilter.addAction( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null ) {
        broadcastManager.registerReceiver(
            audioServiceReceiver, intentFilter );
      }
    }

    if ( setRingtoneReceiver == null ) {
      IntentFilter intentFilter = new IntentFilter(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET" );
      intentFilter.addAction( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

      setRingtoneReceiver = new SetRingtoneReceiver();
      if ( setRingtoneReceiver != null ) {
        broadcastManager.registerReceiver(
            setRingtoneReceiver, intentFilter );
      }
    }

    if ( playlistManagerReceiver == null ) {
      // These actions must match the strings that Audio552024_PlaylistManager broadcasts for
      // PlaylistManagerReceiver to receive them.
      IntentFilter intentFilter = new IntentFilter(
          "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      intentFilter
      .addAction( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      intentFilter.addAction( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      intentFilter
      .addAction( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      intentFilter.addAction( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null ) {
        broadcastManager.registerReceiver(
            playlistManagerReceiver, intentFilter );
      }
    }

    // Controls are refreshed on every start; before the connection they show the not-our-playlist
    // state.
    updateControls();
  }


  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding; an expansion
    // started here already asks the manager to save afterwards.
    if ( playlistExpandable &&
        !Audio552024_PlaylistManager.isSavingOrExpanding( this ) ) {
      savePlaylist();
    }

    // The sync task is cancelled before the cache binding is dropped, because it reads
    // audioCacheService from the background and checks isCancelled between items.
    if ( cacheSyncTask != null ) {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }

    // unbindService runs when only bindingInProgress is set too, so a bind that has not reported
    // is also released.
    if ( serviceBound || bindingInProgress ) {
      unbindService( serviceConnection );
      serviceBound = false;
      bindingInProgress = false;
    }
    if ( cacheBound ) {
      unbindService( cacheConnection );
      cacheBound = false;
    }
    // Cleared whether or not a binding existed, so cache actions fall back to start intents until
    // the next connection.
    audioCacheService = null;

    if ( audioServiceReceiver != null ) {

      broadcastManager.unregisterReceiver(
          audioServiceReceiver );
      audioServiceReceiver = null;
    }

    if ( setRingtoneReceiver != null ) {

      broadcastManager.unregisterReceiver(
          setRingtoneReceiver );
      setRingtoneReceiver = null;
    }

    if ( playlistManagerReceiver != null ) {

      broadcastManager.unregisterReceiver(
          playlistManagerReceiver );
      playlistManagerReceiver = null;
    }

    // Both views are dropped and looked up again by the setters and updateControls after the next
    // start.
    titleView = null;
    seekBar = null;

    // Any spinner is removed; progressRunning is cleared as well.
    stopRefreshAnimation();
  }


  @Override
  protected void onToolbarSwatchReady(
      int appReferenceColorValue,
      int accentColorValue ) {

    // -1 means no reference color: the controls' background stays as it is, but the accent is
    // still applied below.
    if ( appReferenceColorValue != -1 ) {
      toolbarColor = appReferenceColorValue;

      final LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.music_controls );
      if ( linearLayout != null ) {
        linearLayout.setBackgroundColor( toolbarColor );
      }
    }

    // applyThemeColors takes the toolbar theme's color when accentColorValue is -1.
    applyThemeColors( accentColorValue );
      }


  @Override
  protected void onUserLeaveHint() {}


  @Override
  protected void setContentView() {
    setContentView( R.layout.audio_main );
  }



  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(
        Context context,
        Intent intent )
    {
      String action = intent.getAction();

      if ( !"com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR".equals( action );
      }
    }
  }


  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(
        Context context,
        Intent intent ) {
      final String action = intent.getAction();

      if ( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )
          ) {

        // hand the new playlist to the service only if it has none or is on ours
        boolean updateService = true;
        // The decision uses the old playlist before it is replaced. Example: the service is on
        // another activity's playlist, so updateService is false and syncServicePlaylist also
        // leaves the service alone.
        if ( audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
          updateService = false;
        }

        // The current modes are read before the swap and written onto the loaded playlist, so a
        // reload keeps the user's shuffle and repeat choice.
        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldMode = getShuffleMode();

        final Playlist loadedPlaylist = Audio552024_PlaylistManager
            .getCurrentPlaylist();
        if ( loadedPlaylist != null ) {
          // The manager holds the result in its static current playlist rather than in the
          // broadcast.
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldMode;
          // syncServicePlaylist runs before the list update so the new playlist already has the
          // service's current track and playback state.
          syncServicePlaylist( playlist );

          updateList();

          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );

          // Every successful load is followed by a save request to the manager.
          savePlaylist();

          // updateService was decided from the old playlist, so a service on this screen's list
          // gets the loaded one even when the two are not equal.
          if ( updateService ) {
            audioService.setPlaylist( playlist );
            audioService.startPositionMs = 0;
          }

          updateControls();

          // continue blinking "Paused"
          if ( audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {

            if ( timeBlinker != null ) {
              timeBlinker.start();
            }
          }
        } // if playlist not null
      }

      else if ( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals( action ) ) {

        // A failed load falls back to a fresh expansion from the resource arrays.
        expandPlaylist();
      }


      else if ( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals( action ) ) {

        // Same hand-off as for a loaded playlist, except that no save is sent, since the expand
        // request already asked the manager to save afterwards.
        boolean updateService = true;
        if ( audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
          updateService = false;
        }

        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldMode = getShuffleMode();

        final Playlist expandedPlaylist = Audio552024_PlaylistManager
            .getCurrentPlaylist();
        if ( expandedPlaylist != null ) {
          playlist = expandedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldMode;
          syncServicePlaylist( playlist );

          updateList();

          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );

          if ( updateService ) {
            audioService.setPlaylist(
                playlist );
            audioService.startPositionMs = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }

      else if ( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals( action ) ) {
        // nothing to do
      } else if ( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.broadcast.ERROR".equals( action ) ) {

        final String status = intent
            .getStringExtra( "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS" );
        if ( status != null ) {
          // valueOf throws for a status string that is not a LoadStatus name. Only
          // ERROR_EXPANDING is acted on.
          final LoadStatus statusEnum = LoadStatus
              .valueOf( status );

          switch ( statusEnum ) {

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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(
        Context context,
        Intent intent )
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(
        Context context,
        Intent intent ) {
      final String action = intent.getAction();

      // Broadcasts about another playlist are dropped entirely, so these controls follow only this
      // screen's playlist.
      if ( !isPlayingCurrentPlaylist() ) {
        return;
      }

      if ( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED".equals( action ) ) {
        final String playerStateText = intent
            .getStringExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.STATE" );

        intent.getIntExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0 );
        // PlaybackState.valueOf throws for a state name it does not know and for a missing STATE
        // extra.
        switch ( AudioService.PlaybackState.valueOf( playerStateText ) ) {

        case Preparing:

    	// Preparing shows the service's title and the pause button and resets the time to 0:00
    	// before any position arrives.
    	if ( audioService != null ) {
    	    setTrackTitle( audioService.getNowPlayingText() );
    	}
        updatePlayPauseButtons( true );
        stopTimeBlink();
        if ( seekBar != null ) {
    	    seekBar.setProgress( 0 );
        }
    	setCurrentTimeText( "0:00" );
	  	break;

        case Stopped:
        	// onStop clears seekBar, so it is looked up again before being reset.
        	if(seekBar == null) {
        	    seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        	}

        if ( seekBar != null ) {
          seekBar.setProgress( 0 );
        }
    	setCurrentTimeText( "0:00" );
        updatePlayPauseButtons( false );
        stopTimeBlink();

        if ( statusText != null
            && !statusText.equals( getString( R.string.no_track ) )
            ) {

          // some track info may never have been set, so clear current text
        	setTrackTitle( "" );
        }
        	break;

        // Playing refreshes all controls, which also restarts the once-a-second position poll.
        case Playing:

	    updateControls();
	    updatePlayPauseButtons( true );
	    stopTimeBlink();

	    break;

        case Paused:

        	// Paused shows the play button and starts blinking the current time.
        	updatePlayPauseButtons( false );
        	if (timeBlinker != null) {
        		timeBlinker.start();
        	}
        	break;

        default:
          break;
	    }

    	// update track status
        final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
        // Each state change redraws the list so the rows can show the new state.
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED".equals( action ) ) {

          // Position updates apply only while seekBar is set, that is after updateControls has run
          // since the last start.
          if ( seekBar != null ) {
        	  final int seekPosition = intent.getIntExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.SEEK_POSITION", 0 );
        	  seekBar.setProgress( seekPosition );
        	  setCurrentTimeText( TimeFormatter.format( seekPosition ) );
          }
      }

      else if ( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {

        // A missing or empty text is shown as no_track. While the service is stopped and a real
        // title is showing, the new text is replaced by an empty one.
        String trackTitle = intent.getStringExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.NOW_PLAYING_TEXT" );

        if ( trackTitle != null && trackTitle.length() != 0 ) {
          // keep status if is stopped
          if ( audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(
                    getString( R.string.no_track ) ) ) {
            trackTitle = "";
          }
        } else {
          trackTitle = getString( R.string.no_track );
        }

        setTrackTitle( trackTitle );
      }

      else if ( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED".equals( action ) ) {
        // nothing to do
      }

      else if ( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR".equals( action ) ) {

        // An error message takes the title slot; a missing message leaves the title unchanged.
        final String message = intent.getStringExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ERROR_MESSAGE" );
        if ( message != null ) {
        	setTrackTitle( message );
        }

      }
    }
  }



  private static String getAnalyticsEvent() {
    return ANALYTICS_EVENT;
  }


  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeName(
      final int soundType ) {
    int resourceId;

    switch ( soundType ) {

    case RingtoneManager.TYPE_RINGTONE:
      resourceId = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      resourceId = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      resourceId = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException( "Invalid type: " + soundType );
    }

    return getString( resourceId );
  }


  // ////////////////
  // helpers
  // ////////////////
  private void savePlaylist() {

    // The playlist goes to the manager through the static setCurrentPlaylist, set before the
    // intent is sent, rather than inside the intent.
    final Intent saveIntent = new Intent(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.SAVE", null, Audio552024.this,
        Audio552024_PlaylistManager.class );
    saveIntent.putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio552024_playlist.json" );

    // The manager saves whatever its current playlist is when it handles the intent.
    Audio552024_PlaylistManager.setCurrentPlaylist( playlist );
    startService( saveIntent );
  }


  /**
   * maxAgeMillisecs is sent with the file name. onCreate passes 0 after a restore and a day
   * otherwise, and onRestart passes a day.
   */
  private void loadPlaylist(
      long maxAgeMillisecs ) {

    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
    // PlaylistManagerReceiver.
    final Intent loadIntent = new Intent(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.LOAD", null, Audio552024.this,
        Audio552024_PlaylistManager.class );
    loadIntent.putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio552024_playlist.json" );

    loadIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillisecs );
    startService( loadIntent );
  }


  /**
   * Starts an asynchronous expansion: an empty playlist with this screen's key, id and current
   * modes becomes the manager's current playlist. The manager fills it from the four resource
   * arrays named in the extras, saves it to the JSON file, and reports PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {

    final Intent expandIntent = new Intent(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio552024.PlaylistManager.action.EXPAND", null,
        getApplicationContext(),
        Audio552024_PlaylistManager.class );

    // The expander fields match those set in onCreate, so both paths yield the same storage key
    // and playlist id.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.storageKey = "Audio552024/playlist_3";
    expander.mode = Playlist.PlaylistMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();

    Audio552024_PlaylistManager
    .setCurrentPlaylist( expander
        .build() );

    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio552024_track_files );
    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio552024_track_titles );
    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio552024_track_descriptions );
    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio552024_track_types );
    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio552024_playlist.json" );
    expandIntent
    .putExtra(
        "com.example.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true );

    // The spinner starts right after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // stops it.
    startService( expandIntent );

    startRefreshAnimation();
  }


  // keeps the service playlist's current track when a new playlist arrives
  private void syncServicePlaylist( final Playlist newPlaylist ) {

    // When the service holds another copy of the same playlist, the service's current track is
    // located in the new copy and made current. The new copy also takes the service's playback
    // state before it is handed over. A service on a different playlist is left untouched, and a
    // service without a playlist simply receives the new one.
    if ( audioService != null && newPlaylist != null ) {

      final Playlist servicePlaylist = audioService.getPlaylist();
      if ( servicePlaylist != null ) {

        Playlist.beginSync();

        // When the service's playlist equals the local one, no index search is needed and only the
        // playback state is copied.
        if ( !servicePlaylist.isEqualTo( playlist ) ) {

          if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // Example: the service index is 3, but its item no longer matches the playing item. The
          // playing item is then searched for in the new list, first as an item and then by URI;
          // if found at 5, index 5 becomes current. If it is not found, -1 leaves the index alone.
          if ( index == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {

            final AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null ) {
              index = newPlaylist.indexOf( currentItem );
              if ( index == -1 ) {
                index = newPlaylist.indexOfUri( currentItem.uri );
              }
            } else {
              index = -1;
            }
          }

          // isValidIndex filters out -1 and out-of-range results, so a missing track never changes
          // the current index.
          if ( newPlaylist.isValidIndex( index ) ) {
            newPlaylist.setCurrentIndex( index );
          }
        }

        // The playback state is copied whenever the service has a playlist, even when the index
        // search was skipped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist( newPlaylist );
      audioService.startPositionMs = 0;
    }
  }


  /**
   * Puts the current playlist into the adapter, restores the scroll position, starts a cache sync,
   * then acts on a pending auto-play or refresh request.
   */
  private void updateList() {

    if ( recyclerView == null ) {
      return;
    }

    // The adapter is created once; later calls only swap its playlist, which keeps the
    // RecyclerView's adapter instance.
    if ( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( new AudioListAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio552024 ) );
    } else {
      final AudioListAdapter audioListAdapter = ( AudioListAdapter ) recyclerView
          .getAdapter();

      if ( audioListAdapter != null ) {
        audioListAdapter.setPlaylist( playlist );
      }
    }

    // Every list update is followed by the saved scroll position and a cache sync attempt.
    restoreScrollPosition();
    startCacheSync();

    // Auto-play starts the requested track only when the service is stopped, or paused on a
    // different playlist. A playing service, or one paused on this playlist, is left alone, and
    // the request is still consumed.
    if ( playlist != null && audioService != null ) {

      // playing an item? suppress automatic update
      if ( autoPlayTrack >= 0 ) {

        final boolean onSamePlaylist = playlist
            .isSamePlaylist( audioService.getPlaylist() );

        // if we're on audio service for a different playlist,
        // switch to new playlist
        if ( audioService.isStopped() ||
            ( audioService.isPaused() &&
                !onSamePlaylist ) ) {

          playTrack( autoPlayTrack );
        }

        autoPlayTrack = -1;
      }
      else {

        // Without a refresh request nothing more happens, and refreshPending stays false.
        if ( !refreshPending ) {
          return;
        }

        final boolean onSamePlaylist = playlist
            .isSamePlaylist( audioService.getPlaylist() );

        // same as above
        if ( audioService.isStopped() ||
            ( audioService.isPaused() &&
                !onSamePlaylist ) ) {
          playTrack( 0 );
        }
      }

      refreshPending = false;
    }
  }




  // runs CacheSyncTask once both the cache service and the playlist are there
  private void startCacheSync() {
    // Called both from the cache connection and from updateList, since either the cache service or
    // the playlist may arrive last.
    if ( cacheSyncTask == null && audioCacheService != null && playlist != null ) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }


  /**
   * A named preference file holds the shuffle and repeat modes; the activity's own getPreferences
   * file holds the scroll position and track state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioActivity", Context.MODE_PRIVATE );
  }


  /**
   * The saved preference wins. getSavedRepeatMode defaults to OFF rather than null, so the
   * playlist and service fallbacks apply only if getPrefs yields null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if ( repeatMode == null ) {
      if ( playlist != null ) {

        repeatMode = playlist.repeatMode;
      } else if ( audioService != null ) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }


  /**
   * As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only when
   * getPrefs yields null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    if ( shuffleMode == null ) {
      if ( playlist != null ) {

        shuffleMode = playlist.shuffleMode;
      } else if ( audioService != null ) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }


  /**
   * valueOf throws if the stored string is not a RepeatMode name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    final SharedPreferences sharedPrefs = getPrefs();

    return ( sharedPrefs != null ) ?
        Playlist.RepeatMode.valueOf(
            sharedPrefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name() ) )

                : null;
  }


  /**
   * valueOf throws if the stored string is not a ShuffleMode name.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    final SharedPreferences sharedPrefs = getPrefs();

    return ( sharedPrefs != null ) ?
        Playlist.ShuffleMode.valueOf(
            sharedPrefs
            .getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name() ) )

                : null;
  }


  /**
   * Reads the row index written by saveScrollPosition, or 0 when none was saved, and scrolls the
   * list there.
   */
  private void restoreScrollPosition() {

    final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

    if ( prefs != null ) {

      final int listIndex = prefs.getInt( "listIndex", 0 );

      if ( layoutManager != null ) {
        layoutManager.scrollToPosition( listIndex );
      }
    }
  }


  /**
   * Stores the first fully visible row in the activity's preferences, together with the playlist's
   * playback state and current index when a playlist exists.
   */
  private void saveScrollPosition() {
    if ( layoutManager != null ) {
      int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION occurs for an empty list or when no row fits completely; 0 is stored instead.
      if ( firstVisibleItemPosition == RecyclerView.NO_POSITION ) {
        firstVisibleItemPosition = 0;
      }

      final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if ( prefs != null ) {
        final SharedPreferences.Editor editor = prefs.edit();
        if ( editor != null ) {

          editor.putInt( "listIndex", firstVisibleItemPosition );

          if ( playlist != null ) {

            // playbackState.name() assumes the playlist's playbackState is set.
            editor.putString( "playerState",
                playlist.playbackState.name() );
            editor.putInt( "currentTrack",
                playlist.getCurrentIndex() );
          }

          // commit writes synchronously, so the value is on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }


  /**
   * True only with a service reference whose playlist isSamePlaylist matches the local one; most
   * UI updates depend on this.
   */
  private boolean isPlayingCurrentPlaylist(){
    return ( audioService != null ) && ( playlist != null ) &&
        playlist.isSamePlaylist( audioService.getPlaylist() );
      }


  /**
   * Before Android M no runtime grant is needed to write system settings; from M on
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        || Settings.System.canWrite( this );
  }


  /**
   * A device counts as phone-capable when no TelephonyManager is available; only a reported
   * PHONE_TYPE_NONE returns false.
   */
  private boolean hasTelephony() {

    final TelephonyManager telManager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );

    return ( telManager == null ) ||
        telManager
        .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }


  /**
   * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
   */
  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals( state );
  }


  /**
   * Looks for the file under the cache service's cache path; returns false without a bound cache
   * service or with a null or empty name.
   */
  private boolean cachedFileExists( final String fileName ) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File( audioCacheService.getCachePath(), fileName ).exists();
  }


  /**
   * When the item exists, a ProgressBar becomes its action view until stopRefreshAnimation removes
   * it, and progressRunning is false since nothing is left pending.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if ( refreshMenuItem != null ) {
      refreshMenuItem.setActionView( new android.widget.ProgressBar( this ) );
      pending = false;
    } else {
      // start once the menu item exists
      pending = true;
    }
    progressRunning = pending;
  }


  private void stopRefreshAnimation() {
    if ( refreshMenuItem != null ) {
      refreshMenuItem.setActionView( null );
    }
    progressRunning = false;
  }


  /**
   * Stores the request, then asks whether to open the per-package write-settings screen. Only OK
   * opens it, and the flow resumes in onActivityResult under REQUEST_MODIFY_SYSTEM_SETTINGS. The
   * negative button, any other button, and a cancel drop the pending request.
   */
  private void requestWriteSettingsPermission(
      int requestCode,
      int position ) {

    pendingRequestCode = requestCode;
    pendingPosition = position;

    final String prompt = getString( R.string.write_settings_permission_request );

    // create dialog
    Audio552024.this.showConfirmDialog(
        prompt,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
              DialogInterface dialog,
              int whichButton )
          {

            Intent intent;

            switch ( whichButton )
            {
            case DialogInterface.BUTTON_NEGATIVE:

              // clear pending
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:

              // launch app-specific settings
              intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS );
              // The package: URI opens the settings screen for this app only.
              intent.setData( Uri
                  .parse( "package:" + getPackageName() ) );
              startActivityForResult( intent,
                  REQUEST_MODIFY_SYSTEM_SETTINGS );

              break;

            default:

              // clear pending
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(
              DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
        } );
      }


  /**
   * The storage-permission step that follows the write-settings step. Without the permission, a
   * rationale dialog or a direct request follows, and the answer reaches
   * onRequestPermissionsResult with requestCode (1 to 3) as the permission code. With the
   * permission, the sound is set at once and the pending state cleared.
   */
  private void requestSaveTo(
      final int requestCode,
      final int soundPosition ) {

    pendingRequestCode = requestCode;
    pendingPosition = soundPosition;

    // pendingRequestCode and pendingPosition are stored first, because the permission result only
    // carries the request code.
    if ( ContextCompat
        .checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
    {

      // explain why we want the permission
      if ( ActivityCompat
          .shouldShowRequestPermissionRationale(
              this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {

        final String prompt = getString( R.string.file_save_permission_request );

        // create dialog
        Audio552024.this.showConfirmDialog(
            prompt,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int whichButton )
              {
                switch ( whichButton )
                {
                case DialogInterface.BUTTON_NEGATIVE:

                  // clear pending
                  pendingRequestCode = -1;
                  pendingPosition = -1;

                  break;

                // The listener reads pendingRequestCode when the button is pressed, by which time
                // it still holds this request's code unless another request replaced it.
                case DialogInterface.BUTTON_POSITIVE:

                  // request permission
                  ActivityCompat
                  .requestPermissions(
                      Audio552024.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode );

                  break;

                default:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(
                  DialogInterface dialog )
              {
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
            } );
      }
      // no explanation needed, just request permissions
      else
      {
        // The request code doubles as the sound type, which is how onRequestPermissionsResult
        // picks the sound to set.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode );
      }
    }
    // we have permissions
    else
    {
      // A code outside 1 to 3 sets nothing but still clears the pending state.
      switch ( requestCode ) {

      case REQUEST_SET_SOUND_RINGTONE:
        setAsSound( soundPosition, RingtoneManager.TYPE_RINGTONE );
        break;

      case REQUEST_SET_SOUND_NOTIFICATION:
        setAsSound( soundPosition, RingtoneManager.TYPE_NOTIFICATION );
        break;

      case REQUEST_SET_SOUND_ALARM:
        setAsSound( soundPosition, RingtoneManager.TYPE_ALARM );
        break;

      default:
        break;
      }

      // clear pending
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }


  /**
   * One listener serves both buttons and tells them apart by the which argument; a separate
   * listener handles a cancel.
   */
  private void showConfirmDialog(
      final String prompt,
      final DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener )
  {
    new android.app.AlertDialog.Builder( this )
    .setMessage( prompt )
        .setPositiveButton( android.R.string.ok, clickListener )
        .setNegativeButton( android.R.string.cancel, clickListener )
        .setOnCancelListener( cancelListener )
        .create()
        .show();
  }


  /**
   * Checks run in order: external storage mounted, playlist present, position valid, not a live
   * stream, and for ringtones a phone-capable device. Only then is SetRingtoneService started with
   * the item, the playlist folder and the sound type. Each failed check shows its own toast.
   */
  private void setAsSound(
      final int position,
      final int soundType ) {

    if ( isExternalStorageMounted() ) {
      AudioItem item = null;

      if ( playlist != null ) {

        // An invalid position leaves item null and ends in the could-not-get-selected-item toast.
        if ( playlist.isValidIndex( position ) ) {
          item = playlist.getItem( position );
        }

        if ( item != null ) {

          // live streams can't be saved
          if ( item.source.isLiveStream() ) {

            // soundType is always one of the three RingtoneManager types here, so getSoundTypeName
            // does not throw.
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ),
                Toast.LENGTH_LONG ).show();
          }
          else if ( ( ! hasTelephony() ) && ( soundType == RingtoneManager.TYPE_RINGTONE ) ) {

            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG ).show();
          }
          else {

            final Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
            ringtoneIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_ITEM", item );
            ringtoneIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            ringtoneIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_TYPE", soundType );
            startService( ringtoneIntent );
          }
        } else {

          Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
          .show();
        }
      }
      else {

        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      }
    }
    else {

      Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ),
          Toast.LENGTH_LONG ).show();
    }
  }


  /**
   * The empty text is replaced by showToast before each show.
   */
  private Toast getToast() {
    if ( toast == null ) {
      toast = Toast.makeText(
          this, "", Toast.LENGTH_SHORT );
    }

    return toast;
      }


  /**
   * Null or empty text shows nothing.
   */
  private void showToast( final String text ) {
    if ( text != null &&
        text.length() > 0 ) {

      final Toast toast = getToast();
      if ( toast != null ) {

        toast.setText( text );
        toast.show();
      }
    }
  }


  /**
   * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets the
   * drawable and tints it with iconColor. Any other mode behaves like SEQUENTIAL.
   */
  private void updateShuffleIcon( final Playlist.ShuffleMode shuffleMode ) {
    final ImageButton indicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( indicator != null ) {
      final int color;

      // A null shuffleMode would throw at this switch, so callers pass a value from getShuffleMode
      // or a constant.
      switch ( shuffleMode ) {

      case SEQUENTIAL:
        indicator.setImageDrawable( Audio552024.this.getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp ) );
        color = iconColor;
        break;

      case SHUFFLE:
        color = accentColor;
        break;

      default:
        indicator.setImageDrawable( Audio552024.this.getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp ) );
        indicator.setColorFilter( iconColor,
            PorterDuff.Mode.SRC_IN );
        return;
      }

      indicator.setColorFilter( color,
          PorterDuff.Mode.SRC_IN );
    }
  }


  /**
   * ONE_TRACK and ALL_TRACKS are shown in the accent color with their own drawables, and OFF uses
   * the plain repeat drawable tinted with iconColor.
   */
  private void updateRepeatIcon( final Playlist.RepeatMode repeatMode ) {
    final ImageView indicator = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( indicator != null ) {
      final int color;

      switch ( repeatMode ) {

      case ONE_TRACK:
        indicator.setImageDrawable( Audio552024.this.getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp ) );
        color = accentColor;
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable( Audio552024.this.getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp ) );
        // This colorPrimary filter is overwritten by the accent filter applied after the switch.
        indicator.setColorFilter(
            ThemeUtils.resolveColor(
                this, R.attr.colorPrimary ) );
        color = accentColor;
        break;

      case OFF:
      default:
        indicator.setImageDrawable( Audio552024.this.getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp ) );
        indicator.setColorFilter( iconColor,
            PorterDuff.Mode.SRC_IN );
        return;
      }

      indicator.setColorFilter( color,
          PorterDuff.Mode.SRC_IN );
    }
  }


  /**
   * Applies the mode to the service, the local playlist and the preferences, and updates the icon.
   * Menu choices pass null text and so show no toast.
   */
  private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String toastText )
  {
    if ( audioService != null ) {

      audioService.setRepeatMode( repeatMode );
    }

    if ( playlist != null ) {

      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon( repeatMode );

    final SharedPreferences sharedPrefs = getPrefs();
    if ( sharedPrefs != null ) {
      final SharedPreferences.Editor editor = sharedPrefs.edit();
        if ( editor != null ) {

          editor.putString(
              "REPEAT_MODE",
              repeatMode.name() );
          editor.commit();
        }
    }

        if ( toastText != null && toastText.length() > 0 ) {

          showToast( toastText );
        }
  }


  /**
   * Shuffling the local playlist and, if the service holds a separate instance, that one too. When
   * both fields point at the same object it is shuffled once, not twice. Turning shuffle off only
   * changes the mode and does not restore the old order.
   */
  private void setPlaylistMode( final Playlist.ShuffleMode shuffleMode, final String toastText ) {

    if ( playlist != null ) {

      playlist.shuffleMode = shuffleMode;

      if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist = null;
    if ( audioService != null ) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if ( audioServicePlaylist != null ) {

      audioServicePlaylist.shuffleMode = shuffleMode;

      // Without a local playlist, the service's playlist is always shuffled.
      if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && ( playlist != null ? !audioServicePlaylist.isSameInstance( playlist ) : true ) ) {

        audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIcon( shuffleMode );

    final SharedPreferences sharedPrefs = getPrefs();
    if ( sharedPrefs != null ) {
      final SharedPreferences.Editor editor = sharedPrefs.edit();
      if ( editor != null ) {

        editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
        editor.commit();
      }
    }

    if ( toastText != null && toastText.length() > 0 ) {

      showToast( toastText );
    }
  }


  /**
   * Does nothing until currentTimeView has been looked up by setCurrentTimeText, so an early stop
   * leaves the blinker running.
   */
  private void stopTimeBlink() {

    if ( timeBlinker != null && currentTimeView != null ) {
      timeBlinker.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }


  /**
   * The view is looked up on first use and kept, since onStop does not clear it.
   */
  private void setCurrentTimeText( String text ) {

    if ( currentTimeView == null ) {
      currentTimeView = ( TextView ) findViewById( R.id.time_current );
    }

    if ( currentTimeView != null ) {
      currentTimeView.setText( text );
    }
  }


  /**
   * Looked up lazily like the current time view.
   */
  private void setTotalTimeText( String text ) {

    if ( totalTimeView == null ) {
      totalTimeView = ( TextView ) findViewById( R.id.time_total );
    }

    if ( totalTimeView != null ) {
      totalTimeView.setText( text );
    }
  }


  /**
   * Clears the pending fetch at once, then posts the dialog work to the main thread. The progress
   * dialog is removed, the info fields are filled and the info dialog is shown. With real metadata
   * the title gains the stream description and a status block lists online state, listener counts,
   * peak, maximum and bitrate on separate lines.
   */
  void showTrackInfo(
      final AudioItem item,
      final TrackMetadata metaData )
  {
    infoLoadTask = null;
    pendingItem = null;

    // handler is created with the activity, so the post always happens.
    if ( handler != null ) {
      handler.post( new Runnable() {
        public void run() {
          removeDialog( DIALOG_METADATA_GET );

          // show shoutcast line only if we have data
          String shoutcast;

          // The reference comparison with TrackMetadata.empty() picks the plain branch for the
          // empty case used by onPrepareDialog.
          if ( metaData != null && metaData != TrackMetadata.empty() ) {
            final String LINE_SEPARATOR = System
                .getProperty( "line.separator" );
            trackInfoTitle = ( metaData.getDescription().length() > 0 ) ? item.title
                + LINE_SEPARATOR
                + LINE_SEPARATOR
                + metaData.getDescription() : item.title;

                // A nonzero online value selects the online text. The listener counts and bitrate
                // follow, each on its own line.
                shoutcast = getString( metaData.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline
                    )
                    + LINE_SEPARATOR

                    + getString(
                        R.string.metadata_current_listeners,
                        metaData.currentListeners, metaData.uniqueListeners )
                        + LINE_SEPARATOR

                        + getString(
                            R.string.metadata_peak_listeners,
                            metaData.peakListeners )
                            + LINE_SEPARATOR

                            + getString(
                                R.string.metadata_max_listeners,
                                metaData.maxListeners )
                                + LINE_SEPARATOR

                                + getString(
                                    R.string.metadata_bitrate,
                                    metaData.bitrate );
          } else
          {
            trackInfoTitle = item.title;
            shoutcast = "";
          }

          trackInfoShoutcast = shoutcast;
          // Artist, album and year are cleared each time, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The description comes from the item itself, not from fetched metadata.
          trackInfoDescription = item.description;

          // if orientation changed, new scrollview will
          // have changed
          trackInfoScrollY = 0;

          // The flag is set before showDialog so onPrepareDialog, which checks it, fills the
          // views.
          showingTrackInfo = true;
          showDialog( DIALOG_TRACK_INFO );

          isDifferentFromLastBad( item.uri );
        }
      } );
    } // end if we have handler for main thread
  }


  // used by the track-info callbacks (TrackInfoHandler, TrackInfoFallback)
  void clearPendingTrackInfo() {
    infoLoadTask = null;
    pendingItem = null;
  }


  void resetTrackInfoScroll() {
    // if orientation changed, new scrollview will have changed
    trackInfoScrollY = 0;
  }


  void prepareTrackDialog() {
    // nothing to prepare: onPrepareDialog fills the dialog's views from the fields
  }


  /**
   * Returns false for a null URL; while lastBadStreamUrl is null, any non-null URL counts as
   * different.
   */
  private boolean isDifferentFromLastBad( final String url ) {

    return ( url != null ) && ( !url.equals( lastBadStreamUrl ) );
  }


  /**
   * Builds the title followed by the non-empty album, artist and year in parentheses in that
   * order, adds the URI for remote items, and wraps the result in listening_to. Example: title
   * "Song", album "Live", artist "Band" gives "Song (Live, Band)". Without a title, the URI alone
   * is used.
   */
  private String describeItem(
      AudioItem item )
  {
    String context = "";

    if ( item != null )
    {
      final String title = item.title;

      if ( title != null && title.length() > 0 )
      {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        // With none of the three present, the title stands alone with no parentheses.
        if ( hasAlbum || hasArtist || hasYear )
        {

          context = title + " (";

          if ( hasAlbum )
          {
            context += album;

            if ( hasArtist )
            {
              context += ", " + artist;
            }

            if ( hasYear )
            {
              context += ", " + year;
            }
          }

          else if ( hasArtist )
          {
            context += artist;

            if ( hasYear )
            {
              context += ", " + year;
            }
          }

          else if ( hasYear )
          {
            context += year;
          }

          context += ")";
        } else
        // has no metadata, just a title
        {
          context = title;
        }

        // add remote url if available
        if ( item.isRemote() )
        {
          // The space separates the title part from the URI.
          if ( context.length() > 0 )
          {
            context += " ";
          }

          context += item.uri;
        }
      }

      // no title, make sure we've got something
      else if ( item.uri != null && item.uri.length() > 0 )
      {
        context = item.uri;
      }
    }

    return getString( R.string.listening_to, context );
  }


  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service is
   * on this playlist.
   */
  private void updatePlayPauseButtons(
      final boolean playing )
  {
    // A playing service on another playlist still shows the play button here.
    final boolean ourPlaylist = ( playing ) && isPlayingCurrentPlaylist();

    if ( playButton == null ) {
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {

      if ( ourPlaylist ) {
        playButton.setVisibility( View.GONE );
      } else {
        playButton.setVisibility( View.VISIBLE );
      }
    }

    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {

      if ( ourPlaylist ) {
        pauseButton.setVisibility( View.VISIBLE );
      } else {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }


  /**
   * With -1, the accent becomes the toolbar theme's primary color, and keeps its previous value if
   * the theme attribute does not resolve. The accent must be settled first because iconColor is
   * derived from it.
   */
  private void applyThemeColors(
      int accentColorValue )
  {

    // use default if none
    if ( accentColorValue == -1 )
    {
      final int theme = ThemeUtils.resolveAttr(
          this, R.attr.toolbar_theme );
      if ( theme != 0 )
      {
        accentColorValue = ThemeUtils
            .getPrimaryColor( ThemeUtils.getThemedContext(
                this, theme ) );

        accentColor = accentColorValue;
      }
    }
    else
    {
      accentColor = accentColorValue;
    }

    // iconColor starts as the accent and becomes the theme's secondary color when a toolbar theme
    // exists.
    iconColor = accentColor;
    final int theme = ThemeUtils.resolveAttr(
        this, R.attr.toolbar_theme );
    if ( theme != 0 )
    {
      iconColor = ThemeUtils
          .getSecondaryColor( ThemeUtils.getThemedContext(
              this, theme ), accentColor );
    }

    ImageView imageView = ( ImageView ) findViewById( R.id.play );
    if ( imageView != null )
    {
      imageView.setColorFilter( accentColor,
          PorterDuff.Mode.SRC_IN );
    }

    imageView = ( ImageView ) findViewById( R.id.pause );
    if ( imageView != null )
    {
      imageView.setColorFilter( accentColor,
          PorterDuff.Mode.SRC_IN );
    }

    TextView textView = ( TextView ) findViewById( R.id.track_title );
    if ( textView != null )
    {
      textView.setTextColor( accentColor );
    }

    textView = ( TextView ) findViewById( R.id.time_current );
    if ( textView != null )
    {
      textView.setTextColor( accentColor );
    }

    imageView = ( ImageView ) findViewById( R.id.prev );
    if ( imageView != null )
    {
      imageView.setColorFilter( accentColor,
          PorterDuff.Mode.SRC_IN );
    }

    imageView = ( ImageView ) findViewById( R.id.next );
    if ( imageView != null )
    {
      imageView.setColorFilter( accentColor,
          PorterDuff.Mode.SRC_IN );
    }

    imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
    if ( imageView != null )
    {
      imageView.setColorFilter( iconColor,
          PorterDuff.Mode.SRC_IN );
    }

    imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( imageView != null )
    {
      imageView.setColorFilter( iconColor,
          PorterDuff.Mode.SRC_IN );
    }

    textView = ( TextView ) findViewById( R.id.time_total );
    if ( textView != null )
    {
      textView.setTextColor( accentColor );
    }
  }



  /**
   * Updates statusText even when the view is missing, so saved state and later comparisons see the
   * latest text.
   */
  private void setTrackTitle( final String title ) {

    // statusText is what onSaveInstanceState writes and what several handlers compare with
    // no_track.
    statusText = title;

    if ( titleView == null ) {
      titleView = ( TextView ) findViewById( R.id.track_title );
    }

    if ( titleView != null ) {
      titleView.setText( title );
    }
  }



  /**
   * Sets the local current index, then asks the service to play that index with the whole
   * playlist. If the service is not bound yet, it binds with the same intent and leaves
   * updateControls to onServiceConnected. Without a service or an adapter item nothing is sent,
   * though the local index has already changed.
   */
  private void playTrack( final int index ) {

    if ( playlist != null ) {
      // The index is set before the adapter lookup, so the list reflects the choice even if
      // playback cannot start.
      playlist.setCurrentIndex( index );
    }

    final AudioListAdapter adapter = ( AudioListAdapter ) recyclerView
        .getAdapter();
    // The item comes from the adapter rather than the playlist; a null result stops playback from
    // being requested.
    final AudioItem itemToPlay = adapter != null ? adapter.getItem( index ) : null;

    if ( itemToPlay != null && audioService != null ) {

      // start loading new track
      audioService.setPlaylist( playlist );
      // Playback starts from the beginning of the track.
      audioService.startPositionMs = 0;
      audioService.requestPlayback( false );

      final Intent serviceIntent = new Intent( audioService.getPlayAction(),
          null, this, audioService.getClass() );
      serviceIntent.putExtra( "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", index );

      startService( serviceIntent );

      // title view will be looked up again for the new track
      titleView = null;

      // having bound, we need controls updated
      if ( !serviceBound ) {
        // Binding here sets bindingInProgress so onStart and onStop treat it like their own bind.
        bindingInProgress = true;
        bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
        return;
      }

      updateControls();
    }
  }


  /**
   * Handles two states. On this screen's playlist, the seek bar is enabled, sized to the duration,
   * set to the position, given a seek listener and, while playing, polled once a second. Otherwise
   * the bar is disabled and reset, the times show 0:00, the title shows no_track and the list is
   * redrawn.
   */
  private void updateControls()
  {

    // seekBar is looked up again on every call, because onStop clears it.
    seekBar = ( SeekBar ) findViewById( R.id.seekbar );
    if ( seekBar != null )
    {

      if ( audioService != null && isPlayingCurrentPlaylist() )
      {

        seekBar.setEnabled( true );

        // Without a track the bar stays enabled but at 0, and no times or title are changed.
        if ( audioService.hasTrack() ) {

          seekBar.setMax( audioService.getDuration() );

          // if setTrackTitle hasn't already loaded text
          // then show track info with no status
          if ( titleView == null || statusText == null ||
              statusText.equals( getString( R.string.no_track ) ) ) {

            // The service's title is used only when no real title is showing, so a title already
            // set by a broadcast is kept.
            setTrackTitle( audioService.getNowPlayingText() );
          }

          // update time
          String timeText;

          final int seekPosition = audioService.getPosition();
          if ( seekPosition != -1 ) {

            seekBar.setProgress( seekPosition );
            timeText = TimeFormatter.format( seekPosition );
          }
          else {

            seekBar.setProgress( 0 );
            timeText = "0:00";
          }
          setCurrentTimeText( timeText );

          final int duration = audioService.getDuration();
          setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

          // The poll starts only while playing; progressRunnable stops reposting by itself once
          // playback ends.
          if ( audioService.isPlaying() )
          {
            seekBar.postDelayed( progressRunnable, 1000L );
          }
        }

        // no track, clear position
        else
        {
          seekBar.setProgress( 0 );
        }

        // A new listener is set on each call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(
              SeekBar seekBar,
              int progress,
              boolean fromUser )
          {
            // Only user drags seek the player. Progress set by the poll or by broadcasts has
            // fromUser false and is ignored.
            if ( fromUser && audioService != null )
            {
              // we're on service, so seek & refresh will happen
              if ( isPlayingCurrentPlaylist() )
              {
                audioService
                .seekTo(
                    progress );
              }

              setCurrentTimeText( TimeFormatter.format( progress ) );
            }
          }


          @Override
          public void onStartTrackingTouch(
              SeekBar seekBar )
          {}


          @Override
          public void onStopTrackingTouch(
              SeekBar seekBar )
          {}
        } );

        // The buttons follow the service's actual playing state.
        updatePlayPauseButtons( audioService.isPlaying() );
        return;
      }

      // not on our playlist
      seekBar.setEnabled( false );
      // Reached only when the service is missing or on another playlist.
      seekBar.setProgress( 0 );

      updatePlayPauseButtons( false );

      setCurrentTimeText( "0:00" );
      setTotalTimeText( "0:00" );
      setTrackTitle( getString( R.string.no_track ) );
      stopTimeBlink();

      final RecyclerView.Adapter adapter = recyclerView
          .getAdapter();
      if ( adapter != null ) {
        adapter.notifyDataSetChanged();
      }
    } // if seekBar is not null
  } // updateControls



  // brings cache states of the playlist's items up to date
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute. The task reads the activity's playlist and services
     * through it from a background thread.
     */
    Audio552024 activity;

    /**
     * This brings the cache states of the playlist items up to date. A downloaded flag without a
     * file on available storage is reset. A DOWNLOADED state with the flag unset is either
     * confirmed or cleared to NONE. Queued downloads start only when external storage is mounted.
     */
    @Override
    protected final Object doInBackground( Object[] params ) {
      // The playlist is read once into a local for the null check, but the loops below read
      // activity.playlist again.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ( currentPlaylist != null && activity.audioCacheService != null ) {
        // storageAvailable decides whether cached files count as present; downloadsAllowed decides
        // whether queued downloads are restarted.
        boolean storageAvailable = DownloadPrefs.isEnabled();
        boolean downloadsAllowed = DownloadPrefs.isEnabled();
        // With the service bound, items also get live states. The current item becomes STREAMING,
        // PLAYING or PAUSED, and a PLAYING or STREAMING mark on any item other than the current
        // one becomes STOPPED.
        if ( activity.audioService != null ) {
          boolean onSamePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
          // AudioItem.empty() stands in for the current item when the service is on another
          // playlist.
          AudioItem currentItem = onSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for ( int i = 0; i < count && !isCancelled(); i++ ) {
            AudioItem item = activity.playlist.getItem( i );
            if ( item != null ) {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack( currentItem );
              if ( activity.audioCacheService.hasItem( url ) ) {
                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                // A pinned item whose file is gone, or whose storage is unavailable, loses the
                // pin.
                if ( cacheItem.pinned ) {
                  if ( !( storageAvailable && activity.cachedFileExists( cacheItem.fileName ) ) ) {
                    activity.audioCacheService.setFlag( url, false );
                    changed = true;
                  }
                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  // An unpinned DOWNLOADED item is either pinned, when its file exists, or reset
                  // to NONE; either way the list needs redrawing.
                  if ( storageAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
                    activity.audioCacheService.setFlag( url, true );
                  } else {
                    activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }
                // The state comes from the CacheItem fetched before the updates above, so a reset
                // just made is not seen here.
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are enqueued again only when downloads are allowed and the item is
                // cacheable and not a live stream.
                if ( downloadsAllowed && state == CacheItem.CacheState.QUEUED ) {
                  if ( item.isCacheable() && !item.source.isLiveStream() ) {
                    activity.audioCacheService.enqueue( item.uri );
                  }
                } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                    && ( !onSamePlaylist || !isCurrent ) ) {
                  activity.audioCacheService.setState( url, CacheItem.CacheState.STOPPED );
                  changed = true;
                }
              }
              // The current item of the playing playlist gets its state from the service, whether
              // or not it was already cached.
              if ( onSamePlaylist && isCurrent ) {
                CacheItem.CacheState newState;
                if ( activity.audioService.isPlaying() ) {
                  if ( activity.audioService.isStreaming() ) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A service that is neither playing nor paused leaves the current item's state
                  // as it was.
                  if ( !activity.audioService.isPaused() ) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState( url, newState );
                changed = true;
              }
            }
          }
        } else {
          // Without the service, only pinned flags and DOWNLOADED states are reconciled; every
          // cached item found counts as a change.
          int count = activity.playlist.size();
          for ( int i = 0; i < count && !isCancelled(); i++ ) {
            AudioItem item = activity.playlist.getItem( i );
            if ( item != null ) {
              String url = item.uri;
              if ( activity.audioCacheService.hasItem( url ) ) {
                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                // A pinned item with its file present is skipped and does not count as a change.
                if ( cacheItem.pinned ) {
                  if ( storageAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
                    continue;
                  }
                  activity.audioCacheService.setFlag( url, false );
                } else {
                  if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                    continue;
                  }
                  if ( storageAvailable && activity.cachedFileExists( cacheItem.fileName ) ) {
                    activity.audioCacheService.setFlag( url, true );
                  } else {
                    activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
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
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute( Object result ) {
      // The result is the Boolean returned by doInBackground.
      Boolean changed = ( Boolean ) result;
      // The list is redrawn only when something changed and the task was not cancelled; a
      // cancelled task goes to onCancelled and never reaches this method.
      if ( !isCancelled() && changed && activity.recyclerView != null ) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
