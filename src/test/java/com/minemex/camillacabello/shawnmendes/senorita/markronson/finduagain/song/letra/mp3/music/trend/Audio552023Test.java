package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

/** The screen's jobs, each started from the launcher with the stub media host running. */
@RunWith(RobolectricTestRunner.class)
public class Audio552023Test {
  private ActivityController<Audio552023> controller;
  private Audio552023 screen;

  @Before
  public void setUp() throws Exception {
    AppHost.start();
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio552023.class);
  }

  /** Starts the screen and waits until its expanded playlist is listed. */
  private void launch(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(Audio552023.class, intent).setup();
    screen = controller.get();
    waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private AudioListAdapter adapter() {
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
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      return condition.holds();
    }, 10000));
  }

  @Test
  public void opensWithThePlaylistTheManagerExpanded() throws Exception {
    launch(launcher());
    assertEquals("Playlist Three", screen.getActionBar().getTitle().toString());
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
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(R.id.time_current));
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Picks the options menu's item, as the window does. */
  private void pickMenu(int id) {
    screen.onOptionsItemSelected(menu().findItem(id));
  }

  private void click(int id) {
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

    controller.pause().stop().destroy();
    launch(launcher());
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
    assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3000, service().getPosition(), 50);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void thePlayersBroadcastsShowOnScreen() throws Exception {
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/remote_song.mp3"),
        new IOException("unreadable"));
    launch(launcher());
    row(0).performClick();
    waitFor(() -> service().isPlaying());
    click(R.id.pause);
    waitFor(() -> service().isPaused());
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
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
    ShadowLooper.idleMainLooper();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      if (entries.getAdapter().getItem(i).toString().equals(title)) {
        shadowOf(entries).performItemClick(i);
        ShadowLooper.idleMainLooper();
        return;
      }
    }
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
    assertNotSame(before, adapter().getItem(0));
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
}
