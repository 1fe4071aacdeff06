/*
 * Adapts a possibly null Playlist to a RecyclerView. getItemCount and getItem read the current
 * playlist, onBindViewHolder fills each recycled RowHolder from it, and setPlaylist swaps the
 * playlist and redraws. Each RowHolder sets up its listeners once, when it is created, and reads
 * its position when an event happens.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks as rows of the screen's row layout (views row_title and
 * row_description), the current track marked as activated. A tap on a row goes to the
 * ItemClickListener; a long press opens the row's context menu when the long-click listener is
 * also a PlaylistAdapter2.ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A screen whose rows react to a long press; see PlaylistAdapter2.ContextMenuListener. */
    public interface ItemLongClickListener {
    }

    /**
     * Package-visible so subclasses here can use it; PlaylistAdapter2 passes it to getLabel for
     * the status text.
     */
    final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound instead of single positions.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row layout's params apply while
        // RecyclerView adds the view itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);

        // Blank text for a missing item keeps a recycled row from showing the previous track's
        // title; the description below does the same.
        holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
        // Binding is only requested for positions below getItemCount, which is zero while playlist
        // is null, so playlist is set here.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // rowLayout must contain row_title, since binding sets its text unchecked;
            // row_description may be absent and then stays null.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed; the listener gets that value unchanged.
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
            // This is decided once per holder; a null or plain long-click listener fails
            // instanceof, so those rows get no context menu.
            if (longClickListener instanceof PlaylistAdapter2.ContextMenuListener) {
                final PlaylistAdapter2.ContextMenuListener menuListener =
                        (PlaylistAdapter2.ContextMenuListener) longClickListener;

                row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                    }
                });
            }
        }
    }
}
