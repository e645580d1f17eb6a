/*
 * Declares the calls a bound client can make on the audio cache service: starting and cancelling
 * downloads, deleting cached files, setting an item's state, progress or flag, and asking whether
 * a key is tracked or cached and which file or name it has.
 */
package com.renbebex.dev1;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheControl
{
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String source);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    void setItemStateWithProgress(String key, int progress, CacheItem.Status state);

    void setItemState(String key, CacheItem.Status state);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectoryPath();

    String getCachedName(String key);

    void setCurrentFile(String filename);
}
