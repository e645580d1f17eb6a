/*
 * Holds a playlist as an id, a name and four arrays in which index i of each describes track i.
 * PlaylistLoader writes one to a private JSON file stamped with the save time and parses it back;
 * PlaylistExpander appends batches of tracks to its own arrays and builds a new Playlist from
 * them. Both nested classes keep a LoadState that other threads poll, and a CANCELLED value set
 * while load runs, or at any time before build, is kept instead of FINISHED.
 */
package com.renbebex.dev1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: an id, a name and its tracks, kept as four parallel arrays (file, title,
 * description, type). PlaylistLoader reads and writes it in the app's private files;
 * PlaylistExpander builds a longer one from it.
 */
public class Playlist {

    /**
     * Stored as given; load takes both from required JSON keys.
     */
    final String id;
    final String name;
    /**
     * The four arrays are kept by reference, not copied, so a later change to a caller's array
     * shows here; any of them may be null, and a null array survives save and load as null.
     */
    final String[] audioTrackFilenames;
    final String[] audioTrackTitles;
    final String[] audioTrackDescriptions;
    final String[] audioTrackTypes;

    Playlist(String id, String name, String[] audioTrackFilenames, String[] audioTrackTitles,
            String[] audioTrackDescriptions, String[] audioTrackTypes) {
        this.id = id;
        this.name = name;
        this.audioTrackFilenames = audioTrackFilenames;
        this.audioTrackTitles = audioTrackTitles;
        this.audioTrackDescriptions = audioTrackDescriptions;
        this.audioTrackTypes = audioTrackTypes;
    }

    /**
     * Saves a playlist to, or loads one from, a private file of the app as a JSON object that
     * also holds the time it was saved.
     */
    static class PlaylistLoader {

        /**
         * PENDING until load or save starts, RUNNING while it works, then FINISHED or FAILED;
         * nothing in this class sets CANCELLED.
         */
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Volatile because the manager cancels it from the main thread. */
        volatile LoadState loadState = LoadState.PENDING;

        /**
         * Filled from the file by load; stays 0 until then.
         */
        long savedAtMillis;

        /**
         * Given by the constructor for save, or replaced by a successful load; null on a loader
         * made without one until load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or isn't a saved playlist.
         */
        void load(Context context, String filename) throws IOException {
            // Entering RUNNING drops a CANCELLED that was set before this call.
            loadState = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException for a missing file; being an
                // IOException it takes the FAILED path and is rethrown unchanged, so callers can
                // tell a missing file apart from other failures.
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read before parsing, and the bytes are decoded as UTF-8 to
                // match save.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing savedAtMillis, id or name throws JSONException; savedAtMillis is
                // assigned before id and name are read, so it can change even when the load then
                // fails.
                savedAtMillis = json.getLong("savedAtMillis");
                // Absent track arrays become null rather than empty.
                playlist = new Playlist(json.getString("id"), json.getString("name"),
                        toArray(json.optJSONArray("audioTrackFilenames")),
                        toArray(json.optJSONArray("audioTrackTitles")),
                        toArray(json.optJSONArray("audioTrackDescriptions")),
                        toArray(json.optJSONArray("audioTrackTypes")));
            } catch (IOException | JSONException e) {
                loadState = LoadState.FAILED;
                // JSONException is wrapped, so every failure reaches the caller as an IOException
                // with loadState already FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that came in while loading stays.
            if (loadState == LoadState.RUNNING) {
                loadState = LoadState.FINISHED;
            }
        }

        /**
         * Returns the playlist given to the constructor or the one the last successful load built.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a loader made with a playlist; the file is written whole, replacing any earlier
         * content under that name.
         */
        void save(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The stamp that load reads back into savedAtMillis.
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("audioTrackFilenames", toJson(playlist.audioTrackFilenames));
                json.put("audioTrackTitles", toJson(playlist.audioTrackTitles));
                json.put("audioTrackDescriptions", toJson(playlist.audioTrackDescriptions));
                json.put("audioTrackTypes", toJson(playlist.audioTrackTypes));
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                loadState = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Set even if the state became CANCELLED while saving.
            loadState = LoadState.FINISHED;
        }

        private static JSONArray toJson(String[] values) {
            // A null array maps to null, and JSONObject.put with a null value removes the key, so
            // load's optJSONArray gives null back.
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        private static String[] toArray(JSONArray json) throws JSONException {
            if (json == null) {
                return null;
            }
            // A JSON array of length 0 gives an empty array, not null.
            String[] values = new String[json.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = json.getString(i);
            }
            return values;
        }

        boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return loadState == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name from its own tracks (set by the caller) and
     * the tracks added after them with addTracks.
     */
    static class PlaylistExpander {

        private final String id;
        private final String name;

        /**
         * All start null and grow with each addTracks call in call order; adding [a] and then [b,
         * c] gives file names [a, b, c].
         */
        String[] audioTrackFilenames;
        String[] audioTrackTitles;
        String[] audioTrackDescriptions;
        String[] audioTrackTypes;

        /** Volatile because the manager cancels it from the main thread. */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The first call moves PENDING to RUNNING and later calls leave the state alone, CANCELLED
         * included; the four arrays are appended even after a cancel, and returning this lets
         * calls chain.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            audioTrackFilenames = concat(audioTrackFilenames, files);
            audioTrackTitles = concat(audioTrackTitles, titles);
            audioTrackDescriptions = concat(audioTrackDescriptions, descriptions);
            audioTrackTypes = concat(audioTrackTypes, trackTypes);
            return this;
        }

        Playlist build() {
            // Any state but CANCELLED becomes FINISHED, even PENDING when no tracks were added, in
            // which case the Playlist gets null arrays.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            // The new Playlist shares these array objects, and build may be called again after
            // more addTracks calls.
            return new Playlist(id, name, audioTrackFilenames, audioTrackTitles,
                    audioTrackDescriptions, audioTrackTypes);
        }

        /** Tracks the expander has none of yet count as none. */
        private static String[] concat(String[] own, String[] added) {
            // The caller's array is kept as it is, not copied, so the first arrays added stay
            // shared with the caller.
            if (own == null) {
                return added;
            }
            // For example own [a] and added [b, c]: copyOf gives [a, null, null], and arraycopy
            // then fills positions 1 and 2.
            String[] all = Arrays.copyOf(own, own.length + added.length);
            System.arraycopy(added, 0, all, own.length, added.length);
            return all;
        }

        /**
         * Only sets the flag; addTracks and build still do their work afterwards.
         */
        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
