/*
 * Keeps the cache map for the current file, and drives the helper services that load, save,
 * download into and update cache files. It starts AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater with intents, then hears their results through four local
 * receivers registered in onCreate. It updates the current map from those results and re-announces
 * them as AudioCache broadcasts for the UI. The markers loadingFilename and savingFilename drop
 * duplicate requests and stale results, and pendingDownloads with foregroundCount keeps the
 * foreground notification up until every download it started has ended. A static registry holds
 * maps by filename, so switching files or merging them reuses maps already in memory.
 */
package com.renbebex.dev1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages cached media
 */

public class AudioCacheService extends Service implements AudioCacheControl
{

//
// 定数
//

    private static final int cacheSize = 1024;

//
// フィールド
//

    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name under which cacheMap is registered and saved. While it is empty, setCurrentFile folds
     * the current map into the next file's map instead of saving it under a name.
     */
    private String currentFilename = "";
    /**
     * A load waiting for a save to end: each of the three AudioCacheSaver outcomes starts loadFile
     * on it when it holds a name, then clears it. loadFile and a matching LOADED also clear it.
     */
    private String queuedFilename = "";
    /**
     * Set only when AudioCacheSaver reports SAVED. hasUnsavedChanges compares it with
     * lastChangeTime, so a cancelled or failed save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on each completed load or merge, so a later saveIfChanged
     * writes the map out.
     */
    private long lastChangeTime;
    /**
     * File that AudioCacheLoader is reading for a normal load. loadFile will not start a second
     * load of the same name, and CANCELLED, FILE_NOT_FOUND and ERROR results for any other name
     * are ignored. onCreate resets it to an empty string.
     */
    private String loadingFilename;
    /**
     * File that AudioCacheSaver is writing. startSave skips a second save of this name, and saver
     * broadcasts for any other name are dropped. Each saver outcome clears it.
     */
    private String savingFilename;
    /**
     * Keys handed to FileDownloader whose end must lower foregroundCount. The set is dropped to
     * null as soon as it empties, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground requests still open. showForegroundNotification raises it, and each end
     * of a pending download lowers it. At zero or below it is clamped to 0, the map is saved if
     * changed, and the foreground notification is removed.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so start and progress updates edit the same
     * notification rather than building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Created in onCreate. Every broadcast this service sends or receives goes through it, so the
     * traffic stays inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * All four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy. The null checks there stop a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, each status change in the current map is passed on to it after the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener externalListener;

    /**
     * Given to every map this service creates or adopts, so a finished file delete becomes either
     * a DELETED broadcast or an ERROR broadcast that carries a readable message with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
        {
            @Override
            public final void onFileDeleted(String key, String path, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    String message =
                        getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(key, message);
                }
            }
        };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * statusListener below is still null at this point, which is why onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize, deleteListener);

    /**
     * Attached to the current map. Each change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, and announces the change to the UI.
     */
    private StatusListener statusListener = new StatusListener()
        {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status)
            {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);

                // If set, call external status listener

                if (externalListener != null)
                {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Sends the status by its enum name, so a receiver can turn it back into a value with
     * CacheItem.Status.valueOf, as the SET_ITEM action in onStartCommand does.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status)
    {
        
        // Broadcast status change

        Intent changeIntent = new Intent(); 

        changeIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.STATUS_CHANGE");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.renbebex.dev1.extra.STATUS", status.name());
        changeIntent.putExtra("com.renbebex.dev1.extra.FILE", key);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * BroadcastReceiver to listen for messages posted by AudioCacheSaver
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles the three AudioCacheSaver outcomes. Each one counts only when its filename
         * equals savingFilename, so results for a save that was already replaced are ignored. Each
         * counted outcome is re-sent under the AudioCache action, clears savingFilename so that
         * name can be saved again, and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbebex.dev1.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                if (eFilename != null && eFilename.equals(savingFilename))
                {
                    // Only this outcome stamps the save time. For example, a change at 1000 ms
                    // followed by SAVED at 1200 ms makes hasUnsavedChanges false until the next
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    // Rebroadcast as if posted by AudioCacheService

                    Intent savedIntent = new Intent(); 

                    savedIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.renbebex.dev1.extra.FILENAME", eFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before loadFile runs, so the saver marker is already free if the
                    // queued load leads to another save.
                    savingFilename = "";

                    // If load is pending, start load now

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // loadFile clears queuedFilename itself only when it actually starts. The
                        // clear that follows also covers the case where the same name was already
                        // loading and loadFile did nothing.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.renbebex.dev1.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                if (eFilename != null && eFilename.equals(savingFilename))
                {
                    // Rebroadcast as if posted by AudioCacheService

                    broadcastCancelled(eFilename);
                    savingFilename = "";

                    // If load is pending, start load now

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.renbebex.dev1.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                if (eFilename != null && eFilename.equals(savingFilename))
                {
                    // Rebroadcast as if posted by AudioCacheService

                    broadcastError();
                    // A failed save keeps lastSaveTime unchanged, so the unsaved changes remain
                    // and a later saveIfChanged tries again.
                    savingFilename = "";

                    // If load is pending, start load now

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to listen for messages posted by AudioCacheLoader
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results in two modes. A normal load, of the current file or
         * loadingFilename, finishes a switch or re-load. A merge-and-delete load, requested by
         * loadFileIfAvailable, folds another file's map into the current one and then deletes that
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbebex.dev1.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");
                // Set only once a loaded map has actually been adopted. If no map is registered
                // under the loaded name, nothing changes and no LOADED is sent.
                boolean merge = false;

                if (eFilename != null && eFilename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.renbebex.dev1.extra.MERGE_AND_DELETE", false))
                    {
                        // The current file is never merged into itself. loadFileIfAvailable does
                        // not request it either, so a merge result for the current name falls
                        // through without effect.
                        if (eFilename != null && eFilename.length() > 0 && !eFilename.equals(currentFilename))
                        {
                            // The loaded map is looked up in the static registry under the loaded
                            // file's name.
                            AudioCacheMap eCacheMap = findCache(eFilename);

                            if (eCacheMap != null)
                            {
                                if (eCacheMap != null)
                                {
                                    // The adopted map takes over this service's listeners, so its
                                    // later status changes and deletes report here.
                                    eCacheMap.deleteListener = deleteListener;
                                    eCacheMap.statusListener = statusListener;

                                    // The current map is passed to mergeFrom on the loaded map,
                                    // and the loaded map then replaces it as cacheMap. The
                                    // identity check keeps a map from merging with itself.
                                    if (eCacheMap != cacheMap && cacheMap != null)
                                    {
                                        eCacheMap.mergeFrom(cacheMap);
                                    }

                                    cacheMap = eCacheMap;

                                    // Registered under the current name, so the next save of
                                    // currentFilename writes the combined map. With an empty
                                    // currentFilename, registerCache ignores the call.
                                    registerCache(currentFilename, cacheMap);

                                    // Delete cache map

                                    File cFile = getFileStreamPath(eFilename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs in the background and its
                                    // result is not used.
                                    String cPath = cFile.getAbsolutePath();

                                    if (cFile.exists())
                                    {
                                        new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                            {
                                                @Override
                                                public final void onDeleteFinished(boolean success)
                                                {
                                                }
                                            }).execute(cPath);
                                    }

                                    // Marked so loadFileIfAvailable will not ask for this file
                                    // again once it has been merged and deleted.
                                    markFileNotFound(AudioCacheService.this, eFilename);

                                    if (eFilename != null && eFilename.length() > 0 && cacheRegistry != null)
                                    {
                                        // The old name no longer points at the adopted map, so
                                        // findCache on it returns null from now on.
                                        cacheRegistry.remove(eFilename);
                                    }

                                    merge = true;
                                }
                            }
                        }

                        if (merge)
                        {
                            // Stamped so the merged contents count as unsaved and the next
                            // saveIfChanged persists them under currentFilename.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(eFilename);
                        }
                    }
                    else if (eFilename.equals(currentFilename))
                    {
                        // Runs while loadingFilename still holds this name. If no map is
                        // registered, setCurrentCache creates one and calls loadFile, which then
                        // sees the name still loading and does not start a second load. If a map
                        // is registered, the old cacheMap is merged into it.
                        setCurrentCache(eFilename, true);

                        // If this was pending load, dequeue now

                        if (eFilename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        // The freshly loaded contents are treated as a change, so they will be
                        // saved again under this name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(eFilename);
                        loadingFilename = "";
                    }
                    else if (eFilename.equals(loadingFilename))
                    {
                        // Another file's map stays registered under its own name, where
                        // setCurrentFile finds it. Clearing the marker lets that file load again.
                        broadcastLoaded(eFilename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.renbebex.dev1.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                // A cancel counts only for the active normal load. Cancels for merge loads or
                // older loads are dropped.
                if (eFilename != null && eFilename.equals(loadingFilename))
                {
                    broadcastCancelled(eFilename);
                    loadingFilename = "";
                }
            }
            else if ("com.renbebex.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                // Merge loads never set loadingFilename, so a missing merge file is only marked
                // not found. No error is broadcast and the load marker is left alone.
                if (intent.getBooleanExtra("com.renbebex.dev1.extra.MERGE_AND_DELETE", false))
                {
                    markFileNotFound(AudioCacheService.this, eFilename);
                }
                else if (eFilename != null && eFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.renbebex.dev1.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

                // Errors from merge loads are ignored. Only the active normal load reports an
                // error and frees loadingFilename.
                if (! intent.getBooleanExtra("com.renbebex.dev1.extra.MERGE_AND_DELETE", false))
                {
                    if (eFilename != null && eFilename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to listen for messages posted by FileDownloader
     */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles FileDownloader results. download() stamps each request with the file that
            // was current when it started, so a result applies to the current map when that name
            // still matches, or when the current map already tracks the key.
            String action = intent.getAction();
            
            // Check to see if file downloader applies to current cache file
            
            String eFilename = intent.getStringExtra("com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current ends after a switch to "b".
            // eCurrent is false, but if b's map also holds the key, its status is still updated
            // here.
            boolean eCurrent = eFilename != null && eFilename.equals(currentFilename);

            if ("com.renbebex.dev1.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // If downloader sent DOWNLOADING message, set status to downloading
                // and list as pending download

                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI");

                if (eKey != null && eKey.length() > 0)
                {
                    if (eCurrent || cacheMap.contains(eKey))
                    {
                        String eTo = intent.getStringExtra("com.renbebex.dev1.extra.TO_PATH");

                        // A key that is already pending is simply added again. The set ignores
                        // duplicates, so one request still lowers the count only once.
                        cacheMap.setStatus(eKey, CacheItem.Status.DOWNLOADING);

                        // Track as pending download
                        // to decrement foreground count on DOWNLOADED, CANCELLED, or ERROR

                        addPendingDownload(eKey);

                        // Send DOWNLOADING message so that it can update its UI
                        // to show currently downloading items

                        Intent downloadingIntent = new Intent(); 

                        downloadingIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", eKey);
                        downloadingIntent.putExtra("com.renbebex.dev1.extra.TO_PATH", eTo);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.renbebex.dev1.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // If downloader sent DOWNLOADED message, set status to downloaded
                // and set cached flag

                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI");

                if (eKey != null && eKey.length() > 0)
                {
                    // If download is for current filename or currently in the list
                    // go ahead and set download status and flag now

                    if (eCurrent || cacheMap.contains(eKey))
                    {
                        String eTo = intent.getStringExtra("com.renbebex.dev1.extra.TO_PATH");

                        // The key is flagged as cached and marked DOWNLOADED in whichever map is
                        // current now.
                        cacheMap.setCached(eKey, true);
                        cacheMap.setStatus(eKey, CacheItem.Status.DOWNLOADED);

                        // If autoplay was requested send specified intent now

                        if (intent.getBooleanExtra("com.renbebex.dev1.extra.AUTOPLAY", false))
                        {
                            // Sent only when the downloader echoed AUTOPLAY as true. A cancelled
                            // PendingIntent is caught and skipped, so the download still counts as
                            // finished.
                            PendingIntent aPendingIntent = intent.getParcelableExtra("com.renbebex.dev1.extra.AUTOPLAY_INTENT");

                            if (aPendingIntent != null)
                            {
                                try
                                {
                                    aPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Remove from pending download list and decrement foreground
                        // count if list was downloading

                        boolean decrement = eCurrent || isPending(eKey);

                        // decrement was worked out before this removal, because isPending returns
                        // false once the key is gone from the set.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(eKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Send DOWNLOADED message so that it can update its UI

                        broadcastDownloaded(eKey, eTo);

                        if (decrement)
                        {
                            // Remove based on this being an aggregate foreground request

                            foregroundCount--;

                            // Example: two downloads raise the count to 2. The first DOWNLOADED
                            // lowers it to 1 and the notification stays. The second lowers it to
                            // 0, which saves changes and removes the notification. The clamp keeps
                            // extra end messages from taking the count below zero.
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();

                                // All downloads finished, therefore remove foreground flag

                                stopForeground(true);
                            }
                        }
                    }

                    // If current flag wasn't set, this is a background download
                    // and needs to be added via AudioCacheUpdater

                    if (! eCurrent)
                    {
                        // When the download belongs to another file, AudioCacheUpdater records it
                        // in that file's cache. This happens even if the current map also tracks
                        // the key.
                        String eTo = intent.getStringExtra("com.renbebex.dev1.extra.TO_PATH");

                        if (eFilename != null && ! eFilename.isEmpty() &&
                                eKey != null && ! eKey.isEmpty() &&
                                eTo != null && ! eTo.isEmpty())
                        {
                            // Forward to AudioCacheUpdater

                            Intent updaterIntent = new Intent("com.renbebex.dev1.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay flag and
                            // intent, then sets the file, key and path explicitly for the updater.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME", eFilename);
                            updaterIntent.putExtra("com.renbebex.dev1.extra.KEY", eKey);
                            updaterIntent.putExtra("com.renbebex.dev1.extra.PATH", eTo);
                            // startForegroundService lets the updater start while the app is in
                            // the background. On Android O and later, a service started this way
                            // must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.renbebex.dev1.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // If downloader sent CANCELLED message, set status to cancelled

                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI");

                if (eKey != null && eKey.length() > 0)
                {
                    if (eCurrent || cacheMap.contains(eKey))
                    {
                        // Marked cancelled in the current map, then the foreground request ends if
                        // this download was pending or belongs to the current file.
                        cacheMap.setStatus(eKey, CacheItem.Status.CANCELLED);

                        // If this was pending remove from pending list and decrement
                        // foreground count

                        if (eCurrent || isPending(eKey))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(eKey);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.renbebex.dev1.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // If downloader sent PROGRESS message, update the foreground notification

                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI");

                if (eKey != null && eKey.length() > 0)
                {
                    if (eCurrent || cacheMap.contains(eKey))
                    {
                        // Both counts default to 0 when the extras are absent.
                        long eBytesDownloaded = intent.getLongExtra("com.renbebex.dev1.extra.PROGRESS_BYTES", 0);
                        long eBytesTotal = intent.getLongExtra("com.renbebex.dev1.extra.TOTAL_BYTES", 0);

                        // Update foreground notification

                        String eTo = intent.getStringExtra("com.renbebex.dev1.extra.TO_PATH");
                        String message = "";

                        if (eTo != null)
                        {
                            // Uses the last path segment as the notification text. For example,
                            // "/x/cache/song.mp3" becomes "song.mp3". If there is no '/', a '\' is
                            // tried, and a path with neither is shown whole.
                            int i = eTo.lastIndexOf('/');
                            if (i < 0) i = eTo.lastIndexOf('\\');
                            message = i >= 0 ? eTo.substring(i + 1) : eTo;
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) eBytesTotal, (int) eBytesDownloaded, false)
                            .build();

                        // Uses the same id as startForeground, so the progress replaces the
                        // foreground notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.renbebex.dev1.FileDownloader.broadcast.ERROR".equals(action))
            {
                // If downloader sent ERROR message, update UI and set item status to error

                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI");

                if (eKey != null && eKey.length() > 0)
                {
                    if (eCurrent || cacheMap.contains(eKey))
                    {
                        cacheMap.setStatus(eKey, CacheItem.Status.ERROR);

                        // Pass on any error message to UI

                        String eMessage = intent.getStringExtra("com.renbebex.dev1.extra.ERROR_MESSAGE");

                        // A downloader message goes out in the FILE extra of the ERROR broadcast.
                        // Without a message, broadcastError sends an empty FILE.
                        if (eMessage != null && eMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent(); 

                            errorIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.renbebex.dev1.extra.FILE", eMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // If this was pending remove from pending list and decrement
                        // foreground count

                        if (eCurrent || isPending(eKey))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(eKey);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to listen for messages posted by AudioCacheUpdater
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results for downloads that belonged to another file. Only keys
         * still in pendingDownloads lower foregroundCount, so a download ends its foreground
         * request exactly once, here or in the downloader receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbebex.dev1.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.KEY");

                if (eKey != null && eKey.length() > 0)
                {
                    String eTo = intent.getStringExtra("com.renbebex.dev1.extra.PATH");

                    // If autoplay was requested send specified intent now

                    if (intent.getBooleanExtra("com.renbebex.dev1.extra.AUTOPLAY", false))
                    {
                        // The autoplay extras arrive on the updater's broadcast, copied through
                        // from the downloader's extras forwarded earlier.
                        PendingIntent aPendingIntent = intent.getParcelableExtra("com.renbebex.dev1.extra.AUTOPLAY_INTENT");

                        if (aPendingIntent != null)
                        {
                            try
                            {
                                aPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // If the current map did not track the key, the downloader receiver left it
                    // pending and forwarded it, so its foreground request ends here. If the
                    // request already ended there, only DOWNLOADED is re-sent.
                    if (isPending(eKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(eKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Send DOWNLOADED message so that it can update its UI

                        broadcastDownloaded(eKey, eTo);

                        // Decrement foreground count since the download was pending

                        foregroundCount--;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();

                            // All downloads finished, therefore remove foreground flag

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Broadcast downloaded

                        broadcastDownloaded(eKey, eTo);
                    }
                }
            }
            else if ("com.renbebex.dev1.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.KEY");

                if (eKey != null && eKey.length() > 0)
                {
                    // Cancel and error send no UI broadcast. They only end the foreground request
                    // if the key is still pending.
                    if (isPending(eKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(eKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Remove from pending download list and decrement foreground
                        // count if list was downloading

                        foregroundCount--;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();

                            // All downloads finished, therefore remove foreground flag

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renbebex.dev1.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String eKey = intent.getStringExtra("com.renbebex.dev1.extra.KEY");

                if (eKey != null && eKey.length() > 0)
                {
                    if (isPending(eKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(eKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Remove from pending download list and decrement foreground
                        // count if list was downloading

                        foregroundCount--;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();

                            // All downloads finished, therefore remove foreground flag

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

//
// Service メソッド
//

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients receive a ServiceBinder that holds this service, and call the
        // AudioCacheControl methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a notification channel before posting. The id "audio_cache"
        // must match the one getNotificationBuilder uses. The channel has low importance, no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure there is a real map to work on, and replaces AudioCacheMap.EMPTY so the
        // listener is never attached to that placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(cacheSize, deleteListener);
        }
        // statusListener was still null when cacheMap was built at field initialization, so it is
        // attached here.
        cacheMap.statusListener = statusListener;

        // Create FileDownloaderReciever if doesn't exist

        if (downloaderReceiver == null)
        {
            // Set up broadcast intents to listen for

            IntentFilter downloaderFilter = new IntentFilter("com.renbebex.dev1.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renbebex.dev1.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renbebex.dev1.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renbebex.dev1.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renbebex.dev1.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            // Register FileDownloaderReceiver to receive messages.

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Create AudioCacheSaverReceiver if doesn't exist

        if (saverReceiver == null)
        {
            // Set up broadcast intents to listen for

            IntentFilter saverFilter = new IntentFilter("com.renbebex.dev1.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renbebex.dev1.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renbebex.dev1.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            // Register AudioCacheSaverReceiver to receive messages.

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the markers on registration means results for loads or saves started
                // before this instance existed are ignored.
                savingFilename = "";
            }
        }

        // Create AudioCacheLoaderReceiver if doesn't exist

        if (loaderReceiver == null)
        {
            // Set up broadcast intents to listen for

            IntentFilter loaderFilter = new IntentFilter("com.renbebex.dev1.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.renbebex.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renbebex.dev1.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renbebex.dev1.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register AudioCacheLoaderReceiver to receive messages.

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Create AudioCacheUpdaterReceiver if doesn't exist

        if (updaterReceiver == null)
        {
            // Set up broadcast intents to listen for

            IntentFilter updaterFilter = new IntentFilter("com.renbebex.dev1.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.renbebex.dev1.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renbebex.dev1.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register AudioCacheUpdaterReceiver to receive messages.

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister FileDownloaderReceiver

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaverReceiver

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Unregister AudioCacheLoaderReceiver

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Unregister AudioCacheUpdaterReceiver

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves pending changes under currentFilename before the map is let go.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map can stay reachable through the static registry after this service is gone,
            // so its listeners are detached to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Maps each action to one control method. START only creates or keeps the service running,
        // and unknown actions do nothing. START_NOT_STICKY means Android will not recreate the
        // service after killing it unless start intents are still pending.
        String action = intent.getAction();

        if (action.equals("com.renbebex.dev1.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.renbebex.dev1.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime. Without it, the save always runs.
            if (! intent.getBooleanExtra("com.renbebex.dev1.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.renbebex.dev1.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.renbebex.dev1.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            loadFile(filename);
        }
        else if (action.equals("com.renbebex.dev1.AudioCache.action.SET_ITEM"))
        {
            // STATUS must be the exact name of a CacheItem.Status constant, the same form
            // broadcastStatusChange sends. Enum.valueOf throws on any other value.
            setItemState(intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI"),
                CacheItem.Status.valueOf(intent.getStringExtra("com.renbebex.dev1.extra.STATUS")));
        }
        else if (action.equals("com.renbebex.dev1.AudioCache.action.DOWNLOAD"))
        {
            download(
                intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI"),
                intent.getBooleanExtra("com.renbebex.dev1.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.renbebex.dev1.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.renbebex.dev1.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.renbebex.dev1.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.renbebex.dev1.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

//
// 内部メソッド
//

    private void setCurrentCache(String filename, boolean merge)
    {
        // Switches cacheMap to the map registered for filename. If none is registered, a new empty
        // map is registered and AudioCacheLoader is asked to fill it, and the LOADED result then
        // comes back through setCurrentCache with merge true. If a map is found, it takes over the
        // listeners, and with merge set the outgoing map is merged into it.
        AudioCacheMap newCache = findCache(filename);

        // If isn't registered, create new map
        // and start loading the file

        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(cacheSize, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);

            loadFile(filename);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            if (merge && cacheMap != null && newCache != cacheMap)
            {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        // The name is changed last, after any registration and load request under the new name.
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename only when there are unsaved changes. Each end of
     * foreground work and onDestroy call this.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms give true. A SAVED stamp at 1200 ms then
     * gives false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void startSave(String filename, AudioCacheMap cache)
    {
        // An empty name or a null map does nothing, and neither does a name already being saved. A
        // different name takes over savingFilename, after which results for the earlier save are
        // ignored.
        if (filename != null && filename.length() > 0)
        {
            if (cache != null && ! filename.equals(savingFilename))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // name first, where the static findCache can reach it.
                registerCache(filename, cache);

                // Start by saving to filename

                saveIntent.putExtra("com.renbebex.dev1.extra.FILENAME", filename);
                savingFilename = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be asked
     * for again, under "notfound_" plus the name. loadFileIfAvailable reads the same key. apply()
     * writes in the background.
     */
    private static void markFileNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Starts a normal load for filename and marks it as loading. An empty name, or the name
     * already loading, does nothing. The loader's broadcast is handled in
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (! filename.equals(loadingFilename))
            {
                // Load file

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.renbebex.dev1.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);

                // If this was pending load, dequeue now

                if (filename.equals(queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read another cache file in merge-and-delete mode. The loader
     * receiver folds it into the current map, deletes the file and marks it not found. Files
     * already marked, or the current file, are skipped. filename must not be null. This request
     * does not touch loadingFilename, so it can run beside a normal load.
     */
    public void loadFileIfAvailable(String filename)
    {
        if (filename.length() > 0)
        {
            // The inner length test repeats the outer one. Files that were never marked read as
            // false and are loaded.
            boolean isNotFound = filename.length() > 0 ? getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_".concat(String.valueOf(filename)), false) : false;

            if (! isNotFound)
            {
                if (! filename.equals(currentFilename))
                {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.renbebex.dev1.extra.FILENAME", filename);
                    loadIntent.putExtra("com.renbebex.dev1.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Always saves the map that is current right now, under the given name.
     */
    private void saveFile(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Created on first use with the "audio_cache" channel from onCreate. It is ongoing so the user
     * cannot swipe it away, and it alerts only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one foreground request, and each one must be matched by one decrement when
     * its download ends. Reusing the notification id replaces the shown notification rather than
     * stacking another.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null key or a null set counts as not pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created lazily because receivers drop it to null whenever it empties.
     */
    private void addPendingDownload(String key)
    {
        // If first pending download, create set to track pending downloads

        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        // Track as pending download
        // to decrement foreground count on DOWNLOADED, CANCELLED, or ERROR

        pendingDownloads.add(key);
    }

//
// メソッドステータス配信
//

    private void broadcastAlreadyInCache(String key, String path)
    {
        // File is already in cache
                    
        Intent downloadIntent = new Intent(); 

        // Reports the existing cached path, so the caller can use it without waiting for a
        // download.
        downloadIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", key);
        downloadIntent.putExtra("com.renbebex.dev1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent(); 

        loadedIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.renbebex.dev1.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent canceledIntent = new Intent(); 

        canceledIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.CANCELLED");
        canceledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        canceledIntent.putExtra("com.renbebex.dev1.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(canceledIntent);
    }

    final void broadcastError()
    {
        Intent errorIntent = new Intent(); 

        errorIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error: FILE is always empty here, unlike broadcastErrorMessage, which names
        // the key and adds a message.
        errorIntent.putExtra("com.renbebex.dev1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent errorIntent = new Intent(); 

        errorIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renbebex.dev1.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.renbebex.dev1.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent deletedIntent = new Intent(); 

        deletedIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", key);
        deletedIntent.putExtra("com.renbebex.dev1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        // File has been added to cache
                    
        Intent downloadIntent = new Intent(); 

        downloadIntent.setAction("com.renbebex.dev1.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", key);
        downloadIntent.putExtra("com.renbebex.dev1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

//
// AudioCacheControlメソッド
//

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // A key that is already pending returns true at once, so a repeated request neither starts
        // a second download nor raises foregroundCount again.
        if (isPending(key)) return true;

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // If currently in cache, don't keep downloading

            if (! overwrite && cacheMap.isCached(key))
            {
                // If the cached file still exists, report it instead of downloading again

                String path = cacheMap.getFilePath(key);

                if (new File(path).exists())
                {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Don't attempt to start download if network isn't available.

            if (NetworkUtil.isNetworkAvailable())
            {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // Ensure that cache directory exists before it is referenced

                File cacheDirectory = new File(cacheMap.getCacheDirectory());
                // mkdirs also succeeds quietly when the directory already exists. Its result is
                // not checked.
                cacheDirectory.mkdirs();
                // The map produces a file name for the key and stores it, and TO_PATH is then read
                // back from the map, so the downloader writes exactly where getFilePath will later
                // look.
                String path = cacheMap.generateFileName(key);
                cacheMap.setFileName(key, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", key);
                downloadIntent.putExtra("com.renbebex.dev1.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.renbebex.dev1.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.renbebex.dev1.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename when results arrive, to
                // tell current-file downloads from background ones.
                downloadIntent.putExtra("com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.renbebex.dev1.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null)
                {
                    downloadIntent.putExtra("com.renbebex.dev1.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader always gets OVERWRITE as false. The overwrite argument only
                // decides, above, whether an existing cached file ends the request early.
                downloadIntent.putExtra("com.renbebex.dev1.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>(1);
                // A server that answers with an HTML page instead of audio is rejected by its MIME
                // type.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.renbebex.dev1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a request handed to the downloader raises the foreground count, so each
                // raise is matched by the DOWNLOADED, CANCELLED or ERROR that ends it.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                showForegroundNotification(notification);

                startService(downloadIntent);

                // The key is tracked as pending, so its DOWNLOADED, CANCELLED or ERROR lowers
                // foregroundCount, and a repeat call returns early.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    public final boolean downloadFile(String source)
    {
        return download(source, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The downloader's CANCELLED broadcast
     * then updates the status and ends the foreground request in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key)
    {
        // Ask FileDownloader to cancel if the item is queued or downloading

        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(key);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent downloadIntent = new Intent("com.renbebex.dev1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.renbebex.dev1.extra.FROM_URI", key);
                downloadIntent.putExtra("com.renbebex.dev1.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached and the network is up, even if no delete is started.
     * It returns false when not cached, when offline, or when there is no map. A file that is
     * already missing is just unflagged and set to READY, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {
        // If the item is cached, perform asynchronous file delete

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Don't attempt delete if network isn't available

            if (NetworkUtil.isNetworkAvailable())
            {
                if (cacheMap.isCached(key))
                {
                    final String path = cacheMap.getFilePath(key);

                    if (path != null && path.length() > 0)
                    {
                        File checkFile = new File(path);

                        if (checkFile.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                {
                                    @Override
                                    public final void onDeleteFinished(boolean success)
                                    {
                                        if (success)
                                        {
                                            // cacheMap is read when the background delete
                                            // finishes, so the result goes to whichever map is
                                            // current at that moment.
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        }
                                        else
                                        {
                                            String message =
                                                getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, message);
                                        }
                                    }
                                }).execute(path);
                        }
                        else
                        {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each item setter forwards to the current map and does nothing once onDestroy has cleared it.
     */
    public final void setItemStateWithProgress(String key, int progress, CacheItem.Status state)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.Status state)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Each query falls back to false, an empty string or CacheItem.empty() when there is no map,
     * so callers never get null from this service.
     */
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }
        else
        {
            return false;
        }
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }
        else
        {
            return false;
        }
    }

    public final String getFilePath(String key)
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final CacheItem getCacheItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectoryPath()
    {
        String path = "";

        if (cacheMap != null)
        {
            path = cacheMap.getCacheDirectory();
        }

        return path;
    }

    public final String getCachedName(String key)
    {
        return cacheMap != null ? cacheMap.getCachedName(key) : "";
    }

    /**
     * Switches the current file. The same name returns at once. With no current name, the current
     * map is merged into the new file's map. Otherwise the outgoing map is registered and saved
     * under its own name, then replaced without merging. Example: going from "a" to "b" saves a's
     * map as "a", then adopts b's registered map, or creates one and loads it. filename must not
     * be null.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            // If new filename is the same as the current one, don't reset the cache data

            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                // If there is no current file, merge the current cache into the new one

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentCache(filename, true);
                    return;
                }

                // Registered before the save, so the outgoing map stays findable under its name
                // after cacheMap moves on.
                registerCache(currentFilename, cacheMap);
                saveFile(currentFilename);
            }

            // Reached when cacheMap is null as well, in which case the switch happens without any
            // save.
            setCurrentCache(filename, false);
        }
    }

    //
    // Public Static Utility Methods
    //

    public static void registerCache(String filename, AudioCacheMap map)
    {
        // ガード
        if (filename != null && filename.length() > 0)
        {
            // The registry is static and created lazily, so it is shared by every instance of this
            // service and keeps its maps for as long as the process lives. A ConcurrentHashMap
            // keeps the registry's own puts and gets consistent across threads. A null map removes
            // the entry, and an empty or null name is ignored.
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            // ガード
            if (cacheRegistry != null)
            {
                if (map != null)
                {
                    cacheRegistry.put(filename, map);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map is registered, or when the name is
     * not present.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry != null)
            {
                return cacheRegistry.get(filename);
            }
        }

        return null;
    }

    /**
     * The same capacity this service passes to every AudioCacheMap it creates.
     */
    static int getDefaultCacheSize()
    {
        return cacheSize;
    }
}
