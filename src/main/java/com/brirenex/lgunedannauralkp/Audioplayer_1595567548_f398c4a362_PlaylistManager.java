/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, driven by
 * action intents. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is-methods.
 * Results go out as local broadcasts; the playlist last loaded or expanded is kept in the static
 * currentPlaylist, which the save and expand actions read. A cancel intent is caught in
 * onStartCommand on the main thread, which marks the loader and expander; onHandleIntent checks
 * those marks after loading or expanding and lets a cancel win over any result.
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

public class Audioplayer_1595567548_f398c4a362_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every send method uses it, so no broadcast can be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while onHandleIntent may be using it on the worker thread; savePlaylist also replaces it
     * with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status set through setStatus; sendErrorBroadcast and sendPlaylistNotLoadedBroadcast
     * read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so once set it makes every later load or expand
     * on this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, read by the save and expand actions.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.brirenex.lgunedannauralkp.Audioplayer_1595567548_f398c4a362.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String actionPrefix = "com.brirenex.lgunedannauralkp.Audioplayer_1595567548_f398c4a362.PlaylistManager.";
    private static final String extraPrefix = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.";
    /**
     * Broadcast actions share the action prefix that getActionPrefix exposes, so receivers can
     * match them from that prefix.
     */
    private static final String broadcastPrefix = actionPrefix + "broadcast.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";

    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Puts a max age of 0 into the intent, which makes loadPlaylist accept a saved playlist of any
     * age; without this extra the handler falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595567548_f398c4a362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1595567548_f398c4a362_PlaylistManager() {
        super("Audioplayer_1595567548_f398c4a362_PlaylistManager");
    }

    public static String getActionPrefix() { return actionPrefix; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
     * string that is not a constant name, which saveStatus never writes because it stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            return PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver built in savePlaylist, so it is left
        // alone here and the write is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist;
            // An empty or missing filename sets ERROR_LOADING before the error broadcast, so the
            // broadcast carries that status.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            }
            // Checked after loadPlaylist returns, because a cancel can arrive from onStartCommand
            // while loading; a cancel wins over any loaded result.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or the
            // loader reported failure; the not-loaded broadcast carries whatever status is
            // current.
            if (playlist != null) {
                sendPlaylistLoadedBroadcast(playlist, filename);
            } else {
                sendPlaylistNotLoadedBroadcast(filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static currentPlaylist; savePlaylist itself reports null playlist or empty
            // filename as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static once, so a later change to currentPlaylist does not affect this
            // expansion.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // All four array ids default to 0, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // all four.
            int trackFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int trackDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving; a null filename still passes here and is then
            // rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (playlist != null && resources != null) {
                    // Stored in the field so that onStartCommand and onDestroy can cancel it while
                    // addTracks runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String [] filenamesArray = resources.getStringArray(trackFilesResourceId);
                        String [] titlesArray = resources.getStringArray(trackTitlesResourceId);
                        String [] descriptionsArray = resources.getStringArray(trackDescriptionsResourceId);
                        String [] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                        // Carries the metadata over, so the expanded playlist keeps the same
                        // description, author, artwork and category.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        // The four arrays are passed to addTracks as parallel lists, one entry per
                        // track, and build produces the expanded playlist.
                        expandedPlaylist = expander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
            }
            // A cancel during addTracks() takes precedence over any result, so nothing is broadcast
            // as expanded or saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            // On success AudioService is told first, then the broadcast replaces currentPlaylist,
            // then the optional save moves the status on to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                sendPlaylistExpandedBroadcast(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work in progress. stopSelf leads to
        // onDestroy, while the call to super still queues this intent, which onHandleIntent
        // ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so that a cancel from onStartCommand or onDestroy can mark it while
        // load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, then don't try to load the playlist.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // Example with the one-day default of 86,400,000 ms: a playlist saved
                    // 90,000,000 ms before now is STALE. A negative age, meaning a save time after
                    // now, is also STALE.
                    long playlistAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Only a fresh playlist is converted and passed to AudioService; the
                        // loaded broadcast follows in onHandleIntent.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a saving loader; the SAVING status set just before keeps
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status is written to preferences with commit, so a readStatus call elsewhere sees it as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);

    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sending the loaded broadcast also makes this playlist the current one, which later save
        // and expand actions use.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously and blocks, which is acceptable here because callers run on the
     * worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
