/*
 * An IntentService that handles queued intents one at a time on its worker thread: loading a
 * playlist file, saving the shared current playlist, and expanding that playlist with tracks taken
 * from resource string arrays. Each step writes its status to private SharedPreferences, so other
 * components can read it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * Each result is sent as a local broadcast. The static currentPlaylist is replaced only when a
 * loaded or expanded playlist is broadcast, or through setCurrentPlaylist, so a SAVE or EXPAND
 * needs it set first. CANCEL intents are acted on in onStartCommand, ahead of the queue.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595571974_62c0eed446_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, and every broadcast goes through it, so results stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    // Playlist shared by the load, expand and save actions.
    private static Playlist currentPlaylist = null;

    // Status is saved to preferences so that it can be retrieved from wherever it is needed.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread. Nothing here
     * resets it, so later LOAD and EXPAND intents on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save. onDestroy and CANCEL mark it cancelled by
     * setting its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND, and keeps it afterwards. A later LOAD still checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return an Intent that can be sent to start a LOAD action
     */
    static Intent createLoadIntent(Context ctx, String fileWithPlaylist) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
        // intent are never reported STALE. Intents without the extra get one day instead.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1595571974_62c0eed446_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileWithPlaylist);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that a later SAVE or EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1595571974_62c0eed446_PlaylistManager() {
        super("Audioplayer_1595571974_62c0eed446_PlaylistManager");
    }

    /**
     * Save status to preferences so that it can be retrieved through readStatus()
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS for the broadcasts, while the preference copy is what
        // readStatus returns to other components.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Convenience methods to determine the status of this IntentService
     */

    static boolean isLoading(ContextWrapper ctx) {
        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // are both true.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a playlist that is being saved is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Marking the loader cancelled lets onHandleIntent, which checks loader.isCancelled()
            // after loadPlaylist returns, report CANCELLED_LOADING instead of a result.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is checked for cancellation after its playlist is built, so cancelling here
        // turns the expand into CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without any status change or broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // loadPlaylist overwrites this with STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the
            // loader reports cancelled or failed without throwing, the status stays LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileWithPlaylist = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. A value of 0 or less disables the age
            // check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename gives ERROR_LOADING and an error broadcast without reading
            // any file.
            if (fileWithPlaylist != null && !"".equals(fileWithPlaylist)) {
                final Playlist playlist = loadPlaylist(fileWithPlaylist, maxAgeMilliseconds);
                // Cancellation wins over any result: even a loaded playlist is dropped and an
                // error with CANCELLED_LOADING is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileWithPlaylist, null);
                } else {
                    if (playlist != null) {
                        // Only this path replaces currentPlaylist, inside broadcastPlaylistLoaded.
                        // A stale, missing or failed file leaves it unchanged and sends
                        // PLAYLIST_NOT_LOADED with the status.
                        broadcastPlaylistLoaded(fileWithPlaylist, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(fileWithPlaylist);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileWithPlaylist, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. If it is null, or the filename
            // is missing, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once, so the whole expand works on one playlist even if the static field is
            // changed meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String plOriginalId = originalPlaylist.id;
                // All four ids must be passed. An absent one defaults to 0, which is no valid
                // resource id, so getStringArray would throw.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says. A null filename does
                // not, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived earlier stops the expand before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plOriginalId);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander carries over the original's id, name, description, author,
                        // artwork and category, and adds tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.description = originalPlaylist.description;
                            expander.author = originalPlaylist.author;
                            expander.artwork = originalPlaylist.artwork;
                            expander.category = originalPlaylist.category;
                            playlist = expander.addTracks(files, titles, descrs, types).build();
                        }
                    }
                }
                // A cancel during addTracks or build is caught here. Any built playlist is dropped
                // and currentPlaylist keeps the original.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plOriginalId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plOriginalId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is only
                    // replaced by it inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving starts only after the expanded playlist has been broadcast, and it
                    // uses that playlist directly. The status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(final String fileWithPlaylist, long maxAgeMillis) {
        // Returns a playlist only on the FRESH path. A missing file, an IOException, a stale file,
        // or a loader that reports cancelled or failed all return null.
        Playlist loadedPlaylist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before load, so the age is measured from when the read began.
                long loadStarted = System.currentTimeMillis();
                loader.load(this, fileWithPlaylist);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // loadStarted, age is 90000000, so the playlist is STALE. A negative age,
                    // meaning a timestamp after loadStarted, is also stale.
                    long age = loadStarted - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation, so it receives it even when the load is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so its catch must come first to report
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        // Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
        // reach the loader and expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(action = intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by all actions and broadcasts and exposed through getActionPrefix. Receivers must
     * match the full strings built from it.
     */
    private static final String ACTION_PREFIX = "com.brirenex.lgunedannauralkp."
    + "Audioplayer_1595571974_62c0eed446" + "." + "PlaylistManager" + ".";
    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    // Intent extras
    private static final String EXTRA_PREFIX = "com.brirenex.lgunedannauralkp.PlaylistManager.";

    /**
     * Extras use their own prefix, without the class-specific part used by actions.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcasts that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error has occurred or the work has been cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status field, set just before each call, tells receivers which error or cancellation
        // happened. Filename and playlist id are added only when given, so expand errors carry
        // only the id.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status under the given preference key.
     */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows,
        // and a receiver calling readStatus sees it.
        SharedPreferences prefs = getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that the playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so a receiver calling getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist has not been loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, so receivers can tell why no
        // playlist came.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String fileWithPlaylist) {
        // A null playlist, a null filename or an empty filename skips the write and ends in
        // ERROR_SAVING.
        boolean success = playlist != null && fileWithPlaylist != null &&
                !"".equals(fileWithPlaylist);
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later onDestroy or CANCEL sees this save loader.
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileWithPlaylist);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileWithPlaylist);
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing success sends the IOException through the shared path below, which sets
                // ERROR_SAVING and broadcasts it with the filename.
                success = false;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileWithPlaylist, null);
        }
    }

    /**
     * Name of the private preferences file. saveStatus writes to it and readStatus reads from it,
     * so both must use this name.
     */
    private static final String PREF_PACKAGE = "com.brirenex.lgunedannauralkp."
    + "Audioplayer_1595571974_62c0eed446" + "." + "PlaylistManager";

    /*
     * Preference keys to save the state so that it could be retrieved from outside the IntentService
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Maximum playlist age in milliseconds, as a long. A value of 0 or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts that the playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so that a later SAVE saves the expanded playlist.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
