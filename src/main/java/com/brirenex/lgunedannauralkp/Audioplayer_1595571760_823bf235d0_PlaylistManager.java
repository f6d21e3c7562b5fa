/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a field and also commits it to SharedPreferences, so the static query methods can
 * read it from any context without a service instance. The static lastPlaylist carries a playlist
 * from a load to a later expand or save. Cancel requests skip the queue: onStartCommand handles
 * them on the main thread, setting the volatile cancelled, loader and expander state that the
 * worker checks after each long step.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595571760_823bf235d0_PlaylistManager
    extends
      IntentService
{
    private static final String ACTION_PREFIX
        = "com.brirenex.lgunedannauralkp.Audioplayer_1595571760_823bf235d0.PlaylistManager.";
    private static final String EXTRA_PREFIX
        = "com.brirenex.lgunedannauralkp.PlaylistManager.";
    private static final String PREFS_NAME
        = "com.brirenex.lgunedannauralkp.Audioplayer_1595571760_823bf235d0.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND
        = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_CANCEL
        = ACTION_PREFIX
            + "action.CANCEL";
    /**
     * Broadcasts use these actions with extras keyed by the names below; error and not-loaded
     * broadcasts also carry the status name under the status key.
     */
    private static final String BROADCAST_ACTION_PREFIX
        = ACTION_PREFIX
            + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED
        = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
        = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED
        = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
        = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR
        = BROADCAST_ACTION_PREFIX
            + "ERROR";
    private static final String EXTRA_KEY_FILENAME
        = EXTRA_PREFIX
            + "extra.FILENAME";
    private static final String EXTRA_KEY_PLAYLIST_ID
        = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_STATUS
        = EXTRA_PREFIX
            + "extra.STATUS";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS
        = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_FILES_RES_ID
        = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID
        = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the single SharedPreferences entry that holds the status enum's name.
     */
    private static final String STATUS_KEY = "STATUS";
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;
    /**
     * Shared by all service instances and callers; a successful load or expand replaces it, and
     * expand and save read it, so expand or save with no earlier load or setLastPlaylist finds
     * null.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status
        = PlaylistStatus
            .UNKNOWN;
    private volatile Playlist.PlaylistLoader
        loader;
    private volatile Playlist.PlaylistExpander
        expander;
    /**
     * Set only by a cancel request and checked by the load and expand branches; a new service
     * instance starts with false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595571760_823bf235d0_PlaylistManager() {
        super(
            "Audioplayer_1595571760_823bf235d0_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved copy is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i =
            new Intent(ACTION_LOAD,
                null, context,
                Audioplayer_1595571760_823bf235d0_PlaylistManager.class);
        i.putExtra(EXTRA_KEY_FILENAME, filename);
        i.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, too old or threw;
     * for a cancelled or failed loader no status is set here, so it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A positive max age rejects both a timestamp older than the limit and one in
                    // the future; for example with max age 86,400,000 (one day) and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit, status becomes STALE
                    // and null is returned.
                    if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND rather than as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist, a null filename or an empty filename each end as ERROR_SAVING with an error
     * broadcast and no write.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared loader field, which onDestroy leaves alone while status is SAVING, so
        // a write in progress is not marked cancelled.
        loader =
            new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must run this before broadcastError, which copies the current status into the
     * broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status =
            newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows the status change.
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
        PlaylistStatus result = status;
        SharedPreferences prefs =
            ctxWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            result =
                (prefs != null)
                    && prefs.contains(STATUS_KEY)
                        ? PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                            status.name()))
                        : status;
        }
        return result;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Public members
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*
     * Other static methods
     */
    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These static queries read the persisted status rather than the instance field, so they work
     * while the service is not running and report the last status written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * Overridden methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast helper sends through
        // this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is never marked cancelled here; only a pending or running load
        // loader, or a pending or running expander, is stopped.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist pl = null;
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // A missing max-age extra defaults to one day, while createLoadIntent always passes 0,
            // which disables the check.
            long maxAge =
                intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && !"".equals(filename)) {
                pl = loadPlaylist(filename, maxAge);
                // Checked before the result, so a cancel that arrived during the load wins even
                // when a playlist was returned.
                if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(pl);
                        i.putExtra(EXTRA_KEY_FILENAME, filename);
                        i.putExtra(EXTRA_KEY_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING and for a loader that failed
                    // without throwing, whose status is still LOADING; the status extra tells
                    // these apart.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_KEY_STATUS, status.name());
                    i.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            }
            // Only a null or empty filename reaches this point.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
        else if (ACTION_EXPAND.equals(action)) {
            Playlist pl = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist from an earlier load or expand; its id is kept so later
            // error broadcasts can name it.
            Playlist original = lastPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlist_id = original.id;
            // Each resource id defaults to 0 when its extra is missing and is passed as is to
            // getStringArray.
            int filesResId =
                intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
            int titlesResId =
                intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID,
                    0);
            int descriptionsResId =
                intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID,
                    0);
            int trackTypesResId =
                intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID,
                    0);
            String filename =
                intent.getStringExtra(EXTRA_KEY_FILENAME);
            // An empty filename turns saving off; a null filename keeps the extra's value, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean doSaveAfterExpanding =
                "".equals(filename)
                    ? false
                    : intent
                        .getBooleanExtra(
                            EXTRA_KEY_SAVE_AFTER_EXPANDING,
                            false);
            if (cancelled) {
                // Reported here, and nothing else runs
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                pl = null;
                return;
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the original's id and name and copies its other
                    // metadata, so the built playlist keeps them and gains the tracks from the
                    // four resource arrays.
                    expander =
                        new Playlist.PlaylistExpander(
                            original.id, original.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions =
                            res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = original.description;
                        expander.author = original.author;
                        expander.artwork = original.artwork;
                        expander.category = original.category;
                        pl =
                            expander.addTracks(files, titles,
                                descriptions, trackTypes)
                                .build();
                    }
                    else {
                        pl = null;
                    }
                }
                else {
                    pl = null;
                }
            }
            // A cancel from onStartCommand during addTracks or build is caught here and the built
            // playlist is dropped.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, which lastPlaylist below becomes too.
                AudioService.onPlaylistExpanded(pl);
                if (pl != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setLastPlaylist(pl);
                    i.putExtra(EXTRA_KEY_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (doSaveAfterExpanding) {
                    savePlaylist(pl, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds at this moment, which may be the loaded or the
            // expanded playlist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist,
                intent.getStringExtra(EXTRA_KEY_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because the worker takes one intent at a time, so a queued cancel would
            // only run after the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a pending or running expander
                // and, unless status is SAVING, the loader.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
