/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND appends tracks from resource string arrays to the static
 * currentPlaylist through Playlist.PlaylistExpander, then may save the result. SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus, and results go out as
 * local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, which marks
 * the in-flight loader or expander so the worker stops.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602020284_ac7e55822e_PlaylistManager extends IntentService {
	/**
	 * The action names and the broadcast names both start with this prefix, and getActionPrefix
	 * exposes it to other classes.
	 */
	private static final String ACTION_PREFIX =
			"com.renbebex.dev1.Audioplayer_1602020284_ac7e55822e.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// actions
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// extras
	private static final String EXTRA_FILENAME_KEY =
			"com.renbebex.dev1.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE =
			"com.renbebex.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID =
			"com.renbebex.dev1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.renbebex.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.renbebex.dev1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.renbebex.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID_KEY =
			"com.renbebex.dev1.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.renbebex.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.renbebex.dev1.PlaylistManager.extra.STATUS";

	// broadcasted intents
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * The status is stored in this preferences file under KEY_STATUS as an enum name, which is the
	 * form readStatus parses back with valueOf.
	 */
	private static final String PREFS_NAME =
			"com.renbebex.dev1.Audioplayer_1602020284_ac7e55822e.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * This field is static, so a playlist loaded by one service instance is still there for later
	 * EXPAND and SAVE requests and for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a positive
	 * age. When the extra is absent, onHandleIntent uses a 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1602020284_ac7e55822e_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME_KEY, fileName);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. The only writer, writeStatus, always
	 * stores an enum name, so valueOf gets a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1602020284_ac7e55822e_PlaylistManager() {
		super("Audioplayer_1602020284_ac7e55822e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader, if running.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel the expander, if running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL intent is handled here because onStartCommand runs on the main thread before
		// the intent is queued, so the cancel takes effect while onHandleIntent is still busy.
		// super still queues the intent, and onHandleIntent then ignores it. Nothing resets
		// cancelled, so it stays set for the rest of this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Mark the loader cancelled.
			if (loader != null) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			// Cancel the expander.
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads a playlist from the given file.
	// If max-age is positive, will check playlist recency and abort
	// loading if the playlist is older than the specified age.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		// The loader is stored in the field so that onStartCommand and onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					// Load cancelled or failed?  Do nothing.
				} else {
					long age = currentTimeMillis - loader.savedAtMillis;
					// For example, with a max age of 86,400,000 ms and a playlist saved 25 hours
					// ago, the age is 90,000,000, so the status becomes STALE and null is
					// returned. A negative age, meaning a save time in the future, also counts as
					// stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// Playlist too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.notifyPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// A missing file gets its own status, so receivers of NOT_LOADED can tell it apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME_KEY, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status comes from the field, so each caller calls setStatus before broadcasting.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { intent.putExtra(EXTRA_FILENAME_KEY, fileName); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call in another component sees the
				// new value as soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the given playlist. A null or empty file name
	 * fails with ERROR_SAVING before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;

			// LOADING is set before the file name is checked, so pollers see activity at once.
			setStatus(PlaylistStatus.LOADING);

			// Retrieve filename and max-age parameters.
			final String fileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// Intents without the extra get a 24-hour limit. createLoadIntent always supplies 0
			// instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Load the playlist.
			playlist = loadPlaylist(fileName, maxAge);

			// Check if cancelled partway through.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// The cancel is checked after the load returns. A cancelled load therefore reports
				// CANCELLED_LOADING even if loadPlaylist already set another status.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Broadcast the results.
			if (playlist == null) {
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING
				// or CANCELLED_LOADING.
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME_KEY, fileName);
				broadcastManager.sendBroadcast(result);
			} else {
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only after a successful load, so a failed load keeps
				// the previous playlist.
				currentPlaylist = playlist;
				result.putExtra(EXTRA_FILENAME_KEY, fileName);
				result.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
				broadcastManager.sendBroadcast(result);
			}
		} else
		if (ACTION_EXPAND.equals(action)) {
			Playlist result = null;

			setStatus(PlaylistStatus.EXPANDING);

			// Get and verify the current playlist in effect.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is taken now, so the error broadcasts below can name the playlist whatever
			// happens inside the loop.
			final String playlistId = current.id;

			// Retrieve the resource IDs.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName =
				intent.getStringExtra(EXTRA_FILENAME_KEY);
			// A save happens only when it is requested and the file name is not empty. A null name
			// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean isSaveAfterExpanding = (!"".equals(fileName) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Retrieve the string arrays.
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			// The do-while(false) lets each check break out to the shared handling below. A break
			// leaves result null. A cancel is reported once and ends the request.
			do {
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				if (current == null) { break; }
				Resources res = getResources();
				if (res == null) { break; }

				// Expand the raw playlist using the resource arrays.
				expander = new Playlist.PlaylistExpander(current.id, current.name);
				if (expander == null) {
					break;
				}
				files = res.getStringArray(filesResId);
				titles = res.getStringArray(titlesResId);
				descriptions = res.getStringArray(descriptionsResId);
				trackTypes = res.getStringArray(trackTypesResId);
				// The expander starts from the current playlist's track arrays, so addTracks
				// builds on the existing tracks instead of replacing them.
				expander.audioTrackFilenames = current.audioTrackFilenames;
				expander.audioTrackTitles = current.audioTrackTitles;
				expander.audioTrackDescriptions = current.audioTrackDescriptions;
				expander.audioTrackTypes = current.audioTrackTypes;
				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
			} while (false);

			// Check if cancelled.
			if ((expander != null && expander.isCancelled())) {
				// This catches a cancel that arrived through expander.cancel() while addTracks or
				// build was running.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before currentPlaylist is swapped
				// and the broadcast is sent.
				AudioService.notifyPlaylistExpanded(result);
				if (result != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY, result.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Check if we were told to save after expanding.
				if (isSaveAfterExpanding) {
					// savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING,
					// so after a save-after-expand the stored status is no longer EXPANDED.
					savePlaylist(result, fileName);
				}
			}
		} else
		if (ACTION_SAVE.equals(action)) {
			// When currentPlaylist is null, savePlaylist changes this SAVING status to
			// ERROR_SAVING and broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_KEY));
		} else
		if (ACTION_CANCEL.equals(action)) {
			// Nothing to do.
		}
	}
}
