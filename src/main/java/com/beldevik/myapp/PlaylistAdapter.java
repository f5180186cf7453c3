/*
 * Shows a Playlist in a RecyclerView. The row count and each row's data come from the Playlist,
 * and setPlaylist swaps it and redraws every row. The tap and long-press handlers are attached
 * once per holder and read the holder's adapter position when the event happens. onBindViewHolder
 * picks the state icon by comparing the row with the playlist's current index and player state, so
 * a change in either shows only once rows are rebound, for example through setPlaylist.
 */
package com.beldevik.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the row layout given. The current track shows a play
 * or pause mark; a tap goes to the ItemClickListener and a long press builds the row's context
 * menu through the ContextMenuListener, so a choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then act as an empty list, so zero rows are shown and
     * onBindViewHolder is not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no range information, every visible row is rebound.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation, so a recycled holder
                // reports the row it shows now.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);

        // If the current index is 3 and the state is Playing, row 3 gets the play icon, and Paused
        // gives the pause icon. Every other row, or any other state, clears the image, because a
        // recycled holder would otherwise keep the icon of the row it showed before.
        boolean current = position == playlist.getCurrentIndex();
        if (current && playlist.playerState == AudioService.State.Playing) {
            row.state.setImageResource(R.drawable.ic_play_black_24dp);
        } else if (current && playlist.playerState == AudioService.State.Paused) {
            row.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            row.state.setImageDrawable(null);
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding does no view searches.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
