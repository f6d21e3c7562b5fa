package com.brirenex.lgunedannauralkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio cache as the app uses it: the activity's track menu, AudioCacheService and its
 * helper services, downloading from an HTTP server on 127.0.0.1 that serves files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action prefix of the cache's broadcasts; launch appends each action name to it, and
     * assertions compare full actions such as BROADCAST + "DELETED".
     */
    static final String BROADCAST = "com.example.audioapp.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys read from recorded intents, for example EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * 1048576 bytes; the large download in the first test is 2 * MIB + MIB / 2 = 2621440 bytes.
     */
    static final int MIB = 1024 * 1024;

    /**
     * A fresh folder for each test, so served files and cached files never carry over from one
     * test to the next.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root that request paths are mapped onto, so url("a.mp3") serves www/a.mp3.
     */
    File www;
    /**
     * Where downloads must land; tests count its entries to prove that deleted, failed or
     * cancelled files are gone.
     */
    File cacheDir;
    /**
     * Bound to port 0 so the system picks a free port; url() reads the actual port back.
     */
    HttpServer server;
    /** The Accept header of the last request. */
    volatile String accept;
    /** A file whose body waits until released. */
    volatile String gated;
    /**
     * Counted down once the server starts on the gated body, so a test knows the download is in
     * flight before it cancels.
     */
    final CountDownLatch entered = new CountDownLatch(1);
    /**
     * The server waits on this before copying the gated body; its 10 second limit keeps a release
     * that never comes from hanging the run.
     */
    final CountDownLatch release = new CountDownLatch(1);

    /** The cache's broadcasts, and the downloader's progress. */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioplayerActivity activity;
    /**
     * Taken from the activity in launch; it stays null in tests that never call launch.
     */
    AudioCacheService service;

    /**
     * Order matters: ServiceHost state is reset first, the cache directory is pointed at the
     * temporary folder before anything starts, and the server starts last so url() has a port.
     */
    @Before
    public void setUp() throws Exception {
        ServiceHost.forgetEarlierTests();
        www = tmp.newFolder("www");
        cacheDir = tmp.newFolder("cache");
        // Assigned through the class, so it is shared state that each test must reset before it
        // launches anything.
        AudioCacheMap.directory = cacheDir.getPath();
        // Backlog 0 makes HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded on every request so a test can check which media types the downloader asked
            // for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            final File file = new File(www, exchange.getRequestURI().getPath());
            // Anything the test did not write answers 404 with no body (length -1); the error test
            // expects that code in the message.
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Files ending in .html are served as text/html so the client can refuse a page that
            // is not audio; everything else claims audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The real length is sent, which the downloader reports back as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                // Only the gated file pauses, and its headers have already gone out, so the client
                // sees a started download whose body has not arrived.
                if (file.getName().equals(gated)) {
                    entered.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                Files.copy(file.toPath(), out);
            } catch (Exception e) {
                // The client stopped reading.
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops with no delay so the port is released before the next test.
        server.stop(0);
    }

    String url(final String name) {
        // The rows and the cache both key items by this exact string, so tests look items up by
        // url(name).
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    byte[] write(final String name, final int size) throws Exception {
        // Fills the file with a pattern that depends on the position and the name's length, so a
        // truncated or shifted copy fails assertArrayEquals; for "a.mp3", byte 1 is 1 * 31 + 5 =
        // 36.
        final byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + name.length());
        }
        Files.write(new File(www, name).toPath(), bytes);
        return bytes;
    }

    /** Starts the app with one row a file, bound to the cache, and records the broadcasts. */
    void launch(final String... names) {
        // Creates the cache service and sets up the activity; running the started services lets
        // the start-up work finish before the playlist is replaced.
        activity = AudioplayerActivityTest.launch().get();
        ServiceHost.runStartedServices();
        // Each row's URL points at the local server, and its label starts with the file name,
        // which rowText checks.
        final Playlist playlist = new Playlist("test", "Test");
        for (final String name : names) {
            playlist.tracks.add(new AudioItem(name, name, "", url(name), "audio"));
        }
        activity.showPlaylist(playlist);
        // Runs whatever showing the playlist started before the cache service is read from the
        // activity.
        ServiceHost.runStartedServices();
        service = activity.cacheService;
        // Registered only after launch, so broadcasts sent during start-up are not recorded.
        final IntentFilter filter = new IntentFilter();
        for (final String action : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(BROADCAST + action);
        }
        // Progress uses the downloader's own action rather than the BROADCAST prefix.
        filter.addAction(FileDownloader.Action.BROADCAST_PROGRESS);
        record(filter);
    }

    /** Adds the filter's broadcasts to {@link #broadcasts}. */
    void record(final IntentFilter filter) {
        // Every category on an intent must be in the filter for it to match, so this lets intents
        // that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
    }

    /** Picks an entry of a row's context menu. */
    void menu(final int row, final int itemId) {
        // A fresh menu is filled by the row's own createContextMenu, the same path a long press
        // takes, so the activity's menu code builds the items.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.trackList.getChildAt(row).createContextMenu(menu);
        // Fails unless the activity handles the chosen item.
        assertTrue(activity.onContextItemSelected(menu.findItem(itemId)));
    }

    String rowText(final int row) {
        return ((TextView) activity.trackList.getChildAt(row)).getText().toString();
    }

    /** The recorded broadcasts of an action, for a key (FROM_URI or FILE), a file name or any. */
    List<Intent> sent(final String action, final String about) {
        // A null about matches every intent of the action. Otherwise any of the three extras may
        // match, so one helper serves downloads by source URL, deletions by path and saves or
        // loads by cache file name, as in sent(SAVED, CACHE_FILE).
        final List<Intent> found = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && (about == null
                    || about.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || about.equals(intent.getStringExtra(EXTRA + "FILE"))
                    || about.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Runs the started services and the main looper until the condition holds. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds; the timeout fails the test instead of looping
        // forever.
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the started services, so work queued by earlier broadcasts keeps
            // moving.
            ServiceHost.runStartedServices();
            Thread.sleep(10);
        }
    }

    CacheItem.Status status(final String name) {
        // Goes through getCacheItem, which the eviction test relies on to mark an item as recently
        // used.
        return service.getCacheItem(url(name)).status;
    }

    boolean inForeground() {
        final Application app = RuntimeEnvironment.getApplication();
        // The service counts as in the foreground while its download notification is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadFromARowIsCachedPinnedAndShownWithProgress() throws Exception {
        // Larger than two MiB so that a progress broadcast can report at least 2 MiB.
        final byte[] bytes = write("big.mp3", 2 * MIB + MIB / 2);
        launch("big.mp3");

        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        // The notification is already up when the menu asks, before any service has run.
        assertTrue(inForeground());
        // Runs the download to completion.
        ServiceHost.runStartedServices();

        // The downloader asks only for audio.
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.DOWNLOADED, status("big.mp3"));
        assertTrue(service.getCacheItem(url("big.mp3")).pinned);
        final File file = new File(service.getItemPath(url("big.mp3")));
        // The file sits directly in the cache folder set in setUp.
        assertEquals(cacheDir, file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals("big.mp3\nDOWNLOADED", rowText(0));
        // The first progress broadcast already carries the full total.
        final Intent progress = sent(FileDownloader.Action.BROADCAST_PROGRESS, null).get(0);
        assertEquals(bytes.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * MIB);
        // Once the download is done, the notification is gone.
        assertFalse(inForeground());

        // Asked again, the file is already in the cache, and the "Downloading" notification goes.
        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        ServiceHost.runStartedServices();
        // Exactly one ALREADY_IN_CACHE for the repeated request, and no second download.
        assertEquals(1, sent(BROADCAST + "ALREADY_IN_CACHE", url("big.mp3")).size());
        assertFalse(inForeground());
    }

    @Test
    public void anHtmlAnswerAndAnHttpErrorEndInErrorWithAMessage() throws Exception {
        // Two kinds of failure in one launch: an HTML page served as text/html, and a file the
        // server answers with 404.
        Files.write(new File(www, "portal.html").toPath(), "<html></html>".getBytes());
        launch("portal.html", "missing.mp3");

        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        menu(1, AudioplayerActivity.MENU_DOWNLOAD);
        ServiceHost.runStartedServices();

        for (final String name : new String[] {"portal.html", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, status(name));
            assertFalse(service.isInCache(url(name)));
        }
        assertTrue(sent(BROADCAST + "ERROR", url("portal.html")).get(0)
                .getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(sent(BROADCAST + "ERROR", url("missing.mp3")).get(0)
                .getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // No partial file is left in the cache for either failure.
        assertEquals(0, cacheDir.list().length);
        assertFalse(inForeground());
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndTheNextOneStillCompletes() throws Exception {
        // The 3 MiB file is gated at the server, so its download stops partway through.
        write("slow.mp3", 3 * MIB);
        write("next.mp3", 1000);
        gated = "slow.mp3";
        launch("slow.mp3", "next.mp3");
        // An array so that the anonymous receiver can write the value back.
        final boolean[] foregroundWhenNextStarts = new boolean[1];
        // Told the downloader's news right after the service.
        final IntentFilter filter = new IntentFilter(FileDownloader.Action.BROADCAST_DOWNLOADING);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Samples the notification when next.mp3 starts, to prove the service stays in the
        // foreground after the cancelled item.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (url("next.mp3").equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    foregroundWhenNextStarts[0] = inForeground();
                }
            }
        }, filter);

        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        menu(1, AudioplayerActivity.MENU_DOWNLOAD);
        // Both requests are queued on the downloader's worker, as Android would; the slow one
        // then waits there for its cancel.
        final FileDownloader downloader = ServiceHost.create(FileDownloader.class);
        // Hands over both queued downloads and keeps the last start id, so that the cancel's id
        // follows on from it.
        int startId = deliver(downloader, 0);
        // Waits until the server holds the slow body, which shows the worker is inside that
        // download.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        menu(0, AudioplayerActivity.MENU_CANCEL_DOWNLOAD);
        // The cancel arrives as one more start command, numbered after the earlier ones.
        deliver(downloader, startId);
        assertFalse("the cancel keeps the queue", shadowOf(downloader).isStoppedBySelf());
        // Releasing the body lets the worker leave the slow download and go on to next.mp3.
        release.countDown();
        await(() -> status("next.mp3") == CacheItem.Status.DOWNLOADED);

        assertEquals(CacheItem.Status.CANCELLED, status("slow.mp3"));
        // Exactly one CANCELLED status change, so a cancel reported twice would fail here.
        assertEquals(1, sent(BROADCAST + "STATUS_CHANGE", url("slow.mp3")).stream()
                .filter(i -> "CANCELLED".equals(i.getStringExtra(EXTRA + "STATUS"))).count());
        // A cancel is not reported as an error.
        assertTrue(sent(BROADCAST + "ERROR", null).isEmpty());
        // Only next.mp3's file is in the folder; nothing of slow.mp3 remains.
        assertEquals(Arrays.asList(new File(service.getItemPath(url("next.mp3"))).getName()),
                Arrays.asList(cacheDir.list()));
        assertTrue(foregroundWhenNextStarts[0]);
        assertFalse(inForeground());
    }

    @Test
    public void theDownloaderNamesAFileInADirectoryAfterItsSourceAndFailsABareRequest()
            throws Exception {
        write("a.mp3", 1000);
        final Application app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(FileDownloader.Action.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.Action.BROADCAST_ERROR);
        record(filter);

        // TO_PATH is a directory here, and the downloaded file is named after the last segment of
        // the URL.
        ServiceHost.start(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.Extra.FROM_URI, url("a.mp3"))
                .putExtra(FileDownloader.Extra.TO_PATH, cacheDir.getPath()));
        assertEquals(new File(cacheDir, "a.mp3").getPath(),
                sent(FileDownloader.Action.BROADCAST_DOWNLOADED, url("a.mp3")).get(0)
                        .getStringExtra(FileDownloader.Extra.TO_PATH));

        // An intent with no extras fails with the invalid-parameters message.
        ServiceHost.start(new Intent(app, FileDownloader.class));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                sent(FileDownloader.Action.BROADCAST_ERROR, null).get(0)
                        .getStringExtra(FileDownloader.Extra.ERROR_MESSAGE));
    }

    /** Hands the recorded starts to the service's onStartCommand without waiting for its worker. */
    static int deliver(final FileDownloader downloader, int startId) {
        Intent intent;
        // Drains every start recorded on the application, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            // Pre-increment, so the first intent after a startId of 0 gets id 1.
            downloader.onStartCommand(intent, 0, ++startId);
        }
        return startId;
    }

    @Test
    public void deleteFromARowRemovesTheFile() throws Exception {
        write("a.mp3", 1000);
        launch("a.mp3");
        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        ServiceHost.runStartedServices();
        final File file = new File(service.getItemPath(url("a.mp3")));
        assertTrue(file.exists());

        menu(0, AudioplayerActivity.MENU_DELETE_DOWNLOAD);
        // Deletion completes asynchronously, so the test waits for its broadcast.
        await(() -> !sent(BROADCAST + "DELETED", url("a.mp3")).isEmpty());

        assertFalse(file.exists());
        assertEquals(file.getPath(), sent(BROADCAST + "DELETED", url("a.mp3")).get(0)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.isInCache(url("a.mp3")));
        // The row falls back to READY.
        assertEquals("a.mp3\nREADY", rowText(0));
        // Deleting a URL the cache never held returns false.
        assertFalse(service.deleteFile(url("unknown.mp3")));
    }

    @Test
    public void switchingFilesSavesAndLoadsThemAndRequestLoadMergesAnOldOne() throws Exception {
        write("a.mp3", 1000);
        write("b.mp3", 1000);
        launch("a.mp3", "b.mp3");
        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        ServiceHost.runStartedServices();
        final String pathOfA = service.getItemPath(url("a.mp3"));

        // Cleared so that only the broadcasts from the switch are counted.
        broadcasts.clear();
        // Switching away saves the current cache to CACHE_FILE and starts from an empty one, which
        // is why a.mp3 is no longer an item.
        service.setCurrentFile("second");
        ServiceHost.runStartedServices();
        assertEquals(1, sent(BROADCAST + "SAVED", AudioplayerActivity.CACHE_FILE).size());
        assertFalse(service.hasItem(url("a.mp3")));
        // b.mp3 is downloaded into the second cache only.
        menu(1, AudioplayerActivity.MENU_DOWNLOAD);
        ServiceHost.runStartedServices();

        // Only the file is left to load the first cache from.
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILE, null);
        // The LOADED broadcast and a.mp3's unchanged path show the first cache came back from its
        // saved file, without b.mp3.
        service.setCurrentFile(AudioplayerActivity.CACHE_FILE);
        ServiceHost.runStartedServices();
        assertEquals(1, sent(BROADCAST + "LOADED", AudioplayerActivity.CACHE_FILE).size());
        assertEquals(CacheItem.Status.DOWNLOADED, status("a.mp3"));
        assertEquals(pathOfA, service.getItemPath(url("a.mp3")));
        assertTrue(service.isInCache(url("a.mp3")));
        assertFalse(service.hasItem(url("b.mp3")));

        // second was saved when the switch went back; dropping its registration leaves only its
        // file.
        AudioCacheService.registerCache("second", null);
        final File second = RuntimeEnvironment.getApplication().getFileStreamPath("second");
        assertTrue(second.exists());
        // requestLoad merges the named cache into the current one and deletes its file, which the
        // await watches for.
        service.requestLoad("second");
        await(() -> !second.exists());
        assertEquals(1, sent(BROADCAST + "LOADED", "second").size());
        assertTrue(service.isInCache(url("a.mp3")));
        assertTrue(service.isInCache(url("b.mp3")));
        // After the merge, no cache stays registered under that name.
        assertNull(AudioCacheService.findCache("second"));
    }

    @Test
    public void aStartOverAnEarlierRunsFilesShowsItsDownloadedTrack() throws Exception {
        // What the earlier run saved: its playlist, and its cache with a.mp3 downloaded.
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("a.mp3", "a.mp3", "", url("a.mp3"), "audio"));
        new Playlist.PlaylistLoader(playlist).save(app, app.getString(R.string.playlist_file));
        final File file = new File(cacheDir, "a.mp3");
        Files.write(file.toPath(), new byte[1000]);
        // Built with the service's size limit and written in the form the service reads back.
        final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        saved.setStatus(url("a.mp3"), CacheItem.Status.DOWNLOADED);
        saved.setPath(url("a.mp3"), file.getPath());
        saved.setPinned(url("a.mp3"), true);
        // Written under CACHE_FILE, the name the activity loads its cache from at start.
        try (OutputStream out = app.openFileOutput(AudioplayerActivity.CACHE_FILE, Context.MODE_PRIVATE)) {
            saved.write(out);
        }

        // A fresh launch reads both saved files; the row must show DOWNLOADED without any download
        // having run.
        activity = AudioplayerActivityTest.launch().get();
        ServiceHost.runStartedServices();

        assertEquals("a.mp3\nDOWNLOADED", rowText(0));
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        write("a.mp3", 1000);
        launch("a.mp3");
        menu(0, AudioplayerActivity.MENU_DOWNLOAD);
        // The switch comes before the download runs, so the finished download must still be
        // recorded in the cache that asked for it.
        service.setCurrentFile("second");
        ServiceHost.runStartedServices();

        assertEquals(1, sent(BROADCAST + "DOWNLOADED", url("a.mp3")).size());
        assertFalse(service.hasItem(url("a.mp3")));
        assertFalse(inForeground());
        // Reading CACHE_FILE back shows that the result went into the saved first cache.
        final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (InputStream in = new FileInputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath(AudioplayerActivity.CACHE_FILE))) {
            saved.read(in);
        }
        assertTrue(saved.isInCache(url("a.mp3")));
        assertTrue(new File(saved.getPath(url("a.mp3"))).exists());
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedUnpinnedItemAndItsFile() throws Exception {
        write("pinned.mp3", 1000);
        write("used.mp3", 1000);
        write("old.mp3", 1000);
        launch("pinned.mp3", "used.mp3", "old.mp3");
        // Each download completes before the next row, so all three end up downloaded and pinned.
        for (int row = 0; row < 3; row++) {
            menu(row, AudioplayerActivity.MENU_DOWNLOAD);
            ServiceHost.runStartedServices();
        }
        final File old = new File(service.getItemPath(url("old.mp3")));
        // Only these two are unpinned; pinned.mp3 stays pinned and so cannot be evicted.
        service.setItemPinned(url("used.mp3"), false);
        service.setItemPinned(url("old.mp3"), false);
        // Reading used.mp3 makes it more recently used than old.mp3.
        service.getCacheItem(url("used.mp3"));

        // Fills the cache to exactly getMaxCacheSize items: for a limit of N, this adds N - 3
        // entries to the three downloads.
        for (int i = 3; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemState(url("other" + i + ".mp3"), CacheItem.Status.READY);
        }
        // At the limit, nothing is evicted yet.
        assertTrue(service.hasItem(url("old.mp3")));
        // One more item goes past the limit. The least recently used unpinned item is old.mp3,
        // since every other entry was added or read after it.
        service.setItemState(url("one-more.mp3"), CacheItem.Status.READY);
        // Runs the file deletion that the eviction started.
        ServiceHost.runStartedServices();

        assertFalse(service.hasItem(url("old.mp3")));
        assertFalse(old.exists());
        assertEquals(old.getPath(), sent(BROADCAST + "DELETED", url("old.mp3")).get(0)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(service.isInCache(url("pinned.mp3")));
        assertTrue(service.hasItem(url("used.mp3")));
        // Only the files of pinned.mp3 and used.mp3 remain.
        assertEquals(2, cacheDir.list().length);
    }
}
