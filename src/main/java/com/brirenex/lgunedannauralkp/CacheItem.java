/*
 * Holds the mutable record of one cached download: its source key, the target path, a Status, a
 * progress value and a pinned flag. The copy constructor copies every field, so a caller can take
 * a snapshot of an item that later changes do not touch.
 */
package com.brirenex.lgunedannauralkp;

/**
 * One entry of an audio cache: a source URL, the file it is downloaded to and its state.
 */
public class CacheItem {

    /** The state of an item; its name is broadcast, so the names are part of the protocol. */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The source URL. */
    final String key;

    /** The downloaded file, or "" when none was chosen yet. */
    String path = "";

    /** Null until a status is set. */
    Status status;

    int progress;

    /** A pinned item keeps its file: it is never evicted. */
    boolean pinned;

    CacheItem(final String key) {
        this.key = key;
    }

    CacheItem(final CacheItem other) {
        this(other.key);
        path = other.path;
        status = other.status;
        progress = other.progress;
        pinned = other.pinned;
    }

    /** An item with no key, path or status. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
