/*
 * Declares what clients call on the audio cache: per-item setters for progress, status and
 * pinning, downloads started and cancelled, and a membership test.
 */
package com.brirenex.lgunedannauralkp;

/**
 * What a client may ask of the audio cache: item states and downloads, keyed by source URL.
 */
public interface AudioCacheController {

    void setItemProgress(String key, int progress);

    /**
     * Progress and status in one call, for updates that change both.
     */
    void setItemProgressState(String key, int progress, CacheItem.Status status);

    void setItemState(String key, CacheItem.Status status);

    void setItemPinned(String key, boolean pinned);

    /** Downloads the item into the cache; true if it is pending, cached or queued. */
    boolean download(String fromPath);

    void cancelDownload(String fromPath);

    /** True once the cache holds an entry for the key, whatever its status. */
    boolean hasItem(String src);
}
