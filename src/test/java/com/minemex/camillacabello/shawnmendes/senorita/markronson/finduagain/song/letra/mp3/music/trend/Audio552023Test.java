/*
 * Robolectric tests cover the Audio552023 screen's jobs: playback controls, menus, row context
 * menus, track info, setting sounds, downloads and kept state. setUp only starts AppHost, and each
 * test launches the screen itself, so it can first set app ops, permissions or media player
 * exceptions. Waits go through waitFor, which advances the main looper 20 ms on each poll, so
 * delayed work moves on while the test waits. Menu items are picked by calling
 * onOptionsItemSelected directly, and context entries by their visible titles. tearDown destroys
 * the screen only if one was launched and is still alive, then stops AppHost.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen's jobs, each started from the launcher with the stub media host running. */
@RunWith(RobolectricTestRunner.class)
public class Audio552023Test {
  private ActivityController<Audio552023> controller;
  private Audio552023 screen;

  @Before
  public void setUp() throws Exception {
    AppHost.start();
  }

  /** The screen goes, then the app's services, so that none of them hears the next test. */
  @After
  public void tearDown() {
    // controller is null if a test fails before launching, and a screen that is already destroyed
    // must not be driven through the lifecycle again.
    if (controller != null && !controller.get().isDestroyed()) {
      controller.pause().stop().destroy();
    }
    AppHost.stop();
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio552023.class);
  }

  /** Starts the screen and waits until its expanded playlist is listed. */
  private void launch(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(Audio552023.class, intent).setup();
    screen = controller.get();
    // Only the item count is awaited, unlike Audio551935Test; row() does not scroll either, so it
    // is null for a position that is not laid out.
    waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private AudioListAdapter adapter() {
    // The cast exposes AudioItem objects, whose title and uri fields tests read and, in one test,
    // change.
    return (AudioListAdapter) list().getAdapter();
  }

  private View row(int position) {
    return list().getLayoutManager().findViewByPosition(position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private AudioService service() {
    return AppHost.service(AudioService.class);
  }

  /** Runs the host, its clock going on with each turn, until the condition holds. */
  private void waitFor(AppHost.Condition condition) throws Exception {
    assertTrue(AppHost.runUntil(() -> {
      // Each poll first advances the clock 20 ms and then tests the condition, for up to 10000 ms
      // of polling.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      return condition.holds();
    }, 10000));
  }

  @Test
  public void opensWithThePlaylistTheManagerExpanded() throws Exception {
    launch(launcher());
    assertEquals("Playlist Three", screen.getActionBar().getTitle().toString());
    // The fourth and fifth entries both carry the title Stub Radio.
    String[] titles = {"First Song", "Second Song", "Remote Song", "Stub Radio", "Stub Radio"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], adapter().getItem(i).title);
    }
    assertEquals("First Song", ((TextView) row(0)).getText().toString());
    assertEquals("No track", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
  }

  @Test
  public void tappingARowPlaysThatTrack() throws Exception {
    launch(launcher());
    row(1).performClick();
    waitFor(() -> service().isPlaying());
    assertEquals("Second Song", service().getCurrentItem().title);
    assertEquals("Second Song", text(R.id.track_title));
    assertEquals("0:05", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // 2100 ms rather than 2000 leaves a margin for time that waitFor's polling already used, so
    // the display reads 0:02 and the bar at least 2000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(R.id.time_current));
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Picks the options menu's item, as the window does. */
  private void pickMenu(int id) {
    // The activity's handler is called directly, so nothing idles the looper; callers wait
    // afterwards where needed.
    screen.onOptionsItemSelected(menu().findItem(id));
  }

  private void click(int id) {
    // No clock advance happens here; the tests follow each click with waitFor.
    screen.findViewById(id).performClick();
  }

  @Test
  public void theControlsAndStopInTheMenuDriveThePlayer() throws Exception {
    launch(launcher());
    click(R.id.play);
    waitFor(() -> service().isPlaying());
    assertEquals("First Song", text(R.id.track_title));
    click(R.id.pause);
    waitFor(() -> service().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.next);
    waitFor(() -> service().isPlaying() && "Second Song".equals(text(R.id.track_title)));
    click(R.id.prev);
    waitFor(() -> service().isPlaying() && "First Song".equals(text(R.id.track_title)));
    pickMenu(R.id.stop);
    waitFor(() -> service().isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
    launch(launcher());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    pickMenu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

    // Only the screen is restarted here, and AppHost and its services keep running, unlike restart
    // in Audio551935Test.
    controller.pause().stop().destroy();
    launch(launcher());
    // Called so that the check marks reflect the screen's current modes before they are read.
    screen.onPrepareOptionsMenu(menu());
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    pickMenu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    launch(launcher());
    row(0).performClick();
    waitFor(() -> service().isPlaying());
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // The bar's maximum is the host's track length in milliseconds.
    assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    // idle() runs only tasks already due and does not move the clock, so a 50 ms tolerance is
    // enough.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3000, service().getPosition(), 50);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void thePlayersBroadcastsShowOnScreen() throws Exception {
    // Registered before launch and only for the remote source, so just row 2 fails to play.
    ShadowMediaPlayer.addException(
        DataSource.toDataSource("http://localhost:18765/remote_song.mp3"), new IOException("bad"));
    launch(launcher());
    row(0).performClick();
    waitFor(() -> service().isPlaying());
    click(R.id.pause);
    waitFor(() -> service().isPaused());
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
    // While paused the time blinks: its visibility flips after 500 ms and returns after another
    // 500.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNotEquals(before, time.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(before, time.getVisibility());

    pickMenu(R.id.stop);
    waitFor(() -> service().isStopped());
    assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, time.getVisibility());

    row(2).performClick();
    // Polled because the failure reaches the title through the service asynchronously.
    waitFor(() -> text(R.id.track_title).equals("Could not play Remote Song"));
  }

  @Test
  public void shareWhatIsPlayingAndShareATrack() throws Exception {
    launch(launcher());
    row(0).performClick();
    waitFor(() -> service().isPlaying());
    pickMenu(R.id.share);
    assertEquals("Listening to First Song", sent());
    pickContext(2, "Share");
    assertEquals("Listening to Remote Song http://localhost:18765/remote_song.mp3", sent());
  }

  /** The text of the ACTION_SEND the screen started last. */
  private String sent() {
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** Long-presses the row and picks the context menu's entry with that title. */
  private void pickContext(int position, String title) {
    assertTrue(row(position).performLongClick());
    pickOpenMenu(title);
  }

  private void pickOpenMenu(String title) {
    clickOpenMenu(title);
    ShadowLooper.idleMainLooper();
  }

  /** Clicks the open menu's entry with that title, leaving what it posts for later. */
  private void clickOpenMenu(String title) {
    // Idles first so that the dialog opened by the long press is showing before its list is read.
    ShadowLooper.idleMainLooper();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      if (entries.getAdapter().getItem(i).toString().equals(title)) {
        shadowOf(entries).performItemClick(i);
        return;
      }
    }
    // Thrown directly so that the failing title appears in the test report.
    throw new AssertionError("No entry " + title);
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
    launch(launcher());
    AudioItem before = adapter().getItem(0);
    pickMenu(R.id.refresh);
    assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    waitFor(() -> menu().findItem(R.id.refresh).getActionView() == null);
    assertEquals(5, adapter().getItemCount());
    // A different item object at position 0 shows that the list was rebuilt rather than kept.
    assertNotSame(before, adapter().getItem(0));
  }

  @Test
  public void trackInfoAskedForJustBeforeARotationShowsTheItemWhenThePlaylistIsNotBackYet()
      throws Exception {
    launch(launcher());
    assertTrue(row(0).performLongClick());
    // clickOpenMenu leaves the posted work pending, so recreate happens before the track info
    // comes back.
    clickOpenMenu("Track info");
    controller.recreate();
    screen = controller.get();
    // Android restores and prepares the open progress dialog; Robolectric leaves that to us.
    screen.showDialog(3);
    // The dialog must belong to the new screen, not the destroyed one.
    waitFor(() -> infoDialog() != null && infoDialog().getOwnerActivity() == screen);
    assertEquals("First Song", text(infoDialog(), R.id.title_text));
  }

  @Test
  public void goToCurrentTrackShowsItsMessage() throws Exception {
    launch(launcher());
    pickMenu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLaunchIntentWithAutoPlayTrackPlaysThatTrack() throws Exception {
    launch(launcher().putExtra("AutoPlayTrack", 1));
    waitFor(() -> service().isPlaying());
    assertEquals("Second Song", service().getCurrentItem().title);
  }

  /** Asks for a row's track info and returns the info dialog once it shows. */
  private AlertDialog trackInfo(int position) throws Exception {
    pickContext(position, "Track info");
    waitFor(() -> infoDialog() != null);
    return infoDialog();
  }

  private static AlertDialog infoDialog() {
    // Returns the first shown dialog that is still showing and has title_text, or null if there is
    // none.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  private static String text(AlertDialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // "(hidden)" tells a hidden field apart from a visible but empty one.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
  }

  /**
   * Closes the info dialog. Robolectric's showDialog prepares a dialog only when it creates it,
   * where Android prepares it on every show, so the closed dialog is dropped to be made anew.
   */
  private void close(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The null check confirms that the button really closed the dialog before it is removed.
    assertEquals(null, infoDialog());
    screen.removeDialog(2);
  }

  @Test
  public void trackInfoForTheStreamAnAssetTheRemoteFileAndTheFallback() throws Exception {
    launch(launcher());
    AlertDialog info = trackInfo(3);
    assertTrue(text(info, R.id.title_text).startsWith("Stub Radio"));
    String status = text(info, R.id.shoutcast_text);
    assertTrue(status, status.startsWith("Stream is online\nListeners: "));
    assertTrue(status, status.contains("\nMax listeners: 32\nBitrate: "));
    assertEquals("A live radio stream.", text(info, R.id.description_text));
    close(info);

    info = trackInfo(0);
    assertEquals("First Song", text(info, R.id.title_text));
    assertEquals("Bundled Artist", text(info, R.id.artist_text));
    assertEquals("Bundled Album", text(info, R.id.album_text));
    assertEquals("2019", text(info, R.id.year_text));
    assertEquals("(hidden)", text(info, R.id.shoutcast_text));
    close(info);

    info = trackInfo(2);
    assertEquals("Media Host", text(info, R.id.artist_text));
    close(info);

    // An asset that can't be opened gives its title and description alone.
    adapter().getItem(1).uri = "missing.mp3";
    info = trackInfo(1);
    assertEquals("Second Song", text(info, R.id.title_text));
    assertEquals("(hidden)", text(info, R.id.artist_text));
    assertEquals("Another short song bundled with the app.", text(info, R.id.description_text));
  }

  /** The user's answer in the settings screen for changing system settings. */
  private static void canWriteSettings(int mode) {
    Context app = RuntimeEnvironment.getApplication();
    // Sets the op for this process's uid and the app's package, the pair the screen checks.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  @Test
  public void setAsSoundThroughWriteSettingsAndTheStoragePermission() throws Exception {
    Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaHost.class)
        .create(MediaStore.AUTHORITY);
    canWriteSettings(AppOpsManager.MODE_ERRORED);
    launch(launcher());
    pickContext(0, "Set as notification sound");
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The settings intent must target this app's own package.
    assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
    canWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // After settings are allowed, the storage permission is requested next and comes first in the
    // request.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(
        screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    // Besides the default URI being set, the asset is copied into the public notifications
    // directory as first_song.mp3.
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_NOTIFICATIONS), "first_song.mp3").isFile());
  }

  @Test
  public void eachRefusalToSetASoundShowsItsMessage() throws Exception {
    // Both permissions are granted up front, so every toast below comes from the other checks.
    canWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(launcher());
    pickContext(3, "Set as alarm sound");
    assertEquals("A live stream can't be set as the alarm sound",
        ShadowToast.getTextOfLatestToast());

    assertTrue(row(0).performLongClick());
    // Changed after the menu opened, so it applies when the ringtone entry is handled.
    shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    pickOpenMenu("Set as ringtone");
    assertEquals("This device can't make calls, so it has no ringtone",
        ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pickContext(0, "Set as notification sound");
    assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
    // Exactly three toasts, one per refusal, which shows that no other message was shown along the
    // way.
    assertEquals(3, ShadowToast.shownToastCount());
  }

  private int firstRow() {
    return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
  }

  @Test
  public void thePlaylistTheListPositionAndOpenTrackInfoAreKept() throws Exception {
    launch(launcher());
    list().scrollToPosition(4);
    ShadowLooper.idleMainLooper();
    int first = firstRow();
    // A position above 0 shows that the scroll moved, so matching it after relaunch is meaningful.
    assertTrue(first > 0);
    controller.pause().stop().destroy();
    launch(launcher());
    assertEquals(LoadStatus.FRESH, Audio552023_PlaylistManager.getStatus(screen));
    assertEquals(first, firstRow());

    list().scrollToPosition(0);
    ShadowLooper.idleMainLooper();
    trackInfo(0);
    controller.recreate();
    screen = controller.get();
    // The flag survives recreate, but the dialog itself is shown again below by hand.
    assertTrue(screen.showingTrackInfo);
    // Android shows the kept dialog again by creating and preparing it anew, as showDialog does;
    // Robolectric keeps no managed dialogs to bring back.
    screen.showDialog(2);
    assertEquals("Bundled Artist", text(infoDialog(), R.id.artist_text));
  }

  @Test
  public void downloadAndPlayDeleteDownloadAndCancelThroughTheBoundCache() throws Exception {
    launch(launcher());
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    String uri = "http://localhost:18765/remote_song.mp3";
    pickContext(2, "Download and play");
    waitFor(() -> service().isPlaying());
    assertEquals("Remote Song", service().getCurrentItem().title);
    // The file exists and the player is not streaming, so playback used the downloaded copy.
    assertTrue(cache.isAvailable(uri));
    File file = new File(cache.getFilePath(uri));
    assertTrue(file.isFile());
    assertFalse(service().isStreaming());

    pickContext(2, "Delete download");
    // Deleting removes both the file and the cache's record of it.
    waitFor(() -> !file.exists() && !cache.isAvailable(uri));
    pickContext(2, "Download");
    waitFor(() -> file.isFile() && cache.isAvailable(uri));

    pickContext(2, "Delete download");
    waitFor(() -> !file.exists());
    pickContext(2, "Download");
    // Download and Cancel follow each other directly, and the cancel intent is the last started
    // service.
    pickContext(2, "Cancel download");
    List<Intent> started = shadowOf(screen.getApplication()).getAllStartedServices();
    Intent cancel = started.get(started.size() - 1);
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    assertEquals(uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
  }

  @Test
  public void theContextMenuPlaysPausesStopsAndRewinds() throws Exception {
    launch(launcher());
    pickContext(1, "Play");
    waitFor(() -> service().isPlaying());
    assertEquals("Second Song", service().getCurrentItem().title);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    pickContext(1, "Rewind");
    // pickContext only idles and does not move the clock, so after rewinding the position stays
    // under 100.
    assertTrue(service().getPosition() < 100);
    pickContext(1, "Pause");
    waitFor(() -> service().isPaused());
    pickContext(1, "Stop");
    waitFor(() -> service().isStopped());
  }

  /** Restarts the screen and waits until its cache sync, queued behind earlier tasks, is done. */
  private void restartAndSync() throws Exception {
    controller.pause().stop().destroy();
    launch(launcher());
    CountDownLatch synced = new CountDownLatch(1);
    // AsyncTask's serial executor runs tasks in order, so this latch counts down only after the
    // tasks the launch queued have finished.
    AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
    assertTrue(synced.await(10, TimeUnit.SECONDS));
    // Idling afterwards runs the results those tasks posted to the main thread.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theCacheSyncKeepsADownloadWhoseFileIsThereAndDropsOneWhoseFileWent()
      throws Exception {
    launch(launcher());
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    String uri = "http://localhost:18765/remote_song.mp3";
    pickContext(2, "Download");
    waitFor(() -> cache.isAvailable(uri));
    File file = new File(cache.getFilePath(uri));
    restartAndSync();
    // The download survives a restart while its file exists.
    assertTrue(cache.isAvailable(uri));
    assertTrue(file.delete());
    restartAndSync();
    // Once the file is deleted, the next sync drops the record.
    assertFalse(cache.isAvailable(uri));
  }
}
