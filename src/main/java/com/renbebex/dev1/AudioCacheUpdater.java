/*
 * Handles a single action, SET_DOWNLOADED, on the worker thread. It uses the map already
 * registered with AudioCacheService for AUDIO_CACHE_FILENAME, so in-memory changes are kept, and
 * reads the saved file only when none is registered. It updates the one item and writes the whole
 * map back through AudioCacheSaver. A success echoes the path, the autoplay flag and the
 * PendingIntent so the receiver can start playback; any failure, a missing file included, gives
 * ERROR with only the key.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download finished for a cache file other than the current one: marks KEY cached under
 * PATH's file name and DOWNLOADED in that file's map, writes the file back, and broadcasts SAVED or
 * ERROR. It runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_KEY = "com.renbebex.dev1.extra.KEY";
    private static final String EXTRA_PATH = "com.renbebex.dev1.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.renbebex.dev1.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renbebex.dev1.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start must call startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with any other action is dropped without a broadcast, although onStartCommand
        // has already put the service in the foreground.
        if (! "com.renbebex.dev1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent resultIntent;

        try
        {
            // The registered map, else the one in the file
            AudioCacheMap map = AudioCacheService.findCache(filename);

            if (map == null)
            {
                map = AudioCacheSaver.readFile(this, filename);
            }

            // Only the last path segment is stored, because AudioCacheMap.getFilePath joins it to
            // the cache directory; setFileName starts tracking the key if it is new.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // When this is the registered map, the service already sees the change before the
            // write finishes.
            AudioCacheSaver.writeFile(this, map, filename);

            resultIntent = new Intent("com.renbebex.dev1.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra(EXTRA_PATH, path);
            resultIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            resultIntent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        catch (Exception e)
        {
            resultIntent = new Intent("com.renbebex.dev1.AudioCacheUpdater.broadcast.ERROR");
        }

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is added on both paths, so an ERROR broadcast still says which download it
        // concerns.
        resultIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
