/*
 * Feeds a RecyclerView with the rows of a Playlist. Each row is inflated from audio_row and filled
 * with its item's title and description, and it is drawn activated and bold when it is the
 * playlist's current index and the player isn't stopped. A tap or a long-press menu on a row goes
 * to one of the two listener interfaces, with the row's adapter position, and a null listener is
 * skipped. setPlaylist swaps the backing playlist and redraws all rows, and a null playlist shows
 * none.
 */
package com.bribevia.starfmlanka;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per item, title and description; the current item is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called when a row is tapped, with that row's adapter position.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Gets the context menu being built for a long-pressed row, so it can add entries, and that
     * row's position.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it; it may be null, which getItemCount reads as no
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist's size and items may differ entirely, so every row is rebound rather
        // than only the changed ones.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist isn't checked for null here: RecyclerView binds only positions below
        // getItemCount, which is 0 for a null playlist. A null item gets blank texts.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The current item is marked while the playlist plays or is paused.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.itemView.setActivated(current);
        // Bold and normal are both set because holders are recycled; a row that was once current
        // would otherwise stay bold.
        holder.title.setTypeface(null, current ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, even if items moved since binding;
            // it is RecyclerView.NO_POSITION (-1) while a layout is pending, and that value is
            // passed on unchanged.
            if (itemClickListener != null) itemClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
