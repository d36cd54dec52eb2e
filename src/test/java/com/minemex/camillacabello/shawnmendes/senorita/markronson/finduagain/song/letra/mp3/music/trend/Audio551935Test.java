/*
 * Robolectric tests drive the Audio551935 screen end to end through its list rows, buttons,
 * toolbar menu, row context menus and dialogs, then check AudioService, AudioCacheService, toasts
 * and started intents. Each test starts AppHost, builds the screen from a launcher intent and
 * waits until the list shows five rows. The action helpers click, pick, contextPick and play
 * deliver started services and then advance the main looper 100 ms, so the player and the screen
 * have reacted before anything is asserted. restart and rotate rebuild the screen partway through
 * a test, and tearDown destroys the screen before it stops AppHost.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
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

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The Audio551935 screen as the launcher starts it, with the stub media host running (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio551935Test {
  /**
   * The remote track's URI. Tests compare share text and cache lookups against it, and register a
   * media player exception under it to make that track fail.
   */
  private static final String REMOTE = "http://localhost:18765/remote_song.mp3";

  private ActivityController<Audio551935> controller;
  private Audio551935 screen;

  @Before
  public void setUp() throws Exception {
    // The host is started before the screen is built, and tearDown undoes the two in reverse
    // order.
    AppHost.start();
    open(launch());
  }

  /** The screen goes, then the app's services, so that none of them hears the next test. */
  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    AppHost.stop();
  }

  private static Intent launch() {
    // The explicit class together with MAIN/LAUNCHER gives the screen the same intent the launcher
    // sends; tests add extras such as AutoPlayTrack to it.
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio551935.class);
  }

  /** Launches the screen and waits for its playlist. */
  private void open(Intent intent) throws Exception {
    // setup() takes the activity through create, start, resume and visible, but the playlist can
    // still be loading, so the list is polled afterwards.
    controller = Robolectric.buildActivity(Audio551935.class, intent).setup();
    screen = controller.get();
    // The result of until is asserted, so a playlist that never appears fails in setUp rather than
    // in later, less clear asserts.
    assertTrue(until(this::listShown));
  }

  private boolean listShown() {
    // All three checks are needed: an adapter is attached, it holds exactly the five expanded
    // items, and at least one row is laid out so that row() can find views.
    return list().getAdapter() != null && list().getAdapter().getItemCount() == 5
        && list().getChildCount() > 0;
  }

  /** Leaves the screen and starts the app again with the intent, with fresh services. */
  private void restart(Intent intent) throws Exception {
    controller.pause().stop().destroy();
    // Waits for the SAVED status, the same status after which the first test finds the playlist
    // file, so the next screen can read what this one saved. The result is not asserted, so a
    // timeout just lets the restart go on.
    until(() -> Audio551935_PlaylistManager.readStatus(screen) == LoadStatus.SAVED);
    AppHost.stop();
    // Stopping and starting the host gives fresh service instances, so any state the new screen
    // shows must come from what the app persisted.
    AppHost.start();
    open(intent);
  }

  private boolean until(AppHost.Condition condition) throws Exception {
    return AppHost.runUntil(condition, 10000);
  }

  /** Lets ms of the main looper's clock pass, with started services delivered first. */
  private void advance(long ms) throws Exception {
    // Started services are delivered before the clock moves, so a command sent by a click is
    // handled within the same advance.
    AppHost.deliverStartedServices();
    // idleFor runs every main-looper task that falls due within ms, including delayed ones such as
    // progress ticks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private TextView row(int position) {
    // findViewByPosition returns null for a row that is not laid out, so the row is scrolled into
    // view and the looper idled first; the cast assumes that each row is a TextView.
    list().scrollToPosition(position);
    ShadowLooper.idleMainLooper();
    return (TextView) list().getLayoutManager().findViewByPosition(position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    advance(100);
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Picks an options menu item (also one in a submenu). */
  private void pick(int id) throws Exception {
    menu().performIdentifierAction(id, 0);
    advance(100);
  }

  private ListView longPress(int position) {
    // performLongClick returns true only when a listener consumes the press. The latest dialog is
    // then taken to be the AlertDialog that holds the context menu list.
    assertTrue(row(position).performLongClick());
    ShadowLooper.idleMainLooper();
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  private void choose(ListView contextMenu, int title) throws Exception {
    for (int i = 0; i < contextMenu.getAdapter().getCount(); i++) {
      // Entries are matched by their displayed text against the string resource, and the first
      // match is clicked; if nothing matches, the test fails and names the title.
      if (contextMenu.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
        shadowOf(contextMenu).performItemClick(i);
        return;
      }
    }
    fail(screen.getString(title) + " is not offered");
  }

  /** Picks a row's context menu entry. */
  private void contextPick(int position, int title) throws Exception {
    // choose is used on its own, without advance, where a test must act before the work the choice
    // posts gets to run.
    choose(longPress(position), title);
    advance(100);
  }

  private AudioService player() {
    return AppHost.service(AudioService.class);
  }

  private void play(int position) throws Exception {
    row(position).performClick();
    advance(100);
    // Every test that plays through this helper also checks that a tap starts playback within 100
    // ms.
    assertTrue(player().isPlaying());
  }

  private String lastToast() {
    return ShadowToast.getTextOfLatestToast();
  }

  private String sharedText() {
    // getNextStartedActivity takes the intent out of the queue, so successive calls check
    // successive shares in order.
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void opensWithThePlaylistItsManagerExpandedFromTheArrays() throws Exception {
    assertEquals("Playlist Two", screen.getTitle().toString());
    assertEquals("First Song", row(0).getText().toString());
    assertEquals("Remote Song", row(2).getText().toString());
    // The .pls entry has been replaced by the stream it lists.
    assertEquals("Stub Radio", row(4).getText().toString());
    // The save finishes after the list appears, so it is polled for; once the status is SAVED the
    // playlist file must exist in the app's files directory.
    assertTrue(until(() -> Audio551935_PlaylistManager.readStatus(screen) == LoadStatus.SAVED));
    assertTrue(screen.getFileStreamPath("Audio551935_playlist.json").isFile());
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    assertTrue(shown(R.id.seekbar) && shown(R.id.prev) && shown(R.id.next));
    // The ad container went to AdManager, which has no ad network and hides it.
    assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
    play(1);
    assertEquals("Second Song", player().getNowPlayingText());
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals("Second Song", text(R.id.track_title));
    // The player reports the track's total length, shown here as m:ss.
    assertEquals("0:05", text(R.id.time_total));
    assertEquals("0:00", text(R.id.time_current));
    // From position 0, advancing 2000 ms gives 0:02, and the seek bar, which counts milliseconds,
    // reads 2000 within 100.
    advance(2000);
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
  }

  @Test
  public void playPauseNextPreviousAndStop() throws Exception {
    play(0);
    click(R.id.pause);
    assertTrue(player().isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(player().isPlaying());
    click(R.id.next);
    assertEquals("Second Song", player().getNowPlayingText());
    assertEquals("Second Song", text(R.id.track_title));
    // next goes from First Song to Second Song, and prev goes back again.
    click(R.id.prev);
    assertEquals("First Song", text(R.id.track_title));
    pick(R.id.stop);
    assertTrue(player().isStopped());
    assertTrue(shown(R.id.play));
  }

  @Test
  public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
    play(0);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", lastToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    // The repeat button cycles through modes, each shown by a toast: the first press gives
    // ONE_TRACK and the second gives the all-songs mode.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", lastToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", lastToast());
    // Menu picks then override the button choices; the final state is shuffle on with a single
    // track repeating.
    pick(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    pick(R.id.shuffle_mode_off);
    pick(R.id.shuffle_mode_on);
    pick(R.id.repeat_mode_single);

    restart(launch());
    // After restart with fresh services, the menu's check marks show the persisted modes.
    assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    play(0);
    // The modes are read after play(0), once the fresh service is in use.
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    play(0);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it; after 10 ms of
    // clock the position is 3000 within 20.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    advance(10);
    assertEquals(3000, player().getPosition(), 20);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void thePlayersBroadcastsShowOnScreen() throws Exception {
    play(0);
    click(R.id.pause);
    boolean visible = shown(R.id.time_current);
    // While paused, time_current changes visibility every 500 ms: it differs after 500 ms and is
    // back to its first state after 1000 ms.
    advance(500);
    assertNotEquals(visible, shown(R.id.time_current));
    advance(500);
    assertEquals(visible, shown(R.id.time_current));

    pick(R.id.stop);
    // Stopping ends the blinking, shows the time again, zeroes the clock and the bar, and clears
    // the title.
    assertTrue(shown(R.id.time_current));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    assertEquals("", text(R.id.track_title));

    // The exception is registered only after the earlier plays and only for the remote source, so
    // just row 2 fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
    row(2).performClick();
    advance(100);
    assertEquals("Could not play Remote Song", text(R.id.track_title));
  }

  @Test
  public void sharesWhatIsPlayingAndAnyTrack() throws Exception {
    play(0);
    pick(R.id.share);
    assertEquals("Listening to First Song", sharedText());
    contextPick(2, R.string.audio_context_menu_share);
    // Sharing a remote track from its context menu adds the URI after the title, whereas sharing
    // the playing asset gives only the title.
    assertEquals("Listening to Remote Song " + REMOTE, sharedText());
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithTheSpinnerWhileItRuns() throws Exception {
    // Called without advance so that the spinner can be seen while the expand job is still
    // running; peekNextStartedService leaves the intent in the queue.
    menu().performIdentifierAction(R.id.refresh, 0);
    assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction()
        .endsWith(".Audio551935.PlaylistManager.action.EXPAND"));
    // The spinner is removed when the expansion ends, and the list again holds five items.
    assertTrue(until(() -> menu().findItem(R.id.refresh).getActionView() == null));
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Stub Radio", row(4).getText().toString());
  }

  /** The track-info dialog's text, once it shows. */
  private String trackInfo(int position) throws Exception {
    contextPick(position, R.string.audio_context_menu_track_info);
    return shownTrackInfo(true);
  }

  /** The text of the track-info dialog once it shows; closed by its button when asked. */
  private String shownTrackInfo(boolean close) throws Exception {
    // The context menu is also an AlertDialog, so the wait additionally requires a showing dialog
    // that contains title_text.
    assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    Dialog dialog = ShadowDialog.getLatestDialog();
    StringBuilder sb = new StringBuilder();
    // Visible fields are joined in this fixed order with " | " and hidden ones are skipped; for an
    // asset, for example, the stream status is hidden.
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text}) {
      TextView view = (TextView) dialog.findViewById(id);
      if (view.getVisibility() == View.VISIBLE) {
        sb.append(sb.length() > 0 ? " | " : "").append(view.getText());
      }
    }
    if (close) {
      ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it
      // on every show), so the closed dialog is dropped for the next one.
      screen.removeDialog(2);
    }
    return sb.toString();
  }

  @Test
  public void trackInfoForTheStreamAnAssetAndTheRemoteFile() throws Exception {
    String stream = trackInfo(3);
    assertTrue(stream, stream.contains("Stream is online"));
    assertTrue(stream, stream.contains("Bitrate: "));
    assertEquals("First Song | Bundled Artist | Bundled Album | 2019 | A short song bundled with the app.",
        trackInfo(0));
    // Only the first 24 characters are compared: "Remote Song" (11) plus " | " (3) plus "Media
    // Host" (10).
    assertEquals("Remote Song | Media Host", trackInfo(2).substring(0, 24));
  }

  @Test
  public void goToCurrentTrackShowsItsMessage() throws Exception {
    pick(R.id.goto_current_track);
    assertEquals("No current track", lastToast());
  }

  @Test
  public void aLaunchIntentWithAutoPlayTrackPlaysThatTrack() throws Exception {
    restart(launch().putExtra("AutoPlayTrack", 2));
    // Each poll advances the clock 50 ms and yields false, so time keeps passing until the player
    // starts.
    assertTrue(until(() -> player().isPlaying() || advanceBy(50)));
    assertEquals("Remote Song", player().getNowPlayingText());
  }

  private boolean advanceBy(long ms) throws Exception {
    // Always returns false, so it can stand after || in a polled condition.
    advance(ms);
    return false;
  }

  /** Recreates the screen as a rotation does, showing again the dialog Android would restore. */
  private void rotate(int dialog) throws Exception {
    controller.recreate();
    // recreate keeps the controller but makes a new activity; without refreshing screen, the
    // helpers would act on the destroyed one.
    screen = controller.get();
    // Robolectric keeps managed dialogs out of the saved state; Android restores and prepares
    // them, so the host shows the dialog again here.
    screen.showDialog(dialog);
    assertTrue(until(this::listShown));
  }

  @Test
  public void trackInfoFallsBackToTitleAndDescriptionWhenTheTrackCannotBeRead() throws Exception {
    // Rotated while the tags of an asset are being read, before the playlist is back.
    choose(longPress(0), R.string.audio_context_menu_track_info);
    rotate(3);
    assertEquals("First Song | A short song bundled with the app.", shownTrackInfo(false));
  }

  @Test
  public void stateIsKeptAcrossRotationAndRestart() throws Exception {
    assertEquals("Remote Song | Media Host", trackInfo(2).substring(0, 24));
    // The first trackInfo closed its dialog; this one stays open so that it can be shown again
    // after rotating.
    contextPick(2, R.string.audio_context_menu_track_info);
    assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    rotate(2);
    assertEquals("Remote Song | Media Host", shownTrackInfo(true).substring(0, 24));

    play(1);
    list().scrollToPosition(4);
    ShadowLooper.idleMainLooper();
    int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    // A first fully visible position above 0 shows that the scroll really moved, which makes the
    // check after the restart meaningful.
    assertTrue(first > 0);
    pick(R.id.stop);
    restart(launch());
    assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    // The saved playlist came back from the manager with the track that was played.
    assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
  }

  private Uri sound(int type) {
    return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
  }

  @Test
  public void setsEachKindOfSoundThroughThePermissionStepsAndShowsEachRefusal() throws Exception {
    // The provider is registered under the MediaStore authority, so this test's MediaStore calls
    // reach it.
    Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaHost.class).create(MediaStore.AUTHORITY);
    AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    // With the write-settings op ERRORED, the screen first asks for confirmation and then sends
    // the user to the system settings screen.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        screen.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextPick(0, R.string.audio_context_menu_notification_sound);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request),
        shadowOf(confirm).getMessage().toString());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The user allows writing settings, then storage.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // The result is delivered by hand after the op is allowed, and the screen then asks for
    // storage with request code 2.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant result is delivered by hand because the shadow records the request without
    // answering it.
    screen.onRequestPermissionsResult(2, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(until(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null));
    // The later kinds of sound do not go through the dialogs again, since both permissions are now
    // held.
    contextPick(1, R.string.audio_context_menu_ringtone);
    assertTrue(until(() -> sound(RingtoneManager.TYPE_RINGTONE) != null));
    contextPick(0, R.string.audio_context_menu_alarm_sound);
    assertTrue(until(() -> sound(RingtoneManager.TYPE_ALARM) != null));

    contextPick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream can't be set as the alarm sound", lastToast());
    // The menu is opened first and the phone type changed afterwards, so the change applies when
    // the ringtone entry is handled.
    ListView contextMenu = longPress(0);
    shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    choose(contextMenu, R.string.audio_context_menu_ringtone);
    assertEquals("This device can't make calls, so it has no ringtone", lastToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    contextPick(0, R.string.audio_context_menu_notification_sound);
    assertEquals("No storage to save the notification sound", lastToast());
  }

  private AudioCacheService cache() {
    return AppHost.service(AudioCacheService.class);
  }

  @Test
  public void downloadsThroughTheBoundCacheServiceAndPlaysFromTheContextMenu() throws Exception {
    contextPick(2, R.string.audio_context_menu_download);
    assertTrue(until(() -> AudioCacheService.getCachedFile(REMOTE) != null));
    contextPick(2, R.string.audio_context_menu_delete_download);
    assertTrue(until(() -> AudioCacheService.getCachedFile(REMOTE) == null));
    contextPick(2, R.string.audio_context_menu_download_and_play);
    assertTrue(until(() -> player().isPlaying() || advanceBy(50)));
    assertEquals("Remote Song", player().getNowPlayingText());
    assertFalse(player().isStreaming());
    // Back on the screen, its cache sync marks the track playing and finds its file by its URI.
    controller.pause().stop().destroy();
    open(launch());
    // Reopening only the screen keeps the same services, so the new screen's cache sync finds the
    // item.
    assertTrue(until(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.PLAYING));
    assertTrue(cache().getItem(REMOTE).pinned);

    contextPick(1, R.string.audio_context_menu_play);
    assertEquals("Second Song", player().getNowPlayingText());
    advance(2000);
    // contextPick then advances 100 ms, which gives the expected position of 100.
    contextPick(1, R.string.audio_context_menu_rewind);
    // Back at the start, then 100 ms played.
    assertEquals(100, player().getPosition(), 20);
    contextPick(1, R.string.audio_context_menu_pause);
    assertTrue(player().isPaused());
    contextPick(1, R.string.audio_context_menu_stop);
    assertTrue(player().isStopped());
    // A track that is downloaded already plays at once.
    contextPick(2, R.string.audio_context_menu_download_and_play);
    assertTrue(until(() -> player().isPlaying() || advanceBy(50)));
    assertEquals("Remote Song", player().getNowPlayingText());

    contextPick(2, R.string.audio_context_menu_delete_download);
    assertTrue(until(() -> AudioCacheService.getCachedFile(REMOTE) == null));
    // Both picks skip advance, so the cancel is sent right after the download request.
    choose(longPress(2), R.string.audio_context_menu_download);
    choose(longPress(2), R.string.audio_context_menu_cancel_download);
    // The cache service asks the downloader to stop that download (whether it still can is a
    // race with the download itself).
    List<Intent> requests = shadowOf(screen.getApplication()).getAllStartedServices();
    // The last started service intent is the most recent one, the cancel that the cache service
    // sent.
    Intent cancel = requests.get(requests.size() - 1);
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
  }
}
