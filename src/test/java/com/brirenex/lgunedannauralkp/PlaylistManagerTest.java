/*
 * Exercises the playlist manager service, first through a full app start that builds the playlist
 * from string-array resources and saves it, then through direct LOAD, SAVE, EXPAND and CANCEL
 * intents. Each test reads the outcome through getStatus and the shared playlist the manager keeps
 * in static state. setUp seeds that state with a known "before" playlist, so a failed or cancelled
 * operation can be shown to leave it untouched. load() and intent() build the start intents, and
 * writeFile() plants a playlist file directly in the app's private files.
 */
package com.brirenex.lgunedannauralkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Loading, expanding, saving and cancelling playlists through the playlist manager the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The name the app saves its playlist under; the first test checks that this file exists after
     * start-up.
     */
    static final String FILE = "playlist.json";

    Context context;
    Playlist before;

    @Before
    public void setUp() {
        // Clears the state of earlier tests before the shared playlist is seeded.
        ServiceHost.forgetEarlierTests();
        context = RuntimeEnvironment.getApplication();
        before = new Playlist("before", "Before");
        // A known playlist that later assertions compare by identity or by id.
        Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist(before);
    }

    static PlaylistStatus status() {
        return Audioplayer_1595567422_924ad83627_PlaylistManager.getStatus(
                RuntimeEnvironment.getApplication());
    }

    static List<String> rows(final AudioplayerActivity activity) {
        final List<String> rows = new ArrayList<>();
        final RecyclerView list = activity.trackList;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    Intent intent(final String action) {
        // An explicit component as well as an action, so ServiceHost can route the intent to the
        // manager.
        return new Intent(action, null, context, Audioplayer_1595567422_924ad83627_PlaylistManager.class);
    }

    void load(final long maxAge) {
        // maxAge, in milliseconds, decides FRESH against STALE: after a 20 ms sleep, a 10 ms limit
        // gives STALE and a 60000 ms limit gives FRESH.
        ServiceHost.start(intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_LOAD)
                .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    void writeFile(final String text) throws IOException {
        // MODE_PRIVATE replaces any earlier file, so each write becomes the whole content.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void firstStartMakesThePlaylistFromResourcesAndSecondStartLoadsIt() {
        // No playlist file exists yet, so the rows come straight from the titles array and the
        // result is saved.
        final ActivityController<AudioplayerActivity> first = AudioplayerActivityTest.launch();
        ServiceHost.runStartedServices();
        final List<String> titles = Arrays.asList(
                context.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, rows(first.get()));
        // The manager and AudioService hold the same playlist object.
        assertSame(Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist(),
                AudioService.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath(FILE).isFile());
        // Destroying the first activity before the second start imitates a restart; only the saved
        // file carries the playlist over.
        first.destroy();

        final ActivityController<AudioplayerActivity> second = AudioplayerActivityTest.launch();
        ServiceHost.runStartedServices();
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(titles, rows(second.get()));
        // Index 1 is checked against the files array, so the saved path survives the round trip.
        final AudioItem track = second.get().items.get(1);
        assertEquals("harbour-lights.mp3", track.name);
        assertEquals(context.getResources().getStringArray(R.array.playlist_files)[1], track.path);
        assertSame(Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist(),
                AudioService.getPlaylist());
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // Nothing has been saved yet, so the load finds no file.
        load(0);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Saves the "before" playlist so that the following loads have a file to age.
        ServiceHost.start(intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        // Makes the file older than the 10 ms limit of the next load.
        Thread.sleep(20);
        load(10);
        assertEquals(PlaylistStatus.STALE, status());
        load(60_000);
        assertEquals(PlaylistStatus.FRESH, status());

        // Invalid JSON fails to load and leaves the shared playlist as it was.
        writeFile("{ not a playlist");
        load(0);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("before", Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist().id);
    }

    @Test
    public void cancelledLoadOrExpansionKeepsTheSharedPlaylist() throws Exception {
        // A valid file, so only the cancel can stop the load.
        writeFile("{\"timestamp\":1,\"id\":\"saved\",\"tracks\":[]}");
        for (final String action : new String[] {
                Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_LOAD,
                Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_EXPAND}) {
            final Audioplayer_1595567422_924ad83627_PlaylistManager manager = Robolectric
                    .buildService(Audioplayer_1595567422_924ad83627_PlaylistManager.class).create().get();
            // The cancel goes through onStartCommand first; the work then runs directly through
            // onHandleIntent, so it is already cancelled when it begins.
            manager.onStartCommand(intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_CANCEL), 0, 1);
            // Both actions get the same extras; the resource ids give EXPAND the arrays it would
            // build tracks from.
            manager.onHandleIntent(intent(action)
                    .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, FILE)
                    .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                    .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                    .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                    .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
            // The action's name picks which cancelled status to expect.
            assertEquals(action.endsWith("LOAD") ? PlaylistStatus.CANCELLED_LOADING
                    : PlaylistStatus.CANCELLED_EXPANDING, status());
            assertSame(before, Audioplayer_1595567422_924ad83627_PlaylistManager.getSharedPlaylist());
        }
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameFails() {
        // An empty file name fails even though a shared playlist is set.
        ServiceHost.start(intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        // With no playlist, a valid name fails too, and no file is written.
        Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist(null);
        ServiceHost.start(intent(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertTrue(!context.getFileStreamPath(FILE).exists());
    }
}
