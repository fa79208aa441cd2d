/*
 * Draws rows straight from the shared Playlist, so after the playlist's cursor or playbackState
 * changes, a notify call is what brings the highlight up to date. The click and long-press
 * listeners are set once per holder and read the holder's adapter position when the event happens,
 * so recycled rows report the right track. The context menu puts the screen's items first and then
 * addPlayerItems; in those items, the group id names the action and the item id carries the row.
 */
package com.mivorio.dev710560.app760568;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title and description, and for the current track a highlight and the
 * player state. A tap goes to onTrackClick; a long press builds the row's context menu, where the
 * screen adds its items and this adapter the player and download ones (groups 11 to 19, item id =
 * row), which every screen handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new list may differ in any row.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time; during a pending layout it can be
                // RecyclerView.NO_POSITION (-1), which is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // The screen adds its items before the player ones.
                menuCreator.onCreateTrackContextMenu(menu, position);
                addPlayerItems(menu, position);
            }
        });
        return holder;
    }

    private void addPlayerItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A stale or -1 position has no item, so no player items are added.
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // Traced: the current track while playing gets Pause and Stop, the current track while
        // paused gets Play and Stop, and any other row gets Play only, before the type checks
        // below.
        if (!current || state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered only for tracks that are not live streams.
        if (!item.type.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // All four download actions are added together; the screen decides what each one does for
        // the row.
        if (item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only bound while getItemCount() is above zero, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row shows its state, such as "Playing"; other rows hide the view, so
        // recycled rows lose it.
        holder.state.setText(current ? playlist.playbackState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // 0 is transparent, which clears a highlight left on a recycled row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
    }
}
