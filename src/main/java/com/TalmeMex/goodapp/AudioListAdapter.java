/*
 * Binds a Playlist's tracks to RecyclerView rows of a layout chosen by the caller and marks the
 * row being played. Each row shows the title, or the uri when the title is empty, plus an optional
 * description. A play or pause icon is taken from the playlist's shared playbackState and
 * currentIndex. The listeners are attached once per holder in onCreateViewHolder and read the
 * holder's adapter position only when fired, so they stay correct after rows are recycled. A null
 * playlist shows an empty list.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Track rows of a playlist screen. A tap goes to the ItemClickListener, a long press builds the
 * row's context menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void buildContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view)
        {
            super(view);
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            state = (ImageView)view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Every row is inflated from this layout, which must contain the row_title, row_description
     * and row_state views that RowHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since no detail of the change is known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.itemAt(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (clickListener != null)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                if (menuListener != null)
                    menuListener.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        RowHolder holder = (RowHolder)viewHolder;
        AudioItem item = getItem(position);
        if (item == null)
            return;
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        // GONE removes the space of an empty description, so the title stands alone.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current row of a playlist that is not Stopped gets an icon. For example, with
        // currentIndex 2 and state Paused, row 2 shows the pause icon and every other row hides
        // its icon.
        if (position != playlist.currentIndex() || state == AudioService.PlaybackState.Stopped)
        {
            // INVISIBLE still reserves the icon's space, unlike GONE.
            holder.state.setVisibility(View.INVISIBLE);
            return;
        }
        // Preparing and Playing both show the play arrow.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        holder.state.setVisibility(View.VISIBLE);
    }
}
