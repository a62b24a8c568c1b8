/*
 * Binds each track of the held Playlist to a row inflated from audio_track_row, and hands taps and
 * long-press menu requests to the two listeners, passing the row's adapter position as the track
 * index. The playlist reference can be swapped at any time through setPlaylist, which redraws
 * every row. Each bound row asks the playlist, through isCurrentIndex, whether it holds the
 * cursor, and picks its state text and background from that.
 */
package com.renromex.buyuangstudio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: a tap plays the track, a long press opens its context menu,
 * and the current track is marked with the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null; getItemCount then reports zero, so onBindViewHolder is never reached with a
     * null playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in size, items and cursor, so every row is rebound; without
        // this the list keeps showing the old tracks.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the url when the title is null or empty, and to an empty string when the
        // position has no item; a track with title "" and url "a.mp3" shows "a.mp3".
        holder.title.setText(item != null && item.title != null && item.title.length() > 0 ? item.title
                : item != null ? item.url : "");
        boolean current = playlist.isCurrentIndex(position);
        // Non-current rows are given empty text and a transparent background as well, because
        // holders are recycled and would otherwise keep the marker of the row they showed before.
        holder.state.setText(current && playlist.playerState != null ? playlist.playerState.name() : "");
        holder.itemView.setBackgroundResource(current ? R.color.active_row : android.R.color.transparent);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // During layout changes getAdapterPosition can be RecyclerView.NO_POSITION (-1), and
            // that value is passed to the listener as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
