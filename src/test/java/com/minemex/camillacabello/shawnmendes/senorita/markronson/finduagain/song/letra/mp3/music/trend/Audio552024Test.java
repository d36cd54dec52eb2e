/*
 * Robolectric tests that launch the Audio552024 screen the way the launcher does, against the stub
 * media host that AppHost starts before each test and stops after it. open() builds the screen and
 * waits until its list shows the five-row playlist. Helpers then act as the user does: tapping
 * rows, long-pressing them for the context menu dialog, clicking buttons and menu items, and
 * turning the host so the posted work runs. Tests check the result through AppHost's player and
 * cache services, toasts, dialogs, started intents and saved files. A screen must be torn down
 * before the host stops, which is what tearDown and leave() do.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio552024 screen's jobs, started from the launcher with the stub media host running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio552024Test {
  /**
   * Row 2's source URL; it also keys the ShadowMediaPlayer failure, the share text and the cache
   * entries.
   */
  private static final String REMOTE = "http://localhost:18765/remote_song.mp3";
  /**
   * Stays null until open(), so tearDown guards it; the tests that reopen the screen replace it
   * only after destroying the previous one.
   */
  private ActivityController<Audio552024> controller;
  private Audio552024 activity;
  /**
   * Must be looked up again after a recreate, because the old view belongs to the destroyed
   * activity.
   */
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    // Each test gets a freshly started host, so AppHost.service lookups and the stub media are
    // ready before open().
    AppHost.start();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      // The screen goes first, as in leave(), so the host ends the services only after no screen
      // is using them.
      controller.pause().stop().destroy();
    }
    AppHost.stop();
  }

  private void open(Intent launch) throws Exception {
    // Only the action, category and class are set on the caller's intent, so extras such as
    // AutoPlayTrack are kept.
    launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio552024.class);
    controller = Robolectric.buildActivity(Audio552024.class, launch).setup();
    activity = controller.get();
    list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Waits for all five rows and for at least one laid-out child, so row(i) finds views; on a
    // timeout runUntil returns false and the test fails here.
    assertTrue(AppHost.runUntil(() -> list.getAdapter() != null
        && list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0, 10000));
  }

  private String text(int id) {
    // The id must name a TextView, or the cast throws.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private AudioService service() {
    // Looked up on every call rather than kept, so it follows the host across restarts.
    return AppHost.service(AudioService.class);
  }

  /** Runs the host, with the clock moving, until the player plays (it prepares in 50 ms). */
  private void waitForPlaying() throws Exception {
    assertTrue(AppHost.runUntil(() -> {
      // Each poll moves the main looper clock 60 ms, more than the 50 ms prepare time, so a single
      // poll can complete the preparation.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
      return service().isPlaying();
    }, 5000));
  }

  private View row(int position) {
    // Returns null for a position that is not laid out, so callers use rows that are on screen.
    return list.getLayoutManager().findViewByPosition(position);
  }

  /** Long-presses a row, as the user does, and returns its context menu. */
  private ListView contextMenu(int position) {
    // performLongClick is true only when a listener handles the press, so this fails if the row
    // has no context menu.
    assertTrue(row(position).performLongClick());
    shadowOf(Looper.getMainLooper()).idle();
    // The menu is taken to be the most recent dialog, so no other dialog may open between the
    // press and this line.
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  /** Picks the menu's entry with this title; what it starts is left to the caller's turns. */
  private static void choose(ListView menu, String title) {
    clickEntry(menu, title);
    // A single idle runs what the click posts to the main looper; work on other threads or later
    // timers is left to runUntil or AppHost.turn.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the menu's entry with this title, leaving what it posts for later. */
  private static void clickEntry(ListView menu, String title) {
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      // Compares each adapter item's toString with the title and clicks the first match.
      if (menu.getAdapter().getItem(i).toString().equals(title)) {
        shadowOf(menu).performItemClick(i);
        return;
      }
    }
    // Reached only when no entry matches, so a wrong or missing title fails with its name.
    fail(title + " is not offered");
  }

  private void pick(int position, String title) {
    choose(contextMenu(position), title);
  }

  /** The text of the ACTION_SEND the screen started last. */
  private String sent() {
    // getNextStartedActivity removes the intent from the queue, so each call reads the next
    // started activity, not the same one twice.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private void click(int id) throws Exception {
    activity.findViewById(id).performClick();
    // One host turn after the click lets the service act and its broadcasts reach the screen
    // before the caller asserts.
    AppHost.turn();
  }

  private void playRow(int row) throws Exception {
    row(row).performClick();
    waitForPlaying();
  }

  @Test
  public void opensWithItsExpandedPlaylist() throws Exception {
    open(new Intent());
    // Positions 3 and 4 share a title: the expansion adds two Stub Radio rows.
    String[] rows = {"First Song", "Second Song", "Remote Song", "Stub Radio", "Stub Radio"};
    for (int i = 0; i < rows.length; i++) {
      assertEquals(rows[i], ((TextView) row(i)).getText().toString());
    }
    assertEquals("Playlist Four", activity.getActionBar().getTitle().toString());
    assertEquals("No track", text(R.id.track_title));
    // Before anything plays, only play is shown and the seek bar is already present.
    assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.seekbar));
    assertNotNull(activity.findViewById(R.id.contentAdLayout));
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    open(new Intent());
    playRow(1);
    assertEquals("Second Song", text(R.id.track_title));
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
    assertEquals("0:05", text(R.id.time_total));
    // 2100 ms after playback starts the position is a little over two seconds; the label shows
    // whole seconds only, so it reads 0:02.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void theButtonsAndMenuStopControlThePlayer() throws Exception {
    open(new Intent());
    playRow(0);
    click(R.id.pause);
    // Pausing swaps the buttons back: play is shown and pause is hidden.
    assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
    click(R.id.play);
    waitForPlaying();
    // Resuming keeps the same track, index 0, rather than moving on.
    assertEquals(0, service().getPlaylist().getCurrentIndex());
    click(R.id.next);
    waitForPlaying();
    assertEquals("Second Song", text(R.id.track_title));
    click(R.id.prev);
    waitForPlaying();
    assertEquals("First Song", text(R.id.track_title));
    shadowOf(activity).clickMenuItem(R.id.stop);
    // The options-menu stop reaches the service only after a host turn.
    AppHost.turn();
    assertTrue(service().isStopped() && shown(R.id.play));
  }

  @Test
  public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
    open(new Intent());
    click(R.id.indicator_shuffle);
    // Each indicator click shows a toast; repeat goes from off to single on the first click and to
    // all on the second.
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    // Settings chosen from the menu must survive a full destroy and a new launch.
    controller.pause().stop().destroy();
    open(new Intent());
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    // Called by hand so the menu's check marks are refreshed from the saved modes before they are
    // read.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    // From the saved single mode, one click moves repeat on to all, in the same order seen earlier
    // in this test.
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    open(new Intent());
    playRow(0);
    SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
    // The bar's max is the track length in milliseconds, so progress 3000 is three seconds and is
    // shown as 0:03.
    assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
    // fromUser is true, so the listener treats this as a drag and asks the service to seek.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
    AppHost.turn();
    // Checked with >= because the player can move past 3000 before the position is read.
    assertTrue(service().getPosition() >= 3000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void thePlayersBroadcastsShowOnScreen() throws Exception {
    open(new Intent());
    playRow(0);
    click(R.id.pause);
    View time = activity.findViewById(R.id.time_current);
    // While paused the current time blinks: hidden after 500 ms and shown again 500 ms later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, time.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, time.getVisibility());
    shadowOf(activity).clickMenuItem(R.id.stop);
    AppHost.turn();
    assertEquals("0:00", text(R.id.time_current));
    // A stop resets the time to 0:00 and clears the title.
    assertEquals("", text(R.id.track_title));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // After a stop the blinking ends, so a full second later the time is still visible.
    assertEquals(View.VISIBLE, time.getVisibility());
    // From here on, opening REMOTE throws IOException, so tapping row 2 makes the player fail and
    // the screen shows its error title.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
    row(2).performClick();
    AppHost.turn();
    assertEquals("Could not play Remote Song", text(R.id.track_title));
  }

  @Test
  public void sharesWhatIsPlayingAndAChosenTrack() throws Exception {
    open(new Intent());
    playRow(1);
    shadowOf(activity).clickMenuItem(R.id.share);
    // The options-menu share sends only the playing title; sharing row 2 from its context menu
    // adds the URL after the title.
    assertEquals("Listening to Second Song", sent());
    pick(2, "Share");
    assertEquals("Listening to Remote Song " + REMOTE, sent());
  }

  private MenuItem refreshItem() {
    // The toolbar's own menu, since the refresh item swaps its action view there.
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
    open(new Intent());
    AudioItem before = ((AudioListAdapter) list.getAdapter()).getItem(0);
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // While the refresh runs, the item shows a ProgressBar as its action view; it is cleared to
    // null when the refresh ends.
    assertTrue(refreshItem().getActionView() instanceof ProgressBar);
    assertTrue(AppHost.runUntil(() -> refreshItem().getActionView() == null, 10000));
    assertEquals(5, list.getAdapter().getItemCount());
    // A reference comparison: a reloaded playlist builds new item objects even when it has the
    // same five rows.
    assertTrue(before != ((AudioListAdapter) list.getAdapter()).getItem(0));
  }

  /** Waits for the track-info dialog and returns what its rows show, hidden rows left out. */
  private String trackInfo() throws Exception {
    String shown = openTrackInfo();
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    // The dialog is closed with its positive button first, then removed below so the next
    // showDialog builds it again.
    info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.turn();
    // Android prepares a managed dialog on every showDialog; Robolectric only when it creates one.
    activity.removeDialog(2);
    return shown;
  }

  private String openTrackInfo() throws Exception {
    // The context menu is also an AlertDialog, so the wait also needs the info layout's title_text
    // and a showing dialog before reading rows.
    assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
        && ShadowDialog.getLatestDialog().isShowing(), 10000));
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    StringBuilder shown = new StringBuilder();
    // Rows are read in a fixed order, and each visible one is followed by a '|'.
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text}) {
      TextView row = (TextView) info.findViewById(id);
      if (row.getVisibility() == View.VISIBLE) {
        shown.append(row.getText()).append('|');
      }
    }
    // Line separators inside a row become '/', so a multi-line stream status fits in one
    // comparable string.
    return shown.toString().replace(System.getProperty("line.separator"), "/");
  }

  @Test
  public void trackInfoShowsTheStreamStatus() throws Exception {
    open(new Intent());
    pick(3, "Track info");
    // Listener counts change from call to call and are matched as digits; the max listeners and
    // bitrate are fixed.
    assertTrue(trackInfo().matches("Stub Radio//Stub Radio Song\\|Stream is online"
        + "/Listeners: \\d+ of \\d+/Peak listeners: \\d+/Max listeners: 32/Bitrate: 32 kbps"
        + "\\|A live radio stream.\\|"));
  }

  @Test
  public void trackInfoShowsTheFilesTagsOrFallsBack() throws Exception {
    open(new Intent());
    pick(0, "Track info");
    // A bundled file shows every tag row; rows without a value are hidden and drop out of the
    // string.
    assertEquals("First Song|Bundled Artist|Bundled Album|2019|A short song bundled with the app.|",
        trackInfo());
    pick(2, "Track info");
    // The remote file shows only title, artist and description, because its album and year rows
    // are hidden.
    assertEquals("Remote Song|Media Host|A song on the media host.|", trackInfo());
    // A bundled file that is gone: the dialog falls back to the title and description.
    ((AudioListAdapter) list.getAdapter()).getItem(1).uri = "missing.mp3";
    pick(1, "Track info");
    assertEquals("Second Song|Another short song bundled with the app.|", trackInfo());
  }

  /** The user's answer on the system's "modify system settings" page. */
  private static void allowWriteSettings(int mode) {
    Context app = RuntimeEnvironment.getApplication();
    // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED counts as
    // refused and MODE_ALLOWED as granted.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
  }

  @Test
  public void setsASoundThroughThePermissionSteps() throws Exception {
    // Registers the test MediaHost provider under the MediaStore authority, so the screen's media
    // inserts have a provider to reach.
    Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaHost.class)
        .create(MediaStore.AUTHORITY);
    allowWriteSettings(AppOpsManager.MODE_ERRORED);
    open(new Intent());
    pick(0, "Set as ringtone");
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    // Accepting the explanation dialog sends the user to the system settings page for this
    // package.
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    // The grant must be in place before the result arrives, because the screen checks it again
    // when the settings page returns.
    allowWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The permission result is delivered by hand, with the request code the screen used, after the
    // grant so the screen sees it as granted.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(AppHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity,
        RingtoneManager.TYPE_RINGTONE) != null, 5000));
    // With both permissions already held, a second sound type is set without any prompts.
    pick(1, "Set as notification sound");
    assertTrue(AppHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity,
        RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
  }

  @Test
  public void eachRefusalShowsItsMessage() throws Exception {
    // Storage access is granted first, so each refusal below comes from its own check and not from
    // a permission prompt.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open(new Intent());
    pick(3, "Set as alarm sound");
    // Row 3 is a live stream, which cannot become an alarm sound.
    assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    ListView menu = contextMenu(0);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    choose(menu, "Set as ringtone");
    assertEquals("This device can't make calls, so it has no ringtone",
        ShadowToast.getTextOfLatestToast());
    // Storage is unmounted only now, so the earlier refusals are not caused by it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pick(0, "Set as alarm sound");
    assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadsPlaysAndDeletesThroughTheBoundCache() throws Exception {
    open(new Intent());
    pick(2, "Download and play");
    waitForPlaying();
    assertEquals("Remote Song", text(R.id.track_title));
    // The track plays from the cached file, not as a stream.
    assertTrue(AudioCacheService.getCachedFile(REMOTE) != null && !service().isStreaming());
    pick(2, "Delete download");
    assertTrue(AppHost.runUntil(() -> AudioCacheService.getCachedFile(REMOTE) == null, 5000));
    pick(2, "Download");
    // The cancel follows a download that was only started, so there is a transfer for it to stop.
    pick(2, "Cancel download");
    Intent cancel = null;
    // Drains the queue of started services and keeps the last one, which is the cancel; if none
    // was started, cancel stays null and the next line fails.
    for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
      cancel = next;
    }
    assertTrue(cancel.getAction().endsWith("FileDownloader.action.CANCEL"));
    assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
  }

  /**
   * Leaves the screen, and the host ends the app's services, as a device does once no screen is
   * bound to them; the work they started (saving a cache file) is let finish first.
   */
  private void leave(ActivityController<?> screen) throws Exception {
    // The screen goes first, so the host ends the services once nothing is bound to them, as a
    // device does.
    screen.pause().stop().destroy();
    AppHost.stop();
    // Rounds of host turns and idling on every looper let the background save of the cache file
    // finish before the host starts again.
    for (int i = 0; i < 3; i++) {
      AppHost.turn();
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
    AppHost.start();
  }

  @Test
  public void aDownloadIsStillKnownAfterAnotherScreenHasHadTheCache() throws Exception {
    open(new Intent());
    pick(2, "Download");
    assertTrue(AppHost.runUntil(() -> AppHost.service(AudioCacheService.class).isAvailable(REMOTE), 10000));
    leave(controller);
    ActivityController<Audio552023> other = Robolectric.buildActivity(Audio552023.class, new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setClass(activity, Audio552023.class)).setup();
    // Once the other screen takes over, the shared audio_cache.dat file is gone and that screen's
    // own Audio552023_cache.dat cache exists.
    assertTrue(AppHost.runUntil(() -> !activity.getFileStreamPath("audio_cache.dat").exists()
        && AudioCacheService.getCache("Audio552023_cache.dat") != null, 10000));
    leave(other);
    open(new Intent());
    // The reopened screen still knows the download made before the other screen ran.
    assertTrue(AppHost.runUntil(() -> AppHost.service(AudioCacheService.class).isAvailable(REMOTE), 5000));
  }

  /**
   * The screen's cache sync runs on each start: it marks the playing track, and keeps a download
   * only while its file is there.
   */
  @Test
  public void eachStartSyncsTheCacheWithTheFilesAndThePlayer() throws Exception {
    open(new Intent());
    pick(2, "Download and play");
    waitForPlaying();
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    // Stops and starts the same instance without recreating it, so onStart's cache sync runs
    // again.
    controller.pause().stop().restart().start().resume();
    assertTrue(AppHost.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.PLAYING, 5000));
    assertTrue(cache.getItem(REMOTE).pinned);
    // With the file deleted, the next start's sync has to drop the pin.
    assertTrue(AudioCacheService.getCachedFile(REMOTE).delete());
    controller.pause().stop().restart().start().resume();
    assertTrue(AppHost.runUntil(() -> !cache.getItem(REMOTE).pinned, 5000));
  }

  @Test
  public void theContextMenuPlaysPausesRewindsAndStops() throws Exception {
    open(new Intent());
    pick(0, "Play");
    waitForPlaying();
    // The clock moves 1.5 s so the later Rewind has a nonzero position to reset.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    pick(0, "Pause");
    AppHost.turn();
    assertTrue(service().isPaused());
    pick(0, "Rewind");
    // Rewind takes effect during choose's idle, with no host turn; pause and stop need one.
    assertEquals(0, service().getPosition());
    pick(0, "Stop");
    AppHost.turn();
    assertTrue(service().isStopped());
  }

  @Test
  public void aRestartReloadsTheSavedPlaylistThroughTheManager() throws Exception {
    open(new Intent());
    // Taken before the stop, so any save the stop causes has a savedTimeMillis at or after this.
    long stopped = System.currentTimeMillis();
    controller.pause().stop();
    Path saved = activity.getFileStreamPath("Audio552024_playlist.json").toPath();
    // The save this stop asked for, not the one after the expansion.
    assertTrue(AppHost.runUntil(() -> Audio552024_PlaylistManager.readStatus(activity) == LoadStatus.SAVED
        && new JSONObject(new String(Files.readAllBytes(saved), "UTF-8"))
            .getLong("savedTimeMillis") >= stopped, 5000));
    // Edits the saved file so a reload from it is visible: row 0 then reads Saved Song.
    Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8")
        .replace("First Song", "Saved Song").getBytes("UTF-8"));
    // The restart must read the edited file through the playlist manager instead of keeping the
    // old rows.
    controller.restart().start().resume();
    assertTrue(AppHost.runUntil(
        () -> "Saved Song".equals(((TextView) row(0)).getText().toString()), 10000));
  }

  private int firstRow() {
    // Uses the first fully visible row, so a partly visible row at the top does not count.
    return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
  }

  @Test
  @Config(qualifiers = "w360dp-h320dp")
  public void aRotationKeepsTheListPositionAndAnOpenTrackInfo() throws Exception {
    open(new Intent());
    pick(0, "Track info");
    String info = openTrackInfo();
    list.scrollToPosition(4);
    shadowOf(Looper.getMainLooper()).idle();
    int first = firstRow();
    assertTrue(first > 0);
    controller.recreate();
    // After recreate the controller holds a new activity, so both the activity and the list must
    // be fetched again.
    activity = controller.get();
    list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertTrue(AppHost.runUntil(() -> list.getChildCount() > 0, 10000));
    // The restored list starts at the same fully visible row as before the rotation.
    assertEquals(first, firstRow());
    // Android shows the managed dialog again after a rotation; Robolectric leaves that to us.
    activity.showDialog(2);
    assertEquals(info, openTrackInfo());
  }

  @Test
  public void trackInfoAskedForJustBeforeARotationShowsTheItemWhenThePlaylistIsNotBackYet()
      throws Exception {
    open(new Intent());
    // Only clicked, not idled, so the track-info request is still pending when the screen is
    // recreated.
    clickEntry(contextMenu(0), "Track info");
    controller.recreate();
    activity = controller.get();
    // Android restores and prepares the open progress dialog; Robolectric leaves that to us.
    activity.showDialog(3);
    // The playlist is not back yet, so the dialog shows only the item's title and description.
    assertEquals("First Song|A short song bundled with the app.|", openTrackInfo());
  }

  @Test
  public void goToCurrentTrackShowsItsMessage() throws Exception {
    open(new Intent());
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    // Asked for before anything has played, the menu entry only shows this toast.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLaunchWithAutoPlayTrackPlaysIt() throws Exception {
    // The extra holds a row position; 2 starts Remote Song as the screen opens.
    open(new Intent().putExtra("AutoPlayTrack", 2));
    waitForPlaying();
    assertEquals("Remote Song", service().getNowPlayingText());
    assertEquals("Remote Song", text(R.id.track_title));
  }
}
