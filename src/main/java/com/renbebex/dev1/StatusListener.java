/*
 * Gets one call per change, with the item's key and its new status.
 */
package com.renbebex.dev1;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
