/*
 * Drives Audio551922 from a launcher intent, with AppHost playing Android's part, and checks each
 * job of the screen by its views, menus, toasts, dialogs and the services it starts. setUp starts
 * the host; each test calls launch, which builds the activity and runs the host until the list
 * shows five rows; tearDown ends both. Between actions, pass hands queued service intents to their
 * services, then advances the main looper's clock, so timed effects such as the play time can be
 * checked with exact numbers. Rows 0 to 4 are First Song, Second Song, Remote Song (REMOTE), and
 * Stub Radio twice.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio551922 as the launcher starts it, with the stub media host running: one test per job of
 * the screen, through its controls, menus and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio551922Test {
  /**
   * The uri of the row at position 2; tests compare the player's current uri and the cache's
   * entries with it.
   */
  private static final String REMOTE = "http://localhost:18765/remote_song.mp3";

  private ActivityController<Audio551922> controller;
  private Audio551922 screen;

  @Before
  public void setUp() throws Exception {
    AppHost.start();
  }

  /** The support LocalBroadcastManager outlives a test: the screen and services leave it. */
  @After
  public void tearDown() {
    // controller stays null when setUp failed before any launch; pause, stop, destroy follows the
    // order in which Android ends an activity.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    AppHost.stop();
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio551922.class);
  }

  /** Starts the screen and waits for its playlist's rows. */
  private void launch(Intent intent) throws Exception {
    // setup takes the activity through create, start, postCreate, resume and visible; the playlist
    // arrives only afterwards, hence the wait below.
    controller = Robolectric.buildActivity(Audio551922.class, intent).setup();
    screen = controller.get();
    // Waits up to 30000 real ms for the adapter, its five items and at least one laid-out row.
    assertTrue(AppHost.runUntil(() -> list().getAdapter() != null
        && list().getAdapter().getItemCount() == 5 && list().getChildCount() > 0, 30000));
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  /** The row of the track at position, when it is on screen. */
  private TextView row(int position) {
    // Null when the position is off screen; rows are plain TextViews.
    return (TextView) list().getLayoutManager().findViewByPosition(position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private LinearLayoutManager layoutManager() {
    return (LinearLayoutManager) list().getLayoutManager();
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private static AudioService player() {
    return AppHost.service(AudioService.class);
  }

  /** Lets ms of the host's time pass on the main thread. */
  private void pass(long ms) throws Exception {
    // Queued startService intents go first, so a service started by the last action runs before
    // the clock moves.
    AppHost.deliverStartedServices();
    // idleFor advances the main looper's clock by ms and runs everything due in that span, so
    // pass(2000) moves playback on by two seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    // Each click and menu choice lets 100 ms pass, so the screen's posted updates and broadcasts
    // land before the asserts.
    pass(100);
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Chooses an options-menu entry the way a tap on it does. */
  private void option(int id) throws Exception {
    // performIdentifierAction returns false when no entry has the id, failing the test at once.
    assertTrue(menu().performIdentifierAction(id, 0));
    pass(100);
  }

  /** The context menu a long press on the row opens. */
  private ContextMenuBuilder contextMenu(int row) throws Exception {
    pass(20); // a frame lays the list out, as before any press on a device
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // createContextMenu runs the same callbacks a long press does, filling the menu without
    // showing it.
    row(row).createContextMenu(menu);
    return menu;
  }

  /** The entry of the group in the menu, or null. */
  private static MenuItem entry(Menu menu, int group) {
    // Returns the first entry whose group id matches, or null, which lets a test see that an entry
    // was left out.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void select(MenuItem entry) throws Exception {
    assertTrue(screen.onContextItemSelected(entry));
    pass(100);
  }

  /** Long-presses a row and chooses the context-menu entry of the group. */
  private void choose(int row, int group) throws Exception {
    select(entry(contextMenu(row), group));
  }

  private String sharedText() {
    // Each call consumes one started activity, so share actions must be checked in the order they
    // happened.
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void opensWithItsExpandedPlaylist() throws Exception {
    launch(launcher());
    // Rows 3 and 4 both read Stub Radio.
    String[] titles = {"First Song", "Second Song", "Remote Song", "Stub Radio", "Stub Radio"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], row(i).getText().toString());
    }
    assertEquals(screen.getString(R.string.Audio551922_activity_title), screen.getActionBar().getTitle());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    // Before anything plays, play shows and pause is hidden.
    assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && !shown(R.id.pause));
    assertFalse(shown(R.id.contentAdLayout));
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    launch(launcher());
    row(1).performClick();
    pass(100);
    assertTrue(player().isPlaying());
    assertEquals("Second Song", text(R.id.track_title));
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
    // With AppHost's TRACK_MILLIS of 5000, the total reads 0:05.
    assertEquals("0:05", text(R.id.time_total));
    pass(2000);
    // 2000 ms is 2 s and 0 minutes, so the label reads 0:02.
    assertEquals("0:02", text(R.id.time_current));
    // The current row is drawn bold.
    assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
  }

  @Test
  public void controlButtonsAndMenuStop() throws Exception {
    launch(launcher());
    // Play with no current track starts the first row.
    click(R.id.play);
    assertEquals("First Song", player().getCurrentItem().title);
    click(R.id.pause);
    assertTrue(player().isPaused() && shown(R.id.play));
    click(R.id.next);
    assertEquals("Second Song", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("First Song", text(R.id.track_title));
    // After next and prev the player is playing again, although it was paused before next.
    assertTrue(player().isPlaying());
    option(R.id.stop);
    assertTrue(player().isStopped() && shown(R.id.play));
  }

  @Test
  public void shuffleAndRepeatKeptAcrossARestart() throws Exception {
    launch(launcher());
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    // The repeat indicator steps through its modes: the first tap repeats the current song, the
    // second all songs.
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    option(R.id.repeat_mode_single);
    // Playing lets the service's own modes be checked: shuffle on and the single-track repeat
    // chosen from the menu.
    click(R.id.play);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

    controller.pause().stop().destroy();
    launch(launcher());
    // Called by hand so that the check marks reflect the current modes before they are read.
    screen.onPrepareOptionsMenu(menu());
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    launch(launcher());
    row(0).performClick();
    pass(100);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // The bar's maximum is the track length, TRACK_MILLIS, so its progress is in ms.
    assertEquals(5000, seekBar.getMax());
    // Called with fromUser true, as a drag would be; 3000 ms reads 0:03, and the position may be
    // off by 100 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    pass(10);
    assertEquals(3000, player().getPosition(), 100);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void playerBroadcastsShowOnScreen() throws Exception {
    launch(launcher());
    row(0).performClick();
    pass(100);
    click(R.id.pause);
    View time = screen.findViewById(R.id.time_current);
    boolean blinked = false;
    // Looks four times at 250 ms intervals, one second in all, for the paused time label to be
    // hidden at least once.
    for (int i = 0; i < 4 && !blinked; i++) {
      pass(250);
      blinked = time.getVisibility() != View.VISIBLE;
    }
    assertTrue("the paused time blinks", blinked);
    option(R.id.stop);
    // Stopping ends the blinking and resets the label and the bar to zero.
    assertEquals(View.VISIBLE, time.getVisibility());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

    // The host can't open the remote file: the player's error shows as the title.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
    row(2).performClick();
    pass(100);
    // The failure replaces the row's title in the title view.
    assertEquals("Could not play Remote Song", text(R.id.track_title));
  }

  @Test
  public void sharesWhatIsPlayingAndATrack() throws Exception {
    launch(launcher());
    row(0).performClick();
    pass(100);
    option(R.id.share);
    // The playing track is shared as its title alone.
    assertEquals(screen.getString(R.string.listening_to, "First Song"), sharedText());
    // Group 4's entry on the remote row shares that track, adding its uri after the title.
    choose(2, 4);
    assertEquals(screen.getString(R.string.listening_to, "Remote Song " + REMOTE), sharedText());
  }

  @Test
  public void refreshExpandsAgainWithTheSpinner() throws Exception {
    launch(launcher());
    AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(4);
    MenuItem refresh = menu().findItem(R.id.refresh);
    // While the refresh runs, the item's action view is a ProgressBar; its removal marks the end.
    assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    assertTrue(AppHost.runUntil(() -> refresh.getActionView() == null, 30000));
    AudioItem after = ((AudioListAdapter) list().getAdapter()).getItem(4);
    // Position 4 must hold a new object that is still the same track, so the list was built again.
    assertTrue("a newly expanded list", after != before && after.isSameTrack(before));
    assertEquals("Stub Radio", row(4).getText().toString());
  }

  private String trackInfo(int row) throws Exception {
    // Group 6's entry opens the dialog that the screen reports through showingTrackInfo.
    choose(row, 6);
    assertTrue(AppHost.runUntil(() -> screen.showingTrackInfo, 30000));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Joins the text of each visible field with '|', so a hidden field leaves no trace in the
    // result.
    StringBuilder shown = new StringBuilder();
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text}) {
      TextView view = (TextView) dialog.findViewById(id);
      if (view.getVisibility() == View.VISIBLE) {
        shown.append(view.getText()).append('|');
      }
    }
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every
    // showDialog. Removing it lets the next showDialog(2) prepare it again, as Android does.
    screen.removeDialog(2);
    return shown.toString();
  }

  @Test
  public void trackInfoForStreamAssetRemoteAndTheFallback() throws Exception {
    launch(launcher());
    // The stream's fields hold several lines joined with the platform's line separator.
    String nl = System.getProperty("line.separator");
    String stream = trackInfo(3);
    // The stream row shows its title, the song playing now, the online status, then listener lines
    // ending with max listeners and bitrate, both 32.
    assertTrue(stream, stream.startsWith("Stub Radio" + nl + nl + "Stub Radio Song|"
        + screen.getString(R.string.metadata_status_online) + nl));
    assertTrue(stream, stream.endsWith(screen.getString(R.string.metadata_max_listeners, 32) + nl
        + screen.getString(R.string.metadata_bitrate, 32) + "|A live radio stream.|"));
    // A tagged asset shows title, artist, album, year and description; the remote file's tag gives
    // an artist only.
    assertEquals("First Song|Bundled Artist|Bundled Album|2019|A short song bundled with the app.|",
        trackInfo(0));
    assertEquals("Remote Song|Media Host|A song on the media host.|", trackInfo(2));
    // An asset that can't be opened shows the item alone.
    ((AudioListAdapter) list().getAdapter()).getItem(1).uri = "missing.mp3";
    // Only the title and description show, as no tag fields are filled.
    assertEquals("Second Song|Another short song bundled with the app.|", trackInfo(1));
  }

  @Test
  public void setsASoundThroughThePermissionSteps() throws Exception {
    // A provider under MediaStore.AUTHORITY answers SetRingtoneService's delete and insert, so
    // register gets a row uri back.
    Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaHost.class).create(MediaStore.AUTHORITY);
    AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
    // Write-settings access starts refused, so the first choice must ask for it.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
        AppOpsManager.MODE_ERRORED);
    launch(launcher());
    // Group 2 on the first row asks for the notification sound, as the final wait on
    // TYPE_NOTIFICATION shows.
    choose(0, 2);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pass(100);
    // The positive button opens the system's write-settings screen for a result.
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The user allows it on the settings screen and comes back.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // With settings allowed, the screen next asks for storage access.
    ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
    shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // SetRingtoneService runs in the host's turns until the default notification sound is set.
    assertTrue(AppHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(
        screen, RingtoneManager.TYPE_NOTIFICATION) != null, 30000));
  }

  @Test
  public void soundRefusalsShowTheirMessages() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(launcher());
    // Group 3 on a stream row is refused with the alarm-sound wording.
    choose(3, 3);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    // The ringtone entry is taken from a menu built while the phone type still allows it.
    MenuItem ringtone = entry(contextMenu(0), 1);
    shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // With no phone radio, the ringtone entry is left out of the menu.
    assertNull(entry(contextMenu(0), 1));
    // Selecting the kept entry anyway shows the Wi-Fi refusal.
    select(ringtone);
    assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // Removed storage refuses the notification sound with the no-storage message.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(0, 2);
    assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
        screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadsAndPlaysThroughTheBoundCache() throws Exception {
    launch(launcher());
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    // Group 11 on the remote row downloads through the cache, then plays; each loop passes 50 ms
    // so the download's broadcasts are handled.
    choose(2, 11);
    assertTrue(AppHost.runUntil(() -> {
      pass(50);
      return player().isPlaying();
    }, 30000));
    File file = new File(cache.getFilePath(REMOTE));
    assertTrue(file.isFile());
    // isStreaming false shows that the player took the cached file and not the uri.
    assertFalse("plays the downloaded file", player().isStreaming());
    assertEquals("Remote Song", text(R.id.track_title));
    // Groups 16, 18, 17 and 14 pause, rewind, stop and play, as each following assert checks;
    // group 19 then removes the cached file.
    choose(2, 16);
    assertTrue(player().isPaused());
    choose(2, 18);
    assertEquals(0, player().getPosition(), 50);
    choose(2, 17);
    assertTrue(player().isStopped());
    choose(2, 14);
    assertTrue(player().isPlaying());
    choose(2, 19);
    assertTrue(AppHost.runUntil(() -> !file.exists(), 30000));

    // The cancel reaches the downloader while the download still waits there (as behind another
    // download): the host hands the downloader the cancel first.
    Menu entries = contextMenu(2);
    // Group 12 queues the download; taking its intent off the queue here keeps
    // deliverStartedServices from handing it over.
    assertTrue(screen.onContextItemSelected(entry(entries, 12)));
    Intent download = shadowOf(app()).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    // pass(0) delivers group 13's cancel, so the downloader sees the cancel before the download it
    // is for.
    assertTrue(screen.onContextItemSelected(entry(entries, 13)));
    pass(0);
    // The held download is handed to the downloader by hand with its own start id.
    AppHost.service(FileDownloader.class).onStartCommand(download, 0, 1000);
    assertTrue(AppHost.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED, 30000));
    assertFalse(file.exists());
    // A new download after the cancel completes normally.
    choose(2, 12);
    assertTrue(AppHost.runUntil(() -> file.isFile(), 30000));

    // A cached file deleted outside the app leaves the cache when the screen starts again.
    assertTrue(AppHost.runUntil(() -> cache.getItem(REMOTE).pinned, 30000));
    // The file vanishes outside the app; the restart below must make the screen unpin the cache
    // entry.
    assertTrue(file.delete());
    // A restart without destroy, as on a return from another app.
    controller.pause().stop().restart().start().resume();
    assertTrue(AppHost.runUntil(() -> !cache.getItem(REMOTE).pinned, 30000));
  }

  @Test
  @Config(qualifiers = "h320dp")
  public void stateIsKeptAcrossARestartAndARotation() throws Exception {
    launch(launcher());
    row(1).performClick();
    pass(100);
    option(R.id.stop);
    // The short h320dp screen cannot show all five rows, so scrolling to 4 leaves the first
    // visible row above 0.
    list().scrollToPosition(4);
    pass(100);
    controller.pause().stop().destroy();
    // Waits until the playlist is saved, so the next launch loads this state.
    assertTrue(AppHost.runUntil(() -> Audio551922_PlaylistManager.getStatus(app()) == LoadStatus.SAVED, 30000));

    launch(launcher());
    assertTrue("the list is where it was", layoutManager().findFirstVisibleItemPosition() > 0);
    list().scrollToPosition(0);
    pass(100);
    // Second Song stays current although it was stopped.
    assertEquals("the loaded playlist keeps its current track", Typeface.BOLD, row(1).getTypeface().getStyle());

    choose(0, 6);
    assertTrue(AppHost.runUntil(() -> screen.showingTrackInfo, 30000));
    // recreate destroys and rebuilds the activity as a rotation does; showingTrackInfo must come
    // through it.
    controller.recreate();
    screen = controller.get();
    pass(100);
    // Android re-creates an open managed dialog after a rotation; Robolectric keeps managed dialogs
    // to itself, so the host shows it again here, as Android would.
    assertTrue(screen.showingTrackInfo);
    screen.showDialog(2);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
    assertEquals("First Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void trackInfoAskedForJustBeforeARotationShowsTheItemWhenThePlaylistIsNotBackYet()
      throws Exception {
    launch(launcher());
    // Asks for track info and rotates at once, before the playlist is back, so the progress dialog
    // is the one to restore.
    assertTrue(screen.onContextItemSelected(entry(contextMenu(0), 6)));
    controller.recreate();
    screen = controller.get();
    // Android restores and prepares the open progress dialog; Robolectric leaves that to us.
    screen.showDialog(3);
    pass(100);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Even then the dialog shows the item's own title.
    assertEquals("First Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void gotoCurrentTrackShowsItsMessage() throws Exception {
    launch(launcher());
    // Nothing has played yet, so there is no current track to go to.
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void autoPlayTrackFromTheLaunchIntent() throws Exception {
    // The AutoPlayTrack extra picks position 2, the remote row, which plays without a tap.
    launch(launcher().putExtra("AutoPlayTrack", 2));
    pass(100);
    assertTrue(player().isPlaying());
    assertEquals(REMOTE, player().getCurrentItem().uri);
    assertEquals("Remote Song", text(R.id.track_title));
  }
}
