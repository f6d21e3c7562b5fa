/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * with the intent action choosing the task. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can
 * answer from any context. Each outcome is sent as a local broadcast whose action names it. The
 * current playlist lives in a static field: load and expand replace it, expand and save read it,
 * and callers can get or set it directly. A CANCEL intent is handled in onStartCommand on the main
 * thread; it sets flags that the worker checks after a load and before and after an expand.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, or saving a playlist in the background.
 */
public class Audioplayer_1595567182_ed3ddd7521_PlaylistManager extends IntentService {
    /**
     * Preference key under which setStatus stores the current status name.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME =
        "com.brirenex.lgunedannauralkp.Audioplayer_1595567182_ed3ddd7521.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.brirenex.lgunedannauralkp.PlaylistManager.";

    /**
     * Action and broadcast names are built from getActionPrefix, so senders and receivers must use
     * these exact full strings. The four ACTION values choose the branch taken in onHandleIntent.
     */
    private static final String
        ACTION_LOAD = getActionPrefix() + "action.LOAD",
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
        ACTION_SAVE = getActionPrefix() + "action.SAVE",
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
        BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * EXTRA_MAX_AGE_MILLISECS holds a long, the four RES_ID keys hold string-array resource IDs
     * used by expand, and EXTRA_STATUS carries a PlaylistStatus name.
     */
    private static final String
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread. sendErrorBroadcast reports whatever value it holds at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, replaced by each one. It is kept in a field so
     * that cancellation on the main thread can reach it; the expander field below works the same
     * way for expands.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. It is checked after a load and before an expand starts.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so the current playlist outlives any single service instance within the process.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1595567182_ed3ddd7521_PlaylistManager() {
        super("Audioplayer_1595567182_ed3ddd7521_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the given playlist file
     * without any limit on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service. A max age of 0 turns off the age check in
        // loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1595567182_ed3ddd7521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded without cancellation or failure and is new
     * enough; otherwise it returns null and the reason is left in status.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading starts, so age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here,
                // and the LOADING status from onHandleIntent remains.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the default limit of 86400000 ms and a file stamped 90000000
                    // ms before now, age is over the limit and the result is STALE. A timestamp
                    // later than now gives a negative age, which is also STALE unless the limit is
                    // 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation or updates loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Bad input or an IOException from the
     * write ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist does the writing. It also replaces the loader
            // field, which onDestroy leaves alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps the error steps below from running after a successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must set the failure status before calling. The filename
     * and ID are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename,
                                    final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows it.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595567182_ed3ddd7521.PlaylistManager.";
    }

    /**
     * Every status change goes through here, so the field and the stored preference always match.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Reads the stored status and returns UNKNOWN when nothing has been stored yet. It needs only
     * a context, not a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusFound = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context
            .MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                statusFound = PlaylistStatus.valueOf(preferences.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return statusFound;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving as well as loading, so both isLoading and isSaving are true
        // during an expand.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled. Broadcasts sent through
        // it stay inside the app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish. Otherwise a pending or running
        // loader is marked CANCELLED, and an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startIdx) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one by one and would only see it after the current task had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // cancellation steps.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to the superclass for queueing;
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startIdx);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename, playlistID;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final long MILLIS_IN_A_DAY = 86400000L;
                Playlist playlist = null;

                // LOADING is stored first, so isLoading stays true for the whole load until a
                // final status replaces it.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MILLIS_IN_A_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over a successful load: even if a playlist was
                    // returned, loadedPlaylist is not replaced and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only by a successful load that was
                            // not cancelled.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells the receiver why nothing was loaded, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist_orig = loadedPlaylist; // make a copy, in case it is set to null
                if (playlist_orig != null) { // Just in case (shouldn't ever happen)
                    playlistID = playlist_orig.id;
                    Playlist playlist_new = null;
                    // A missing resource ID defaults to 0. All four arrays are read with
                    // getStringArray, so the intent must supply valid IDs.
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename_orig = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: with the save flag set, it reaches
                    // savePlaylist and ends in ERROR_SAVING. Only an empty string turns saving
                    // off.
                    boolean savePlAfterExp = (!"".equals(filename_orig) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist_orig.id);
                        return;
                    } else if (playlist_orig != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist_orig.id,
                                playlist_orig.name);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResourceID);
                                String[] audioTitles = resources.getStringArray(titlesResourceID);
                                String[] descriptions = resources.getStringArray
                                    (descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                                // The new playlist keeps the original's ID, name, description,
                                // category, author and artwork, and takes its tracks from the four
                                // resource arrays.
                                expander.description = playlist_orig.description;
                                expander.category = playlist_orig.category;
                                expander.author = playlist_orig.author;
                                expander.artwork = playlist_orig.artwork;
                                playlist_new = expander.addTracks(audioFiles, audioTitles, descriptions,
                                    trackTypes).build();
                            } // if expander
                        } // if resources
                    } // If playlist
                    // A cancel that arrives during addTracks or build is caught here, and the
                    // built playlist is not used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    } else if (playlist_new != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist_new);
                        if (playlist_new != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist_new;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_new.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlAfterExp) {
                            savePlaylist(playlist_new, filename_orig);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                } else { // If playlist_orig
                    // Reached when no playlist is loaded; the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded or the filename is empty, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { } // cancelling is handled in onStartCommand
        }
    }
}
