package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.view.ContextMenu;
import android.widget.TextView;

/**
 * PlaylistAdapter whose rows also show each track's download-cache state (view row_status), as
 * the CacheList reports it; and the listener types of the rows' context menu.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {

    /** A screen that offers a context menu on the rows of its list. */
    public interface AdapterContextListener {
    }

    /** Fills the context menu of the row at position; its items go to onContextItemSelected. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private CacheList cacheList;

    public PlaylistAdapter2(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
            Playlist playlist, CacheList cacheList, int rowLayout) {
        super(context, clickListener, longClickListener, playlist, rowLayout);
        this.cacheList = cacheList;
    }

    /** The cache whose states the rows show; null shows none. */
    public void setCacheList(CacheList cacheList) {
        this.cacheList = cacheList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextView status = (TextView) holder.itemView.findViewById(R.id.row_status);
        AudioItem item = getItem(position);

        if (status != null) {
            status.setText(cacheList != null && item != null ? cacheList.getStatus(item.uri).getLabel(context) : "");
        }
    }
}
