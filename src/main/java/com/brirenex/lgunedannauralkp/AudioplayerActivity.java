/*
 * On create it registers for the playlist manager's replies and binds AudioCacheService, and only
 * then asks the manager to load the saved playlist file. A NOT_LOADED reply leads to
 * expandPlaylist, which seeds a new shared Playlist and asks the manager to fill it from resource
 * arrays and save it under the same file. LOADED and EXPANDED replies copy the shared playlist's
 * tracks into the rows. Rows and menus read the bound service, which is null until the connection
 * arrives. A tap runs a TrackInfoFetcher whose outcome comes back through showTrackInfo, with
 * dialog 3 shown while it runs and dialog 2 after.
 */
package com.brirenex.lgunedannauralkp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
 * The app's start: loads the playlist through the playlist manager, or makes it from the
 * resources when there is no saved one, and shows it as a grid of tracks. Each track can be
 * downloaded into the audio cache, and a tap shows its details.
 */
public class AudioplayerActivity extends Activity {

    static final int SPAN_COUNT = 3;

    DetachingRecyclerView trackList;

    /** The playlist's tracks, one row each. */
    final List<AudioItem> items = new ArrayList<>();

    /**
     * Reads items and cacheService at bind time, so a change to either must be followed by a
     * notify call.
     */
    final TrackAdapter adapter = new TrackAdapter();

    /** The audio cache's file of this playlist. */
    static final String CACHE_FILE = "audio_cache";

    /**
     * Consecutive ids from Menu.FIRST, told apart in onContextItemSelected.
     */
    static final int MENU_DOWNLOAD = Menu.FIRST;
    static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 1;
    static final int MENU_DELETE_DOWNLOAD = Menu.FIRST + 2;

    /** The bound audio cache, or null while unbound. */
    AudioCacheService cacheService;

    /** The track whose context menu is open. */
    AudioItem menuTrack;

    /**
     * Once bound, the service is pointed at this playlist's cache file and every row is redrawn,
     * since rows drawn while unbound show no status.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Unchecked cast: the service's onBind has to return a ServiceBinder of
            // AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Redraws the row of an item whose cache status changed, and every row when a cache file is
     * loaded or merged (LOADED names no item).
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The extra is compared with a track's path, its URL and cache key; a null value
            // matches and redraws every row.
            final String key = intent.getStringExtra("com.example.audioapp.extra.FILE");
            for (int i = 0; i < items.size(); i++) {
                if (key == null || items.get(i).path.equals(key)) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    };

    /** Answers of the playlist manager. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any other action the filter admits, LOADED or EXPANDED, means the manager's shared
            // playlist is ready to show.
            if (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist());
            }
        }
    };

    // Track info: a tap on a track shows dialog 3 while its details are fetched, then dialog 2.
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING = 3;

    /** Dialog 2's fields, filled by AudioplayerActivity$17 and $18. */
    String infoTitle;
    String infoName;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoPath;

    /** Set once dialog 2's fields are filled. */
    boolean infoReady;

    /** Dialog 2's text, made from its fields by applyTrackInfo. */
    String infoText;

    /** The message of the last fetch that failed with code -1 or -3. */
    String trackInfoError;

    /** The running fetch, or null. */
    TrackInfoFetcher trackInfoFetcher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        // Receivers are registered before the load is started at the end of onCreate, so the
        // manager's reply cannot arrive unheard.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding completes later, in cacheConnection; until then rows show titles only and long
        // presses add no menu items.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        final IntentFilter statusFilter =
                new IntentFilter("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        statusFilter.addAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheStatusReceiver, statusFilter);
        // The same file name that expandPlaylist passes for saving.
        startService(Audioplayer_1595567422_924ad83627_PlaylistManager.buildLoadIntent(this,
                getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Receivers go first, so no reply reaches the activity while it is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheStatusReceiver);
        unbindService(cacheConnection);
        // A load or expansion still running is cancelled, as no receiver is left for its reply.
        if (Audioplayer_1595567422_924ad83627_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_CANCEL,
                    null, this, Audioplayer_1595567422_924ad83627_PlaylistManager.class));
        }
        super.onDestroy();
    }

    /** Makes the playlist from the resources, and saves it once it is expanded. */
    void expandPlaylist() {
        // The shared playlist is set before ACTION_EXPAND is sent, so the manager has a playlist,
        // named from resources, to expand.
        Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        final Intent intent = new Intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1595567422_924ad83627_PlaylistManager.class);
        // The track arrays travel as resource ids; EXTRA_SAVE_AFTER_EXPANDING with EXTRA_FILENAME
        // asks for the result to be saved under the name onCreate loads.
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.playlist_files);
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.playlist_titles);
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME,
                getString(R.string.playlist_file));
        intent.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
    }

    void showPlaylist(final Playlist playlist) {
        // Rows are replaced wholesale, and a null playlist leaves the grid empty. The rows hold
        // the playlist's own AudioItem objects, not copies.
        items.clear();
        if (playlist != null) {
            items.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** A tap on a track: shows dialog 3 and fetches the track's details. */
    void fetchTrackInfo(final AudioItem item) {
        // Any earlier fetch is stopped first, so at most one fetcher is current when an outcome
        // comes back.
        cancelTrackInfoTask(this);
        showDialog(DIALOG_FETCHING);
        // The source is chosen now, from the cache state at the time of the tap.
        trackInfoFetcher = new TrackInfoFetcher(trackSource(item),
                new AudioplayerActivity$16(this, item));
        trackInfoFetcher.start();
    }

    /** Where a track's bytes are read from: its cached file when the cache has it, else its URL. */
    String trackSource(final AudioItem item) {
        // Falls back to the URL while unbound as well. For example, a pinned DOWNLOADED item with
        // a path reads from that cached path, while a QUEUED one reads from its URL.
        return cacheService != null && cacheService.isInCache(item.path)
                ? cacheService.getItemPath(item.path) : item.path;
    }

    /** The track's cache status, or null when unknown. */
    CacheItem.Status cacheStatus(final AudioItem item) {
        // Null while unbound, which onBindViewHolder shows as no status line.
        return cacheService == null ? null : cacheService.getCacheItem(item.path).status;
    }

    /** Download, Cancel download and Delete download of the row's track. */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The long-pressed row's view gives its position; NO_POSITION, or no bound service, leaves
        // the menu empty, so the ids below only arrive while cacheService was set.
        final int position = trackList.getChildAdapterPosition(view);
        if (cacheService != null && position != RecyclerView.NO_POSITION) {
            // Remembered because onContextItemSelected receives only the MenuItem, not the row.
            menuTrack = items.get(position);
            menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
            menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.cancel_download);
            menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // All three act on the track's URL, which is its cache key.
        switch (item.getItemId()) {
            case MENU_DOWNLOAD:
                cacheService.download(menuTrack.path);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                cacheService.cancelDownload(menuTrack.path);
                return true;
            case MENU_DELETE_DOWNLOAD:
                cacheService.deleteFile(menuTrack.path);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A fetch's outcome, from its worker thread: on the UI thread, AudioplayerActivity$17 shows the
     * details, $18 the item alone when the track has none, $19 that the fetch failed.
     */
    void showTrackInfo(final AudioItem item, final ProbeResult result) {
        // Called on the fetcher's thread; the dialogs and fields may only be touched on the UI
        // thread, hence the post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // cancelTrackInfoTask nulls the field, so an outcome that arrives after the
                // progress dialog was cancelled is dropped.
                if (trackInfoFetcher == null) {
                    return; // cancelled meanwhile
                }
                // Failure is checked first; only a successful fetch with null details falls to
                // AudioplayerActivity$18.
                if (result.failed) {
                    new AudioplayerActivity$19(AudioplayerActivity.this).run();
                } else if (result.details == null) {
                    new AudioplayerActivity$18(AudioplayerActivity.this, item).run();
                } else {
                    new AudioplayerActivity$17(AudioplayerActivity.this, item)
                            .onTrackDetails(result.details);
                }
            }
        });
    }

    /** Stops the running fetch. */
    static void cancelTrackInfoTask(final AudioplayerActivity activity) {
        // Nulling the field after cancel is what lets showTrackInfo drop a late outcome.
        if (activity.trackInfoFetcher != null) {
            activity.trackInfoFetcher.cancel();
            activity.trackInfoFetcher = null;
        }
    }

    /** Puts the info fields into dialog 2's text. */
    static void applyTrackInfo(final AudioplayerActivity activity) {
        // R.string.track_info_text must take nine arguments, in this order.
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle,
                activity.infoName, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoGenre, activity.infoComment, activity.infoDescription,
                activity.infoPath);
    }

    /** Makes the next showDialog build dialog 2 afresh. */
    static void prepareInfoDialog(final AudioplayerActivity activity) {
        // onCreateDialog reads infoText only when it builds the dialog, and showDialog reuses a
        // built one; without this a second track would show the first one's text.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The message is fixed when the dialog is built, from the infoText current at that
                // moment.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setMessage(infoText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_FETCHING:
                final ProgressDialog fetching = new ProgressDialog(this);
                fetching.setMessage(getString(R.string.getting_track_info));
                // Cancelling the progress dialog, e.g. with Back, stops the fetch so its outcome
                // is dropped.
                fetching.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelTrackInfoTask(AudioplayerActivity.this);
                    }
                });
                return fetching;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * One row a track.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TrackHolder holder = new TrackHolder(new TextView(parent.getContext()));
            // Each row gets the activity's context menu, and onCreateContextMenu finds the track
            // from this view.
            registerForContextMenu(holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The position is read at click time, since the holder may have been bound to
                    // other rows since it was created.
                    fetchTrackInfo(items.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // A null status, unbound or unknown, adds nothing; otherwise the status goes on a
            // second line under the title.
            final CacheItem.Status status = cacheStatus(items.get(position));
            holder.text.setText(items.get(position).title + (status == null ? "" : "\n" + status));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The row is the TextView itself, kept typed for onBindViewHolder.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TrackHolder(final TextView text) {
            super(text);
            this.text = text;
        }
    }
}
