/*
 * Holds one cache entry's state in public mutable fields; a new item, which empty() also returns,
 * starts READY with zero progress, not cached and with an empty file name.
 */
package com.renbebex.dev1;

/**
 * One item of the audio cache: its download status and progress, whether its file is cached, and
 * the cached file's name.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String fileName = "";

    /**
     * The item reported for a key that isn't tracked.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
