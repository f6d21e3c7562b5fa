/*
 * Runs playlist loading, saving and expansion as queued background work in an Android
 * IntentService, one request at a time on its worker thread. Each request moves a status through
 * setStatus, which keeps it in a volatile field and also commits it to private SharedPreferences,
 * so static helpers such as isExpanding can read it from any context. A loaded or expanded
 * playlist is kept in a static field that later SAVE and EXPAND requests work on, so those
 * requests need a prior load, expansion or setPlaylist call. Results go out as local broadcasts,
 * and AudioService is told of each freshly loaded or expanded playlist. ACTION_CANCEL is acted on
 * in onStartCommand, ahead of the queue, by flagging the running loader or expander.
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

public class Audioplayer_1595567974_08bbae331e_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of getPlaylist and setPlaylist;
     * ACTION_SAVE saves it, ACTION_EXPAND expands it, and successful loads and expansions replace
     * it.
     */
    private static Playlist playlist;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so once set it stays true for this instance and any load or
     * expand it then handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and read from onStartCommand and onDestroy on another thread
     * to flag cancellation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expansion; calling cancel() on it is how a running expansion is stopped.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Obtained in onCreate; every broadcast helper uses it, so they can only run after onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them; ERROR carries the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the four string arrays read by ACTION_EXPAND; each is read with a default of
     * 0, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audioplayer_1595567974_08bbae331e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1595567974_08bbae331e_PlaylistManager");
    }

    //a max age of 0 disables the age check
    static Intent createLoadIntent(final Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595567974_08bbae331e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 explicitly matters: when the extra is absent, onHandleIntent falls back to a
        // one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the load
     * finished without cancellation or failure and passed the age check; every other path returns
     * null. Status ends as FRESH on success, STALE when out of range, NOT_FOUND or ERROR_LOADING
     * on exceptions, and stays LOADING if the loader reports cancellation or failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            if(playlistLoader != null) {
                // now is taken before the load starts, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audioplayer_1595567974_08bbae331e_PlaylistManager.this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives an age of 90,000,000, over the limit, so the status is
                    // STALE and null is returned.
                    long age = now - playlistLoader.timestamp;
                    //a positive max age rejects files that are too old or dated in the future
                    if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else{
                        playlist=playlistLoader.toPlaylist(Audioplayer_1595567974_08bbae331e_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on this fresh path; the static playlist field
                        // is set later, by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException fnf) {
            // This catch must come before the IOException one, since FileNotFoundException is its
            // subclass; it gives the missing file its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) { //failed to read the file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus to the same preferences file, or UNKNOWN when
     * none was stored. The stored string goes back through valueOf, so it must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")){
            String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * These checks read the persisted status, not the instance field, so they need no service
     * instance but see only the latest write; during an expand with saving, for example,
     * isSavingOrExpanding stays true while the status moves from EXPANDING to SAVING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }


    /**
     * Returns the preferences file name used by readStatus and saveStatus, with a trailing dot.
     */
    static public String getPrefsPrefix(){
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that the next SAVE or EXPAND request works on.
     */
    static void setPlaylist(Playlist pl){
        playlist = pl;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast before anything is written; otherwise wraps the playlist in a new PlaylistLoader,
     * saves it, and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistDestFileName){
        if(playlist==null || playlistDestFileName == null || "".equals(playlistDestFileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistDestFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field lets onDestroy see it; onDestroy leaves it alone while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) return;
        try {
            playlistLoader.save(Audioplayer_1595567974_08bbae331e_PlaylistManager.this, playlistDestFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistDestFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistDestFileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595567974_08bbae331e.PlaylistManager", MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit, unlike apply, blocks until the write is done, so the persisted status is
                // current before the caller moves on.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595567974_08bbae331e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name plus an optional file name and playlist id; null values are
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595567974_08bbae331e_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_STATUS, this.status.name());
        if(filename != null)
            intent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist(){
        return Audioplayer_1595567974_08bbae331e_PlaylistManager.playlist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A save in progress is not cut short; a running or pending load is flagged CANCELLED
        // directly through its state field.
        if(status != PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isRunning() || playlistLoader.isPending())){
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, which disables the age check; an intent
            // lacking the extra gets a one-day limit.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if(playlistFileName == null || "".equals(playlistFileName)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
            // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
            // even if a playlist was built.
            if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!= null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            }
            else if(playlist != null){
                if(playlist != null) {
                    Intent plLoadedIntent = new Intent();
                    plLoadedIntent.setAction(Audioplayer_1595567974_08bbae331e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast, so receivers calling
                    // getPlaylist get the new playlist.
                    Audioplayer_1595567974_08bbae331e_PlaylistManager.playlist = playlist;
                    plLoadedIntent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                    plLoadedIntent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(plLoadedIntent);
                }
            }
            else{
                // Reached for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader failed
                // without throwing, in which case the status sent is still LOADING.
                Intent plNotLoadedIntent = new Intent();
                plNotLoadedIntent.setAction(Audioplayer_1595567974_08bbae331e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                plNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                plNotLoadedIntent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_STATUS, this.status.name());
                plNotLoadedIntent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                broadcaster.sendBroadcast(plNotLoadedIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String playlistDestFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist pl = Audioplayer_1595567974_08bbae331e_PlaylistManager.playlist;
            savePlaylist(pl, playlistDestFileName);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = Audioplayer_1595567974_08bbae331e_PlaylistManager.playlist;
            if(playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept separately so error broadcasts name the base playlist even when no expanded
            // playlist is built.
            String basePlaylistId = playlistToExpand.id;
            final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off, but a null one keeps the flag; savePlaylist
            // then rejects it with ERROR_SAVING after the EXPANDED broadcast.
            boolean saveAfterExpanding = "".equals(destinationFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // A cancel received before or during this request stops here, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander starts from the base playlist's id and name, and the metadata
                    // below is copied over.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (playlistExpander != null) {
                        // The four arrays are passed to addTracks as read.
                        String[] files = resources.getStringArray(filesResourceID);
                        String[] titles = resources.getStringArray(titlesResourceID);
                        String[] descriptions = resources.getStringArray(descriptionsResourceID);
                        String[] types = resources.getStringArray(trackTypesResourceID);

                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.category = playlistToExpand.category;
                        playlistExpander.artwork = playlistToExpand.artwork;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // Cancellation again takes precedence over a built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the new, expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null) {
                    Intent plExpandedIntent = new Intent();
                    plExpandedIntent.setAction(Audioplayer_1595567974_08bbae331e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced after AudioService is told but before the broadcast, so receivers
                    // get the expanded playlist from getPlaylist.
                    Audioplayer_1595567974_08bbae331e_PlaylistManager.playlist = playlist;
                    plExpandedIntent.putExtra(Audioplayer_1595567974_08bbae331e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(plExpandedIntent);
                }
                // The save runs on the same worker thread before the next queued intent, moving
                // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding){
                    savePlaylist(playlist, destinationFileName);
                }
            } else {
                // Reached when no playlist was built, for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        }
        else if(ACTION_CANCEL.equals(action)){
            //handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander!=null){
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy flagging the loader
                // and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
