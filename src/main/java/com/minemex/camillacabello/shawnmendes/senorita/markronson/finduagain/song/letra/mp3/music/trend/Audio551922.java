/*
 * Shows a playlist of audio tracks with play controls, a seek bar and per-track menus, kept in
 * step with a bound playback service and a bound download cache service. onCreate builds the
 * playlist in place from resource arrays or asks Audio551922_PlaylistManager to load it, and the
 * manager's replies arrive as local broadcasts at PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers; onStop saves, cancels, unbinds and unregisters. The
 * playlist, audioService and audioCacheService fields are filled in asynchronously by the
 * connections and receivers, and are null-checked wherever used. Ringtone requests survive the
 * permission screens in pendingRequestCode and pendingRequestTrack.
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
 * Activity showing an audio playlist with music controls, track info and
 * options to set tracks as ringtone, notification or alarm sound.
 */
public class Audio551922 extends AndromoActivity implements
  View.OnClickListener,
  AudioListAdapter.OnItemClickListener,
  AudioListAdapter.OnItemContextMenuListener
{

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 until onCreate looks up the app name's string resource.
   */
  int                        defaultNameResId = -1;
  /**
   * Set only from a real toolbar swatch in onToolbarSwatchReady, and then painted as the music
   * controls background.
   */
  private int                toolbarColor;

  /**
   * The last text passed to setTrackTitle, kept even when the title view has not been found yet.
   * It is saved under "StatusText", restored in onCreate, and compared with the no_track string in
   * several places to decide whether the title may be overwritten.
   */
  private String             statusText;

  /**
   * Background pass that reconciles the cache service's record for each playlist URL with the
   * files on disk and with the playback service's state. doInBackground returns true when any
   * record changed, and onPostExecute then redraws the list. It reads the activity's fields
   * through audio while off the main thread; startCacheSync runs at most one at a time and onStop
   * cancels it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * The activity whose playlist and services are read; startCacheSync sets it before execute,
     * and doInBackground dereferences it at once.
     */
    Audio551922 audio;

    @Override
    protected final Boolean doInBackground(Void... unused)
    {
      // Becomes true on the first record this pass changes and stays true, so a single change is
      // enough to redraw the whole list.
      boolean result = false;

      if (audio.playlist != null && audio.audioCacheService != null)
      {
        // Both flags read the same DownloadPrefs.isEnabled() value, so checking files and
        // restarting queued downloads are switched on and off together.
        boolean allowingCache = DownloadPrefs.isEnabled();
        boolean allowingQueue = DownloadPrefs.isEnabled();

        // With the playback service bound, the pass also moves play states; without it, the loop
        // in the else branch only checks downloaded files.
        if (audio.audioService != null)
        {
          // get comparison items

          boolean samePlaylist =
            audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // The service's current item is used for comparison only when the service holds this
          // same playlist; otherwise AudioItem.empty() stands in, and the progress update at the
          // end of the loop is skipped anyway because samePlaylist is false. The loop stops early
          // once isCancelled() turns true, which onStop causes.
          AudioItem comparisonItem = samePlaylist
            ? audio.audioService.getCurrentItem()
            : AudioItem.empty();

          // for each track

          for (int i = 0, n = audio.playlist.size(); i < n && !isCancelled(); i++)
          {
            // Gaps in the playlist are skipped rather than ending the pass.
            AudioItem item = audio.playlist.getItem(i);
            if (item == null)
              continue;
            String url = item.uri;
            // True when this row is the track the service is on; together with samePlaylist it
            // picks the one row whose state follows live playback.
            boolean same = item.isSameTrack(comparisonItem);

            // update cache

            if (audio.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = audio.audioCacheService.getItem(url);
              // Pinned and unpinned records are handled separately. A pinned record counts as
              // cached only when caching is enabled, a non-empty fileName is recorded and the file
              // at getFilePath(url) still exists; otherwise setFlag(url, false) is called and the
              // list will be redrawn.
              if (cacheItem.pinned)
              {
                // remove cache file deleted externally

                boolean cached =
                  allowingCache
                    && audio.audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(
                      audio.audioCacheService.getFilePath(url))
                      .exists();

                // Example: a pinned track whose file was deleted outside the app fails the
                // exists() test, so cached is false and its flag is cleared.
                if (!cached)
                {
                  audio.audioCacheService.setFlag(url, false);
                  result = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // remove cache file deleted externally

                boolean cached =
                  allowingCache
                    && audio.audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(
                      audio.audioCacheService.getFilePath(url))
                      .exists();

                // This branch serves unpinned records in the DOWNLOADED state. If the file can be
                // confirmed the record gets setFlag(url, true); if not, its state drops to NONE.
                // result is set in both cases, so any unpinned downloaded record causes a redraw.
                if (cached)
                {
                  audio.audioCacheService.setFlag(url, true);
                }
                else
                {
                  audio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                }

                result = true;
              }

              // The state is read from the record fetched before the updates above.
              CacheItem.CacheState state = cacheItem.state;

              // A QUEUED record of a remote, non-live track is enqueued again so its download
              // resumes, but only while downloads are enabled. Otherwise a PLAYING or STREAMING
              // record is reset to STOPPED unless it is the service's current track in this same
              // playlist, for example the previous track after the service moved on.
              if (allowingQueue && state == CacheItem.CacheState.QUEUED)
              {
                // ensure download running

                if (item.isRemote() && !item.source.isLiveStream())
                  audio.audioCacheService.enqueue(item.uri);
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                && (!samePlaylist || !same))
              {
                // reset state

                audio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }

            // update progress

            if (samePlaylist && same)
            {
              // The current row mirrors the service: STREAMING or PLAYING while it plays, chosen
              // by isStreaming(), and PAUSED while paused. A stopped service leaves the record as
              // it is.
              if (audio.audioService.isPlaying())
              {
                CacheItem.CacheState state = audio.audioService.isStreaming()
                  ? CacheItem.CacheState.STREAMING
                  : CacheItem.CacheState.PLAYING;
                audio.audioCacheService.setState(url, state);
                result = true;
              }
              else if (audio.audioService.isPaused())
              {
                audio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                result = true;
              }
            }
          }
        }
        else
        {
          // No playback service: the same two file checks run for each track, with no play-state
          // changes and no restart of queued downloads.
          for (int i = 0, n = audio.playlist.size(); i < n && !isCancelled(); i++)
          {
            AudioItem item = audio.playlist.getItem(i);
            if (item == null)
              continue;
            String url = item.uri;

            if (audio.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = audio.audioCacheService.getItem(url);
              if (cacheItem.pinned)
              {
                // remove cache file deleted externally

                boolean cached =
                  allowingCache
                    && audio.audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(
                      audio.audioCacheService.getFilePath(url))
                      .exists();

                if (!cached)
                {
                  audio.audioCacheService.setFlag(url, false);
                  result = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // remove cache file deleted externally

                boolean cached =
                  allowingCache
                    && audio.audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(
                      audio.audioCacheService.getFilePath(url))
                      .exists();

                if (cached)
                {
                  audio.audioCacheService.setFlag(url, true);
                }
                else
                {
                  audio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                }

                result = true;
              }
            }
          }
        }
      }
      else if (audio.playlist != null)
      {
        // Reached when the playlist exists but the cache service does not; no record is touched,
        // so result stays false.
        AudioCacheService service = audio.audioCacheService;
      }

      // Handed to onPostExecute on the main thread.
      return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
      // AsyncTask calls onPostExecute on the main thread, where the RecyclerView may be touched; a
      // cancelled or unchanged pass leaves the rows as they are.
      if (!isCancelled() && result)
      {
        if (audio.recyclerView != null)
        {
          RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask   cacheTask;

  /**
   * Inflated once when dialog 2 is first created; onPrepareDialog fills its cards and
   * onSaveInstanceState reads its scroll offset.
   */
  private View            trackInfoView;
  /**
   * Vertical scroll offset of the info dialog. It is saved with the instance state, re-applied
   * after layout in onPrepareDialog, and reset to 0 by showTrackInfo for each newly shown track.
   */
  int                     trackInfoScrollY;
  /**
   * trackInfoTitle through trackInfoDescription hold the text of each card of the info dialog.
   * showTrackInfo fills them, onPrepareDialog hides any card whose text is null or empty, and they
   * are saved and restored so an open dialog comes back after recreation.
   */
  String                  trackInfoTitle;
  String                  trackInfoAlbum;
  String                  trackInfoArtist;
  String                  trackInfoYear;
  String                  trackInfoShoutcast;
  String                  trackInfoDescription;
  /**
   * The item whose info is being fetched. It must be set before showDialog(3), whose prepare step
   * reads it, and showTrackInfo clears it. A saved non-null value makes onCreate load the playlist
   * with a max age of 0.
   */
  AudioItem               pendingItem;
  /**
   * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  BaseTrackInfoTask       trackInfoTask;
  /**
   * Stream URL whose metadata page was bad or missing, set by the stream loader's error callback.
   * isDifferentFromLastBad compares against it so that URL is not fetched again, and it is saved
   * under "LastBad7Html".
   */
  volatile String         lastBadStreamUrl;

  /**
   * True when the playlist is managed by Audio551922_PlaylistManager, loaded, expanded and saved
   * through it, instead of being built in place. It gates the save in onStop and the reload in
   * onRestart.
   */
  private boolean         playlistExpandable;
  /**
   * When set, the first point where both the playlist and the service are ready plays track 0; it
   * is cleared once that happens.
   */
  private boolean         needsReload;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean         retaining;
  protected RecyclerView  recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is set,
   * and null otherwise.
   */
  private MenuItem        refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem did not exist yet; onCreateOptionsMenu
   * starts the spinner once the item is there. It is saved as "StartProgressWhenActionReady".
   */
  private boolean         refreshSpinning;
  /**
   * Whether the refresh action stays in the options menu; onCreate derives it from
   * playlistExpandable.
   */
  private boolean         needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel. It decides whether
   * onPrepareDialog fills the cards and whether the scroll offset is saved.
   */
  boolean                 showingTrackInfo;

  /**
   * -1 means no pending request. The code is 1, 2 or 3 for ringtone, notification or alarm. The
   * track is the playlist index of the track.
   */
  private int             pendingRequestCode     = -1;
  private int             pendingRequestTrack    = -1;
  /**
   * Read again from PodcastPreferences in every onStart.
   */
  private PlayerType      playerType             = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already showing
   * instead of queueing another.
   */
  private Toast           toast                  = null;

  /**
   * The list shown on screen. It may be swapped for the service's own instance when the service
   * connects, or for the manager's result when a load or expansion finishes.
   */
  private Playlist        playlist;
  /**
   * Set by serviceConnection when the bind completes and cleared in onDestroy; null before the
   * first connection.
   */
  private AudioService    audioService;
  /**
   * Set by cacheConnection and cleared in onStop; when it is null, download actions fall back to
   * service intents and the cache pass does not start.
   */
  private AudioCacheService audioCacheService;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader     cacheLoader;
  /**
   * Tints for the music controls. Both start as 0xdfffffff and are replaced by applyThemeColors,
   * which onCreate calls with -1 and onToolbarSwatchReady with the toolbar color.
   */
  private int             primaryColor           = 0xdfffffff;
  private int             accentColor            = 0xdfffffff;

  /**
   * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
   * each is registered at most once per start.
   */
  private AudioServiceReceiver    audioReceiver;
  private SetRingtoneReceiver     ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * LocalBroadcastManager delivers on the main thread, so the receivers update views directly.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * bindRequested blocks a second bindService between the request and onServiceConnected. onStop
   * unbinds and clears both flags, whether or not the service has connected yet.
   */
  private boolean         serviceBound           = false;
  /**
   * Cleared both when the cache service disconnects and in onStop, which also unbinds.
   */
  private boolean         cacheBound;
  private boolean         bindRequested          = false;

  /**
   * Feature switches for the track context menu. Each is checked when the menu is built and again
   * when its entry is chosen.
   */
  private boolean         ringtoneEnabled        = true;
  private boolean         notificationEnabled    = true;
  private boolean         alarmEnabled           = true;
  private boolean         shareEnabled           = true;

  /**
   * When false, onCreateOptionsMenu removes the share action.
   */
  private boolean         shareMenuVisible       = true;

  /**
   * Views looked up lazily. seekBar is looked up again by each refreshPlaybackUi and dropped in
   * onStop; trackTitleView is dropped in playTrackAt and onStop so the next refresh writes the
   * title again.
   */
  private SeekBar         seekBar;
  private TextView        currentTimeView;
  private TextView        totalTimeView;
  private TextView        trackTitleView;
  private ImageButton     playButton;
  private ImageButton     pauseButton;
  /**
   * Current phase of the time blink, flipped on every tick.
   */
  private boolean         timeVisible            = false;

  /**
   * Created on the main thread with the activity, so runnables posted from loader callbacks change
   * dialogs on that thread.
   */
  private final Handler   handler                = new Handler();

  /**
   * Display rotation at creation, or -1 when no display was returned.
   */
  private int             displayRotation        = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, -1 for none. It is consumed once, by
   * serviceConnection or refreshList, whichever can act on it first.
   */
  private int             autoPlayTrack          = -1;

  /**
   * Builds share text: the title, then a parenthesised list of artist, album and year in that
   * order, joined by ", " with empty ones left out, then the URI for remote tracks, all passed to
   * the listening_to format. Example: title "Song", no artist, album "Live", year "1999" gives
   * "Song (Live, 1999)". An item without a title uses its URI alone; a null item, or one with
   * neither, passes "".
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          // The parenthesis is opened only when at least one of artist, album or year is
          // non-empty, so a bare title gets no "()".
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", " + album;
            }

            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else
          {
            if (hasAlbum)
            {
              title += album;
              if (hasYear)
              {
                title += ", " + year;
              }
            }
            else if (hasYear)
            {
              title += year;
            }
          }

          title += ")";
        }

        // A remote track's URI follows the title after one space, so the shared text points at the
        // stream.
        if (item.isRemote())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }

        description = title;
      }
      else
      {
        // Without a title the URI is the whole description, local items included.
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          description = item.uri;
        }
      }
    }

    // Every path, the empty one included, goes through this format.
    description =
      getString(
        R.string.listening_to, description);
    return description;
  }

  /**
   * Carries out a ringtone request (code 1, 2 or 3) for the track at playlist index id once
   * external storage can be written. Without the permission it asks for it, with a rationale
   * dialog first when the system suggests one, and passes requestCode so
   * onRequestPermissionsResult finishes the job. With the permission it sets the sound at once and
   * clears the pending request.
   */
  private void startSetRingtoneWithPermission(final int requestCode,
                                              final int id)
  {
    // Stored first because the dialog callbacks and the permission result read the request from
    // these fields, not from the parameters.
    pendingRequestCode = requestCode;
    pendingRequestTrack = id;

    // requires a manual permission?

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // show a rationale if needed

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // OK asks for the permission using the stored code; Cancel, any other button and
        // dismissing the dialog clear the pending request, so nothing is set later.
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // request permission and wait for permissions result

                  ActivityCompat.requestPermissions(Audio551922.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                  break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                  // clear permission request

                  pendingRequestCode = -1;
                  pendingRequestTrack = -1;
                  break;
                }
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // clear permission request

              pendingRequestCode = -1;
              pendingRequestTrack = -1;
            }
          });
      }
      else
      {
        // request permission and wait for permissions result

        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
    else
    {
      // go ahead and create ringtone
      switch (requestCode)
      {
        // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other code
        // sets nothing but still clears the pending request.
        case 1:
          setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared once the sound has been requested, as the permission paths do in their own
      // callbacks.
      pendingRequestCode = -1;
      pendingRequestTrack = -1;
    }
  }

  /**
   * Asks Audio551922_PlaylistManager to load the saved playlist file, accepting a saved copy up to
   * cacheExpires milliseconds old. The answer comes back as a PLAYLIST_LOADED broadcast, which
   * swaps the playlist in, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long cacheExpires)
  {
    // a) try to load playlist, expanding if needed
    // b) on broadcast loaded, replace list and select current track
    // c) on broadcast not loaded, expand playlist

    Intent intent =
      new Intent(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.action.LOAD",
        null, this, Audio551922_PlaylistManager.class);
    // The same file name is used by expandPlaylist, savePlaylist and the download-and-play load
    // intent, so all of them read and write one file.
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio551922_playlist.json");
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.MAX_AGE_MILLISECS",
        cacheExpires);
    // Started as a service, so the load runs outside this activity and its result arrives through
    // PlaylistManagerReceiver.
    startService(intent);
  }

  /**
   * Shows the track info dialog for an item, filling the dialog fields from
   * the retrieved stream metadata.
   * 
   * @param item The item to show info for.
   * @param result The stream metadata, or null.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata result)
  {
    // Cleared before posting, so the progress dialog's cancel listener finds no task and a state
    // save no longer records a fetch in progress.
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // Posted so the dialog swap happens on the main thread where the handler was created,
      // whatever thread delivers the result.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed, not just dismissed, so the next showDialog(3) builds
          // it again and runs its prepare step.
          Audio551922.this.removeDialog(3);
          // Compared by reference with the empty metadata object, which the bad-URL and
          // asset-error paths pass in; file tags arrive with null. Both get the plain title and no
          // listener card.
          if (result != null && result != TrackMetadata.empty())
          {
            // With metadata, the title card gets the stream description after a blank line, and
            // the listener card lists the online or offline state, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            String newline =
              System.getProperty(
                "line.separator"); //$NON-NLS-1$

            // "Title" card

            trackInfoTitle =
              result.getDescription().length() > 0
                ? item.title
                  + newline
                  + newline
                  + result.getDescription()
                : item.title;

            // "Shoutcast" card

            trackInfoShoutcast =
              getString(result.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + newline
                + getString(
                  R.string.metadata_current_listeners,
                  result.currentListeners, result.uniqueListeners)
                + newline
                + getString(
                  R.string.metadata_peak_listeners,
                  result.peakListeners)
                + newline
                + getString(
                  R.string.metadata_max_listeners,
                  result.maxListeners)
                + newline
                + getString(
                  R.string.metadata_bitrate,
                  result.bitrate);
          }
          else
          {
            // No metadata: a plain title, and an empty listener text, which hides that card.
            trackInfoTitle = item.title;
            trackInfoShoutcast = ""; //$NON-NLS-1$
          }

          trackInfoArtist = item.artist;
          trackInfoAlbum = item.album;
          trackInfoYear = item.year;

          // "Description" card

          trackInfoDescription = item.description;
          // A new track opens at the top of its description.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showDialog builds dialog 2 on first use and runs onPrepareDialog every time, which
          // copies these fields into the cards.
          showDialog(2);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; dismissing the
   * dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause when both exist: pause only when isPlaying is true and the
   * service holds this playlist, so playback of another playlist shows play here. The buttons are
   * looked up lazily and a missing one is skipped.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playing = isPlaying && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null URL as well as for the last bad one, so either leads to the empty-result path
   * in onPrepareDialog.
   */
  private boolean isDifferentFromLastBad(String url)
  {
    return url != null && !url.equals(lastBadStreamUrl);
  }

  /**
   * Updates the shuffle indicator in the music controls section for the
   * shuffle mode. Shuffle uses the primary color, other modes the accent color.
   * 
   * @param mode The shuffle mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton ib =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null)
    {
      int color;

      // SHUFFLE keeps the current icon and takes the primary tint; SEQUENTIAL and any other mode
      // set the plain shuffle icon with the accent tint.
      switch (mode)
      {
        case SHUFFLE:
        {
          color = primaryColor;
          break;
        }

        case SEQUENTIAL:
        {
          ib.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        }

        default:
        {
          ib.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(
            accentColor,
            PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    // set playlist to the mode, reshuffling as necessary

    if (playlist != null)
    {
      // This playlist is reshuffled on every switch to SHUFFLE, even when it was already shuffled.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // set the service playlist to the same mode, reshuffling it only if its
    // tracks differ from this playlist

    Playlist otherPlaylist =
      audioService != null ? audioService.getPlaylist() : null;
    if (otherPlaylist != null)
    {
      otherPlaylist.shuffleMode = mode;
      // The service's playlist is reshuffled only when it is a different instance; when the
      // service shares this playlist, the shuffle above already covered it and a second shuffle
      // would reorder it again.
      if (mode == Playlist.ShuffleMode.SHUFFLE
        && (playlist == null || !otherPlaylist.isSameInstance(playlist)))
      {
        otherPlaylist.shuffle();
      }
    }

    // update the shuffle indicator in the ui

    updateShuffleIndicator(mode);

    // update the shuffle mode in preferences

    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      // Stored as the enum name under "PLAYLIST_MODE" and read back with valueOf by
      // loadSavedShuffleMode; commit writes it before returning.
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        String name = mode.name();
        editor.putString("PLAYLIST_MODE", name); //$NON-NLS-1$
        editor.commit();
      }
    }

    // show toast text

    if (toastText != null && toastText.length() > 0)
    {
      // Menu callers pass null, which shows no toast; the shuffle button passes a message.
      showToast(toastText);
    }
  }

  /**
   * Updates the repeat indicator in the music controls section for the repeat
   * mode. Off uses the accent color, the other modes the primary color.
   * 
   * @param mode The repeat mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView iv =
      (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null)
    {
      int color;

      switch (mode)
      {
        case ALL_TRACKS:
        {
          iv.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.resolveColor(this,
            R.attr.colorPrimary));
          color = primaryColor;
          break;
        }

        case ONE_TRACK:
        {
          iv.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        }

        case OFF:
        {
          iv.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        }

        default:
        {
          iv.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(
            accentColor,
            PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service, to this playlist, to the indicator and to preferences, then
   * shows the optional toast. getRepeatMode reads the preference first, so the saved value is what
   * the rest of the activity sees afterwards.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        String name = mode.name();
        // Saved by enum name under "REPEAT_MODE", the key loadSavedRepeatMode reads.
        editor.putString("REPEAT_MODE", name); //$NON-NLS-1$
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * Asks the user to let this app change system settings before a sound can be set. OK opens the
   * system screen for this package with request code 50, and onActivityResult picks the stored
   * request up again when the user returns; any other choice or cancelling clears it.
   */
  private void requestWriteSettingsPermission(final int requestCode,
                                              final int id)
  {
    // Stored here because the request is resumed from onActivityResult, long after this method has
    // returned.
    pendingRequestCode = requestCode;
    pendingRequestTrack = id;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,
                            int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              // request permission and wait for returning from
              // system settings screen

              Intent intent =
                new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent
                .setData(Uri.parse(
                  "package:com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend")); //$NON-NLS-1$
              // Code 50 is the value onActivityResult listens for.
              startActivityForResult(intent, 50);
              break;
            }

            default:
            {
              // clear permission request

              pendingRequestCode = -1;
              pendingRequestTrack = -1;
              break;
            }
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // clear permission request

          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
      });
  }

  /**
   * Adopts the given playlist as the service playlist, keeping the service's
   * current track selected when both playlists hold the same tracks.
   */
  private void mergeServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a connected service or without a new playlist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.beginSync();
        // When the service already holds an equal playlist, its current index is left alone and
        // only the playback state is copied before the swap.
        if (!currentPlaylist.isEqualTo(playlist))
        {
          // A service playing an unrelated playlist keeps it: the method returns without calling
          // setPlaylist.
          if (!currentPlaylist.isSamePlaylist(newPlaylist))
            return;

          // The service's index is kept when its item matches the track the service reports as
          // current; otherwise that track is looked up in the new list, first as the same object,
          // then by URI. Example: the service plays URI U, and U sits at index 6 of the new list,
          // so index 6 becomes current.
          int currentIndex = currentPlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
            !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex),
              audioService.getCurrentItem()))
          {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentAudioItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          // A lookup that found nothing (-1) leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentIndex))
            newPlaylist.setCurrentIndex(currentIndex);
        }
        // The new list carries over whether the service is playing, paused or stopped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Also reached when the service had no playlist. startPositionMs is reset to 0 here, as
      // everywhere this activity hands a playlist to the service.
      audioService.setPlaylist(newPlaylist);
      audioService.startPositionMs = 0;
    }
  }

  /**
   * Null and empty texts are ignored. The Toast is created once with empty text and reused, and
   * its text is replaced on every call.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Looks the view up on first use and skips the update when the layout has no such view.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView =
        (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Tints the music controls. A color of -1 asks for the toolbar theme's primary color; if that
   * theme attribute is unset, primaryColor keeps its previous value. The accent is the toolbar
   * theme's accent color, or the primary color itself without one.
   */
  private void applyThemeColors(int color)
  {
    // set primary color

    if (color == -1)
    {
      int themeResId =
        ThemeUtils.resolveAttr(this,
          R.attr.toolbar_theme);
      // On first use the previous value kept by an unset theme is 0xdfffffff.
      if (themeResId != 0)
      {
        color =
          ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = color;
      }
    }
    else
    {
      primaryColor = color;
    }

    // set accent color

    accentColor = primaryColor;
    // The toolbar theme is resolved again because the accent is needed even when a concrete color
    // was passed in.
    int themeResId =
      ThemeUtils.resolveAttr(this,
        R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      accentColor =
        ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
          primaryColor);
    }

    // Play, pause, previous, next, the title and both time labels take the primary color; the
    // shuffle and repeat indicators take the accent until their update methods tint them per mode.
    ImageView play =
      (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause =
      (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title =
      (TextView) findViewById(R.id.track_title);
    if (title != null)
    {
      title.setTextColor(primaryColor);
    }

    TextView currentTime =
      (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(primaryColor);
    }

    ImageView prev =
      (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next =
      (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle =
      (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle
        .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat =
      (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat
        .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime =
      (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(primaryColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that there is a playlist with an item at
   * index id, that the item is not a live stream, and for TYPE_RINGTONE that the device has a
   * phone. Each failure shows a long toast. Otherwise it starts SetRingtoneService with the item,
   * the playlist folder and the type; that service reports back through the RINGTONE_SET and ERROR
   * broadcasts.
   */
  private void setRingtoneFromItem(int id, int settingType)
  {
    if (isExternalStorageMounted())
    {
      Playlist list = playlist;
      if (list != null)
      {
        // An out-of-range index is treated like a missing item.
        AudioItem item = list.isValidIndex(id) ? list.getItem(id) : 
          null;
        if (item != null)
        {
          // A live stream is refused with a message naming the sound type.
          if (item.source.isLiveStream())
          {
            String text =
              getString(R.string.unable_to_set_live_stream,
                getSetTypeLabel(settingType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
          }

          // Example: on a device whose phone type is PHONE_TYPE_NONE, a ringtone request is
          // refused, while notification and alarm requests go ahead.
          if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
            return;
          }

          // queue intent to service with ringtone mode as a param

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent
            .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
          intent
            .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.AUDIO_FOLDER", list.folder); //$NON-NLS-1$
          intent
            .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_TYPE", settingType); //$NON-NLS-1$
          // The work happens in the service, so this method returns before the sound is set.
          startService(intent);
        }
        else
        {
          Toast
            .makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
            .show();
        }
      }
      else
      {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // getSetTypeLabel throws for types other than ringtone, notification and alarm, so only
      // those three may reach the messages built here.
      String text =
        getString(
          R.string.unable_to_set_no_external_storage,
          getSetTypeLabel(settingType));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Same lazy lookup as setTotalTimeText, for the elapsed-time label.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView =
        (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Moves this playlist to index, hands the playlist to the service and starts the service's play
   * action for that index. It relies on the recyclerView set up in onCreate, and does nothing
   * beyond setting the index when the adapter has no item there or the service is not connected.
   */
  private void playTrackAt(int index)
  {
    // The index is set on the playlist before the service gets it, so the service starts from the
    // chosen track.
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioListAdapter adapter =
      (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : 
      null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPositionMs = 0;
        audioService.requestPlayback(false);
        // The play intent doubles as the bind intent below; BIND_AUTO_CREATE keeps the service
        // alive while bound.
        Intent intent =
          new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent
          .putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropped so refreshPlaybackUi looks the view up again and writes the title for the new
        // track.
        trackTitleView = null;
        // When not bound yet, serviceConnection refreshes the controls once connected; when bound,
        // they are refreshed now.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    final String category = "Audio"; //$NON-NLS-1$
    return category.toLowerCase() + "_event"; //$NON-NLS-1$
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException with
   * the value in its message.
   */
  private String getSetTypeLabel(int settingType)
  {
    int resId;

    switch (settingType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(settingType)));
    }

    return getString(resId);
  }

  /**
   * Receives the playback service through its binder, which must be a ServiceBinder whose
   * serviceReference holds the AudioService, or the cast fails.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name,
                                         IBinder service)
    {
      // get service from the binder

      audioService =
        ((AudioService) ((ServiceBinder) service).serviceReference.get());
      // Set before refreshPlaybackUi so the controls reflect the service's state right away.
      serviceBound = true;

      // update ui with service state

      refreshPlaybackUi();
      // A paused track of this playlist starts the time blink, as a Paused broadcast would.
      if (audioService != null && isPlayingThisPlaylist())
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          if (timeBlinker != null)
            timeBlinker.start();
        }
      }

      // set playlists

      if (playlist != null && audioService != null)
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this playlist.
        if (currentPlaylist == null || currentPlaylist.size() == 0)
        {
          // provide the playlist to the new service

          audioService.setPlaylist(playlist);
          audioService.startPositionMs = 0;
          audioService.requestPlayback(false);
        }
        else if (playlist.isSamePlaylist(currentPlaylist))
        {
          // use the service's playlist

          playlist = currentPlaylist;

          // Same playlist: the activity adopts the service's instance, so the service's current
          // index and order show in the list, and the adapter is pointed at that instance.
          audioService.startPositionMs = 0;
          audioService.requestPlayback(false);

          // update the adapter's playlist so tracks in the list reflect changes

          AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(currentPlaylist);
        }

        // A requested track is played first; otherwise a pending reload plays track 0. Either way
        // needsReload is cleared.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          needsReload = false;
        }
        else if (needsReload)
        {
          playTrackAt(0);
          needsReload = false;
        }
      }

      // update shuffle and repeat

      updateShuffleIndicator(getShuffleMode());
      // The indicators are updated last, after the playlist may have been swapped, though
      // getShuffleMode and getRepeatMode prefer the saved preferences.
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service through the same ServiceBinder form.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name,
                                         IBinder service)
    {
      audioCacheService =
        ((AudioCacheService) ((ServiceBinder) service).serviceReference.get());
      cacheBound = true;

      // Called with these two file names in this order before the first cache pass, which reads
      // the service's records.
      audioCacheService
        .prefetch("audio_cache.dat");
      audioCacheService
        .select("Audio551922_cache.dat");
      // One of the two places that start the cache pass, the other being refreshList. The pass
      // needs both the playlist and this service, so whichever arrives last starts it.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Cleared when the service goes away; onStop clears audioCacheService separately.
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Blinks the current time label by flipping its visibility on each tick. stopTimeBlink leaves
   * the label visible.
   */
  private BlinkController timeBlinker =
    new BlinkController(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          // The label is set from the current phase and then the phase flips, so successive ticks
          // alternate visible and invisible. Nothing happens before the label has been looked up.
          if (timeVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          timeVisible = !timeVisible;
        }
      }
    });

  /**
   * Polls the service position once a second while it plays and shows it on the seek bar and the
   * elapsed-time label.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Ends quietly once the service reference is gone.
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means the service has none; the bar then gets -1 and the label "0:00".
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00"); //$NON-NLS-1$
        }
        // Reposts itself only while playing, so a pause or stop ends the chain; refreshPlaybackUi
        // starts it again.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000); // 1s
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio551922_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio"; //$NON-NLS-1$
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources()
      .getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the return from the system write-settings screen opened by
   * requestWriteSettingsPermission. If the permission is now held and a request is stored, it
   * continues with the storage permission step; otherwise the request is dropped. Every code is
   * also passed to super.
   */
  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data)
  {
    // reenter results

    switch (requestCode)
    {
      case 50:
      {
        if (canWriteSettings())
        {
          // Both values must be set; a stored code without a track index resumes nothing.
          if (pendingRequestCode != -1 && pendingRequestTrack != -1)
            startSetRingtoneWithPermission(pendingRequestCode,
              pendingRequestTrack);
        }
        else
        {
          // clear permission request

          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons by view id. Play hands this playlist to the service and plays its
   * current index, 0 without a playlist; pause and stop send the service's actions. Previous and
   * next go to the service when it holds this playlist; otherwise they only move this playlist's
   * cursor and redraw, so the next play starts there. Shuffle toggles, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, OFF.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    int id = v.getId();
    if (id ==
      R.id.play)
    {
      if (audioService != null)
      {
        // The playlist is handed over before the intent so the service plays from this list even
        // if it held another.
        audioService.setPlaylist(playlist);
        audioService.startPositionMs = 0;

        Intent intent =
          new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        int trackIndex =
          playlist != null ? playlist.getCurrentIndex()
            : 0;
        intent
          .putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$
        // Player type 0 is the same value onStart binds with.
        intent
          .putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
        startService(intent);

        // analytics

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
      }
    }
    else if (id ==
      R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent =
          new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id ==
      R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent =
          new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id ==
      R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        Intent intent =
          new Intent(audioService.getPrevAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        // Without playback of this list only the selection moves, by the playlist's own previous()
        // or advance(MANUAL), and the rows are redrawn to show it.
        playlist.previous();
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else if (id ==
      R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        Intent intent =
          new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else if (id ==
      R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(
          Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(
          Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id ==
      R.id.indicator_repeat)
    {
      // Example: with repeat OFF, one tap repeats the current song, the next repeats all songs,
      // and the next turns repeat off again.
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(
            Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(
            Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(
            Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
      }
    }
  }

  /**
   * Builds the long-press menu for the track at playlist index id. Each entry's item id is the
   * track index and its group id names the action, which onContextItemSelected reads back: 6 info,
   * 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index leaves the menu empty.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int id)
  {
    if (playlist != null && playlist.isValidIndex(id))
    {
      AudioItem item = playlist.getItem(id);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a real item; a null item gets the generic header and no
        // info entry.
        menu.add(6, id, Menu.NONE,
          R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(
          R.string.audio_context_menu_title);
      }

      // The ringtone entry needs a phone, the same rule setRingtoneFromItem enforces.
      if (ringtoneEnabled && hasTelephony())
        menu.add(1, id, Menu.NONE,
          R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, id, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, id, Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, id, Menu.NONE,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds the screen: inflates the music controls, wires the buttons, sets up the list, restores
   * saved state, reads the auto-play request and creates or requests the playlist. Binding the
   * services and registering receivers wait until onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio551922_activity_title);

    // The controls are inflated into the stub; if inflation yields nothing, the stub is hidden.
    ViewStub stub =
      (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub
        .setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control is looked up and wired only if present; a layout without some button simply
    // skips it.
    if (playButton == null)
    {
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton =
      (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton =
      (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton =
      (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // configure list view

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list is required: this and later methods use recyclerView without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultNameResId == -1)
    {
      // -1 marks an unset id. The resource names the fallback share text.
      defaultNameResId = DefaultTrackNames.getDefaultThemeId(this);
    }

    // True when a fetch was in progress at save time; it and showingTrackInfo lower the load's max
    // age to 0.
    boolean fetchingTrackInfo = false;

    // restore any instance state

    if (savedInstanceState != null)
    {
      showingTrackInfo =
        savedInstanceState
          .getBoolean("ShowingTrackInfo");
      // Restored so a stream that failed before is still not fetched again.
      lastBadStreamUrl =
        savedInstanceState.getString("LastBad7Html");
      pendingItem =
        (AudioItem) savedInstanceState
          .getParcelable("GettingTrackInfo");
      // A saved item means a fetch was in progress when the state was saved.
      if (pendingItem != null)
        fetchingTrackInfo = true;

      trackInfoTitle =
        savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
        savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
        savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
        savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");

      // 0 when the key was not saved, which happens when no dialog was showing.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored title goes back into the title view at once.
      if (statusText != null)
        setTrackTitle(statusText);

      refreshSpinning =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");

      // Taken from the saved state; it is recomputed below when the manager is idle.
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra(
        "AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsReload = false;

    // create or load the playlist

    if (!Audio551922_PlaylistManager.isLoadingOrExpanding(this))
    {
      // This runs only while the manager is not loading or expanding. Otherwise this method starts
      // no load itself and only restarts the spinner while the manager reports expanding.
      playlistExpandable =
        Playlist
          .isExpandable(
            this,
            R.array.Audio551922_track_types,
            R.array.Audio551922_track_files);

      if (playlistExpandable)
      {
        // Manager-backed playlists get the refresh action.
        needRefreshAction = true;

        // The max age is 0 when the track info dialog is being restored, otherwise one day.
        long cacheExpires = (showingTrackInfo || fetchingTrackInfo) ? 0 : 
          DateUtils.DAY_IN_MILLIS;

        // Example: when the info dialog was open at save time, cacheExpires is 0; otherwise it is
        // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
        loadPlaylist(cacheExpires);
      }
      else
      {
        // Built in place from the four resource arrays under the same storage key that
        // expandPlaylist uses, with the saved modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio551922/playlist_0";
        Playlist.PlaylistExpander tracks =
          expander
            .withTracks(
              this,
              R.array.Audio551922_track_files,
              R.array.Audio551922_track_titles,
              R.array.Audio551922_track_descriptions,
              R.array.Audio551922_track_types);
        tracks.mode = Playlist.PlaylistMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same one expandPlaylist gives its playlist.
        tracks.playlistId = getClass().getName();
        playlist = tracks.build();
        // refreshList sets up the adapter and starts the cache pass if the cache service is
        // already bound.
        refreshList();
      }
    }
    else
    {
      // Only a fresh start recomputes the flags while the manager is busy; after recreation the
      // saved values are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable =
          Playlist
            .isExpandable(
              this,
              R.array.Audio551922_track_types,
              R.array.Audio551922_track_files);
        needRefreshAction = playlistExpandable;
      }

      // A running expansion gets its spinner back; it stops when PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status arrives, or in onStop.
      if (Audio551922_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    // Volume keys on this screen control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(
      R.id.contentAdLayout));

    Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null)
      displayRotation = d.getRotation();

    // -1 asks applyThemeColors for the toolbar theme's own color.
    applyThemeColors(-1);
  }

  /**
   * Builds the managed dialogs. Id 2 is the track info dialog, whose OK and cancel only clear
   * showingTrackInfo, since the cards are filled in onPrepareDialog. Id 3 is the indeterminate
   * progress dialog shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
      {
        LayoutInflater li = LayoutInflater.from(this);
        // Inflated without a parent because the AlertDialog supplies one.
        trackInfoView =
          li.inflate(R.layout.audio_track_info, null);

        dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dlg,
                                int which)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
        break;
      }

      case 3:
      {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;

        String msg =
          getString(R.string.getting_track_info);
        progress.setMessage(msg);
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops a running fetch and removes the dialog so it is built fresh next
            // time; with no task running, the cancel does nothing more.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              Audio551922.this.removeDialog(3);
            }
          }
        });
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Inflates the options menu, then keeps or removes the share and refresh actions. A spinner
   * requested before the menu existed starts now that the refresh item can be captured.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // inflate the options menu

    MenuInflater inflater = getMenuInflater();
    inflater
      .inflate(
        R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible)
    {
      MenuItem item =
        menu
          .findItem(R.id.share);
      if (item != null)
      {
        // The share action goes into the bar when there is room, with its icon.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (item != null)
        {
          item
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item
            .setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // remove the share option

      menu.removeItem(R.id.share);
    }

    // refresh action

    if (needRefreshAction)
    {
      MenuItem item =
        menu
          .findItem(R.id.refresh);
      // Kept for startRefreshSpinner and stopRefreshSpinner; while it is null they only record the
      // request.
      refreshMenuItem = item;

      if (refreshSpinning)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu
        .removeItem(R.id.refresh);
    }

    // Calls the base class's three-argument variant with the menu already inflated.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attach(this, (LinearLayout) findViewById(
      R.id.contentAdLayout));
  }

  /**
   * Cancels any info fetch and drops the service reference; unbinding and the receivers are
   * handled in onStop.
   */
  @Override
  public void onDestroy()
  {
    // clean up trackinfo

    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    // clean up service

    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles options menu choices; anything left unhandled here goes to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // default handled flag

    boolean handled = false;

    switch (item.getItemId())
    {
      // Repeat choices need a playlist and are reported unhandled without one.
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      // Shuffle choices apply with or without a playlist and leave handled false, so super also
      // receives them.
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.share:
      {
        String direct = ""; //$NON-NLS-1$
        // Share text, in order of preference: the service's now-playing text, unless it is the
        // no_track text, with the URI appended for remote tracks; then describeTrack of this
        // playlist's current item; then the default name from defaultNameResId.
        if (audioService != null && audioService.hasTrack())
        {
          String playingText = audioService.getNowPlayingText();
          if (playingText != null && playingText.length() > 0 &&
            !playingText.equals(
              getString(R.string.no_track)))
          {
            direct = getString(R.string.listening_to, playingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (direct.length() > 0)
              direct += " "; //$NON-NLS-1$
            direct += currentItem.uri;
          }
        }
        else if (playlist != null)
        {
          if (playlist.getCurrentIndex() != -1)
          {
            direct = describeTrack(playlist.getCurrentItem());
          }
        }

        // Example: with no service track and no current index, direct stays empty, so the share
        // text names the default track.
        if (direct.length() == 0)
        {
          direct =
            getString(R.string.listening_to,
              DefaultTrackNames.getDefaultName(this, defaultNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain"); //$NON-NLS-1$
        shareIntent
          .putExtra(Intent.EXTRA_TEXT, direct);
        startActivity(shareIntent);

        handled = true;
        break;
      }

      // Stop is reported handled even when the service is not connected.
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent =
            new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      case R.id.refresh:
      {
        // The scroll position is saved first so the list can return to it after the expanded
        // playlist replaces the adapter's data.
        saveListPosition();
        expandPlaylist();

        // analytics

        String action = getEventName();
        String label = getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.goto_current_track:
      {
        // Always shows the no-current-track message.
        String noItem =
          getString(R.string.no_current_track);
        Toast.makeText(this, noItem, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The list position is saved on every pause so refreshList can restore it.
    saveListPosition();

    retaining = false;
  }

  /**
   * Fills dialog 2 from the saved texts, or starts the fetch behind dialog 3.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // Each card below is hidden when its text is null or empty. Artist, album and year are
        // the item's tags, which only the file loaders fill in.
        if (showingTrackInfo && trackInfoView != null)
        {
          // "Title" card (title and description)

          TextView titleText =
            (TextView) trackInfoView.findViewById(R.id.title_text);
          // An empty title shows the track_has_no_title text rather than a blank card.
          if (titleText != null)
          {
            titleText
              .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          // "Artist" card (heading and artist)

          View titleDivider =
            trackInfoView
              .findViewById(R.id.artist_heading);
          View titleLine =
            trackInfoView
              .findViewById(R.id.artist_line);
          TextView artistText =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Heading, divider line and text of a card are shown or hidden together; the album,
          // year, listener and description cards follow the same pattern.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.VISIBLE);
            if (titleLine != null)
              titleLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.GONE);
            if (titleLine != null)
              titleLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }

          // "Album" card (heading and album)

          titleDivider =
            trackInfoView
              .findViewById(R.id.album_heading);
          titleLine =
            trackInfoView
              .findViewById(R.id.album_line);
          TextView albumText =
            (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.VISIBLE);
            if (titleLine != null)
              titleLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.GONE);
            if (titleLine != null)
              titleLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }

          // "Year" card (heading and year)

          titleDivider =
            trackInfoView
              .findViewById(R.id.year_heading);
          titleLine =
            trackInfoView
              .findViewById(R.id.year_line);
          TextView yearText =
            (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.VISIBLE);
            if (titleLine != null)
              titleLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.GONE);
            if (titleLine != null)
              titleLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }

          // "Shoutcast" card (heading and shoutcast metadata)

          titleDivider =
            trackInfoView
              .findViewById(R.id.shoutcast_heading);
          titleLine =
            trackInfoView
              .findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.VISIBLE);
            if (titleLine != null)
              titleLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.GONE);
            if (titleLine != null)
              titleLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }

          // "Description" card (heading and description)

          titleDivider =
            trackInfoView
              .findViewById(R.id.description_heading);
          titleLine =
            trackInfoView
              .findViewById(R.id.description_line);
          final TextView descriptionText =
            (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.VISIBLE);
            if (titleLine != null)
              titleLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // restore scroll position after layout

              final ScrollView scrollView =
                (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll runs once the new description text has been laid out.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0,
                      trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (titleDivider != null)
              titleDivider.setVisibility(View.GONE);
            if (titleLine != null)
              titleLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }

      case 3:
      {
        // A live stream fetches stream metadata unless its url equals lastBadStreamUrl; in that case
        // the dialog opens at once with the empty result. Assets and remote files read the file's
        // own metadata. Every path ends in showTrackInfo, which swaps this progress dialog for the
        // info dialog.
        final AudioItem item = pendingItem;
        if (item != null)
        {
          // Split by source: live streams use the stream metadata loader, while assets and remote
          // files read tags from the file.
          if (item.source.isLiveStream())
          {
            // live stream: load stream metadata

            if (isDifferentFromLastBad(item.uri))
            {
              // Kept set so a state save during the fetch records it.
              pendingItem = item;

              MetadataLoader.ResultCallback streamCallback =
                new MetadataLoader.ResultCallback()
                {
                  @Override
                  public void onResult(TrackMetadata info)
                  {
                    showTrackInfo(item, info);
                  }

                  // A bad page or an HTTP error is not fetched again.
                  @Override
                  public void onError(String streamUrl, int code)
                  {
                    // Only bad-page and no-page errors mark the URL; other error codes leave it to
                    // be tried again.
                    if (code == MetadataLoader.ERROR_BAD_PAGE || code == MetadataLoader.ERROR_NO_PAGE)
                      lastBadStreamUrl = streamUrl;
                  }
                };
              MetadataLoader streamTask = new MetadataLoader(streamCallback);
              // Stored so cancelling the progress dialog, or onDestroy, can cancel the fetch.
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            }
            else
            {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else
          {
            pendingItem = item;

            // The file's tags, when it has any, go to the item, where showTrackInfo reads them.
            final TrackInfoCallback metadataCallback =
              new TrackInfoCallback()
              {
                @Override
                public void onTrackInfo(TrackInfo info)
                {
                  // A null result leaves the item's tags as they were.
                  if (info != null)
                  {
                    item.artist = info.artist;
                    item.album = info.album;
                    item.year = info.year;
                  }
                  showTrackInfo(item, null);
                }
              };

            // asset file

            if (item.isAsset())
            {
              AssetInfoLoader assetTask =
                new AssetInfoLoader(metadataCallback);
              trackInfoTask = assetTask;
              try
              {
                String assetPath = item.uri;
                // After a recreation the item is back before the playlist is; the asset cannot be
                // found then, so the catch below shows the item.
                if (playlist == null)
                  throw new IOException("No playlist for " + assetPath); //$NON-NLS-1$
                String audioFolder =
                  playlist.folder;
                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                // folder opens the URI as it is.
                if (audioFolder != null && !"".equals(audioFolder)) //$NON-NLS-1$
                  assetPath = audioFolder + "/" + assetPath; //$NON-NLS-1$

                // openFd throws IOException when the asset cannot be opened as a file descriptor,
                // which the catch turns into the empty-result dialog.
                assetTask.execute(getAssets().openFd(assetPath));
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                // Posted rather than called directly, so the swap happens after the current
                // prepare step returns.
                if (handler != null)
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
              }
            }
            else
            {
              // remote file

              RemoteInfoLoader remoteTask =
                new RemoteInfoLoader(metadataCallback);
              // Remote files are fetched by their URI.
              trackInfoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        }
        else
        {
          // Without a pending item, the progress dialog is removed on a later turn of the main
          // loop, after this prepare step returns.
          if (handler != null)
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                Audio551922.this.removeDialog(3);
              }
            });
        }
        break;
      }
    }
  }

  /**
   * Ticks the current shuffle and repeat choices in their submenus each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // update shuffle mode

    MenuItem modeOption =
      menu
        .findItem(R.id.shuffle_mode);
    if (modeOption != null)
    {
      SubMenu subMenu = modeOption.getSubMenu();
      if (subMenu != null)
      {
        // SEQUENTIAL ticks off; every other shuffle mode ticks on.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleId =
          shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem option = subMenu.findItem(shuffleId);
        if (option != null)
        {
          option.setChecked(true);
        }
      }
    }

    // update repeat mode

    modeOption =
      menu
        .findItem(R.id.repeat_mode);
    if (modeOption != null)
    {
      SubMenu subMenu = modeOption.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatId =
          R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ALL_TRACKS:
          {
            repeatId =
              R.id.repeat_mode_all;
            break;
          }

          case ONE_TRACK:
          {
            repeatId =
              R.id.repeat_mode_single;
            break;
          }

          default:
          {
            // OFF and any mode not listed tick off.
            repeatId =
              R.id.repeat_mode_off;
            break;
          }
        }

        MenuItem option = subMenu.findItem(repeatId);
        if (option != null)
        {
          option.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    // A granted result is applied to the track index kept in pendingRequestTrack, and a denied one
    // does nothing. The pending request is cleared below for every code, including codes handed to
    // super.
    switch (requestCode)
    {
      case 1:
      {
        // An empty grantResults, which happens when the request is interrupted, is treated like a
        // denial.
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2:
      {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3:
      {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  /**
   * Runs the chosen track menu entry: the item id is the playlist index and the group id picks the
   * action. An id of -1 and unknown groups go to super; every group handled here returns true,
   * even when it did nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      // track info

      case 6:
      {
        // pendingItem must be set before showDialog(3), whose prepare step starts the fetch from
        // it.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            Audio551922.this
              .showDialog(3);
          }
        }
        break;
      }

      // share

      case 4:
      {
        // Checked again here as well as when the menu was built.
        if (!shareEnabled)
          break;

        Intent shareIntent = null;

        String direct = ""; //$NON-NLS-1$
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null)
          {
            // Uses the same describeTrack text as the options-menu share, falling back to the
            // default name.
            direct = describeTrack(audioItem);
            if (direct.length() == 0)
            {
              direct =
                getString(R.string.listening_to,
                  DefaultTrackNames.getDefaultName(this, defaultNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); //$NON-NLS-1$
            shareIntent
              .putExtra(
                Intent.EXTRA_TEXT, direct);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
        }
        break;
      }

      // play track

      case 14:
      case 15:
      {
        // Both play groups start the track at this index.
        playTrackAt(id);

        // analytics

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
        break;
      }

      // pause or stop the current track

      case 16:
      case 17:
      {
        if (audioService != null)
        {
          // Pause (16) and stop (17) act only on the track the service is on within this same
          // playlist; for any other row nothing is sent.
          boolean isCurrent =
            playlist != null
              && playlist.isSamePlaylist(audioService
                .getPlaylist())
              && playlist.isCurrentIndex(id);
          if (isCurrent)
          {
            audioService.startPositionMs = 0;
            audioService.requestPlayback(false);

            Intent intent;
            if (item.getGroupId() == 16)
            {
              intent =
                new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
            }
            else
            {
              intent =
                new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            }
            startService(intent);
          }
        }
        break;
      }

      // rewind the current track and reset cache priority

      case 18:
      {
        // Rewinds the current track to 0 and calls setNumber(uri, 0) on its cache record; for
        // other rows only setNumber runs, and only with the cache service bound. The list is
        // redrawn when either happened.
        boolean prioritised = false;

        if (audioService != null && playlist != null)
        {
          boolean isCurrent =
            playlist.isSamePlaylist(audioService
              .getPlaylist())
              && playlist.isCurrentIndex(id);
          if (isCurrent)
          {
            audioService.startPositionMs = 0;
            audioService.requestPlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setNumber(playlist.getUri(id), 0);
            prioritised = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setNumber(playlist.getUri(id), 0);
            prioritised = true;
          }
        }

        if (prioritised)
        {
          RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        break;
      }

      // download track and play when downloaded

      case 11:
      {
        // Download-then-play applies only to remote tracks that are not live streams; anything
        // else is ignored.
        if (playlist == null)
          break;
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem == null || !audioItem.isRemote() ||
          audioItem.source.isLiveStream())
        {
          break;
        }

        // Two PendingIntents are built: the playback one starts the PLAY action for this index
        // with the player type, playlist id, manager prefix and title, and carries a second one
        // that loads the playlist file through the manager. A PendingIntent is matched by intent
        // and request code, not by extras, so each gets its own request code from
        // IdGenerator.next().
        final int downloadRequestId = IdGenerator.next();
        final Playlist queue = playlist;
        final String trackTitle = audioItem.title;
        final Intent playbackIntent =
          new Intent("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.PLAY", null, this, AudioService.class); //$NON-NLS-1$
        playbackIntent
          .putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TRACK_INDEX", id); //$NON-NLS-1$
        playbackIntent
          .putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
        if (queue != null)
        {
          playbackIntent.putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_ID",
            queue.playlistId);
        }
        playbackIntent.putExtra(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_MANAGER_PREFIX",
          Audio551922_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
          playbackIntent.putExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.TITLE", trackTitle);
        }

        // load PendingIntent (loads the playlist outside of this activity)
        // playback PendingIntent (plays the track once downloaded)

        final Intent loadIntent = Audio551922_PlaylistManager.buildLoadIntent(
          this, "Audio551922_playlist.json");
        final PendingIntent loadIntentPending = PendingIntent.getService(this,
          IdGenerator.next(), loadIntent, 0);
        playbackIntent.putExtra(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
        final PendingIntent playIntentPending = PendingIntent.getService(this,
          downloadRequestId, playbackIntent, 0);

        // download and play now

        if (playIntentPending != null)
        {
          // With the cache service bound, enqueue takes the pending intent directly; otherwise a
          // DOWNLOAD intent with AUTOPLAY true starts the service and carries the same pending
          // intent.
          if (audioCacheService != null)
          {
            audioCacheService.enqueue(
              audioItem.uri, false, true, playIntentPending);
          }
          else
          {
            Intent downloadIntent =
              new Intent(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent
              .putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
            downloadIntent
              .putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUTOPLAY", true); //$NON-NLS-1$
            downloadIntent
              .putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUTOPLAY_INTENT", playIntentPending); //$NON-NLS-1$
            startService(downloadIntent);
          }

          // analytics

          String action = getEventName();
          String label = getActivityTitleForAnalytics();
        }
        else
        {
          // play failed

          Toast
            .makeText(
              this,
              R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG).show();
        }
        break;
      }

      // queue track download

      case 12:
      {
        // Queues a download without autoplay, through the bound service or with a DOWNLOAD intent
        // whose AUTOPLAY is false; the same remote, non-live rule applies.
        if (playlist == null)
          break;
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem == null || !audioItem.isRemote() ||
          audioItem.source.isLiveStream())
        {
          break;
        }

        if (audioCacheService == null)
        {
          Intent downloadIntent =
            new Intent(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          downloadIntent
            .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
          downloadIntent
            .putExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.AUTOPLAY", false); //$NON-NLS-1$
          startService(downloadIntent);
        }
        else
        {
          audioCacheService.enqueue(audioItem.uri);
        }
        break;
      }

      // cancel download

      case 13:
      {
        if (playlist == null)
          break;
        // Cancelling needs the bound cache service; without it the choice does nothing.
        if (audioCacheService == null)
          break;
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null)
        {
          audioCacheService.cancel(audioItem.uri);
        }
        break;
      }

      // delete downloaded track

      case 19:
      {
        if (playlist == null)
          break;
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null)
        {
          // Deleting works with or without the bound service: directly when bound, else through a
          // DELETE intent.
          if (audioCacheService == null)
          {
            Intent deleteIntent =
              new Intent(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent
              .putExtra(
                "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.delete(audioItem.uri);
          }
        }
        break;
      }

      case 1:
      {
        if (!ringtoneEnabled)
          break;
        // From API 23 the app must first be allowed to write system settings; below that
        // canWriteSettings returns true and the flow goes straight to the storage permission step.
        if (canWriteSettings())
        {
          startSetRingtoneWithPermission(1, id);
        }
        else
        {
          requestWriteSettingsPermission(1, id);
        }
        break;
      }

      case 2:
      {
        if (!notificationEnabled)
          break;
        if (canWriteSettings())
        {
          startSetRingtoneWithPermission(2, id);
        }
        else
        {
          requestWriteSettingsPermission(2, id);
        }
        break;
      }

      case 3:
      {
        if (!alarmEnabled)
          break;
        if (canWriteSettings())
        {
          startSetRingtoneWithPermission(3, id);
        }
        else
        {
          requestWriteSettingsPermission(3, id);
        }
        break;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * When the activity comes back from being stopped, a manager-backed playlist is refreshed
   * according to the manager's status: EXPANDED runs the expansion again, SAVED reloads with a
   * one-day max age, and other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      LoadStatus status = Audio551922_PlaylistManager.getStatus(this);
      if (status == LoadStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == LoadStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears it.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog texts, a fetch in progress, the refresh and playlist flags and the
   * title; onCreate reads the same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only a fetch in progress is saved, so onCreate treats the key's presence as a fetch to
    // resume.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
    outState.putString("LastBad7Html", lastBadStreamUrl); //$NON-NLS-1$
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

    // The scroll offset is read from the live view only while the dialog shows.
    if (showingTrackInfo && trackInfoView != null)
    {
      // record current scroll position

      View scrollviewView =
        trackInfoView.findViewById(R.id.scrollview);
      if (scrollviewView != null)
      {
        trackInfoScrollY = scrollviewView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
    outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
    outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
    outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
    outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
    outState
      .putBoolean(
        "StartProgressWhenActionReady", refreshSpinning); //$NON-NLS-1$
    outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
    outState
      .putBoolean(
        "PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
    outState.putString("StatusText", statusText); //$NON-NLS-1$
  }

  /**
   * Re-reads the player type, binds the playback and cache services unless already bound or
   * pending, registers the three local receivers, and shows the current playback state.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bind the audio service

    if (!serviceBound && !bindRequested)
    {
      // Set before bindService so a later playTrackAt or onStart before onServiceConnected does
      // not bind again.
      bindRequested = true;
      Intent intent =
        new Intent(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.audio.action.START",
          null,
          this, AudioService.class);
      intent
        .putExtra(
          "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
      // START with player type 0; BIND_AUTO_CREATE creates the service if it is not running.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // bind the audio cache service; cacheBound covers a bind still in flight

    if (!cacheBound)
      cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // register local broadcast receivers

    if (audioReceiver == null)
    {
      // The playback service's state, now-playing text, position, track and error broadcasts.
      IntentFilter audioFilter =
        new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver,
          audioFilter);
      }
    }

    // Results of SetRingtoneService.
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter =
        new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver,
          ringtoneFilter);
    }

    // Loaded, not-loaded, saved, expanded and error replies from the playlist manager.
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter =
        new IntentFilter("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter
        .addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    // Runs before the bind completes, so until serviceConnection fires the controls show the
    // no-track state.
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
   * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and drops
   * view references.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // serialize playlist if playlist is expandable & not saved

    if (playlistExpandable && !Audio551922_PlaylistManager.isSavingOrExpanding(this))
    {
      // The save is started as a service, so it carries on after this activity stops.
      savePlaylist();
    }

    // stop cache task if cache task is running

    if (cacheTask != null)
    {
      // Cancelled and cleared so the next start can run a fresh pass through startCacheSync.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind from the audio service

    if (serviceBound || bindRequested)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      // The cache service reference is dropped here, while audioService is kept until onDestroy.
      audioCacheService = null;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These views are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Applies the toolbar colors to the music controls section.
   * 
   * @param swatch Toolbar swatch color, or -1.
   * @param color Theme color for the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch,
                                      int color)
  {
    // -1 means no swatch: the background stays as it is, but the controls are still tinted from
    // color.
    if (swatch != -1)
    {
      // customize music controls section

      toolbarColor = swatch;

      LinearLayout musicControlsView =
        (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsView != null)
        musicControlsView.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(color);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * True whenever the service holds this same playlist, whatever its playback state; the controls
   * and broadcast handling use it to ignore playback of other playlists.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService
        .getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); below that, writing settings is granted at
   * install time, so true is returned.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? Settings.System.canWrite(this)
      : true;
  }

  /**
   * Assumes a phone when no TelephonyManager is available; false only for PHONE_TYPE_NONE, as on
   * devices without a cellular radio.
   */
  private boolean hasTelephony()
  {
    boolean hasPhone = true;
    TelephonyManager telephony =
      (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    if (telephony != null)
    {
      hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * True only for MEDIA_MOUNTED; a read-only or removed card counts as not mounted.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState());
  }

  /**
   * With the refresh item present, its action view becomes a progress bar and no request is left
   * pending; without it, refreshSpinning records the request for onCreateOptionsMenu.
   */
  private void startRefreshSpinner()
  {
    boolean show = true;
    if (refreshMenuItem != null)
    {
      show = false;
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
    }
    refreshSpinning = show;
  }

  /**
   * Restores the normal refresh icon and drops any pending request.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    refreshSpinning = false;
  }

  /**
   * Redraws the playback controls from the service. When the service holds this playlist, it
   * enables the seek bar, sets its range to the track duration, shows title, position and total
   * time, starts the once-a-second updater while playing and installs the seek listener; otherwise
   * it resets everything to the no-track state.
   */
  private void refreshPlaybackUi()
  {
    // Looked up on each call because onStop drops the reference.
    seekBar =
      (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was not found yet, no text was recorded, or
          // the no_track text is showing, so a status or error text already on screen stays.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(
              R.string.no_track)))
          {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          String currentString;
          // A position of -1 shows 0 and "0:00"; a duration of -1 also shows "0:00".
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentString = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentString = "0:00"; //$NON-NLS-1$
          }
          setCurrentTimeText(currentString);

          String totalString;
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            totalString = TimeFormatter.format(duration);
          }
          else
          {
            totalString = "0:00"; //$NON-NLS-1$
          }
          setTotalTimeText(totalString);

          // Only a playing service starts the updater; a paused one keeps the position just shown.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar
          .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser)
            {
              // Only drags by the user seek; setProgress calls from the updater and broadcasts
              // arrive with fromUser false and are ignored, which keeps them from seeking the
              // service back.
              if (!fromUser)
                return;
              if (audioService == null)
                return;
              // The label follows the drag in any case, but the service is only seeked while it
              // holds this playlist.
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              String text = TimeFormatter.format(progress);
              setCurrentTimeText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
          });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Without this playlist playing, the bar is disabled, the times read "0:00", the title
        // shows no_track, the blink stops and the rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00"); //$NON-NLS-1$
        setTotalTimeText("0:00"); //$NON-NLS-1$
        String text =
          getString(R.string.no_track);
        setTrackTitle(text);
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to build the full playlist from the resource arrays and save it
   * afterwards. The base playlist, carrying the saved modes, goes over through setCurrentPlaylist
   * rather than in the intent. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED reply.
   */
  private void expandPlaylist()
  {
    Intent intent =
      new Intent(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio551922_PlaylistManager.class);
    // Built with the same storage key and id as the in-place playlist in onCreate, so the expanded
    // list stands for the same playlist.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio551922/playlist_0";
    expander.mode = Playlist.PlaylistMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Playlist playlist = expander.build();
    // Handed over through the manager's static slot; the intent carries only resource ids and the
    // file name.
    Audio551922_PlaylistManager.setCurrentPlaylist(playlist);
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio551922_track_files);
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio551922_track_titles);
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio551922_track_descriptions);
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio551922_track_types);
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio551922_playlist.json");
    // Asks the manager to save the expanded playlist to the file loadPlaylist reads.
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);

    // Stopped again by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    startRefreshSpinner();
  }

  /**
   * Shows the current playlist in the list, restores the saved scroll position, starts the cache
   * pass and plays a pending auto-play or reload request.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    // create or update the adapter

    if (recyclerView.getAdapter() == null)
    {
      // Created on first use with this activity as context, click listener and context menu
      // listener; later calls only swap its playlist.
      AudioListAdapter adapter =
        new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio551922);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      AudioListAdapter adapter =
        (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    startCacheSync();

    // play a requested track when the service is idle

    if (playlist != null && audioService != null)
    {
      // A requested track is played only when the service is stopped, or paused on another
      // playlist, so music playing, or paused on this list, is not interrupted. autoPlayTrack is
      // consumed either way.
      if (autoPlayTrack >= 0)
      {
        boolean comparingForAutoPlay =
          playlist.isSamePlaylist(audioService
            .getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !comparingForAutoPlay))
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (needsReload)
      {
        boolean comparingForReload =
          playlist.isSamePlaylist(audioService
            .getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !comparingForReload))
        {
          playTrackAt(0);
        }
      }
      else
      {
        // No request: needsReload stays as it is.
        return;
      }

      // Cleared only when the service and playlist were both there to judge it; otherwise
      // serviceConnection handles it on connect.
      needsReload = false;
    }
  }

  /**
   * Runs the cache pass once per start, as soon as both the playlist and the cache service are
   * there. onStop cancels it and clears cacheTask.
   */
  private void startCacheSync()
  {
    // A non-null cacheTask blocks a second pass until onStop cancels and clears it.
    if (cacheTask == null && playlist != null && audioCacheService != null)
    {
      cacheTask = new CacheSyncTask();
      cacheTask.audio = this;
      cacheTask.execute();
    }
  }

  /**
   * Preferences file shared by the repeat and shuffle modes, separate from the activity-private
   * file used for the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(
      "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
  }

  /**
   * The saved preference wins; this playlist, then the service, then OFF are used only when
   * loadSavedRepeatMode returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order for shuffle, ending with SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Loads the repeat mode from preferences, defaulting to Off when none was
   * saved. Returns <code>null</code> if the preferences are unavailable.
   * 
   * @return The repeat mode state from prefs, or <code>null</code>.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      repeatMode =
        Playlist.RepeatMode.valueOf(settings
          .getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Loads the shuffle mode from preferences, defaulting to Sequential when none
   * was saved. Returns <code>null</code> if the preferences are unavailable.
   * 
   * @return The shuffle mode state from prefs, or <code>null</code>.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null)
    {
      // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
      shuffleMode =
        Playlist.ShuffleMode.valueOf(settings
          .getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Restores the scrolled position to the index recorded in preferences for the
   * list.
   */
  private void restoreListPosition()
  {
    // getPreferences opens this activity's own private file, separate from the one getPrefs
    // opens.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // 0 when nothing was saved, which scrolls to the top.
      int scrollPosition =
        prefs
          .getInt(
            "listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(scrollPosition);
    }
  }

  /**
   * Records the first visible index in the list to preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstIndex =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
      if (firstIndex == RecyclerView.NO_POSITION)
        firstIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor
            .putInt(
              "listIndex", firstIndex);
          // The playback state name and current index are written alongside the scroll index.
          if (playlist != null)
          {
            editor
              .putString(
                "playerState",
                playlist.playbackState.name());
            editor
              .putInt(
                "currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist goes to the manager through setCurrentPlaylist before the start intent. The file
   * name matches the one used by loadPlaylist and expandPlaylist.
   */
  private void savePlaylist()
  {
    Intent intent =
      new Intent(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.action.SAVE",
        null, this, Audio551922_PlaylistManager.class);
    // Same file name as loadPlaylist and expandPlaylist.
    intent
      .putExtra(
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.FILENAME",
        "Audio551922_playlist.json");
    Audio551922_PlaylistManager
      .setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setTrackTitle(String title)
  {
    // Recorded even when the view is missing, so onSaveInstanceState keeps the latest text.
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView =
        (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Leaves the label visible once blinking stops; does nothing before the label has been looked
   * up.
   */
  private void stopTimeBlink()
  {
    if (timeBlinker != null && currentTimeView != null)
    {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called when the user taps a track in the list for playback.
   * 
   * @param id The position of the item in the list that was selected.
   */
  @Override
  public void onItemClick(int id)
  {
    // ignore invalid positions
    if (id < 0)
      return;

    // play the selected track

    playTrackAt(id);

    // analytics

    String action = getEventName();
    String label = getActivityTitleForAnalytics();
  }

  /**
   * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
      String action = intent.getAction();
      if (!"com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.RINGTONE_SET"
        .equals(action))
      {
        "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.ERROR"
          .equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles the broadcast events of the playlist manager when a playlist is
     * loaded, expanded, saved or fails.
     * 
     * @param context The context invoking this method.
     * @param intent The intent holding the playlist event.
     */
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
      String action = intent.getAction();
      if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
      {
        // Computed before the field is replaced: true when the service has no playlist or holds
        // the one shown until now.
        boolean updateService =
          audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist()
                .isSamePlaylist(playlist));

        // Read before the swap, so the loaded list takes the modes from preferences or the old
        // playlist rather than from the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // copy loaded tracks into playlist and refresh adapter

        Playlist loadedPlaylist =
          Audio551922_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service's current track is carried into the loaded list before the list and the
          // service show it.
          mergeServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved again straight away.
          savePlaylist();

          // The service also gets the list when it had none or held the old one, as decided before
          // the swap.
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPositionMs = 0;
          }

          // The controls are redrawn and a paused track of this list blinks, as after a service
          // connect.
          refreshPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (timeBlinker != null)
                timeBlinker.start();
            }
          }
        }
      }
      else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // No usable saved copy: the full playlist is built from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        // Same steps as a load, but without the save, which the expansion was asked to do itself,
        // and without redrawing the controls; the spinner stops either way.
        boolean updateService =
          audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist()
                .isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // copy expanded tracks into playlist and refresh adapter

        Playlist loadedPlaylist =
          Audio551922_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPositionMs = 0;
          }
        }

        stopRefreshSpinner();
      }
      else if (!"com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)
        && "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.Audio551922.PlaylistManager.broadcast.ERROR"
          .equals(action))
      {
        // Reached only for ERROR. Only ERROR_EXPANDING does anything, stopping the spinner;
        // valueOf throws for an unknown status name.
        String value =
          intent
            .getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.PlaylistManager.extra.STATUS");
        if (value != null)
        {
          LoadStatus status = LoadStatus.valueOf(value);

          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshSpinner();
              break;
            }

            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
    }
  }

  /**
   * Applies playback broadcasts from the service to the controls and the list, but only while the
   * service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Handles the broadcast event when playback events occur in the audio
     * service.
     *
     * @param context The application context invoking this method.
     * @param intent The intent holding playback data.
     */
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
      // check against playlist

      String action = intent.getAction();
      // Broadcasts about another playlist are dropped before any extra is read.
      boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
      if (!isPlayingThisPlaylist)
        return;

      // update tracks

      if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.STATE_CHANGED".equals(action))
      {
        // update playback ui

        String stateName =
          intent
            .getStringExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.STATE");
        intent
          .getIntExtra(
            "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.PLAYER_TYPE",
            0);
        // The state name must match a PlaybackState constant, or valueOf throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state)
        {
          // Preparing: the new title shows and the pause button appears at once, before audio
          // starts, with the position reset.
          case Preparing:
          {
            if (audioService != null)
            {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00"); //$NON-NLS-1$
            break;
          }

          // Stopped: position reset, play button shown, blink stopped. A title other than no_track
          // is blanked, so the last track's name does not linger.
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar =
                (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00"); //$NON-NLS-1$
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null &&
              !statusText
                .equals(
                  getString(R.string.no_track)))
            {
              setTrackTitle(""); //$NON-NLS-1$
            }
            break;
          }

          // Playing: a full refresh, which also restarts the position updater.
          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }

          // Paused: play button and a blinking time label.
          case Paused:
          {
            updatePlayPauseButtons(false);
            if (timeBlinker != null)
              timeBlinker.start();
            break;
          }

          default:
          {
            break;
          }
        }

        // Every state change redraws the rows so their play marks follow.
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.POSITION_CHANGED"
        .equals(action))
      {
        // update seek bar progress and return

        if (seekBar != null)
        {
          // The seek position defaults to 0 when the extra is missing.
          int progress =
            intent.getIntExtra(
              "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
      else if ("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        // update track title

        String playingText =
          intent
            .getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track. A new text while stopped is blanked when the
        // title is not no_track, matching what the Stopped case does.
        if (playingText != null && playingText.length() != 0)
        {
          if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText
              .equals(getString(
                R.string.no_track)))
          {
            playingText = ""; //$NON-NLS-1$
          }
        }
        else
        {
          playingText =
            getString(R.string.no_track);
        }

        setTrackTitle(playingText);
      }
      else if (!"com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.TRACK_CHANGED"
        .equals(action)
        && "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.broadcast.ERROR".equals(action))
      {
        // update ui to indicate error

        String errorMessage =
          intent
            .getStringExtra("com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.extra.ERROR_MESSAGE");
        // The error message replaces the title; a TRACK_CHANGED broadcast brings no update here.
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
