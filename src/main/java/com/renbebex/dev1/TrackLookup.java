/*
 * Runs a one-shot existence check on its own thread: a location with no scheme or the file scheme
 * is tested with File.exists, and any other is opened as a URL with a HEAD request. The outcome is
 * wrapped in a Runnable and posted to the main looper together with the then step, so the listener
 * and then run on the main thread, in that order. A 404 or a missing file yields error -3, an
 * IOException -1, and success the address reached after redirects.
 */
package com.renbebex.dev1;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks off the main thread that a track is there: a local file must exist, an http(s) location
 * is asked with a HEAD request, following redirects. On the main thread the listener then gets the
 * address to play or the error, and the given step runs after it.
 */
final class TrackLookup extends Thread {

    /** Gets the result, or an error message with its code: -1 unreachable, -3 not there. */
    interface Listener {

        void onResult(TrackLookupResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final String location;
    private final Listener listener;
    private final Runnable then;

    TrackLookup(Context context, String location, Listener listener, Runnable then) {
        this.context = context;
        this.location = location;
        this.listener = listener;
        this.then = then;
    }

    /** The file path of a local location (a plain path or a file: address), else null. */
    static String localPath(String location) {
        Uri uri = Uri.parse(location);
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    @Override
    public void run() {
        // The blocking check runs on this thread; only the reporting moves to the main thread.
        Runnable report = lookUp();
        // One posted task runs the report and then the given step, so then never runs before the
        // listener.
        new Handler(Looper.getMainLooper()).post(() -> {
            report.run();
            then.run();
        });
    }

    private Runnable lookUp() {
        try {
            String address = addressOf();
            if (address != null) {
                return () -> listener.onResult(new TrackLookupResult(address));
            }
            return () -> listener.onError(context.getString(R.string.track_not_found, location), -3);
        } catch (IOException e) {
            return () -> listener.onError(context.getString(R.string.track_unreachable, location), -1);
        }
    }

    // The address to play, or null when the track isn't there.
    private String addressOf() throws IOException {
        String path = localPath(location);
        if (path != null) {
            // Success reports the location as given, not the path taken from it.
            return new File(path).exists() ? location : null;
        }
        // A location that URL cannot parse throws MalformedURLException, an IOException, and is
        // reported as unreachable.
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            // Only 404 counts as missing; any other code, such as 500, still yields an address.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            // getURL gives the address reached after redirects, so the result can differ from
            // location.
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }
}
