/*
 * Runs one set of tests against two service classes,
 * Audioplayer_1602020284_ac7e55822e_PlaylistManager and
 * Audioplayer_1602020290_2b3865b844_PlaylistManager. Both expose the same behaviour through
 * different static method names, and the helpers pick the right call from the flag a. Each test
 * starts a service with an explicit intent and collects its LocalBroadcastManager broadcasts in
 * got, in arrival order. It then checks the static current playlist, the status stored in
 * SharedPreferences and the saved files. setUp clears the static playlist, because it would
 * otherwise carry over from one test to the next.
 */
package com.renbebex.dev1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Drives both PlaylistManager services through their intents and checks broadcasts and status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both services use this same extra key prefix, even though their action prefixes differ.
     */
    private static final String X = "com.renbebex.dev1.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each parameter row is a single string that also serves as the test name; "284" selects
        // the first class and anything else the second.
        return Arrays.asList(new Object[] {"284"}, new Object[] {"290"});
    }

    private final boolean a;
    private final Class<? extends Service> cls;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver, so it grows only while that looper is idled.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };
    /**
     * Every array has one entry, so after expansion the track type "t" must come first.
     */
    private final Playlist one = new Playlist("id1", "One",
            new String[] {"f.mp3"}, new String[] {"T"}, new String[] {"D"}, new String[] {"t"});

    public PlaylistManagerTest(String which) {
        a = which.equals("284");
        cls = a ? Audioplayer_1602020284_ac7e55822e_PlaylistManager.class
                : Audioplayer_1602020290_2b3865b844_PlaylistManager.class;
        prefix = a ? Audioplayer_1602020284_ac7e55822e_PlaylistManager.getActionPrefix()
                : Audioplayer_1602020290_2b3865b844_PlaylistManager.getPrefix();
    }

    @Before public void setUp() {
        setCurrent(null);
        IntentFilter f = new IntentFilter();
        // A filter must list every category an intent carries, so DEFAULT is added in case the
        // broadcasts carry it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            // Broadcast actions are the class prefix plus "broadcast." and a name, so one receiver
            // hears all five for either class.
            f.addAction(prefix + "broadcast." + s);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        // Unregistering keeps this test's receiver from collecting the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setCurrent(Playlist p) {
        if (a) Audioplayer_1602020284_ac7e55822e_PlaylistManager.setCurrentPlaylist(p);
        else Audioplayer_1602020290_2b3865b844_PlaylistManager.setLastPlaylist(p);
    }

    private Playlist current() {
        return a ? Audioplayer_1602020284_ac7e55822e_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1602020290_2b3865b844_PlaylistManager.getLastPlaylist();
    }

    private PlaylistStatus status() {
        return a ? Audioplayer_1602020284_ac7e55822e_PlaylistManager.readStatus(app)
                : Audioplayer_1602020290_2b3865b844_PlaylistManager.readStatus(app);
    }

    private String flags() {
        // Joins the three flags into one string, such as "falsetruefalse", in the order
        // isExpanding, isLoadingOrExpanding, isSavingOrExpanding.
        return a ? "" + Audioplayer_1602020284_ac7e55822e_PlaylistManager.isExpanding(app)
                + Audioplayer_1602020284_ac7e55822e_PlaylistManager.isLoadingOrExpanding(app)
                + Audioplayer_1602020284_ac7e55822e_PlaylistManager.isSavingOrExpanding(app)
                : "" + Audioplayer_1602020290_2b3865b844_PlaylistManager.isExpanding(app)
                + Audioplayer_1602020290_2b3865b844_PlaylistManager.isLoadingOrExpanding(app)
                + Audioplayer_1602020290_2b3865b844_PlaylistManager.isSavingOrExpanding(app);
    }

    private Intent load(String file) {
        return a ? Audioplayer_1602020284_ac7e55822e_PlaylistManager.createLoadIntent(app, file)
                : Audioplayer_1602020290_2b3865b844_PlaylistManager.newLoadIntent(app, file);
    }

    private Intent intent(String action, String file) {
        // The intent is explicit to cls; a null file name still adds the FILENAME extra, with a
        // null value.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(X + "FILENAME", file);
    }

    /** Starts the service with the intent and waits for n more broadcasts; returns the first. */
    private Intent run(Intent intent, int n) throws InterruptedException {
        // The count is taken before starting, so broadcasts from earlier runs in the same test are
        // not counted.
        int first = got.size();
        // The work runs on the service's own worker looper, so its broadcasts arrive later and
        // must be awaited.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return await(first, n);
    }

    private Intent await(int first, int n) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so that
        // posted broadcasts are delivered.
        for (int t = 0; got.size() < first + n && t < 500; t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(got.size() >= first + n);
        // Returns only the first new broadcast; callers read later ones from got by index.
        return got.get(first);
    }

    private static void assertBroadcast(Intent i, String action, String extra, String value) {
        // Only the suffix is compared, so one check serves both prefixes; the action is the
        // failure message.
        assertTrue(i.getAction(), i.getAction().endsWith("." + action));
        assertEquals(value, i.getStringExtra(X + extra));
    }

    private Playlist saved(String file) throws Exception {
        // Reads the file back through PlaylistLoader, independently of the service under test.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        return loader.toPlaylist(app);
    }

    @Test public void loadsSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(one).save(app, "p");
        // A 60 s limit is far above the file's age, so it loads.
        Intent i = run(load("p").putExtra(X + "MAX_AGE_MILLISECS", 60000L), 1);
        assertBroadcast(i, "PLAYLIST_LOADED", "PLAYLIST_ID", "id1");
        assertArrayEquals(one.audioTrackTypes, current().audioTrackTypes);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test public void playlistOlderThanMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(one).save(app, "p");
        // After 20 ms the file is older than the 5 ms limit passed next, so it must come back
        // STALE.
        Thread.sleep(20);
        Intent i = run(load("p").putExtra(X + "MAX_AGE_MILLISECS", 5L), 1);
        assertBroadcast(i, "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertNull(current());
    }

    @Test public void missingFileIsNotFound() throws Exception {
        assertBroadcast(run(load("none"), 1), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
    }

    @Test public void unreadableFileOrNoNameIsErrorLoading() throws Exception {
        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // Truncated JSON makes the file unparseable while still letting it be opened.
            out.write("{\"id\":".getBytes());
        }
        assertBroadcast(run(load("bad"), 1), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        // An empty name is reported as ERROR, not PLAYLIST_NOT_LOADED.
        assertBroadcast(run(load(""), 1), "ERROR", "STATUS", "ERROR_LOADING");
    }

    @Test public void expandsCurrentPlaylistAndSavesIt() throws Exception {
        setCurrent(one);
        // System string arrays serve as resources; their entries are appended to the existing
        // one-entry arrays.
        Intent i = intent("EXPAND", "x").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(X + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
        // Expanding with SAVE_AFTER_EXPANDING yields two broadcasts, expanded and then saved, in
        // that order.
        assertBroadcast(run(i, 2), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "id1");
        assertBroadcast(got.get(1), "PLAYLIST_SAVED", "FILENAME", "x");
        List<String> types = new ArrayList<>(Arrays.asList("t"));
        types.addAll(Arrays.asList(app.getResources().getStringArray(android.R.array.imProtocols)));
        assertEquals(types, Arrays.asList(current().audioTrackTypes));
        // Expansion also installs the same playlist object in AudioService's static playlist
        // field.
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(types, Arrays.asList(saved("x").audioTrackTypes));
    }

    @Test public void expandWithoutPlaylistIsError() throws Exception {
        Intent i = run(intent("EXPAND", null), 1);
        assertBroadcast(i, "ERROR", "STATUS", "ERROR_EXPANDING");
        assertNull(i.getStringExtra(X + "PLAYLIST_ID"));
    }

    @Test public void savesCurrentPlaylist() throws Exception {
        setCurrent(one);
        assertBroadcast(run(intent("SAVE", "s"), 1), "PLAYLIST_SAVED", "FILENAME", "s");
        assertEquals("id1", saved("s").id);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test public void saveWithoutPlaylistIsError() throws Exception {
        assertBroadcast(run(intent("SAVE", "s"), 1), "ERROR", "STATUS", "ERROR_SAVING");
        // A failed save must not leave behind a file of that name.
        assertFalse(app.getFileStreamPath("s").exists());
    }

    @Test public void cancelStopsQueuedLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(one).save(app, "p");
        setCurrent(one);
        // Only created here, so the worker looper can be paused before any intent is queued.
        ServiceController<? extends Service> c = Robolectric.buildService(cls, load("p")).create();
        // Read by reflection, because the services do not expose the looper.
        Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // The load, the expand and CANCEL are all delivered while the worker is paused, so the
        // cancel arrives with both jobs still queued.
        c.startCommand(0, 1).withIntent(intent("EXPAND", null)).startCommand(0, 2)
                .withIntent(intent("CANCEL", null)).startCommand(0, 3);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Each queued job reports its own cancellation, load first, and the playlist set before
        // the jobs stays current.
        assertBroadcast(await(0, 2), "ERROR", "STATUS", "CANCELLED_LOADING");
        assertBroadcast(got.get(1), "ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals(2, got.size()); // the cancelled expand is not also reported as an error
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(one, current());
    }

    @Test public void statusHelpersReadStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The preferences file is named after the prefix without its last character, and the
        // status is stored as a string under "STATUS".
        SharedPreferences sp = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        // Each case pairs a stored status name with the flag string expected for it; for example,
        // LOADING gives falsetruefalse.
        String[] cases = {"EXPANDING truetruetrue", "LOADING falsetruefalse",
                "SAVING falsefalsetrue", "SAVED falsefalsefalse"};
        for (String s : cases) {
            String[] kv = s.split(" ");
            // commit writes synchronously, so the next read sees the new value.
            sp.edit().putString("STATUS", kv[0]).commit();
            assertEquals(kv[0], status().name());
            assertEquals(kv[1], flags());
        }
    }
}
