/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistLoader
 * round-trips a playlist through a JSON file: save writes it, and reading takes load followed by
 * toPlaylist. Both share a volatile state that another thread can set to CANCELLED to stop the
 * work between steps. PlaylistExpander builds a playlist from parallel arrays: addTracks collects
 * items, then build copies the collected metadata and tracks into a new Playlist unless cancel was
 * called first.
 */
package com.brirenex.lgunedannauralkp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. It is read from and written to a file in app-private storage by
 * {@link PlaylistLoader}, and filled from string-array resources by {@link PlaylistExpander}.
 */
public class Playlist {

    String id;
    String name;
    String description;
    String author;
    String artwork;
    String category;

    /**
     * The list is final but mutable, so loaders and expanders fill it after construction.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file ({@link #load}, then {@link #toPlaylist}) or writes one
     * ({@link #save}). The file is JSON and records the time it was saved as its timestamp.
     * Setting {@link #state} to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, READING, PARSING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the worker's checks;
         * once the state is CANCELLED, setState never changes it.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /** When the file read by {@link #load} was saved, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        /**
         * Set only by a load that read the whole file; until then toPlaylist returns null.
         */
        private JSONObject content;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or is no playlist file
         */
        void load(final Context context, final String filename) throws IOException {
            setState(LoaderState.READING);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory; a missing file throws
            // FileNotFoundException, which the catch rethrows unchanged.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is checked once per 8 KB chunk. Returning here leaves content
                    // unset and the state CANCELLED, so no exception reaches the caller.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, read);
                }
                // A cancel that arrives after the last chunk does not stop parsing, but setState
                // keeps CANCELLED and toPlaylist then returns null.
                setState(LoaderState.PARSING);
                content = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a usable timestamp fails here with a JSONException and is
                // reported as not a playlist file.
                timestamp = content.getLong("timestamp");
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // IOExceptions keep their type, so callers can tell a missing file from a
                // malformed one; JSON errors become IOExceptions that name the file.
                throw e instanceof IOException ? (IOException) e
                        : new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Builds the playlist from the file read by {@link #load}; null if the load was
         * cancelled.
         */
        Playlist toPlaylist(final Context context) throws IOException {
            if (content == null || isCancelled()) {
                return null;
            }
            try {
                // id and tracks are required and throw when absent. Every other field falls back
                // to null, which matches save: putting a null value leaves that key out of the
                // file.
                final Playlist result = new Playlist(content.getString("id"),
                        content.optString("name", null));
                result.description = content.optString("description", null);
                result.author = content.optString("author", null);
                result.artwork = content.optString("artwork", null);
                result.category = content.optString("category", null);
                final JSONArray tracks = content.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked for each track, so a cancel during a long list yields null instead
                    // of a partial playlist.
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("name", null), track.optString("description", null),
                            track.optString("path", null), track.optString("type", null)));
                }
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A save is not cancelled:
         * it completes or throws.
         */
        void save(final Context context, final String filename) throws IOException {
            setState(LoaderState.WRITING);
            try {
                final JSONObject json = new JSONObject();
                // The timestamp is the time of this save; load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    // Each put returns its JSONObject, so a track is built in one chain; the keys
                    // match the ones toPlaylist reads.
                    tracks.put(new JSONObject().put("title", item.title).put("name", item.name)
                            .put("description", item.description).put("path", item.path)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE without append replaces any existing file of that name; the stream
                // is closed before DONE is set.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Moves to the next state, unless the loader was cancelled. */
        private void setState(final LoaderState next) {
            // Makes CANCELLED final: later step changes are dropped, so isCancelled stays true for
            // the rest of the operation.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.PARSING
                    || state == LoaderState.WRITING;
        }
    }

    /**
     * Makes a playlist with the source's id, name and metadata and one track per entry of four
     * parallel string arrays.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String name;
        String description;
        String author;
        String artwork;
        String category;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The flags are volatile so that a cancel from another thread is seen by the loop in
         * addTracks and by build.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type at the same
         * index. A file's name is the last part of its path.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            started = true;
            // The loop stops at the first index after a cancel is seen, leaving a partial list
            // that build then discards. titles, descriptions and trackTypes must be at least as
            // long as files, or the indexing throws.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final String file = files[i];
                // Example: "music/a.mp3" gives the name "a.mp3". A path without '/' gets
                // lastIndexOf -1, so the whole path becomes the name.
                tracks.add(new AudioItem(titles[i], file.substring(file.lastIndexOf('/') + 1),
                        descriptions[i], file, trackTypes[i]));
            }
            return this;
        }

        /** The expanded playlist; null once cancelled. */
        Playlist build() {
            // finished is set even when cancelled, so isRunning is false after any call to build.
            finished = true;
            if (cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // The new playlist gets its own list holding the same AudioItem objects, and build can
            // be called again to make another copy.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // Cancelling before addTracks leaves the expander neither pending nor running.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }
}
