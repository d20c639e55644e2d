/*
 * Fills the cells of a RecyclerView from a list of VideoItem, each showing a poster, name and
 * note, and reports a tapped cell's item through Listener. replace swaps the whole list and
 * redraws every cell.
 */
package com.garvato.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Grid cells of MainActivity: poster, name and note of each VideoItem. */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {
    public interface Listener { void onClick(VideoItem item); }

    private final Listener listener;
    /**
     * The adapter keeps its own list, so later changes to the caller's list show only after the
     * next replace.
     */
    private final List<VideoItem> items = new ArrayList<>();

    public VideoAdapter(Listener listener) { this.listener = listener; }

    /**
     * The argument must not be null; notifyDataSetChanged rebinds all cells because no finer
     * change is known.
     */
    public void replace(List<VideoItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        VideoItem item = items.get(position);
        holder.name.setText(item.name);
        holder.note.setText(item.note);
        // ImageLoader puts the poster into the recycled view.
        ImageLoader.load(item.pic, holder.poster);
        // The click handler is set on each bind, so a recycled holder reports the item it shows
        // now, not an earlier one.
        holder.itemView.setOnClickListener(v -> listener.onClick(item));
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView name;
        final TextView note;

        Holder(View view) {
            super(view);
            poster = view.findViewById(R.id.poster);
            name = view.findViewById(R.id.title);
            note = view.findViewById(R.id.note);
        }
    }
}
