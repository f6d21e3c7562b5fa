/*
 * Handles load, expand and save requests queued on an IntentService worker thread, reporting each
 * result as a local broadcast. A load reads a file with Playlist.PlaylistLoader and rejects it if
 * older than the requested age. An expand builds a new list from the static loadedPlaylist plus
 * four string-array resources with Playlist.PlaylistExpander, and may then save it. A save writes
 * loadedPlaylist to a file. loadedPlaylist is the shared hand-off: successful loads and expansions
 * replace it just before broadcasting. Cancel requests are caught in onStartCommand, and the
 * worker checks for them after each job finishes, before announcing a result.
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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is saved to shared preferences so readStatus can see it from other components, and
 * each outcome is sent as a local broadcast.
 */
public class Audioplayer_1595568865_6b4855c5cd_PlaylistManager extends IntentService {

    /**
     * These action strings are private, so newLoadIntent is the only request builder in this
     * class. onHandleIntent ignores any other action.
     */
    private static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries the filename and playlist ID; NOT_LOADED carries the status and filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * EXPANDED carries only the new list's ID; SAVED carries only the filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR carries the status and, when known, the filename or playlist ID.
     */
    private static final String BROADCAST_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys do not include the class-specific part used in the action and broadcast
     * names.
     */
    private static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    /**
     * Stored as a long; a value of 0 or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This key and the next three name string arrays that the expand action reads together.
     */
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a boolean defaulting to false, so an expansion saves only on request.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that holds the status; getPrefix returns the same string with a
     * trailing dot.
     */
    private static final String SHARED_PREFERENCES = "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager";
    /**
     * Key for the stored PlaylistStatus name.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is set by a successful load or expand, or
     * by setLoadedPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel it on the main thread while the worker
     * thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Has the same threading as loader and is set only by the expand action.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written by a cancel on the main thread and read by the worker thread. Nothing in this class
     * ever sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent is handled, so the broadcast methods use it without a
     * check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Read by onDestroy on the main thread and by the broadcast methods on the worker. It holds
     * the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1595568865_6b4855c5cd_PlaylistManager() {
        // The name passed to super becomes the worker thread's name.
        super("Audioplayer_1595568865_6b4855c5cd_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load from this intent never
     * reports STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the caller must still start it.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595568865_6b4855c5cd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * This is a separate literal, so it must be kept equal to SHARED_PREFERENCES followed by a
     * dot.
     */
    public static String getPrefix() {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595568865_6b4855c5cd.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent runs intents in order, so a
        // cancel queued there would only arrive after the running load or expand had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // The state is set directly, and loadPlaylist sees it through isCancelled once
                // load returns.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels again anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000);
                // An empty name is rejected like a missing one, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This blocks the worker until the read ends. loadPlaylist sets the final
                    // status and, on success, has already handed the list to AudioService.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load finishes, so a playlist read before the cancel is
                    // dropped. It is not broadcast, and loadedPlaylist is not replaced.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        // This overwrites the status loadPlaylist set, even FRESH, so the stored
                        // value shows the cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The broadcast status gives the reason: NOT_FOUND, STALE or
                        // ERROR_LOADING. If the loader failed without an exception, the status
                        // stays LOADING.
                        if (playlist == null) {
                            final Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                        } else {
                            // broadcastLoaded makes this the new loadedPlaylist before sending.
                            broadcastLoaded(filename, playlist);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once, so a setLoadedPlaylist call during expansion cannot change the
                // source.
                final Playlist srcPlaylist = loadedPlaylist;
                // There is nothing to expand until a load, an expand or setLoadedPlaylist has set
                // the list.
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or ID is known here, so the error carries only the status.
                    broadcastError(null, null);
                } else {

                    // Kept because broadcastExpanded replaces loadedPlaylist, and later error
                    // broadcasts must name the source list.
                    final String srcPlaylistId = srcPlaylist.id;

                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it. Callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // This name is also the save target when saveResult is true.
                    final String destPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING after the expanded broadcast.
                    final boolean saveResult = !"".equals(destPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Stays null if getResources returns null, which ends in ERROR_EXPANDING.
                    Playlist result = null;
                    // A cancel that arrived before expansion began skips the resources entirely.
                    // The return leaves the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        final Resources resources;
                        // getResources is called inside the condition and its result is assigned
                        // to resources there.
                        if (srcPlaylist == null || (resources = getResources()) == null) result = null;
                        else {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are being added.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                // Each lookup throws Resources.NotFoundException for an unknown
                                // id, which propagates out of onHandleIntent.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // The description, artwork, author and category are copied from
                                // the source, so the expanded list keeps them.
                                playlistExpander.description = srcPlaylist.description;
                                playlistExpander.artwork = srcPlaylist.artwork;
                                playlistExpander.author = srcPlaylist.author;
                                playlistExpander.category = srcPlaylist.category;
                                // The arrays go to addTracks in files, titles, descriptions, types
                                // order, and build produces the new Playlist.
                                result = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after build, so a result built before a cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else {
                        if (result != null) {
                            // EXPANDED is persisted before AudioService and the receivers are
                            // told.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            // broadcastExpanded makes the result the new loadedPlaylist, so a
                            // later SAVE writes the expanded playlist. Receivers get EXPANDED
                            // before any SAVED or error broadcast.
                            broadcastExpanded(srcPlaylistId, result);

                            if (saveResult) {
                                // savePlaylist moves the status to SAVING and then to SAVED or
                                // ERROR_SAVING, each with its own broadcast.
                                savePlaylist(result, destPlaylistFilename);
                            }
                        } else {
                            // Reached when no expanded list was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the list and filename are checked; savePlaylist sets
                // it again.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. Null gives ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the file is not found, stale, cancelled, failed or unreadable. Only the
     * null result reaches the caller; the reason is in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before load runs, so a cancel from the main thread can reach it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();

                // May throw FileNotFoundException or IOException, handled below.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check. With a limit, a timestamp in the
                    // future gives a negative age and counts as stale. Example: with a limit of
                    // 86,400,000 ms, an age of 90,000,000 ms is STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        // This is the only path that produces a non-null result.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // No list is built and AudioService is not told. The caller then sends
                        // NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                // The exception is not rethrown; the caller sees only null and the ERROR_LOADING
                // status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // All three cases are reported alike, as ERROR_SAVING without a playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field. onDestroy does not cancel the loader while the status is
        // SAVING, so the write is not cut short.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            // May throw IOException, which falls through to the error path.
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers that call readStatus already
            // see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Skips the error path below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is also persisted, so readStatus reflects the latest step.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, so the broadcast methods, which read it, report the new value.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * The parameter shadows the static loadedPlaylist field, which is why the assignment below
     * names the class.
     */
    private void broadcastLoaded(final String filename, final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent loadedBroadcast = new Intent();
            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getLoadedPlaylist get the new playlist.
            Audioplayer_1595568865_6b4855c5cd_PlaylistManager.loadedPlaylist = loadedPlaylist;

            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcastManager.sendBroadcast(loadedBroadcast);
        }
    }

    private void broadcastExpanded(final String srcPlaylistId, final Playlist destPlaylist) {
        if (destPlaylist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending, so receivers calling getLoadedPlaylist get the expanded
            // list.
            Audioplayer_1595568865_6b4855c5cd_PlaylistManager.loadedPlaylist = destPlaylist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedBroadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell a cancel apart from a failure.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is non-null.
        if (filename != null) errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name, which readStatus parses with valueOf, so renaming a
                // PlaylistStatus constant makes an earlier stored value unreadable.
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The state is set directly, as in onStartCommand.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }


        // super.onDestroy is called last, after the cancellations above.
        super.onDestroy();
    }

    /**
     * Reads the persisted status, so it needs no service instance and still returns the last step
     * after the service has stopped.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored name is not a PlaylistStatus constant.
        if (sp != null && sp.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        return status;
    }

    /**
     * Like the helpers below, it goes through readStatus and needs no running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the source for the next expand or save, with no status change and no broadcast.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audioplayer_1595568865_6b4855c5cd_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Null until a load or expansion succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

}
