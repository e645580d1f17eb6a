/*
 * Copies an HTTP response body into a file on the IntentService's single worker thread, one queued
 * request after another, and announces DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand records a CANCEL's key at once in a concurrent set shared by both threads; the
 * copy loop polls that set between reads, and the queued CANCEL intent later clears the key on the
 * worker thread. A request answered with a status other than 200, or with a MIME type the request
 * lists as unacceptable, ends with ERROR before any file is opened.
 */
package com.renbebex.dev1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread, and
 * reports each step as a local broadcast carrying the request's extras. A CANCEL for FROM_URI
 * stops that download and deletes its partial file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Intents with this action use FROM_URI only as the key to cancel; both onStartCommand and
     * onHandleIntent check for it.
     */
    private static final String ACTION_CANCEL = "com.renbebex.dev1.FileDownloader.action.CANCEL";
    /**
     * Every broadcast action is this prefix followed by a step name such as ERROR or PROGRESS.
     */
    private static final String BROADCAST_PREFIX = "com.renbebex.dev1.FileDownloader.broadcast.";

    /**
     * FROM_URI is both the source URL and the cancel key, and TO_PATH is the target file; the
     * AUTOPLAY and AUDIO_CACHE_FILENAME extras are only passed through into the broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.renbebex.dev1.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renbebex.dev1.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.renbebex.dev1.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renbebex.dev1.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renbebex.dev1.extra.AUDIO_CACHE_FILENAME";

    /**
     * Keys whose CANCEL has arrived. The CANCEL intent itself is queued behind the downloads it
     * stops, so handling it on the worker thread removes the key again.
     */
    private final Set<String> cancelledKeys =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, which runs before any intent is delivered, so send always has a manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread because onHandleIntent would only see it after
        // the running download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Recorded on the main thread so the worker's read loop can see it in the middle of a
            // download; the set is concurrent because both threads touch it.
            cancelledKeys.add(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // The super call still queues the CANCEL intent, which onHandleIntent uses to clear the
        // key once every request queued before it has run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Serves both as the URL to open and as the key looked up in cancelledKeys.
        String key = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Requests for this key that were queued after the CANCEL will download normally
            // again.
            cancelledKeys.remove(key);
            return;
        }

        // For example, with DOWNLOAD A queued behind a running download and CANCEL A arriving
        // meanwhile, A ends CANCELLED without connecting, and then the CANCEL clears A.
        if (cancelledKeys.contains(key))
        {
            send(createBroadcast("CANCELLED", intent));
            return;
        }

        // Sent before connecting, so listeners see DOWNLOADING even when the connection then
        // fails.
        send(createBroadcast("DOWNLOADING", intent));

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        // Set once the output stream exists, so the catch deletes only a file this request opened;
        // a failure while connecting leaves any earlier file at TO_PATH in place.
        boolean writing = false;

        try
        {
            // A FROM_URI that URL cannot parse throws MalformedURLException, an IOException, so it
            // ends as ERROR with a null message.
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.renbebex.dev1.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();

            // Anything but 200, other 2xx codes included, is an error whose message is the code as
            // text, for example "404".
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(intent, String.valueOf(code));
                return;
            }

            // The MIME type without parameters such as charset
            String type = connection.getContentType();
            // For example "text/html; charset=utf-8" becomes "text/html"; a missing Content-Type
            // becomes the empty string, which is compared against the list too.
            type = type != null ? type.split(";")[0].trim() : "";
            // When the request carries no list, every type is accepted.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renbebex.dev1.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(type))
            {
                sendError(intent, type);
                return;
            }

            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, and
            // PROGRESS then carries -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream creates or truncates the file at TO_PATH; from here on an
            // IOException deletes it.
            OutputStream out = new FileOutputStream(file);
            writing = true;

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                // The cancel check follows each read, so a cancel is noticed within one buffer,
                // and the chunk just read is then dropped rather than written.
                while ((count = in.read(buffer)) != -1 && ! cancelledKeys.contains(key))
                {
                    out.write(buffer, 0, count);
                    done += count;

                    // At most two PROGRESS broadcasts a second
                    long now = System.currentTimeMillis();

                    // lastProgressTime starts at 0, so the first chunk always broadcasts; with
                    // later chunks 200 and 600 ms after that one, the 200 ms chunk sends nothing
                    // and the 600 ms chunk sends PROGRESS.
                    if (now - lastProgressTime >= 500)
                    {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast("PROGRESS", intent);
                        progressIntent.putExtra("com.renbebex.dev1.extra.PROGRESS_BYTES", done);
                        progressIntent.putExtra("com.renbebex.dev1.extra.TOTAL_BYTES", total);
                        send(progressIntent);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // The key is still in the set here because only the queued CANCEL intent removes it,
            // which tells a cancelled download apart from a finished one; the file is deleted
            // before CANCELLED is sent.
            if (cancelledKeys.contains(key))
            {
                file.delete();
                send(createBroadcast("CANCELLED", intent));
            }
            else
            {
                send(createBroadcast("DOWNLOADED", intent));
            }
        }
        catch (IOException e)
        {
            // Only a partial file of this download is deleted.
            if (writing)
            {
                file.delete();
            }

            // A null message marks a transfer failure, unlike the status code or MIME type sent
            // for a refused response.
            sendError(intent, null);
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early returns for a bad code or type.
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(String name, Intent request)
    {
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents, as the filter in
        // AudioCacheServiceTest does.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY becomes false when the request lacks it; the other extras are copied as they
        // are, or null when absent.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    /**
     * message is null for transfer failures; see the IOException path.
     */
    private void sendError(Intent request, String message)
    {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("com.renbebex.dev1.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * Local broadcasts reach only receivers registered in this process.
     */
    private void send(Intent intent)
    {
        localBroadcastManager.sendBroadcast(intent);
    }
}
