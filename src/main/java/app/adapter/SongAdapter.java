/*
 * Shows selectable songs with name, formatted duration and a Glide thumbnail, striping rows by
 * position. updateSongs brings the shown list in line with a new one in three passes, removing,
 * inserting and then moving rows, each through a method that calls the matching notifyItem call so
 * RecyclerView can animate it. Matching uses contains and indexOf, which for SongItem compare
 * instances, since it defines no equals. Selection is a flag on each SongItem, toggled by a row
 * tap and read by getSelectedPaths.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vault.goldclock.GlideApp;
import vault.goldclock.R;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    int evenRowColor = 0;
    int oddRowColor = 587202559;
    private List<SongItem> songs;

    public SongAdapter(Context context, List<SongItem> songs) {
        this.context = context;
        this.songs = songs;
    }

    /**
     * Splits milliseconds into hours, leftover minutes and leftover seconds; 3,725,000 ms gives
     * 01:02:05. Hours are not wrapped at 24.
     */
    private String formatDuration(long ms) {
        return String.format("%02d:%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toHours(ms)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)))});
    }

    /**
     * Walks from the end so each removal only shifts entries already checked.
     */
    private void removeMissing(List<SongItem> newList) {
        for (int i = this.songs.size() - 1; i >= 0; i--) {
            if (!newList.contains(this.songs.get(i))) {
                removeSong(i);
            }
        }
    }

    /**
     * Inserts each song not yet shown at its index in the new list, in rising order; the order of
     * songs already shown is fixed afterwards by reorderSongs.
     */
    private void addNew(List<SongItem> newList) {
        int size = newList.size();
        for (int i = 0; i < size; i++) {
            SongItem item = newList.get(i);
            if (!this.songs.contains(item)) {
                insertSong(i, item);
            }
        }
    }

    /**
     * Moves songs into place from the last index down. Example: shown [A, B, C], new [C, A, B]: i
     * = 2 moves B from 1 to 2 giving [A, C, B], i = 1 moves A from 0 to 1 giving [C, A, B], and i
     * = 0 finds C in place.
     */
    private void reorderSongs(List<SongItem> newList) {
        for (int i = newList.size() - 1; i >= 0; i--) {
            SongItem item = newList.get(i);
            int idx = this.songs.indexOf(item);
            if (idx >= 0 && idx != i) {
                moveSong(idx, i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.songs == null ? 0 : this.songs.size();
    }

    public SongHolder createSongHolder(ViewGroup viewGroup, int i) {
        return new SongHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.raw_item_song, viewGroup, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSongHolder(viewGroup, i);
    }

    public void insertSong(int pos, SongItem song) {
        this.songs.add(pos, song);
        notifyItemInserted(pos);
    }

    public void bindSong(final SongHolder holder, int i) {
        SongItem song = this.songs.get(i);
        holder.nameText.setText(song.name);
        holder.durationText.setText(formatDuration(song.duration));
        holder.checkBox.setChecked(song.selected);
        holder.checkBox.setTag(Integer.valueOf(i));
        GlideApp.with(this.context).load(song.uri).placeholder(R.drawable.audio_placeholder).error(R.drawable.audio_placeholder).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.thumbnail);
        // The row's tag holds its checkbox, set below, so the listener reaches it through the
        // clicked view; the position is read at tap time.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v.getTag();
                int pos = holder.getAdapterPosition();
                songs.get(pos).selected = !songs.get(pos).selected;
                c.setChecked(songs.get(pos).selected);
            }
        });
        // Rows are striped by position, not by selection.
        holder.rowView.setBackgroundColor(i % 2 == 1 ? oddRowColor : evenRowColor);
        holder.rowView.setTag(holder.checkBox);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindSong((SongHolder) viewHolder, i);
    }

    /**
     * Removals run first, so the indexes used by the later passes refer only to songs that stay.
     */
    public void updateSongs(List<SongItem> newSongs) {
        removeMissing(newSongs);
        addNew(newSongs);
        reorderSongs(newSongs);
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> names = new ArrayList<>();
        for (SongItem song : this.songs) {
            if (song.selected) {
                names.add(song.path);
            }
        }
        return names;
    }

    /**
     * Removing and then adding at toPos matches how RecyclerView reads notifyItemMoved.
     */
    public void moveSong(int fromPos, int toPos) {
        SongItem song = this.songs.remove(fromPos);
        this.songs.add(toPos, song);
        notifyItemMoved(fromPos, toPos);
    }

    public SongItem removeSong(int pos) {
        SongItem song = this.songs.remove(pos);
        notifyItemRemoved(pos);
        return song;
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView durationText;
        public TextView nameText;
        public View rowView;
        ImageView thumbnail;

        public SongHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.tvName);
            this.durationText = (TextView) itemView.findViewById(R.id.tvDuration);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            this.rowView = itemView.findViewById(R.id.llItem);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.ivThumb);
        }
    }
}
