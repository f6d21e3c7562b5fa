/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * tracking progress in a status that setStatus keeps both in a volatile field and in private
 * SharedPreferences, and reporting each outcome as a local broadcast. Static helpers let other
 * components build a load intent, read the persisted status, or get and set the static
 * currentPlaylist, which successful loads and expansions replace and which EXPAND and SAVE read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which marks the shared loader
 * and expander cancelled and sets a flag that onHandleIntent checks between steps.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595567925_c18a2d13b4_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE work on whatever it holds when
     * they are handled.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for STATUS_EXTRA,
     * while readStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these cancelled
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and not reset in this class, so once true every later
     * LOAD, and every later EXPAND that has a playlist, handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before onHandleIntent, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1595567925_c18a2d13b4_PlaylistManager() {
        super("Audioplayer_1595567925_c18a2d13b4_PlaylistManager");
    }

    /**
     * Unlike a LOAD intent without the max-age extra, which onHandleIntent gives a one-day limit,
     * intents built here always carry 0, so a file of any age is accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audioplayer_1595567925_c18a2d13b4_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // Default "Load" won't care about max age
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed load, a stale file, a missing file or an IO
     * error. Only the last three change status; a cancel or failure leaves it at LOADING.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before reading keeps the read duration out of the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long ageMillisecs =
                        now - loader.timestamp;
                // Example: a max age of 3,600,000 with a file saved 7,200,000 ms ago is STALE.
                // A timestamp in the future gives a negative age and is also STALE. A max age of 0
                // or less skips this check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running, and gives UNKNOWN when the key was never written. Values come from putStatus as
     * enum names, so valueOf maps them back; a stored string matching no constant would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Action names
    public static String prefix() {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595567925_c18a2d13b4.PlaylistManager.";
    }
    private static final String LOAD_ACTION = prefix() + "action.LOAD";
    private static final String EXPAND_ACTION = prefix() + "action.EXPAND";
    private static final String SAVE_ACTION = prefix() + "action.SAVE";
    private static final String CANCEL_ACTION = prefix() + "action.CANCEL";

    // Extra names
    private static final String FILENAME_EXTRA = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String TITLES_RES_ID_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";

    // Broadcast names
    private static final String BROADCAST_PREFIX =
            prefix() + "broadcast.";
    /**
     * A broadcast action is BROADCAST_PREFIX followed by one of these names, for example prefix()
     * + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ERROR = "ERROR";

    // Shared preferences
    private static final String PREFS = prefix().substring(0, prefix().length() - 1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * Replaces the playlist that later EXPAND and SAVE requests use; nothing is persisted or
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * With no playlist or no filename it goes straight to ERROR_SAVING with an ERROR broadcast;
     * otherwise status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING with an ERROR broadcast if writing throws.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader means a CANCEL received during the write marks this saving
        // loader cancelled, whereas onDestroy leaves the loader alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set status before broadcasting, so the STATUS_EXTRA that broadcastError and the
     * not-loaded broadcast send is always the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, on the worker thread here, so the stored status
                // is in place before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure occurred; filename and
     * playlist ID are added only when non-null. Example: an EXPAND with no current playlist sends
     * just STATUS_EXTRA = ERROR_EXPANDING.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last value written, even by a
     * service instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING so destruction does not cut off a save;
        // otherwise a pending or running loader, and likewise the expander, is marked cancelled,
        // which onHandleIntent checks after loading and after building.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // Status becomes LOADING before the filename is checked, so a missing or empty
            // filename goes LOADING then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // The default of 86,400,000 ms, one day, applies only when the extra is absent;
            // loadIntent always supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // No filename or playlist ID
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = load(filename, maxAgeMillisecs);
            // Checked after load returns, this turns a cancel into CANCELLED_LOADING with an ERROR
            // broadcast instead of PLAYLIST_NOT_LOADED; an expander cancelled during an earlier
            // EXPAND in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Here STATUS_EXTRA carries STALE, NOT_FOUND or ERROR_LOADING as set by load, or
            // LOADING when the loader reported failure.
            if (playlist == null) {
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PREFIX + PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(STATUS_EXTRA, status.name());
                intent1.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(intent1);
                return;
            }
            Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PREFIX + PLAYLIST_LOADED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so a receiver calling getCurrentPlaylist gets the
            // playlist named by PLAYLIST_ID_EXTRA.
            currentPlaylist = playlist;
            intent1.putExtra(FILENAME_EXTRA, filename);
            intent1.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(intent1);

        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Needs a prior successful LOAD or setCurrentPlaylist; with none it fails before the
            // cancel flag is checked.
            Playlist playlist = currentPlaylist;
            if (playlist  == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist to expand
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts after building still name the playlist that was being
            // expanded.
            final String oldId = playlist.id;
            // Each ID names a string array; the four arrays go to addTracks in this order, and
            // each ID is 0 when its extra is missing.
            final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Example: filename "" gives false whatever the flag; a missing filename with the flag
            // true gives true, and save then reports ERROR_SAVING because the filename is null.
            final boolean save = "".equals(filename)
                    ? false
                    : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander is built from the source's ID and name and copies its author,
                    // artwork, description and category; the tracks come from the resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] types = resources.getStringArray(trackTypesResID);
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expandedPlaylist = (expander.addTracks(files, titles, descriptions, types)).build();
                    }
                }
            }
            // A CANCEL that arrives while tracks are added is caught here, after build, so a
            // cancelled expansion is not published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            }
            // On success the order is EXPANDED status, AudioService notified, currentPlaylist
            // replaced, then PLAYLIST_EXPANDED broadcast with the new ID.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PREFIX + PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent1.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcaster.sendBroadcast(intent1);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Pass in the old playlist ID, if any
                broadcastError(null, oldId);
                return;
            }
            // Runs after the PLAYLIST_EXPANDED broadcast, so status then goes EXPANDED, SAVING,
            // then SAVED or ERROR_SAVING, with a PLAYLIST_SAVED or ERROR broadcast following.
            if (save) {
                save(expandedPlaylist, filename);
            }

        } else if (SAVE_ACTION.equals(action)) {
            // Saves whatever currentPlaylist holds when this intent reaches the front of the
            // queue; if that is null, save reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Save the current playlist
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            save(playlist, filename);

        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
     * once even while the worker is busy with an earlier request; every intent is still handed to
     * super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
