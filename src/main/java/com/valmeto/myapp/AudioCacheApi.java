package com.valmeto.myapp;

// What a caller bound to AudioCacheService reaches through its ServiceBinder.
public interface AudioCacheApi {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus newStatus);
    }

    boolean requestDownload(String fromUri);
    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean isCached(String key);
    boolean isItemDownloading(String key);
    void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus newStatus);
    void setItemPinned(String key, boolean pinned);
    void setItemProgress(String key, int progressBytes);
    void setItemStatus(String key, CacheItem.CacheItemStatus newStatus);
    String getItemPath(String key);
    String getItemName(String key);
}
