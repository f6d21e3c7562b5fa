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

/**
 * This service manages the loading, expanding and saving of playlist files.
 * It accepts the following commands through an intent: * ACTION = LOAD, to
 * load a playlist from a file. * ACTION = EXPAND, to expand the loaded
 * playlist with the string array resources given in the intent. * ACTION =
 * SAVE, to save the loaded playlist to a file. * ACTION = CANCEL, to cancel
 * the running operation. Getting the results: The results of the actions will
 * be broadcasted locally to clients based on ACTION and the operation's
 * success or failure.
 */
public class Audioplayer_1595572228_d009041b99_PlaylistManager extends
        IntentService {
    /***** THE BELOW ARE FOR HANDLING THE PLAYLIST LOADED FROM FILE *****/
    private static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /***** THE BELOW ARE FOR TELLING RESULTS BACK TO CLIENTS *****/
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Status is kept in preferences so the static is* queries can read it without a service
     * instance.
     */
    private static final String PREFS_FILE_NAME = "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    // Currently loaded playlist
    private static Playlist loadedPlaylist;
    /**
     * Volatile: the worker thread assigns these, while onStartCommand and onDestroy read them on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1595572228_d009041b99_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super(Audioplayer_1595572228_d009041b99_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads the specified playlist file
     * 
     * @param filename
     *            The filename of the playlist
     * @param maxAgeMilliSecs
     *            The maximum age of the file; 0 or less for any age
     * @return loaded Playlist object or null
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        // A new loader is stored in the field before loading, so a concurrent CANCEL reaches the
        // current one.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        // If we have a loader
        if (loader != null) {
            try {
                // Taken before load, so time spent reading doesn't count toward the file's age.
                final long now = System.currentTimeMillis();
                // read the file
                loader.load(this, filename);

                // if neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // if already expired
                    final long ageInMilliSecs = now - loader.timestamp;
                    // The check runs only for maxAgeMilliSecs > 0. A future timestamp (negative
                    // age) also counts as stale. Example: timestamp 1,000, now 5,000, max 3,000
                    // gives age 4,000 > 3,000, so STALE and the file is not parsed.
                    if (maxAgeMilliSecs > 0
                            && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                        // Then store it's in a stale status
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // parse
                        result = loader.toPlaylist(this);

                        // Store that we have a fresh playlist in memory
                        setStatus(PlaylistStatus.FRESH);

                        // Update the Media Service with the loaded playlist
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (@SuppressWarnings("unused") FileNotFoundException e) {
                // Only the status is set here; onHandleIntent then sends PLAYLIST_NOT_LOADED
                // carrying it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status of the last Playlist operation as stored in the
     * preferences
     * 
     * @param context
     *            Context
     * @return The status of the PlaylistManager storage Service
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN when no status was ever written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            final String resultTxt = prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact PlaylistStatus name, as writeStatus stores; other text throws
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(resultTxt);
        }

        return result;
    }

    /** Returns the prefix string that all our broadcasts will have */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_* and BROADCAST_* constant, but not of the EXTRA_*
        // keys.
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595572228_d009041b99.PlaylistManager.";
    }

    /**
     * This method is about updating the info about the last loaded playlist (as
     * a new actual playlist)
     * 
     * @param playlist
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Stores the playlist data to an indicated file on a worker thread */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING, and nothing is
        // written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Memory first, then preferences. broadcastError reads the field, so set the status before
        // broadcasting.
        this.status = status;

        writeStatus(PREFS_STATUS, status);
    }

    /** Broadcasts back status - the playlist is saved */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a reader sees the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts back results / status of the operation
    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus first.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Returns the loaded playlist from memory
     * 
     * @return Previously loaded playlist or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the PlaylistManager service is busy expanding a playlist
     * 
     * @param contextWrapper
     *            ContextWrapper
     * @return True if expanding; false if not
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result;

        // Reads the persisted status, so it works from any component without a bound service.
        result = (PlaylistStatus.EXPANDING == readStatus(contextWrapper));

        return result;
    }

    /**
     * Returns true if the PlaylistManager service is busy loading or expanding
     * a playlist
     * 
     * @param contextWrapper
     *            ContextWrapper
     * @return True if loading or expanding; false if not!
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean result;

        final PlaylistStatus status = readStatus(contextWrapper);
        result = (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);

        return result;
    }

    /**
     * Returns true if the PlaylistManager service is busy saving or expanding a
     * playlist
     * 
     * @param contextWrapper
     *            ContextWrapper
     * @return True if saving or expanding; false if not
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result;

        final PlaylistStatus status = readStatus(contextWrapper);
        result = (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the local broadcast manager to deliver event to protected
        // components in this app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Have it complete a saving before pulling the rug from under it
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancel loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null
                && (expander.isRunning() || this.expander.isPending())) {
            // cancel expansion
            expander.cancel();
        }

        // remember to call the base handler
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the extras are read, so isLoading is true for the whole request,
                // including the error path.
                setStatus(PlaylistStatus.LOADING);

                // set file name
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24 * 60 * 60 * 1000); // default: 1 days
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Load the playlist from a file
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeInMillisecs);
                    // Cancelled?
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // Loaded?
                        if (playlist != null) {
                            // Broadcast the new playlist
                            if (playlist != null) {
                                final Intent postLoad = new Intent();
                                postLoad.setAction(BROADCAST_PLAYLIST_LOADED);
                                postLoad.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver calling getLoadedPlaylist
                                // gets this playlist.
                                loadedPlaylist = playlist;
                                postLoad.putExtra(EXTRA_FILENAME, filename);
                                postLoad.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager
                                        .sendBroadcast(postLoad);
                            }

                        } else {
                            final Intent postLoad = new Intent();
                            postLoad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            postLoad.addCategory(Intent.CATEGORY_DEFAULT);
                            // Gives the reason: STALE, NOT_FOUND or ERROR_LOADING. If the loader
                            // failed or stopped without an exception, it is still LOADING.
                            postLoad.putExtra(EXTRA_STATUS,
                                    status.name());
                            postLoad.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager
                                    .sendBroadcast(postLoad);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Getting previously loaded playlist
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpanding = false;
                    final String playlistId = playlist.id;

                    // 1. Get resource IDs (for strings) from intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save afterwards only if asked to and the file name is
                    // not empty
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. A requested save then ends in savePlaylist
                    // as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    // Create input from resources, then create the expanded
                    // playlist
                    Playlist result = null;

                    // Canceled before doing anything?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // 1. Add the extra attributes from the playlist
                                // to the
                                // PlaylistExpander
                                this.expander.artwork = playlist.artwork;
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                // 2. Go and complete!
                                Playlist.PlaylistExpander composer = expander.addTracks(
                                        files, titles, descriptions,
                                        trackTypes);
                                // 3. Now get the playlist
                                result = composer.build();
                            }
                        }
                    }

                    // check if we were canceled
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        // Broadcast the composed (expanded) playlist
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                // Fire successful playlist expansion event
                                final Intent postExpand = new Intent();
                                postExpand.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                postExpand
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers read the expanded
                                // playlist.
                                loadedPlaylist = result;
                                postExpand.putExtra(EXTRA_PLAYLIST_ID,
                                        result.id);
                                broadcastManager
                                        .sendBroadcast(postExpand);
                            }

                            // Runs after EXPANDED is broadcast. Status moves on to SAVING, then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // set file name
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in memory at the time. Null gives ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this acts while the worker is busy with
            // an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel it even before onHandleIntent gets called
                cancelled = true;

                if (loader != null) {
                    // Cancel it!
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel the expansion too
                    this.expander.cancel();
                }

                // and stop the service
                this.stopSelf();
            }
        }

        // The base call queues the intent for onHandleIntent; skipping it would leave the
        // IntentService queue unfed.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Create an intent to load the given playlist file */
    static Intent createLoadIntent(final Context context, String playlistFileName) {
        // An explicit component, so only this service receives the request.
        final Intent result = new Intent(Audioplayer_1595572228_d009041b99_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1595572228_d009041b99_PlaylistManager.class);
        result.putExtra(Audioplayer_1595572228_d009041b99_PlaylistManager.EXTRA_FILENAME,
                playlistFileName);
        result.putExtra(Audioplayer_1595572228_d009041b99_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return result;
    }
}
