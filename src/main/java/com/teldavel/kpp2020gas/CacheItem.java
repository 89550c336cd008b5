package com.teldavel.kpp2020gas;

// One entry of an AudioCacheMap: the cached file of a resource and its download state.
public class CacheItem {
    /**
     * AudioCacheMap saves these by name, so renaming a constant breaks reading saved caches.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // the file name inside the cache directory, empty until a download is queued
    String fileName = "";
    Status status = Status.READY;
    int progress;
    // only evictable items may be removed from a full map
    boolean evictable;

    /**
     * Each call returns a new item, so changes to it never reach a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
