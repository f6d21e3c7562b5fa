/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast whose extras carry
 * the filename, the playlist id or the status name. Every status change goes both to the volatile
 * field and to private shared preferences under STATUS, so the static checks can read it from
 * other components without a service instance. The static currentPlaylist is shared by all of
 * them: a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come before either. CANCEL is caught in onStartCommand on the main
 * thread, where it sets the cancel flags that the worker reads.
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
 * This service loads, expands and saves a playlist in the background.
 * The results are sent as local broadcasts.
 * The current playlist can always be retrieved from this PlaylistManager.
 */
public class Audioplayer_1595568769_2b04521fba_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus; sendError copies its name into the error broadcast, so the
     * failure status must be set before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so once set, every later load on this
     * instance ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; this is what getCurrentPlaylist returns.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent is handled, because every send path uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1595568769_2b04521fba_PlaylistManager()
    {
        super("Audioplayer_1595568769_2b04521fba_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. The max age is fixed at 0, which turns off the
     * staleness check in loadPlaylist, so a stored playlist is accepted however old its timestamp;
     * the one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        long maxAgeMilliseconds = 0;
        Intent intent = new Intent(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.LOAD", null, context,
            Audioplayer_1595568769_2b04521fba_PlaylistManager.class
        );
        intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the built playlist, or null. Null
     * comes back with status STALE, NOT_FOUND or ERROR_LOADING, or, when the loader was cancelled
     * or failed, with the status the caller set (LOADING) left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Time is taken before the load, so the age measures the file timestamp against
                // the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) { // Not cancelled
                    if(!loader.hasFailed()) { // no error during loading
                        long age = now - loader.timestamp;
                        // Worked example: with a max age of one day (86,400,000 ms) and a
                        // timestamp two days old, age is 172,800,000 and exceeds it, so STALE and
                        // null; a timestamp in the future gives a negative age and is stale too. A
                        // max age of 0 or less skips the check.
                        if((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Reads the persisted status rather than the field, so callers without the service instance
     * see the last value any instance wrote; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager", Context.MODE_PRIVATE
        );
        if((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return result;
    }
    /**
     * Matches the start of every action and broadcast name used here, so receivers can filter on
     * it; extra keys use a different prefix.
     */
    public static String getBroadcastPrefix()
    {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.";
    }
    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a new loader wrapping the playlist. An IOException
     * clears proceed, so it reaches the same failure branch below.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean proceed = (playlist != null)
            && (filename != null)
            && (!("".equals(filename)));
        if(proceed) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field here is why onDestroy leaves the loader alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException io) {
                    io.printStackTrace();
                    proceed = false;
                }
            }
        }
        if(!proceed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }
    /**
     * The field and the preference are updated together; commit writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }
    private void storeStatus(String preferenceKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager", Context.MODE_PRIVATE
        );
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(preferenceKey, status.name());
                editor.commit();
            }
        }
    }
    private void sendPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status extra comes from the field, so callers set the failure status first; filename and
     * id extras are added only when non-null, so receivers must allow either to be missing.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Status checks for the interface components that need them.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Like the other static checks, reads shared preferences on each call, so it reflects the last
     * status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // Do not cancel while the playlist is being saved.
        if(status != PlaylistStatus.SAVING) {
            // While SAVING, the loader field holds the saving loader, so it is not marked
            // cancelled; the expander below is cancelled in any status.
            if((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time; an intent with any other action
        // falls through with no effect.
        if(intent != null) {
            String action = intent.getAction();
            if("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so an empty filename still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds = intent.getLongExtra(
                    "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1 * 24 * 60 * 60 * 1000 // one day
                );
                boolean proceed = !((filename == null) || ""
                        .equals(filename));
                if(proceed) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load because CANCEL can arrive on the main thread while it
                    // runs; the flag, the loader or the expander being cancelled reports
                    // CANCELLED_LOADING even if a playlist was read.
                    proceed = !cancelled &&
                        ((loader == null) || !loader.isCancelled())
                        && ((expander == null) || !expander.isCancelled());
                    if(!proceed) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if(playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // Null without cancellation: the status is whatever loadPlaylist left,
                        // such as STALE or NOT_FOUND, and it is sent so receivers can tell those
                        // cases apart.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the static currentPlaylist, so a load or setCurrentPlaylist must come
                // first; with none set it ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The four array ids come from extras and default to 0, so each must be supplied;
                // getStringArray throws Resources.NotFoundException for an id of 0.
                int filesResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID", 0),
                    titlesResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID", 0),
                    descriptionsResId = intent.getIntExtra(
                        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                    ),
                    trackTypesResId = intent.getIntExtra(
                        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                    );
                String filename = intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so save can be true with no name;
                // savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the playlist id and name, takes artwork, author,
                        // description and category from the current playlist, then builds a new
                        // playlist from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypesStrings = resources.getStringArray(trackTypesResId);
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            playlist = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypesStrings
                            ).build();
                        }
                        else playlist = null;
                    }
                    else playlist = null;
                }
                // Cancellation takes precedence over a built playlist, since CANCEL can arrive
                // during addTracks or build.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                }
                else if(playlist != null) {
                    // Order: status, then AudioService, then currentPlaylist and the broadcast,
                    // then the optional save, which sends its own SAVED or ERROR broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    if(save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else { // error while expanding and before saving.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself and reads currentPlaylist, so SAVE with no
                // playlist set reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist, intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME")
                );
            }
            else if("com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so cancellation reaches a load or
        // expand already running on the worker; the intent still goes to super, and onHandleIntent
        // later ignores it.
        if((intent != null) && "com.brirenex.lgunedannauralkp.Audioplayer_1595568769_2b04521fba.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which again cancels a pending or running loader (unless
            // saving) and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
