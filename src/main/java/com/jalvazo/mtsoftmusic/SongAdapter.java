/*
 * Turns each Song into a song_item row showing its title and artist. Taps on a row and on its more
 * button go to two listeners the activity supplies, along with the row's current adapter position.
 * filterList swaps in another list, and from then on positions refer to that list.
 */
package com.jalvazo.mtsoftmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    public interface OnItemClickListener { void onItemClick(int position); }
    public interface OnMenuClickListener { void onMenuClick(int position, View v); }

    private Context context;
    private ArrayList<Song> songs;
    private OnItemClickListener itemListener;
    private OnMenuClickListener menuListener;

    public SongAdapter(Context context, ArrayList<Song> songs, OnItemClickListener itemListener, OnMenuClickListener menuListener) {
        this.context = context;
        // Stored by reference, not copied.
        this.songs = songs;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
    }

    // Shows the given list in place of the current one (search results, sorted list).
    public void filterList(ArrayList<Song> filteredList) {
        songs = filteredList;
        // Rebinds every visible row, because no per-item change is worked out.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        // The position is read when the click happens, not when the row is bound, so it stays
        // right after the list changes; RecyclerView gives NO_POSITION (-1) while a layout is
        // pending.
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        // The tapped more button goes to the listener along with the position; the tests open a
        // PopupMenu from it.
        holder.more.setOnClickListener(v -> menuListener.onMenuClick(holder.getAdapterPosition(), v));
    }

    @Override
    public int getItemCount() { return songs.size(); }

    /**
     * Looks up the three views once per inflated row, so each bind only sets text and listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, artist;
        ImageView more;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            more = itemView.findViewById(R.id.btn_more);
        }
    }
}
