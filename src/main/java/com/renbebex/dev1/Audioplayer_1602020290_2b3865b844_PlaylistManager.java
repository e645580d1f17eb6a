/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus and is… helpers can
 * answer without a service instance. A successful load fills the static lastPlaylist, which expand
 * and save then read, and an expand can chain straight into a save. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service, while the worker checks those flags after each step.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602020290_2b3865b844_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; each begins with the string getPrefix returns.
     */
    private static final String ACTION_CANCEL = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.action.SAVE";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; this service puts FILENAME,
     * PLAYLIST_ID and STATUS on the broadcasts it sends.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbebex.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.renbebex.dev1.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renbebex.dev1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbebex.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.renbebex.dev1.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbebex.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.renbebex.dev1.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.renbebex.dev1.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbebex.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
     * carries CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLISTMANAGER_ERROR = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that persistStatus writes under the single SETTINGS_STATUS key; the name is
     * getPrefix without its trailing dot.
     */
    private static final String PREFERENCES_NAME = "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager";

    private static final String SETTINGS_STATUS = "STATUS";

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced on each load or save and read from onStartCommand and onDestroy on the main thread,
     * so that work in progress can be marked cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static so the playlist from one request is still there for later EXPAND and SAVE requests,
     * even in a new service instance in the same process.
     */
    private static Playlist lastPlaylist;

    /**
     * In-memory copy of the persisted status; broadcasts read this copy rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1602020290_2b3865b844_PlaylistManager() {
        super("Audioplayer_1602020290_2b3865b844_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService that targets this service.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1602020290_2b3865b844_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a saved playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, stale or threw; the
     * status set on the way tells the NOT_LOADED broadcast in onHandleIntent which case occurred.
     * Keeping the loader in the field lets onStartCommand and onDestroy cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {

            try {

                //
                // 1. Startup a PlaylistLoader to load the playlist
                //

                long systemTime = System.currentTimeMillis();
                // The clock is read before load starts, so the time load takes does not count
                // toward the playlist's age.
                playlistLoader.load(Audioplayer_1602020290_2b3865b844_PlaylistManager.this, filename);

                //
                // 2. Cancelled or failed?
                //
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {

                    // Returns without touching the status: onHandleIntent turns a cancelled loader
                    // into CANCELLED_LOADING, while a failed one reaches its NOT_LOADED broadcast
                    // with the status still LOADING.
                    return null;
                }

                // Age is the captured time minus the save time the loader read from the file.
                long playlistAge = systemTime - playlistLoader.savedAtMillis;

                // A negative age, a save time later than the captured time, also counts as stale.
                // Example with a one-day limit of 86,400,000 ms: a playlist saved two days earlier
                // has age 172,800,000, exceeds the limit and yields STALE.
                if (maxAgeMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                //
                // 3. Create and return a Playlist object
                //

                playlist = playlistLoader.toPlaylist(Audioplayer_1602020290_2b3865b844_PlaylistManager.this);

                // FRESH is persisted before AudioService is notified, so the stored status already
                // reads FRESH by then.
                setStatus(PlaylistStatus.FRESH);

                AudioService.notifyPlaylistLoaded(playlist);

            } catch (FileNotFoundException notExist) {
                // A missing file is reported as NOT_FOUND rather than a read error; this catch
                // must stay before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException cantRead) {
                cantRead.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can check progress without
     * binding to the service. With no stored value it returns UNKNOWN; a stored string that is not
     * a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains(SETTINGS_STATUS)) {

            String value = sp.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    /**
     * Returns the leading part shared by every action and broadcast string in this class.
     */
    public static String getPrefix() {
        return "com.renbebex.dev1.Audioplayer_1602020290_2b3865b844.PlaylistManager.";

    }

    /**
     * Lets code outside the service supply the playlist that later EXPAND and SAVE requests work
     * on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, it sets ERROR_SAVING and sends an error broadcast with the filename. Success
     * returns early so it skips the error reporting at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set before the loader is stored, and onDestroy leaves the loader alone
            // while the status is SAVING, so service shutdown does not cancel a save in progress.
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the given playlist for writing instead of reading a file.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(Audioplayer_1602020290_2b3865b844_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;

            } catch (IOException cantWrite) {
                cantWrite.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes to memory and to preferences: the memory copy feeds broadcasts, the
     * persisted one feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(SETTINGS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void persistStatus(String name, PlaylistStatus status) {

        SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; filename and
     * playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLISTMANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this manager; onCreate runs before any intent is delivered to
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left alone; any other loader work still pending or running is marked
        // cancelled so the worker's checks notice it.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic.So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     *
     * intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the max age defaults to one day. newLoadIntent always
                // supplies 0 instead.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // An absent or empty filename fails at once with ERROR_LOADING and no load
                // attempt.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Cancellation wins over a result: a playlist loaded before a CANCEL arrived is
                // dropped and CANCELLED_LOADING is reported instead.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // lastPlaylist is set before the broadcast is sent, so a receiver calling
                        // getLastPlaylist gets this playlist.
                        setLastPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for stale, missing, unreadable and failed loads; the status extra
                    // tells them apart.
                    Intent broadcast = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static lastPlaylist; with none set it ends in
                // ERROR_EXPANDING with no playlist ID.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist old = lastPlaylist;
                Playlist playlist = null;

                String oldId = null;

                if (old != null) 
                {
                    oldId = old.id;

                    // Resource IDs of the string arrays holding the new tracks' files, titles,
                    // descriptions and types; each is 0 when absent.
                    int filesResId = intent.getIntExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not the
                    // empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        // Reported once; without an expander the error branch below would follow.
                        return;

                    } else if (old != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the old playlist's ID and name and is kept in the
                            // field, so a CANCEL can reach it while tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(old.id, old.name);

                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Reads the volatile field once so all following steps use the
                                // same expander.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Seeds the expander with the old track arrays before the new
                                // resource arrays go to addTracks; build then produces the
                                // expanded playlist.
                                expander.audioTrackFilenames = old.audioTrackFilenames;
                                expander.audioTrackTitles = old.audioTrackTitles;
                                expander.audioTrackDescriptions = old.audioTrackDescriptions;
                                expander.audioTrackTypes = old.audioTrackTypes;

                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL that arrived during addTracks or build discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);

                    } else
                    {
                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before lastPlaylist is replaced and the
                            // EXPANDED broadcast goes out.
                            AudioService.notifyPlaylistExpanded(playlist);

                            if (playlist != null) {

                                Intent broadcast = new Intent();

                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                setLastPlaylist(playlist);


                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next
                            // request is handled.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds; savePlaylist reports an error when it
                // is null.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(Audioplayer_1602020290_2b3865b844_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is why a CANCEL can reach a
     * request the worker is still handling. It marks the loader and expander cancelled and stops
     * the service; the CANCEL intent is still passed on and reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
