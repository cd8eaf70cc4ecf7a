/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes in. Tap and
 * context-menu listeners are attached once per holder when it is created, and they report the
 * holder's adapter position at the moment of the event. A null playlist yields zero rows, and
 * setPlaylist swaps the data and redraws every row.
 */
package song.gururandawa.isharetere;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows a playlist's tracks as rows: title, description and the playlist's artwork. The current
 * track's row is activated. A tap and a long press on a row go to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView artwork;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            artwork = itemView.findViewById(R.id.artwork);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; replaced by setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ entirely, so every row is rebound rather than computing
        // individual changes.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; otherwise whatever itemAt answers for the position.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at bind time, so it follows later
                // moves; it can be RecyclerView.NO_POSITION (-1) while the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty text for a missing item keeps a recycled row from showing a previous track's text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The playlist is non-null here, since getItemCount is 0 without one and no row is bound.
        holder.itemView.setActivated(position == playlist.currentIndex());
        // A playlist without artwork shows the placeholder. No cross-fade: its drawable would span
        // both images, and the row would measure that instead of the artwork's own ratio.
        Glide.with(context).load(playlist.artwork).placeholder(R.drawable.artwork_placeholder)
                .fallback(R.drawable.artwork_placeholder).dontAnimate().into(holder.artwork);
    }
}
