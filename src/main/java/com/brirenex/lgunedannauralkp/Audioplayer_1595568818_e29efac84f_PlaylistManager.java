/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. LOAD reads a playlist file
 * and rejects it if it is older than the given age. EXPAND fills the current playlist's tracks
 * from string-array resources and can then save the result. SAVE writes the current playlist to a
 * file. The working playlist sits in a static field shared with every caller, and each status
 * change goes both to a volatile field and to private shared preferences so other components can
 * poll it. A CANCEL intent is caught in onStartCommand on the main thread, so it flags the running
 * work instead of waiting in the queue.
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

public class Audioplayer_1595568818_e29efac84f_PlaylistManager extends IntentService
{
    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give a name to
     * the IntentService's worker thread.
     */
    public Audioplayer_1595568818_e29efac84f_PlaylistManager()
    {
        super(
            "Audioplayer_1595568818_e29efac84f_PlaylistManager");
    }


    //  Broadcasted actions.
    private static final String broadcastPrefix =
        "com.brirenex.lgunedannauralkp.Audioplayer_1595568818_e29efac84f.PlaylistManager.";

    //  Prefix of the extras.
    private static final String extraPrefix =
        "com.brirenex.lgunedannauralkp.PlaylistManager.";

    /* Playlist loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED =
        broadcastPrefix + "broadcast.PLAYLIST_LOADED";

    /* Playlist expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
        broadcastPrefix + "broadcast.PLAYLIST_EXPANDED";

    /* Playlist saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
        broadcastPrefix + "broadcast.PLAYLIST_SAVED";

    /* Playlist not loaded (error or not saved). */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        broadcastPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /* Playlist loading/expanding/saving error. */
    private static final String BROADCAST_ERROR =
        broadcastPrefix + "broadcast.ERROR";


    //  Broadcasted extras.
    static final String EXTRA_PLAYLIST_ID =
        extraPrefix + "extra.PLAYLIST_ID";

    /**
     * Carries the name() of the PlaylistStatus current at broadcast time; the NOT_LOADED and ERROR
     * broadcasts set it.
     */
    private static final String EXTRA_STATUS =
        extraPrefix + "extra.STATUS";


    //  Action to load the current playlist from a local file (only file name is needed).
    private static final String ACTION_LOAD =
        broadcastPrefix + "action.LOAD";

    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the staleness test in
     * loadPlaylist, because maxAgeMillisecs <= 0 is always accepted, so the file is used however
     * old it is.
     */
    static Intent getLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1595568818_e29efac84f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        long nMaxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, nMaxAgeMillis);
        return intent;
    }

    //  Action to expand the current playlist (tracks' info is needed to populate it).
    private static final String ACTION_EXPAND =
        broadcastPrefix + "action.EXPAND";

    //  The saving action writes the current playlist to a local file.
    private static final String ACTION_SAVE =
        broadcastPrefix + "action.SAVE";


    //  Action to cancel playlist loading, expansion or saving.
    private static final String ACTION_CANCEL =
        broadcastPrefix + "action.CANCEL";

    /**
     * Serves both as input to LOAD, SAVE and EXPAND and as an output extra in the LOADED,
     * NOT_LOADED, SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME =
        extraPrefix + "extra.FILENAME";

    //  Extra to indicate if the current playlist should be saved to a local file after expansion.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * This and the next three extras name string-array resources that EXPAND reads with
     * getStringArray; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
        extraPrefix + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        extraPrefix + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        extraPrefix + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        extraPrefix + "extra.TRACK_TYPES_RES_ID";

    /**
     * When a LOAD intent lacks this extra, MAX_PLAYLIST_AGE_MILLISECS applies: 1000 * 60 * 60 * 24
     * = 86,400,000 ms. Zero or a negative value means no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        extraPrefix + "extra.MAX_AGE_MILLISECS";

    //  Default age threshold (in milliseconds) above which a local playlist
    //  is considered stale when no maximum age is given.
    static final long MAX_PLAYLIST_AGE_MILLISECS =
        1000L * 60L * 60L * 24L;        // one day (24 hours)


    /**
     * onStartCommand sets this on the main thread and the worker thread reads it, hence volatile;
     * nothing in this class clears it once set.
     */
    private volatile boolean cancelled;

    /**
     * Reassigned for every load and every save; onDestroy and onStartCommand set its state to
     * CANCELLED from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader fetcher;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and callers share it through the accessors;
     * a successful LOAD sets it and a successful EXPAND replaces it.
     */
    static private Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    //  Private storage file id to store playlist related values.
    private static final String PRIVATE_PREFS_FILE =
        "com.brirenex.lgunedannauralkp.Audioplayer_1595568818_e29efac84f.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Reads the status that setStatus stored, so any component with a context can query it without
     * a reference to the running service; it returns UNKNOWN when nothing is stored. The stored
     * string goes to valueOf, so it must be a PlaylistStatus name as written by saveStatusToPrefs.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS_FILE,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            String sStatus = prefs.getString(
                KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    /**
     * In-memory copy of the last status, used for the status extra in broadcasts; setStatus keeps
     * it equal to the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //  Broadcaster.
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public static String getStatusPrefix()
    {
        return broadcastPrefix;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set here before onHandleIntent sends anything; LocalBroadcastManager delivers
        // only to receivers registered in this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        //  Don't cancel saving.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is marked cancelled only while running or pending; the expander is
            // cancelled even while a save is in progress.
            if (fetcher != null && (fetcher.isRunning() || fetcher.isPending()))
                fetcher.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Set before any work, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, a file saved 25 hours ago (90,000,000 ms) is over the 86,400,000 ms
            // default and comes back as STALE.
            final long maxAgeMilliSecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

            if (fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);   // May be long.
                // Any of three cancellation signals wins over a loaded result: the flag from
                // onStartCommand, or a loader or expander left cancelled. In that case no playlist
                // is published, even if one was read.
                if (cancelled
                    || (fetcher != null && fetcher.isCancelled())
                    || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // A null playlist without cancellation carries NOT_FOUND, STALE or
                    // ERROR_LOADING from loadPlaylist. It carries LOADING when the loader failed
                    // without throwing, so receivers can tell these cases apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else // File name is null or empty
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whichever playlist is current when the intent is handled, not when it was
            // sent; savePlaylist broadcasts the outcome itself.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));    // May be long.
        }

        else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the playlist fixed for the whole expansion even if
            // setCurrentPlaylist is called meanwhile.
            Playlist _currentPlaylist = currentPlaylist;
            if (_currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sCurrentId = _currentPlaylist.id;
            int nFilesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int nTitlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int nDescriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int nTrackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String sSaveFileName = intent.getStringExtra(EXTRA_FILENAME);  //  For saving.
            boolean bSaveToFile = !"".equals(sSaveFileName)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before any resource reads, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, _currentPlaylist.id);
                return;
            }
            else if (_currentPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Stored in the field rather than a local so onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.name);
                    if (expander != null)
                    {
                        //  Gather tracks' files, titles, descriptions and types from the resources.
                        String[] sTrackFiles = resources.getStringArray(nFilesResId);
                        String[] sTrackTitles = resources.getStringArray(nTitlesResId);
                        String[] sTrackDescriptions =
                            resources.getStringArray(nDescriptionsResId);
                        String[] sTrackTypes =
                            resources.getStringArray(nTrackTypesResId);

                        //  Copy the omitted playlist fields for later provision to the expanded one.
                        expander.author = _currentPlaylist.author;
                        expander.artwork = _currentPlaylist.artwork;
                        expander.description = _currentPlaylist.description;
                        expander.category = _currentPlaylist.category;

                        //  Fill the currently empty playlist with the gathered tracks' info.
                        playlist = expander.addTracks(
                            sTrackFiles, sTrackTitles, sTrackDescriptions, sTrackTypes).build();
                    }
                }
            }

            // Checked again after build because the main thread can cancel the expander during
            // addTracks; a cancelled expansion discards the built playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sCurrentId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist; currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;     //  Replace the current playlist with the expanded one.
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // The save runs in the same worker call, so status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING, and a SAVED or ERROR broadcast follows the EXPANDED
                // one.
                if (bSaveToFile)
                    savePlaylist(playlist, sSaveFileName);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sCurrentId);
            }
        }

        //  Cancellation itself is handled in onStartCommand.
        else if (ACTION_CANCEL.equals(action))
            ;
    }

    /*
     * @param fileName
     * @return Playlist, 'null' if cancelled, stale or not loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Assigned to the field before load() so a cancel arriving during the load can mark this
        // loader.
        fetcher = new Playlist.PlaylistLoader();
        if (fetcher != null)
        {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long nNow = System.currentTimeMillis();
                fetcher.load(this, fileName);
                if (fetcher.isCancelled() || fetcher.hasFailed())
                    ;
                else
                {
                    // nOld is how long ago the file was written. A negative nOld (timestamp after
                    // now) fails the test and gives STALE just as an over-age file does.
                    long nOld = nNow - fetcher.timestamp;
                    if (maxAgeMillisecs <= 0 || (nOld >= 0 && nOld <= maxAgeMillisecs))
                    {
                        playlist = fetcher.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gives NOT_FOUND and a null result; any other I/O error gives
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing fetcher with a loader that wraps the playlist puts it under onDestroy's
            // SAVING check, which leaves it uncancelled; onStartCommand still marks it CANCELLED.
            fetcher = new Playlist.PlaylistLoader(playlist);
            if (fetcher != null)
            {
                try {
                    fetcher.save(this, fileName);

                    // Reached only when save returns without throwing.
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay in step; commit
     * writes synchronously, so a readStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusToPrefs(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS_FILE,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so setStatus must run first for the broadcast to
     * name the right failure.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts
        // while an earlier request is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (fetcher != null)
                fetcher.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // super still queues the intent for the worker thread, where onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
