/*
 * Shows the tracks of a shared Playlist in a RecyclerView and reads the list live, so row count
 * and content follow what the playlist holds at bind time. Each row shows the title, or a
 * placeholder when it is empty, and a description hidden when empty. It also shows a play or pause
 * icon on the current index only. Clicks and context-menu creation are forwarded with the holder's
 * adapter position at event time. Changes made inside the same playlist still need a notify call
 * from the caller, since only setPlaylist notifies.
 */
package com.almevio.txt;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description, and a mark on the current track while it
 * plays or is paused. Taps and context menus go to the screen through the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface TrackContextListener {
        /** Called while a row's context menu is built; position is the row's adapter position. */
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount() is 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener click, TrackContextListener contextMenu, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = click;
        this.contextListener = contextMenu;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rebinds every row, since the old and new lists cannot be compared item by item here.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no playlist or no such track. */
    public AudioItem getItem(int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return null;
        }

        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read getAdapterPosition() at event time,
        // because a reused holder's bind-time position goes stale; the position may be
        // RecyclerView.NO_POSITION during a removal, and it is passed on unchanged.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not null here, because position is below getItemCount(), which is the playlist's size.
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title.isEmpty() ? context.getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        // GONE removes the line's space, so rows without a description are shorter.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);

        // Only the current track is marked, and only while it plays or is paused.
        int mark = 0;

        if (position == playlist.getCurrentIndex()) {
            if (playlist.state == AudioService.PlaybackState.Playing) {
                mark = R.drawable.ic_play_arrow_black_24dp;
            }
            else if (playlist.state == AudioService.PlaybackState.Paused) {
                mark = R.drawable.ic_pause_black_24dp;
            }
        }

        if (mark != 0) {
            holder.state.setImageResource(mark);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // The image is cleared because holders are reused, and a row that showed a mark before
            // must not keep it; INVISIBLE keeps the icon's space so titles stay aligned across
            // rows.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            state = (ImageView)row.findViewById(R.id.row_state);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
        }
    }
}
