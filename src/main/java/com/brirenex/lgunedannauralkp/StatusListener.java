package com.brirenex.lgunedannauralkp;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {

    /**
     * @param key the item's key, its source URL
     * @param status the new status
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
