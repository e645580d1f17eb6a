/*
 * Launches the Audioplayer_1602020290_2b3865b844 activity with a VIEW intent carrying a location
 * and a title. The activity looks up the track off the main thread, then either starts
 * SoundboardService with the URL action or writes a message into the error view. The details
 * button shows progress dialog 3 while tags are read, then alert dialog 2 with the formatted text,
 * or a toast on failure. The helpers poll and idle the main looper because results arrive
 * asynchronously.
 */
package com.renbebex.dev1;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Launches the track screen: look-up and playing, errors, and the details dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenTest {
    static final String TITLE = "com.renbebex.dev1.extra.TITLE";

    static Activity launch(String location) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).putExtra(TITLE, "Song");
        // setup runs create, start and resume, so the look-up begins right away.
        return Robolectric.buildActivity(Audioplayer_1602020290_2b3865b844.class, i).setup().get();
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper between checks so that
        // posted results land.
        for (int n = 0; n < 100 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Intent played() throws Exception {
        // Peeking leaves the intent queued; getNextStartedService then takes it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static String error(Activity a) throws Exception {
        TextView v = a.findViewById(R.id.track_error);
        await(() -> v.length() > 0);
        return v.getText().toString();
    }

    static void read(Activity a) throws Exception {
        a.findViewById(R.id.track_details).performClick();
        // Dialog 3 must be a ProgressDialog while the read is running, and must be gone before the
        // result is checked.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        await(() -> shadowOf(a).getDialogById(3) == null);
    }

    static CharSequence details(Activity a) throws Exception {
        read(a);
        Dialog d = shadowOf(a).getDialogById(2);
        assertTrue(d.isShowing());
        return shadowOf((AlertDialog) d).getMessage();
    }

    static String text(Activity a, String... fields) {
        // The arguments are title, artist, album, genre, a fifth field that is empty in every case
        // here, and the location.
        return a.getString(R.string.track_details_text, (Object[]) fields);
    }

    @Test
    public void lookUpPlaysReachableTrackThroughRedirect() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> methods = new ArrayList<>();
        s.createContext("/a", x -> {
            methods.add(x.getRequestMethod());
            x.getResponseHeaders().add("Location", "/b");
            // A length of -1 sends headers only, with no body.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        s.createContext("/b", x -> {
            methods.add(x.getRequestMethod());
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        try {
            launch(base + "/a");
            Intent i = played();
            assertEquals("com.renbebex.dev1.soundboard.action.URL", i.getAction());
            // The service receives the redirect target, not the launched address.
            assertEquals(base + "/b", i.getDataString());
            assertEquals(SoundboardService.class.getName(), i.getComponent().getClassName());
            assertEquals("Song", i.getStringExtra(TITLE));
            // Both hops are probed with HEAD only, with no GET.
            assertEquals(List.of("HEAD", "HEAD"), methods);
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void missingTrackShowsErrorMessage() throws Exception {
        // A plain path with no scheme that does not exist is reported as not found, and no service
        // is started.
        Activity a = launch("/no/such/track.mp3");
        assertEquals(a.getString(R.string.track_not_found, "/no/such/track.mp3"), error(a));
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void lookUpCodesAndLocalFiles() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/gone";
        Activity a = launch(url);
        assertEquals(a.getString(R.string.track_not_found, url), error(a));
        // A 404 is reported as not found, but once the server stops the same URL is unreachable.
        s.stop(0);
        a = launch(url);
        assertEquals(a.getString(R.string.track_unreachable, url), error(a));
        assertNull(shadowOf(a.getApplication()).getNextStartedService());

        File f = File.createTempFile("track", ".mp3");
        f.deleteOnExit();
        launch("file://" + f.getPath());
        assertEquals("file://" + f.getPath(), played().getDataString());
    }

    @Test
    public void detailsWithTags() throws Exception {
        // Metadata is keyed by the plain path that is launched.
        ShadowMediaMetadataRetriever.addMetadata("/music/t.mp3", METADATA_KEY_ARTIST, "Ar");
        ShadowMediaMetadataRetriever.addMetadata("/music/t.mp3", METADATA_KEY_ALBUM, "Al");
        ShadowMediaMetadataRetriever.addMetadata("/music/t.mp3", METADATA_KEY_GENRE, "Ge");
        Activity a = launch("/music/t.mp3");
        assertEquals(text(a, "Song", "Ar", "Al", "Ge", "", "/music/t.mp3"), details(a));
    }

    @Test
    public void detailsWithoutTagsAreEmptyAndReadAnew() throws Exception {
        Activity a = launch("file:///music/t.mp3");
        assertEquals(text(a, "Song", "", "", "", "", "file:///music/t.mp3"), details(a));
        ShadowMediaMetadataRetriever.addMetadata("/music/t.mp3", METADATA_KEY_GENRE, "Ge");
        assertEquals(text(a, "Song", "", "", "Ge", "", "file:///music/t.mp3"), details(a));
    }

    @Test
    public void detailsOfRemoteTrackFallBack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/t.mp3", METADATA_KEY_ARTIST, "Ar");
        // Tags are registered under both the path and the full URL, yet the expected text is
        // empty, so remote tracks do not use them.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/t.mp3", METADATA_KEY_ARTIST, "Ar");
        Activity a = launch("http://127.0.0.1:1/t.mp3");
        assertEquals(text(a, "Song", "", "", "", "", "http://127.0.0.1:1/t.mp3"), details(a));
    }

    @Test
    public void detailsOfUnreadableFileToast() throws Exception {
        // Opening this path throws, so the details read fails: a toast is shown and dialog 2 never
        // appears.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException());
        Activity a = launch("/music/bad.mp3");
        read(a);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(2));
    }
}
