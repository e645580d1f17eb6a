/*
 * Keeps the download state of each key for one cache file in an access-ordered LinkedHashMap,
 * whose removeEldestEntry enforces the size limit. Every put, whether from a setter, mergeFrom or
 * read, can evict the least recently used item and delete its file. Getters go through getItem,
 * which returns an empty item for an unknown key without inserting it. Setters go through item,
 * which creates and inserts one. Public methods lock on the map object, and write and read form
 * the tab-separated text round trip that AudioCacheSaver uses for the private file.
 */
package com.renbebex.dev1;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps source URIs to their CacheItems, holding at most the size it is built with. Past that the
 * least recently used item is dropped, and its file deleted if it was cached. It reads and writes
 * itself as plain text, one item a line.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Built with size 0, so any entry put into it is evicted at once and it stays empty; an item
     * created through a setter is left detached.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called for every status change made through setStatus or setProgressAndStatus, while this
     * map's lock is held; progress-only and cached-flag changes are not reported.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener listener)
    {
        deleteListener = listener;

        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
                {
                    // Example with size 3: a fourth distinct key makes size() 4, so the least
                    // recently used entry goes. Re-putting a key that is already present does not
                    // grow the map and never evicts.
                    if (size() <= size)
                    {
                        return false;
                    }

                    // Only a cached item has a file to remove; an uncached one is dropped without
                    // touching the disk.
                    if (eldest.getValue().cached)
                    {
                        String path = getFilePath(eldest.getValue());
                        boolean success = new File(path).delete();

                        if (deleteListener != null)
                        {
                            deleteListener.onFileDeleted(eldest.getKey(), path, success);
                        }
                    }

                    // The entry is evicted even when the delete failed; the listener's success
                    // flag is the only record of that.
                    return true;
                }
            };
    }

    /**
     * Puts other's items into this map.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;

        synchronized (other)
        {
            // The copy is made under other's lock and the put under this lock, so neither lock is
            // held while waiting for the other. The CacheItem objects end up shared by both maps,
            // not cloned.
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }

        synchronized (this)
        {
            // putAll goes through put, so other's items become the most recent here in other's
            // order and may evict this map's older items. For a key present in both maps, other's
            // item wins.
            items.putAll(otherItems);
        }
    }

    public synchronized boolean contains(String key)
    {
        // containsKey does not count as an access, so checking a key leaves the eviction order as
        // it was, unlike getItem and the setters.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        // An untracked key reads the empty item's flag, and the map is left unchanged.
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        // Setting a value on an untracked key starts tracking it, which can evict another item.
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        item(key).status = status;
        onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        onStatusChanged(key, status);
    }

    /**
     * Returns CacheItem.empty() for a key that isn't tracked.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A hit counts as a use and moves the entry to the most recent end.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache directory plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getFilePath(String key)
    {
        return getFilePath(getItem(key));
    }

    public synchronized String getCachedName(String key)
    {
        return getItem(key).fileName;
    }

    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file name unique to the key, ending in the extension of the key's last path segment.
     */
    public String generateFileName(String key)
    {
        // Example: a key whose last path segment is song.mp3 gets the UUID of the key's UTF-8
        // bytes plus .mp3. A segment with no dot, or a key with no path, gives no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // nameUUIDFromBytes is deterministic, so the same key always yields the same name.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString() + extension;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * Writes one line per item, least recently used first: status, progress, cached flag, file
     * name and key, separated by tabs. The stream is left open.
     */
    public synchronized void write(OutputStream stream) throws IOException
    {
        // The writer is flushed but not closed, so the stream stays open and remains the caller's
        // to close.
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // The key goes last so that the reader's split can leave any tab inside it intact.
            writer.write(item.status.name() + "\t" + item.progress + "\t" + item.cached + "\t"
                + item.fileName + "\t" + entry.getKey() + "\n");
        }

        writer.flush();
    }

    /**
     * Reads what write wrote into a new map of the service's cache size. A line that doesn't
     * parse throws a RuntimeException.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException
    {
        // The new map has no delete listener. A file with more lines than the default size loses
        // its first lines to eviction, and their cached files are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;

        while ((line = reader.readLine()) != null)
        {
            // With a limit of 5, everything after the fourth tab stays in the key. A line with
            // fewer fields fails on the array index, and a bad status or number fails in valueOf
            // or parseInt.
            String[] fields = line.split("\t", 5);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(fields[0]);
            item.progress = Integer.parseInt(fields[1]);
            item.cached = Boolean.parseBoolean(fields[2]);
            item.fileName = fields[3];
            // Lines were written least recently used first and are inserted in that order, so the
            // access order comes back as it was.
            map.items.put(fields[4], item);
        }

        return map;
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();
            // This put can evict the eldest entry before the new item is returned.
            items.put(key, item);
        }

        return item;
    }

    private String getFilePath(CacheItem item)
    {
        // An empty file name means the item has no file; any other name is joined to the
        // AudioCache directory on external storage.
        return item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private void onStatusChanged(String key, CacheItem.Status status)
    {
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }
}
