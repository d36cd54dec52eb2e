package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track of the playlist, at the track's index. A row shows
 * the track's title, in bold for the current track. A tap goes to the screen's
 * OnItemClickListener; a long press opens the row's context menu in the screen's window, so its
 * entries reach the screen's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  public interface OnItemClickListener {
    /** position is the tapped track's index, or negative when the row has none. */
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    /** Adds the screen's own entries (groups 1 to 6) for the track at position. */
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;
  private final int rowLayoutId;
  private Playlist playlist;

  /** playlist may be null until it is loaded; rowLayoutId is a layout whose root is a TextView. */
  public AudioListAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  /** The track at position, or null when there is none. */
  public AudioItem getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    TextView row = (TextView) holder.itemView;
    row.setText(item.title == null || item.title.isEmpty()
        ? context.getString(R.string.track_has_no_title) : item.title);
    row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    RowHolder(View row) {
      super(row);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View row) {
      clickListener.onItemClick(getAdapterPosition());
    }

    /**
     * After the screen's entries come those its onContextItemSelected handles by group, with the
     * position as item id: the download entries for a cacheable track that is not live, play for
     * every track, and pause, stop and rewind for the current one.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
      int position = getAdapterPosition();
      AudioItem item = getItem(position);
      if (item == null) {
        return;
      }
      contextMenuListener.onCreateTrackContextMenu(menu, position);
      if (item.isCacheable() && !item.source.isLiveStream()) {
        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
      }
      menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
      if (playlist.isCurrentIndex(position)) {
        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
      }
    }
  }
}
