/*
 * Items live in one LinkedHashMap kept in access order and guarded by the instance lock. Each
 * setter finds or creates its item through item(), changes it under the lock, then calls evict.
 * evict picks victims under the lock but deletes their files and calls listeners after releasing
 * it. Lookups through get count as use and so delay an item's eviction. write and read round-trip
 * the items as a JSON array in recency order, and merge copies in another map's snapshot.
 */
package com.brirenex.lgunedannauralkp;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The items of one audio cache, by source URL. Setters create an item on first use. Past the
 * maximum size the least recently used items are evicted, except pinned ones and those queued or
 * downloading, and an evicted item's file is deleted and reported to the delete listener.
 * <p>
 * The service changes a map on the main thread while the helper services read or fill it on
 * their workers, so every access takes the map's lock; listeners are called outside it.
 * </p>
 */
public class AudioCacheMap {

    /** Told when the file of an evicted item was deleted, or could not be. */
    public interface DeleteListener {
        /**
         * result is the value File.delete returned; called only for an item whose path is
         * non-empty and whose file existed.
         */
        void onDeleted(String key, String filePath, boolean result);
    }

    /** No cache: it is never registered or saved, and its setters change nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloads go. Android sets java.io.tmpdir to the app's private cache directory before
     * any of the app's code runs, so the directory is known before any Context exists.
     */
    static String directory =
            new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();

    /** Swapped by the service that uses this map, and null while none does. */
    volatile StatusListener statusListener;
    /**
     * Both listeners are volatile, so a swap on the main thread is seen by workers; each call site
     * reads the field once into a local, so it cannot turn null between the check and the call.
     */
    volatile DeleteListener deleteListener;

    /**
     * Item count above which evict starts dropping items; protected items can still keep the map
     * over it.
     */
    private final int maxSize;

    /** In access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * A new key gets an item here; evict runs after the lock is released because it may delete
     * files and call out.
     */
    void setProgress(final String key, final int progress) {
        synchronized (this) {
            final CacheItem item = item(key);
            if (item != null) {
                item.progress = progress;
            }
        }
        evict();
    }

    /**
     * Two separate locked steps: another thread can see the new progress with the old status, and
     * evict runs twice.
     */
    void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Tells the status listener when the status really changes. */
    void setStatus(final String key, final CacheItem.Status status) {
        // Decided under the lock and reported after it, so listener code never runs while this map
        // is locked.
        boolean changed = false;
        synchronized (this) {
            final CacheItem item = item(key);
            // Setting the current status again, e.g. DOWNLOADING twice, changes nothing and tells
            // the listener nothing.
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        final StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
        evict();
    }

    void setPinned(final String key, final boolean pinned) {
        synchronized (this) {
            final CacheItem item = item(key);
            if (item != null) {
                item.pinned = pinned;
            }
        }
        evict();
    }

    void setPath(final String key, final String path) {
        synchronized (this) {
            final CacheItem item = item(key);
            if (item != null) {
                item.path = path;
            }
        }
        evict();
    }

    /** Null for an unknown key. */
    synchronized CacheItem.Status getStatus(final String key) {
        // items.get counts as an access and moves the entry to the most recently used end, so
        // reading a status delays its eviction; hasItem's containsKey does not.
        final CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item's file is taken to be downloaded: it is kept (pinned), has a path and is
     * downloaded or ready. Callers check that the file is still on disk.
     */
    synchronized boolean isInCache(final String keyOrAlias) {
        final CacheItem item = items.get(keyOrAlias);
        // For example, a pinned item with path "a.mp3" and status READY is in cache; the same item
        // unpinned, or with an empty path, is not.
        return item != null && item.pinned && item.path.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED
                || item.status == CacheItem.Status.READY);
    }

    /** A copy of the item, or an empty item for an unknown key. */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A copy, so callers read it without the lock and cannot change the live item.
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    String getDirectory() {
        return directory;
    }

    /** A new file in the directory, named after the URL's file, that no download used yet. */
    String createPath(final String key) {
        // The name is the key's hash as eight hex digits, the current millisecond, then the
        // guessed file name: a key hashing to 255 gives a name starting "000000ff-".
        final String name = String.format(Locale.ROOT, "%08x-%d-%s", key.hashCode(),
                System.currentTimeMillis(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The item's file, or "" for an unknown key. */
    synchronized String getPath(final String keyOrAlias) {
        final CacheItem item = items.get(keyOrAlias);
        return item == null ? "" : item.path;
    }

    /** The key of the item downloaded to the path, or "". */
    synchronized String getUri(final String pathOrAlias) {
        // A linear scan of values(), which does not count as access; the first item with an equal
        // path wins.
        for (final CacheItem item : items.values()) {
            if (item.path.equals(pathOrAlias)) {
                return item.key;
            }
        }
        return "";
    }

    /** Folds the other map's items into this one; where both have a key, the other's wins. */
    void merge(final AudioCacheMap other) {
        // snapshot takes and releases the other map's lock before this one is taken, so the two
        // locks are never held together. The puts store those copies, replace same-key items whole
        // and count as access, so merged items become the most recent.
        final List<CacheItem> theirs = other.snapshot();
        synchronized (this) {
            if (this != EMPTY) {
                for (final CacheItem item : theirs) {
                    items.put(item.key, item);
                }
            }
        }
        evict();
    }

    /** Writes the items, least recently used first, as JSON. */
    void write(final OutputStream out) throws IOException {
        // Built from a snapshot, so the JSON work runs without the lock; a null status is written
        // as "" and read back as null.
        final JSONArray array = new JSONArray();
        try {
            for (final CacheItem item : snapshot()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path)
                        .put("status", item.status == null ? "" : item.status.name())
                        .put("progress", item.progress).put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON is written without line breaks, which read relies on when it joins lines.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the items that {@link #write} wrote. */
    void read(final InputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line);
        }
        try {
            // Parsing happens before the lock, so bad text leaves the map untouched; a bad entry
            // met inside the loop leaves the entries before it added.
            final JSONArray array = new JSONArray(text.toString());
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    // item() both creates new keys and moves existing ones to the recent end, so
                    // the file's order becomes the map's recency order; an unknown status name
                    // makes valueOf throw IllegalArgumentException, wrapped below.
                    final CacheItem item = item(object.getString("key"));
                    item.path = object.getString("path");
                    final String status = object.getString("status");
                    item.status = status.length() == 0 ? null : CacheItem.Status.valueOf(status);
                    item.progress = object.getInt("progress");
                    item.pinned = object.getBoolean("pinned");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        evict();
    }

    private synchronized List<CacheItem> snapshot() {
        final List<CacheItem> copy = new ArrayList<>(items.size());
        for (final CacheItem item : items.values()) {
            copy.add(new CacheItem(item));
        }
        return copy;
    }

    /** The key's item, made if it is new; null in EMPTY. The caller holds the lock. */
    private CacheItem item(final String key) {
        // A null key also yields null, so setters ignore it.
        if (this == EMPTY || key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void evict() {
        final List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            // Walks from the least recently used end, skipping protected items. With maxSize 2 and
            // four items whose oldest is pinned, excess is 2, so the second and third oldest go.
            // If every item is protected the map stays oversized.
            int excess = items.size() - maxSize;
            final Iterator<CacheItem> iterator = items.values().iterator();
            while (excess > 0 && iterator.hasNext()) {
                final CacheItem item = iterator.next();
                if (!item.pinned && item.status != CacheItem.Status.QUEUED
                        && item.status != CacheItem.Status.DOWNLOADING) {
                    iterator.remove();
                    evicted.add(item);
                    excess--;
                }
            }
        }
        final DeleteListener listener = deleteListener;
        for (final CacheItem item : evicted) {
            final File file = new File(item.path);
            // A missing file or an empty path is dropped silently, with no listener call.
            if (item.path.length() > 0 && file.exists()) {
                final boolean result = file.delete();
                if (listener != null) {
                    listener.onDeleted(item.key, item.path, result);
                }
            }
        }
    }
}
