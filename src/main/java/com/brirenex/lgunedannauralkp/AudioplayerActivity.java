package com.brirenex.lgunedannauralkp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the playlist as a grid of tracks.
 */
public class AudioplayerActivity extends Activity {

    static final int SPAN_COUNT = 3;

    DetachingRecyclerView trackList;

    /** The playlist's tracks, one row each. */
    final List<AudioItem> items = new ArrayList<>();

    final TrackAdapter adapter = new TrackAdapter();

    /** The audio cache's file of this playlist. */
    static final String CACHE_FILE = "audio_cache";

    static final int MENU_DOWNLOAD = Menu.FIRST;
    static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 1;
    static final int MENU_DELETE_DOWNLOAD = Menu.FIRST + 2;

    /** The bound audio cache, or null while unbound. */
    AudioCacheService cacheService;

    /** The track whose context menu is open. */
    AudioItem menuItem;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    /** Redraws the row of an item whose cache status changed. */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String key = intent.getStringExtra("com.example.audioapp.extra.FILE");
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).path.equals(key)) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        final IntentFilter filter =
                new IntentFilter("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheStatusReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The track's cache status, or null when unknown. */
    CacheItem.Status cacheStatus(final AudioItem item) {
        return cacheService == null ? null : cacheService.getCacheItem(item.path).status;
    }

    /** Download, Cancel download and Delete download of the row's track. */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final int position = trackList.getChildAdapterPosition(view);
        if (cacheService != null && position != RecyclerView.NO_POSITION) {
            menuItem = items.get(position);
            menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
            menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.cancel_download);
            menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD:
                cacheService.download(menuItem.path);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                cacheService.cancelDownload(menuItem.path);
                return true;
            case MENU_DELETE_DOWNLOAD:
                cacheService.deleteFile(menuItem.path);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * One row a track.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TextView text = new TextView(parent.getContext());
            registerForContextMenu(text);
            return new TrackHolder(text);
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            final CacheItem.Status status = cacheStatus(items.get(position));
            holder.text.setText(items.get(position).title + (status == null ? "" : "\n" + status));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TrackHolder(final TextView text) {
            super(text);
            this.text = text;
        }
    }
}
