/*
 * Feeds a RecyclerView with one row per track of a Playlist, marks the current track by player
 * state, and shows each track's download state from AudioCacheService. The cache service is bound
 * and a status receiver registered only while the RecyclerView sits in a window. Each connection
 * and each status broadcast calls notifyDataSetChanged, so rows are rebound with fresh states.
 * Taps and context menus pass the row's adapter position to the two listeners, and the context
 * menu then gets the track's actions appended.
 */
package com.mivorio.dev674155.app695224;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, from the screen's row layout. The current track
 * carries a playing, paused or current marker, and each row shows its download state, read from
 * AudioCacheService while the list is on screen. A tap and the row's context menu go to the screen
 * with the row's position; the context menu also gets the play and download items the row allows
 * (groups 11-19 of the screens' onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the four row views. The row layout must contain views with these ids, or findViewById
     * yields null and binding fails.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView marker;
        final TextView title, description, cacheState;

        ViewHolder(View row) {
            super(row);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null until the service connects and again after detach. Every use checks for null, so rows
     * then show no download state.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works when the service hands back a ServiceBinder in the same process.
            // Rebinding all rows right after turns on download states that were drawn blank before
            // the connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Every change of a track's cache state redraws the rows.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The cache service is bound while the list is attached to the window.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // Auto-create starts the service if needed. The connection reports back later through
            // cacheConnection, not during this call.
            context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Android 13 and later require an export flag when registering for app broadcasts. Not
            // exported keeps other apps from reaching this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(cacheReceiver, filter);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            context.unregisterReceiver(cacheReceiver);
            context.unbindService(cacheConnection);
            // unbindService does not call onServiceDisconnected, so the reference is dropped here
            // by hand.
            cacheService = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * A null playlist is allowed and shows an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null for a null playlist or an index the playlist rejects, so menu code can pass
        // any position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(attachListener);
        // When the adapter is set on a list already in a window, no attach event will come, so the
        // bind is done now. Without it the rows would never show download states.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            attachListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(attachListener);
        // Likewise, a list still in a window when the adapter is removed sends its later detach
        // event to no listener. So the receiver is unregistered and the service unbound now, or
        // both would stay held.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            attachListener.onViewDetachedFromWindow(recyclerView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at creation, because
                // holders are reused for other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen adds its own items first, then addTrackActions appends the track
                // items after them.
                menuListener.onCreateItemContextMenu(menu, position);
                addTrackActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is non-null here, since a null one gives a count of zero and nothing is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The view is hidden, not just emptied, when the text is null or empty, so it takes no
        // space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

        if (playlist.isCurrentIndex(position)) {
            // Preparing counts as playing, so the play arrow shows while the track loads. Any
            // state other than playing, preparing or paused gets the plain current-track marker.
            if (playlist.playerState == AudioService.PlaybackState.Playing
                    || playlist.playerState == AudioService.PlaybackState.Preparing) {
                holder.marker.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.marker.setContentDescription(context.getString(R.string.row_playing));
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                holder.marker.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.marker.setContentDescription(context.getString(R.string.row_paused));
            } else {
                holder.marker.setImageResource(R.drawable.ic_current_track_black_24dp);
                holder.marker.setContentDescription(context.getString(R.string.row_current));
            }
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so titles line up with the current row's title.
            holder.marker.setVisibility(View.INVISIBLE);
        }

        // Zero from cacheStateText means there is no state to show.
        int cacheText = cacheStateText(item.uri);
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    private int cacheStateText(String uri) {
        // Maps the cache status to a string resource, or 0 when the service is unbound or does not
        // track the uri. For statuses not listed below, the result depends on isCached: a finished
        // download gives the downloaded text, otherwise nothing is shown.
        if (cacheService == null || !cacheService.hasItem(uri)) {
            return 0;
        }
        switch (cacheService.getStatus(uri)) {
            case QUEUED:
                return R.string.cache_queued;
            case DOWNLOADING:
                return R.string.cache_downloading;
            case CANCELLED:
                return R.string.cache_cancelled;
            case ERROR:
                return R.string.cache_error;
            default:
                return cacheService.isCached(uri) ? R.string.cache_downloaded : 0;
        }
    }

    /**
     * Download items for a downloadable track that is not cached or on its way, cancel while it
     * downloads, delete once cached; play for every row, pause, stop and rewind for the current one.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        // Every added entry has the row position as its item id, which lets the screen's handler
        // find the track. A position that yields no item adds nothing.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // With no bound service the track counts as NONE and uncached, so only play, plus pause,
        // stop and rewind for the current row, appear.
        CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;

        // Example: a downloadable, non-live track with status NONE gets groups 11, 12 and 14. A
        // queued one gets only 14, since cancel (13) needs DOWNLOADING.
        if (item.isDownloadable() && !item.type.isLive() && !cached && !downloading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one play entry is always added: 15 plays the downloaded copy, 14 plays normally.
        // A cached current track thus gets groups 15, 16, 17, 18 and 19.
        menu.add(cached ? 15 : 14, position, Menu.NONE,
                cached ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }
}
