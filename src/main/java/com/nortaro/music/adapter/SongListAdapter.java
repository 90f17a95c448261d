/*
 * Binds a list of songs to RecyclerView rows built from the platform two-line item layout, text1
 * holding the title and text2 the duration string. The adapter keeps the caller's list itself
 * rather than a copy, so getItemCount and binding read whatever it holds now, and a caller that
 * changes the list must notify the adapter. Each holder listens to clicks on its own row and
 * forwards them to the one listener set on the adapter.
 */
package com.nortaro.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaro.music.model.Song;

import java.util.ArrayList;

/**
 * One row per song, with its title and its time; a click on a row tells the listener its position.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    public interface OnSongClickListener {
        void onSongClick(int id, int position);
    }

    private final Context context;
    private final ArrayList<Song> songs;
    private OnSongClickListener onSongClickListener;

    public SongListAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        onSongClickListener = listener;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the context given to the constructor; attachToRoot is false
        // because RecyclerView adds the row to the parent itself.
        return new SongViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.titleView.setText(songs.get(position).title);
        holder.timeView.setText(songs.get(position).duration);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView, timeView;

        SongViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
            timeView = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row that the list is about to drop has no position.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is read at click time, so it follows any moves since binding. The
                // listener must be set before a row can be clicked.
                onSongClickListener.onSongClick(view.getId(), getAdapterPosition());
            }
        }
    }
}
