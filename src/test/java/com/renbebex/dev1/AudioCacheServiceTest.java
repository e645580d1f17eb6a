/*
 * Drives AudioCacheService under Robolectric against a local HttpServer whose responses can be
 * held halfway, and checks its cache states, files and local broadcasts. Each test starts the
 * service with the START action, takes the instance from its binder and sends actions as intents
 * through send; pump dispatches the services it starts, such as FileDownloader, and runs posted
 * main-thread work. await polls a condition through pump, got counts recorded broadcasts by action
 * and extra, and the gate latch lets a test pause a download after its first ten bytes.
 */
package com.renbebex.dev1;

import static com.renbebex.dev1.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Audio cache jobs, driven by intents to AudioCacheService and through its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix of every action and X the prefix of extra names, so send("DOWNLOAD",
     * "FROM_URI", k) sets the FROM_URI extra.
     */
    static final String P = "com.renbebex.dev1.", X = P + "extra.";
    /**
     * Each successful response sends this twice, 20 bytes in all.
     */
    static final byte[] HALF = "0123456789".getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    /**
     * One controller per service class name, so repeated intents reach the same instance, as on a
     * device.
     */
    final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * gate starts open with count 0, so responses finish at once; a test that must catch a
     * download midway sets a closed gate before sending. entered opens when the first half has
     * been flushed, and both are volatile because server threads read them.
     */
    volatile CountDownLatch gate = new CountDownLatch(0), entered = new CountDownLatch(1);
    HttpServer server;
    String base;
    ServiceController<AudioCacheService> sc;
    AudioCacheService svc;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and base is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Paths ending in missing get a 404 with no body.
            if (p.endsWith("missing")) {
                x.sendResponseHeaders(404, -1);
            } else {
                // A .html path gets an HTML type with a charset parameter, which exercises the
                // MIME check; other paths get audio/mpeg.
                x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Declares 20 bytes, so the client knows the full length.
                x.sendResponseHeaders(200, 2 * HALF.length);
                OutputStream o = x.getResponseBody();
                o.write(HALF);
                // Flushing before waiting lets the client read the first half while the handler is
                // held.
                o.flush();
                entered.countDown();
                // Blocks until the test opens gate; tearDown opens it so that held handlers can
                // finish.
                try { gate.await(); } catch (InterruptedException e) { }
                o.write(HALF);
            }
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Records only these actions; FileDownloader's other broadcasts are not captured.
        for (String a : "ALREADY_IN_CACHE DELETED DOWNLOADED LOADED STATUS_CHANGE".split(" ")) f.addAction(P + "AudioCache.broadcast." + a);
        f.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        f.addAction(P + "FileDownloader.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
        // START is delivered through onStartCommand before the service is bound.
        sc = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        // The binder hands back the instance itself, so tests call its methods directly on the
        // test thread.
        svc = ((ServiceBinder<AudioCacheService>) sc.get().onBind(null)).getService();
    }

    @After
    public void tearDown() {
        sc.destroy(); // its receivers would outlive the test in LocalBroadcastManager
        // Opened before the server stops, so no handler stays blocked.
        gate.countDown();
        server.stop(0);
    }

    void send(String action, String... kv) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        // kv holds name and value pairs, and every value goes in as a String extra.
        for (int n = 0; n < kv.length; n += 2) i.putExtra(X + kv[n], kv[n + 1]);
        // Reuses the same controller, so every action reaches one service instance.
        sc.withIntent(i).startCommand(0, 1);
    }

    /** Runs posted work and dispatches started services as Android would, to one instance each. */
    void pump() throws Exception {
        // Idling first runs posted work that may start services, and idling after each dispatch
        // runs what that service posted or broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String n = i.getComponent().getClassName();
            // A later intent for a class that already runs goes to its onStartCommand instead of
            // to a new instance.
            if (running.containsKey(n)) running.get(n).withIntent(i).startCommand(0, 1);
            else running.put(n, Robolectric.buildService(Class.forName(n).asSubclass(Service.class), i).create().startCommand(0, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(BooleanSupplier c) throws Exception {
        // Up to 1000 tries 10 ms apart, about ten seconds, before the test fails.
        for (int n = 0; n < 1000; n++, Thread.sleep(10)) {
            pump();
            if (c.getAsBoolean()) return;
        }
        fail();
    }

    int got(String action, String extra, String value) {
        int n = 0;
        // Only String extras are compared, so the value must have been put as a String.
        for (Intent i : got) if (i.getAction().equals(P + action) && value.equals(i.getStringExtra(X + extra))) n++;
        return n;
    }

    String download(String name, CacheItem.Status end) throws Exception {
        String key = base + name;
        send("DOWNLOAD", "FROM_URI", key);
        // status is polled until it reaches end, for example DOWNLOADED or ERROR.
        await(() -> svc.getCacheItem(key).status == end);
        return key;
    }

    @Test
    public void downloadsIntoCache() throws Exception {
        String key = download("a.mp3", DOWNLOADED);
        File file = new File(svc.getFilePath(key));
        // Both halves arrived, so the file holds all 20 bytes.
        assertEquals("0123456789".repeat(2), new String(Files.readAllBytes(file.toPath())));
        assertTrue(file.getName().endsWith(".mp3") && svc.isCached(key));
        // a.mp3 and b/a.mp3 share a last path segment, yet they must get different cache names.
        assertNotEquals(svc.getCachedName(key), svc.getCachedName(download("b/a.mp3", DOWNLOADED)));
    }

    @Test
    public void secondRequestIsAlreadyInCache() throws Exception {
        String key = download("a.mp3", DOWNLOADED);
        // A repeat request for a cached key answers with ALREADY_IN_CACHE and the cached path,
        // leaves the status READY and starts no download, so the service is not in the foreground.
        send("DOWNLOAD", "FROM_URI", key);
        pump();
        assertTrue(got("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH", svc.getFilePath(key)) > 0);
        assertEquals(READY, svc.getCacheItem(key).status);
        assertTrue(shadowOf(svc).isForegroundStopped()); // that request started no download
        // New closed latches hold the next download after its first half, so the checks can see
        // the service in the foreground while it runs and out of it once it is DOWNLOADED.
        gate = new CountDownLatch(1);
        entered = new CountDownLatch(1);
        String next = base + "n.mp3";
        send("DOWNLOAD", "FROM_URI", next);
        await(() -> entered.getCount() == 0);
        assertFalse(shadowOf(svc).isForegroundStopped());
        gate.countDown();
        await(() -> svc.getCacheItem(next).status == DOWNLOADED);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelLeavesNoPartialFile() throws Exception {
        gate = new CountDownLatch(1);
        String key = base + "c.mp3";
        send("DOWNLOAD", "FROM_URI", key);
        // The download is now held after ten bytes with its file open.
        await(() -> entered.getCount() == 0);
        // pump dispatches whatever cancelDownload started before the gate opens, so the cancel is
        // seen while the copy loop is still running and the partial file gets deleted.
        svc.cancelDownload(key);
        pump();
        gate.countDown();
        await(() -> svc.getCacheItem(key).status == CANCELLED);
        assertFalse(new File(svc.getFilePath(key)).exists());
    }

    @Test
    public void downloadErrorsGiveStatusAndMimeType() throws Exception {
        // The 404 reports "404"; the HTML page is refused by its trimmed type "text/html", and
        // neither a file nor a cached flag is left for it.
        download("missing", ERROR);
        String page = download("p.html", ERROR);
        assertTrue(got("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE", "404") > 0);
        assertTrue(got("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE", "text/html") > 0);
        assertFalse(new File(svc.getFilePath(page)).exists() || svc.isCached(page));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String key = download("d.mp3", DOWNLOADED);
        String path = svc.getFilePath(key);
        send("DELETE", "FROM_URI", key);
        // DELETED carries the removed file's path as TO_PATH.
        await(() -> got("AudioCache.broadcast.DELETED", "TO_PATH", path) > 0);
        assertFalse(new File(path).exists() || svc.isCached(key));
    }

    @Test
    public void savesSwitchesLoadsAndMerges() throws Exception {
        // Items set with setItemState belong to the current list: k1 goes to listA and k2 to
        // listB.
        svc.setCurrentFile("listA");
        svc.setItemState("k1", DOWNLOADED);
        svc.setCurrentFile("listB"); // saves listA
        assertFalse(svc.isTracked("k1"));
        svc.setItemState("k2", READY);
        // SAVE_CACHE saves the current list, listB, so both lists end up with a SAVED broadcast.
        send("SAVE_CACHE");
        await(() -> got("AudioCacheSaver.broadcast.SAVED", "FILENAME", "listA") + got("AudioCacheSaver.broadcast.SAVED", "FILENAME", "listB") == 2);
        send("LOAD_CACHE", "FILENAME", "listA"); // not the current list
        await(() -> got("AudioCache.broadcast.LOADED", "FILENAME", "listA") == 1);
        send("LOAD_CACHE", "FILENAME", "listA"); // no longer taken as still loading
        await(() -> got("AudioCache.broadcast.LOADED", "FILENAME", "listA") == 2);
        // Loading a list that is not current broadcasts LOADED but brings none of its items into
        // the service.
        assertFalse(svc.isTracked("k1"));
        AudioCacheService.registerCache("listA", null); // as after a restart: listA comes from its file
        svc.setCurrentFile("listA");
        // Switching back loads k1 from listA's file and saves listB a second time.
        await(() -> svc.isTracked("k1") && got("AudioCacheSaver.broadcast.SAVED", "FILENAME", "listB") == 2);
        assertEquals(DOWNLOADED, svc.getCacheItem("k1").status);
        assertFalse(svc.isTracked("k2"));
        // Loading listB while listA is current merges k2 into the tracked items, keeps k1 and
        // removes listB's file.
        svc.loadFileIfAvailable("listB");
        await(() -> svc.isTracked("k2") && !app.getFileStreamPath("listB").exists());
        assertTrue(svc.isTracked("k1"));
    }

    @Test
    public void updaterRecordsDownloadForAnotherList() throws Exception {
        // Holds the download so that the list can be switched while it runs.
        gate = new CountDownLatch(1);
        svc.setCurrentFile("u1");
        String key = base + "u.mp3";
        send("DOWNLOAD", "FROM_URI", key);
        svc.setCurrentFile("u2");
        await(() -> got("AudioCacheSaver.broadcast.SAVED", "FILENAME", "u1") > 0);
        AudioCacheService.registerCache("u1", null); // so the updater reads the file
        gate.countDown();
        // The finished download must be recorded in u1's saved file, not in the current list u2.
        await(() -> got("AudioCache.broadcast.DOWNLOADED", "FROM_URI", key) > 0);
        assertFalse(svc.isTracked(key));
        AudioCacheMap u1 = AudioCacheMap.read(app.openFileInput("u1"));
        assertTrue(u1.isCached(key) && new File(u1.getFilePath(key)).exists());
        assertEquals(DOWNLOADED, u1.getStatus(key));
    }

    @Test
    public void setItemSetsStatus() throws Exception {
        // STATUS is given as the enum constant's name.
        send("SET_ITEM", "FROM_URI", "s", "STATUS", "ERROR");
        pump();
        assertEquals(ERROR, svc.getCacheItem("s").status);
        // STATUS_CHANGE names the item in its FILE extra.
        assertTrue(got("AudioCache.broadcast.STATUS_CHANGE", "FILE", "s") > 0);
    }

    @Test
    public void evictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        String key = download("e.mp3", DOWNLOADED);
        String path = svc.getFilePath(key);
        // Together with e.mp3 these make 1024 entries, and all of them are expected to stay.
        for (int i = 0; i < 1023; i++) svc.setItemState("x" + i, READY);
        assertTrue(svc.isCached(key)); // now x0 is the least recently used
        // The 1025th entry evicts the least recent one, x0.
        svc.setItemState("y", READY);
        assertFalse(svc.isTracked("x0"));
        // The order now runs x1 to x1022, then e.mp3, then y; 1023 more entries evict x1 through
        // x1022 and then e.mp3, whose file is deleted with a DELETED broadcast.
        for (int i = 0; i < 1023; i++) svc.setItemState("z" + i, READY);
        await(() -> got("AudioCache.broadcast.DELETED", "FROM_URI", key) > 0);
        assertFalse(new File(path).exists() || svc.isTracked(key));
    }
}
