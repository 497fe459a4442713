/*
 * Binds a Playlist to a RecyclerView: each row is inflated from rowLayout, filled from the track
 * at its position and marked activated when that position is current. Row taps and context-menu
 * requests go out through the listener objects as adapter positions, so the screen looks up the
 * track itself. The playlist may be null, which shows an empty list; swapping it through
 * setPlaylist redraws every row.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title and description, the current track marked.
 * A tap on a row goes to the ItemClickListener, a long press builds the row's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Implemented by the screens that follow the service's events. */
    public interface ServiceEventListener {
    }

    /** Implemented by the screens that follow the service's state. */
    public interface ServiceStateListener {
    }

    protected final Context context;
    private final AdapterListeners.ItemClickListener clickListener;
    private final AdapterListeners.ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Public and replaceable; assigning it directly skips notifyDataSetChanged, so rows keep
     * showing the old list until something else redraws them.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, AdapterListeners.ItemClickListener clickListener,
                           AdapterListeners.ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null for an out-of-range position or when no playlist is set.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Relies on playlist being non-null, which holds whenever getItemCount reports any rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(describe(item));
        // Set on every bind, so a recycled row never keeps the mark from an earlier position.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    /** The second line of a row. */
    protected CharSequence describe(AudioItem item) {
        // Subclasses override this to show a different second line.
        return item.description;
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
