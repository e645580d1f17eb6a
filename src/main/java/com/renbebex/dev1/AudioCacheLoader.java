/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named file through
 * AudioCacheSaver.readFile, hands the new map to AudioCacheService.registerCache, and reports the
 * outcome as a local broadcast whose action ends in the result word. The MERGE_AND_DELETE flag is
 * passed back unchanged, so the receiver decides what to do with the loaded map.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap off the main thread, registers it
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.renbebex.dev1.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renbebex.dev1.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try
        {
            AudioCacheService.registerCache(filename, AudioCacheSaver.readFile(this, filename));

            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // This catch has to come before the general one because FileNotFoundException is a
            // subclass of Exception; nothing is registered in this case.
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            // Any other failure ends here, including a RuntimeException thrown by
            // AudioCacheMap.read for a malformed line.
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.renbebex.dev1.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
