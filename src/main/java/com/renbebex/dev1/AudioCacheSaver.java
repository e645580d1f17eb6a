/*
 * Holds the file helpers that the loader and the updater share, and does the saving itself.
 * writeFile and readFile open the app's private file, pass the stream to AudioCacheMap.write or
 * read, and close it afterwards even when those throw. A save looks the map up with
 * AudioCacheService.findCache, writes it and reports by local broadcast; a name with no registered
 * map and a failed write both end as ERROR. Each start first puts the service in the foreground,
 * then lets IntentService queue the intent for its worker thread.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name off
 * the main thread, then broadcasts SAVED or ERROR. It runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from the updater's id 2, so the two working notifications can be shown at the same
     * time.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String EXTRA_FILENAME = "com.renbebex.dev1.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start must call startForeground.
        startForeground(NOTIFICATION_ID, workingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification that the saver and the updater show while they work. The "audio_cache"
     * channel is created by AudioCacheService, the only one that starts them.
     */
    static Notification workingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    static void writeFile(Context context, AudioCacheMap map, String filename) throws IOException
    {
        // MODE_PRIVATE replaces the existing content, so after a write the file holds exactly the
        // map's current items.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);

        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads a map back from the app's private file of that name. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException
    {
        InputStream in = context.openFileInput(filename);

        try
        {
            // The finally block still runs after the return, so the stream is closed whether
            // parsing succeeds or throws.
            return AudioCacheMap.read(in);
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null means no map is registered under this name; nothing is written and the broadcast
        // reports ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        boolean saved = false;

        if (map != null)
        {
            try
            {
                writeFile(this, map, filename);
                saved = true;
            }
            catch (IOException e)
            {
            }
        }

        // The file name goes back in the extra so the receiver can tell which save has finished.
        Intent resultIntent = new Intent(saved ? "com.renbebex.dev1.AudioCacheSaver.broadcast.SAVED" : "com.renbebex.dev1.AudioCacheSaver.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
