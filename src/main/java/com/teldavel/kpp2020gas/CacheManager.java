/*
 * Lists what a bound component may query or change in the current audio cache. Each call names a
 * resource by its key, and a listener type receives status changes with the key they concern.
 */
package com.teldavel.kpp2020gas;

// What a bound component may ask of the audio cache (see AudioCacheService).
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();
    void setItemEvictable(String key, boolean evictable);
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    CacheItem getItem(String key);
    boolean isDownloaded(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemFileName(String key);
    boolean downloadItem(String key);
    boolean deleteItem(String key);
}
