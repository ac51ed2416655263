/*
 * Binds a Playlist to a RecyclerView. Each row is the inflated rowLayout, cast to a TextView, and
 * shows the track's title, or its URL when the title is null or empty. A row is activated when the
 * playlist reports its index as current. Taps and context-menu requests are passed on as adapter
 * positions to the two listeners given at construction. A null playlist shows no rows, and
 * setPlaylist swaps the list and redraws everything.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows, the current one activated. A tap plays a row; a long press
 * opens its context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    interface TrackClickListener {
        void onTrackClick(int trackPosition);
    }

    interface TrackMenuListener {
        void onTrackMenu(ContextMenu menu, int trackPosition);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Returns null when there is no playlist, so callers must not assume an item.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because both the items and the current index may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays right after rows move. It can be RecyclerView.NO_POSITION (-1) while the
                // list is updating.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Like the tap, this reads the holder's position when the menu opens.
                menuListener.onTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 when playlist is null, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        TextView row = (TextView) holder.itemView;
        row.setText(item.title != null && !item.title.isEmpty() ? item.title : item.url);
        // Activation is reset on every bind, so a recycled row never keeps another track's
        // highlight.
        row.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
