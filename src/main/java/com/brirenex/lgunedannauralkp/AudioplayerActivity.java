package com.brirenex.lgunedannauralkp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: loads the playlist through the playlist manager, or makes it from the
 * resources when there is no saved one, and shows it as a grid of tracks.
 */
public class AudioplayerActivity extends Activity {

    static final int SPAN_COUNT = 3;

    DetachingRecyclerView trackList;

    /** The playlist's tracks, one row each. */
    final List<AudioItem> items = new ArrayList<>();

    final TrackAdapter adapter = new TrackAdapter();

    /** Answers of the playlist manager. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist());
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

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1595567422_924ad83627_PlaylistManager.buildLoadIntent(this,
                getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (Audioplayer_1595567422_924ad83627_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_CANCEL,
                    null, this, Audioplayer_1595567422_924ad83627_PlaylistManager.class));
        }
        super.onDestroy();
    }

    /** Makes the playlist from the resources, and saves it once it is expanded. */
    void expandPlaylist() {
        Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        final Intent intent = new Intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1595567422_924ad83627_PlaylistManager.class);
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
        items.clear();
        if (playlist != null) {
            items.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One row a track.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            holder.text.setText(items.get(position).title);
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
