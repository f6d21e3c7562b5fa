package com.brirenex.lgunedannauralkp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackList.setAdapter(adapter);
        setContentView(trackList);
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
