/*
 * Binds each playlist item to a row view and reports row clicks and context menu requests to
 * listeners by adapter position. At bind time a row's look comes from three sources: the
 * playlist's cursor, its playerState, and the cache map entry for the item's uri. setPlaylist
 * rebinds every row after the playlist is replaced.
 */
package com.norbelix.WAMA;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title, its description when it has one, and the title in bold
 * on the playlist's current row. The current row also shows whether the player plays or pauses
 * it, and a row whose track the audio cache holds shows its download state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The row actions of a downloadable file, by the group id that onContextItemSelected handles.
     */
    private static final int[][] ROW_ACTIONS = {
            {11, R.string.audio_context_menu_download_and_play},
            {12, R.string.audio_context_menu_download},
            {13, R.string.audio_context_menu_cancel_download},
            {14, R.string.audio_context_menu_play},
            {16, R.string.audio_context_menu_pause},
            {17, R.string.audio_context_menu_stop},
            {18, R.string.audio_context_menu_rewind},
            {19, R.string.audio_context_menu_delete_download}};

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it; it may be null, which getItemCount treats as no
     * rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist can differ in both size and content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and read the position when the event happens,
        // so a recycled holder reports its current row.
        final Holder holder = new Holder(inflater.inflate(R.layout.audio_list_item, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, and the listener receives that value as it is.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // An invalid position gives a null item, which leaves only the listener's entries
                // in the menu.
                AudioItem item = playlist != null ? playlist.getItem(position) : null;

                contextMenuListener.populateContextMenu(menu, position);

                // Row actions are added after the listener's entries, and only for downloadable
                // items that are not live streams.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    for (int[] action : ROW_ACTIONS) {
                        // The group id names the action and the item id carries the row's
                        // position, so one handler can tell which action was picked for which row.
                        menu.add(action[0], position, Menu.NONE, action[1]);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean hasDescription = item.description != null && item.description.length() > 0;

        holder.title.setText(item.title);
        // Bold marks the playlist's current index.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // The icon shows pause while the player is paused and play otherwise; it is visible only
        // on the current row while the player is not stopped, and INVISIBLE keeps its space so the
        // rows stay aligned.
        holder.state.setImageResource(playlist.playerState == AudioService.State.Paused
                ? R.drawable.ic_pause : R.drawable.ic_play);
        holder.state.setVisibility(playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.State.Stopped ? View.VISIBLE : View.INVISIBLE);

        // A queued or running download is shown before a file that is already kept.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // With no cache map the item counts as uncached: empty() gives state NONE and downloaded
        // false, so the cache label is hidden.
        CacheItem cacheItem = map != null ? map.getItem(item.uri) : CacheItem.empty();
        int cacheText = cacheItem.state == CacheItem.State.QUEUED ? R.string.status_queued
                : cacheItem.state == CacheItem.State.DOWNLOADING ? R.string.status_downloading
                : cacheItem.downloaded ? R.string.status_downloaded : 0;

        // 0 means no label and is not a resource id, so it is never passed to setText.
        if (cacheText != 0) {
            holder.cache.setText(cacheText);
        }
        // GONE, unlike INVISIBLE, frees the space on rows with no cache state.
        holder.cache.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the row's views so binding does not search the layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cache;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            state = (ImageView) view.findViewById(R.id.item_state);
            cache = (TextView) view.findViewById(R.id.item_cache);
        }
    }
}
