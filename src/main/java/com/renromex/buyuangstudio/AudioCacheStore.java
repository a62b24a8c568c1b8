package com.renromex.buyuangstudio;

/**
 * The cache index of downloaded audio files: one CacheItem per url (the key). AudioCacheMap holds
 * the entries; AudioCacheService offers the same calls and hands them to its current map.
 */
public interface AudioCacheStore {

    /**
     * Told when the status of an item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /** The item stored under key, or an empty item when there is none. */
    CacheItem getItem(String key);

    /** The folder downloaded files are written to. */
    String getCacheFolder();

    /** Sets the listener told about status changes; null removes it. */
    void setStatusListener(StatusListener listener);

    void setProgress(String key, int newProgress);

    void setProgressStatus(String key, int newProgress, CacheItem.Status newStatus);

    void setStatus(String key, CacheItem.Status newStatus);

    void setPath(String key, String newFilePath);

    void setDownloaded(String key, boolean newDownloaded);

    /** Stores the playback position (ms) to resume the item at. */
    void setPlaybackPosition(String key, int position);

    boolean containsItem(String key);

    /** True when the item is marked downloaded and has a file path. */
    boolean isCached(String key);

    /** The item's status, NONE when there is no item. */
    CacheItem.Status getStatus(String key);

    /** The item's file path, "" when there is none. */
    String getFilePath(String key);

    /** The file a download of the item is written to before it is moved to its file path. */
    String getTempPath(String key);

    /** A new file path under getCacheFolder() for key; the same key always gives the same path. */
    String createPath(String key);
}
