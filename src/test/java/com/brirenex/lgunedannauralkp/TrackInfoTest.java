/*
 * Drives AudioplayerActivity's track-info flow end to end under Robolectric: a row is added and
 * clicked, which must show the fetching progress dialog and start a TrackInfoFetcher thread.
 * Tracks come from a local HTTP server or a cache file, and a latch lets a test hold the server's
 * reply back. finish() joins the fetcher and idles the main looper so its posted result reaches
 * the activity, after which each test checks the info dialog, the toast or the stored error text.
 */
package com.brirenex.lgunedannauralkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A tap on a track shows its details in dialog 2, or the toast when it cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Created per test by serve() and stopped after it, so no server outlives its test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves bytes at 127.0.0.1 once the gate opens; returns the track's URL. */
    private String serve(final byte[] track, final CountDownLatch gate) throws Exception {
        // Port 0 asks for any free port on the loopback address; the returned URL reads the chosen
        // one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            try {
                // Every request waits for the gate, so a test can hold the reply until it has
                // acted on the dialog; an interrupt ends the exchange without a response.
                gate.await();
                exchange.sendResponseHeaders(200, track.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(track);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    /** Adds the track to a started activity, taps its row and returns the fetch it started. */
    private static TrackInfoFetcher tap(final AudioplayerActivity activity, final String path) {
        activity.items.add(new AudioItem("My song", "song.mp3", "A song of mine", path, "mp3"));
        activity.adapter.notifyDataSetChanged();
        // Idling lets the list lay out the new row so a view holder exists at position 0.
        shadowOf(Looper.getMainLooper()).idle();
        activity.trackList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Callers start only once the click has shown dialog 3.
        assertTrue("dialog 3 shows", dialog(activity, AudioplayerActivity.DIALOG_FETCHING) instanceof ProgressDialog);
        assertTrue(dialog(activity, AudioplayerActivity.DIALOG_FETCHING).isShowing());
        return activity.trackInfoFetcher;
    }

    private static void finish(final TrackInfoFetcher fetch) throws InterruptedException {
        // Waits up to ten seconds for the fetcher thread, then idles the main looper so results it
        // posted run before the test looks at dialogs.
        fetch.join(10_000);
        assertFalse("the fetch ended", fetch.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity's dialog of that id, or null once removed. (Robolectric's removeDialog forgets
     * a dialog without dismissing it, so a removed dialog is told by its absence here.)
     */
    private static Dialog dialog(final AudioplayerActivity activity, final int id) {
        return shadowOf(activity).getDialogById(id);
    }

    /** Dialog 3 is gone and dialog 2 shows: its text. */
    private static String dialog2Text(final AudioplayerActivity activity) {
        assertNull(dialog(activity, AudioplayerActivity.DIALOG_FETCHING));
        assertTrue(dialog(activity, AudioplayerActivity.DIALOG_TRACK_INFO).isShowing());
        return shadowOf((AlertDialog) dialog(activity, AudioplayerActivity.DIALOG_TRACK_INFO)).getMessage().toString();
    }

    private static void assertNoDialog(final AudioplayerActivity activity) {
        assertNull(dialog(activity, AudioplayerActivity.DIALOG_FETCHING));
        assertNull(dialog(activity, AudioplayerActivity.DIALOG_TRACK_INFO));
    }

    @Test
    public void tapOnATaggedTrackShowsItsDetailsInDialog2() throws Exception {
        final AudioplayerActivity activity = AudioplayerActivityTest.launch().get();
        final String url = serve(TrackInfoFetcherTest.taggedMp3(), new CountDownLatch(0));
        finish(tap(activity, url));
        // The dialog shows the item's own title, name and description, while its comment line
        // stays blank.
        assertEquals("Title: My song\nName: song.mp3\nArtist: The Artist\nAlbum: The Album\n"
                + "Year: 1999\nGenre: Rock\nComment: \nDescription: A song of mine\nPath: " + url,
                dialog2Text(activity));
    }

    @Test
    public void tapOnAnUntaggedCachedFileShowsTheItemAndBlanks() throws Exception {
        final AudioplayerActivity activity = AudioplayerActivityTest.launch().get();
        final File file = new File(activity.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), TrackInfoFetcherTest.audio());
        finish(tap(activity, file.getPath()));
        assertEquals("Title: My song\nName: song.mp3\nArtist: \nAlbum: \nYear: \nGenre: \n"
                + "Comment: \nDescription: A song of mine\nPath: " + file.getPath(),
                dialog2Text(activity));
    }

    @Test
    public void unreachableTrackShowsTheToastAndKeepsTheMessage() throws Exception {
        final AudioplayerActivity activity = AudioplayerActivityTest.launch().get();
        final int port;
        // Binding then closing a server socket yields a loopback port with nothing listening, so
        // the fetch fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        final String url = "http://127.0.0.1:" + port + "/track.mp3";
        finish(tap(activity, url));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNoDialog(activity);
        // trackInfoError must start with the URL; it also serves as the assertion's failure
        // message.
        assertTrue(activity.trackInfoError, activity.trackInfoError.startsWith(url));
    }

    @Test
    public void cancellingDialog3StopsTheFetch() throws Exception {
        final AudioplayerActivity activity = AudioplayerActivityTest.launch().get();
        final CountDownLatch gate = new CountDownLatch(1);
        final TrackInfoFetcher fetch = tap(activity, serve(TrackInfoFetcherTest.taggedMp3(), gate));
        // Cancelled while the server still holds its reply; the gate opens only afterwards so the
        // fetch can end, and neither dialog 2 nor a toast may follow.
        dialog(activity, AudioplayerActivity.DIALOG_FETCHING).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        finish(fetch);
        assertNull(dialog(activity, AudioplayerActivity.DIALOG_TRACK_INFO));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
