/*
 * Tests AudioListAdapter through Host, an activity that builds a playlist from the Audio551922
 * resource arrays, makes index 1 current and shows it in a RecyclerView. Host records the
 * positions of taps and the context items picked. The tests read rows by adapter position and
 * check that the current row is bold. They also click and long-press rows and read the context
 * menu, which Robolectric shows as an AlertDialog list.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

  /** A plain screen that lists Audio551922's tracks the way the playlist screens do. */
  public static class Host extends Activity
      implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Positions passed to onItemClick, in the order they came.
     */
    final List<Integer> taps = new ArrayList<>();
    final List<MenuItem> picked = new ArrayList<>();
    RecyclerView recyclerView;
    Playlist playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      playlist = new Playlist.PlaylistExpander(this).withTracks(this,
          R.array.Audio551922_track_files, R.array.Audio551922_track_titles,
          R.array.Audio551922_track_descriptions, R.array.Audio551922_track_types).build();
      // Index 1 is current, so row 1 is bold from the start.
      playlist.setCurrentIndex(1);
      recyclerView = new RecyclerView(this);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      // The activity is passed as the context and as both listeners.
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio551922));
      setContentView(recyclerView);
    }

    @Override
    public void onItemClick(int position) {
      taps.add(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      menu.setHeaderTitle(playlist.getItem(position).title);
      // Adds Share with the row position as its item id; it is the first entry in every menu the
      // tests read.
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      picked.add(item);
      // Returning true marks the choice as handled.
      return true;
    }
  }

  private Host host;

  @Before
  public void setUp() {
    // The activity is made visible and the looper idled so that the RecyclerView lays out its rows
    // before any test reads them.
    host = Robolectric.buildActivity(Host.class).setup().visible().get();
    ShadowLooper.idleMainLooper();
  }

  private TextView row(int position) {
    // Each row view is itself a TextView, so the cast gives the title directly.
    return (TextView) host.recyclerView.getLayoutManager().findViewByPosition(position);
  }

  @Test
  public void rowsShowTitlesAndMarkTheCurrentTrack() {
    // All five tracks are laid out as rows.
    assertEquals(5, host.recyclerView.getChildCount());
    assertEquals("First Song", row(0).getText().toString());
    assertEquals("Remote Song", row(2).getText().toString());
    assertTrue(isBold(row(1)));
    assertFalse(isBold(row(0)));
    host.playlist.setCurrentIndex(0);
    // The adapter is told its data changed so that the rows rebind and the bold moves.
    host.recyclerView.getAdapter().notifyDataSetChanged();
    ShadowLooper.idleMainLooper();
    assertTrue(isBold(row(0)));
    assertFalse(isBold(row(1)));
  }

  private static boolean isBold(TextView row) {
    // A row with no typeface counts as not bold.
    return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
  }

  @Test
  public void aTapGivesThePosition() {
    row(3).performClick();
    assertEquals(3, (int) host.taps.get(0));
  }

  /** Long-presses the row and returns the context menu's list. */
  private ListView longPress(int position) {
    // The long press must be handled; the menu it opens is the latest dialog.
    assertTrue(row(position).performLongClick());
    ShadowLooper.idleMainLooper();
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  private static String titles(ListView menu) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      titles.add(menu.getAdapter().getItem(i).toString());
    }
    return titles.toString();
  }

  @Test
  public void aLongPressOffersTheEntriesThatApplyToTheTrack() {
    // Row 2 is the remote track and gets the download entries. Picking list index 2 ("Download")
    // comes back with group 12 and item id 2. Row 3 offers only Share and Play, while row 1, the
    // current track, adds Pause, Stop and Rewind.
    ListView remoteFile = longPress(2);
    assertEquals("[Share, Download and play, Download, Cancel download, Delete download, Play]",
        titles(remoteFile));
    shadowOf(remoteFile).performItemClick(2);
    ShadowLooper.idleMainLooper();
    assertEquals(12, host.picked.get(0).getGroupId());
    assertEquals(2, host.picked.get(0).getItemId());

    assertEquals("[Share, Play]", titles(longPress(3)));
    assertEquals("[Share, Play, Pause, Stop, Rewind]", titles(longPress(1)));
  }
}
