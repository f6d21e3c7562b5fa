/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * intent at a time, and reports each outcome as a LocalBroadcastManager broadcast. Every step
 * records a PlaylistStatus both in fStatus and in private SharedPreferences, so other components
 * can query progress through readStatus and the isLoading, isExpanding and isSaving helpers. A
 * successful load or expand replaces the static fCurrentPlaylist, which SAVE writes out and EXPAND
 * uses as its template, and AudioService is handed each loaded or expanded playlist. CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that onHandleIntent checks after
 * its work returns.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {
    
    /**
     * Actions read by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
     */
    public static final String ACTION_LOAD =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.action.CANCEL";
    
    /**
     * All five broadcast actions are built by appending a name to this prefix.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Extra keys use a shorter namespace than the action strings; EXTRA_STATUS carries a
     * PlaylistStatus name and EXTRA_PLAYLIST_ID a Playlist id.
     */
    public static final String EXTRA_FILENAME =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long by the LOAD path; createLoadIntent puts 0, which turns the age check in
     * loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Status is persisted in this preferences file under the single key STATUS, so it outlives the
     * service instance.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    
    /**
     * Holds the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus fStatus = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile boolean fCancelled;
    private volatile Playlist.PlaylistLoader fLoader;
    private volatile Playlist.PlaylistExpander fExpander;
    /**
     * Set in onCreate; all broadcasts go through this local manager, so they reach receivers in
     * this app process only.
     */
    private LocalBroadcastManager fBroadcaster;
    
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist;
     * null until a load, expand or setCurrentPlaylist stores one.
     */
    private static Playlist fCurrentPlaylist;
    
    public Audioplayer_Service_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1595567848_1f489d6812_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 accepts a saved playlist
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent lResult = new Intent(ACTION_LOAD, null, aContext,
                Audioplayer_Service_PlaylistManager.class);
        lResult.putExtra(EXTRA_FILENAME, aFilename);
        lResult.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return lResult;
    }
    
    static Playlist getCurrentPlaylist() {
        return fCurrentPlaylist;
    }
    
    /**
     * Returns the loaded playlist or null. Null covers a loader that reports cancellation or
     * failure (status stays LOADING), a stale file (STALE), a missing file (NOT_FOUND) and other
     * I/O errors (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
        Playlist lResult = null;
        fLoader = new Playlist.PlaylistLoader();
        if (fLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the load
                // started.
                long lNow = System.currentTimeMillis();
                fLoader.load(this, aFilename);
                
                if (fLoader.isCancelled() || fLoader.hasFailed()) {
                    // Load cancelled
                } else {
                    boolean lValid = true;
                    long lAge = lNow - fLoader.timestamp;
                    // A positive limit rejects timestamps in the future or older than the limit,
                    // e.g. limit 86,400,000 and age 90,000,000 gives STALE; a limit of 0 or less
                    // skips the check.
                    if (aMaxAgeMillisecs > 0 && (lAge < 0 || lAge > aMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        lValid = false;
                    }
                    
                    if (lValid) {
                        // We successfully loaded the playlist
                        lResult = fLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Give AudioService access to the entire playlist
                        AudioService.onPlaylistLoaded(lResult);
                    }
                }
            } catch (FileNotFoundException lFileNotFoundException) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                lResult = null;
            } catch (IOException lIOException) {
                lIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                lResult = null;
            }
        }
        
        return lResult;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if (aPlaylist == null || aFilename == null || aFilename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
        } else{
            setStatus(PlaylistStatus.SAVING);
            // Replaces fLoader, so a later CANCEL or onDestroy sees this save loader rather than
            // the last load's.
            fLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (fLoader != null) {
                try {
                    fLoader.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(aFilename);
                } catch (IOException lIOException) {
                    lIOException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(aFilename, null);
                }
            }
        }
    }
    
    /**
     * Every status change goes to both the field and preferences; commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        fStatus = aStatus;
        saveStatus(PREFERENCES_KEY_STATUS, aStatus);
    }
    
    private void saveStatus(String aPreferencesKey, PlaylistStatus aStatus) {
        SharedPreferences lSharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (lSharedPreferences != null) {
            SharedPreferences.Editor lEditor = lSharedPreferences.edit();
            if (lEditor != null) {
                lEditor.putString(aPreferencesKey, aStatus.name());
                lEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
        PlaylistStatus lResult = PlaylistStatus.UNKNOWN;
        SharedPreferences lSharedPreferences = aContextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (lSharedPreferences != null) {
            if (lSharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
                lResult = PlaylistStatus.valueOf(lSharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return lResult;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper aContextWrapper) {
        PlaylistStatus lStatus = readStatus(aContextWrapper);
        return (lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper aContextWrapper) {
        return (readStatus(aContextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper aContextWrapper) {
        PlaylistStatus lStatus = readStatus(aContextWrapper);
        return (lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns the common head of every action and broadcast string above.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595567848_1f489d6812.PlaylistManager.";
    }
    
    private void broadcastPlaylistSaved(String aFilename) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_FILENAME, aFilename);
        fBroadcaster.sendBroadcast(lIntent);
    }
    
    /**
     * The status extra comes from fStatus, so callers set the status before calling; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String aFilename, String aPlaylistID) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ACTION_ERROR);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_STATUS, fStatus.name());
        if (aFilename != null) {
            lIntent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistID != null) {
            lIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
        }
        fBroadcaster.sendBroadcast(lIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        fBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, a running loader is not cancelled, letting the save finish; a pending or
        // running expander is cancelled regardless.
        if (fStatus != PlaylistStatus.SAVING) {
            // Stop a running load unless the playlist is being saved
            if (fLoader != null && (fLoader.isPending() || fLoader.isRunning())) {
                // Cancelling a loader means setting its state field directly, not calling a
                // method.
                fLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (fExpander != null && (fExpander.isPending() || fExpander.isRunning())) {
            fExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent anIntent) {
        if (anIntent != null) {
            String lAction = anIntent.getAction();
            if (ACTION_LOAD.equals(lAction)) {
                setStatus(PlaylistStatus.LOADING);
                String lFilename = anIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 1000*60*60*24 = 86,400,000 ms (one day)
                // count as STALE.
                long lFileMaxAgeMillisecs = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (lFilename == null || lFilename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename, null);
                    return;
                } else {
                    Playlist lPlaylist = loadPlaylist(lFilename, lFileMaxAgeMillisecs);
                    // Checked after loading returns, so a CANCEL that arrived meanwhile turns even
                    // a loaded playlist into CANCELLED_LOADING and it is not made current, though
                    // loadPlaylist has already handed it to AudioService.
                    if (fCancelled || (fLoader != null && fLoader.isCancelled()) || (fExpander != null && fExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFilename, null);
                    } else {
                        if (lPlaylist != null) {
                            broadcastPlaylistLoaded(lFilename, lPlaylist);
                        } else {
                            // Without cancellation, a null playlist is reported as NOT_LOADED
                            // together with the current status name, for example STALE or
                            // NOT_FOUND.
                            Intent lIntent = new Intent();
                            lIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lIntent.putExtra(EXTRA_STATUS, fStatus.name());
                            lIntent.putExtra(EXTRA_FILENAME, lFilename);
                            fBroadcaster.sendBroadcast(lIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(lAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as the template for ID and metadata; with none
                // loaded the expand fails at once.
                Playlist lTemplatePlaylist = fCurrentPlaylist;
                if (lTemplatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String lTemplatePlaylistID = lTemplatePlaylist.id;
                // Each ID names a string array resource read below; the four arrays go to
                // addTracks together.
                int lFilesResID = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int lTitlesResID = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int lDescriptionsResID = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int lTrackTypesResID = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String lFilename = anIntent.getStringExtra(EXTRA_FILENAME);
                boolean lSaveAfterExpanding = anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns saving off; a null filename is left to savePlaylist,
                // which rejects it with ERROR_SAVING.
                if ("".equals(lFilename)) {
                    lSaveAfterExpanding = false;
                }
                
                Playlist lExpandedPlaylist = null;
                
                // A CANCEL already received stops the expand before any resources are read.
                if (fCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lTemplatePlaylist.id);
                    return;
                } else {
                    Resources lResources = getResources();
                    if(lResources != null) {
                        // The expander takes the template's id and name and then copies its
                        // description, author, artwork and category.
                        fExpander = new Playlist.PlaylistExpander(lTemplatePlaylist.id, lTemplatePlaylist.name);
                        if (fExpander != null) {
                            String[] lURLs = lResources.getStringArray(lFilesResID);
                            String[] lTitles = lResources.getStringArray(lTitlesResID);
                            String[] lDescriptions = lResources.getStringArray(lDescriptionsResID);
                            String[] lTrackTypes = lResources.getStringArray(lTrackTypesResID);
                            fExpander.description = lTemplatePlaylist.description;
                            fExpander.author = lTemplatePlaylist.author;
                            fExpander.artwork = lTemplatePlaylist.artwork;
                            fExpander.category = lTemplatePlaylist.category;
                            lExpandedPlaylist = fExpander.addTracks(lURLs, lTitles, lDescriptions, lTrackTypes).build();
                        }
                    }
                }
                // Outcomes are tested in order: cancelled expander, then a null result (which
                // includes getResources returning null), then success.
                if (fExpander != null && fExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lTemplatePlaylistID);
                } else if (lExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lTemplatePlaylistID);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist goes to AudioService before fCurrentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(lExpandedPlaylist);
                    if (lExpandedPlaylist != null) {
                        Intent lIntent = new Intent();
                        lIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // fCurrentPlaylist is replaced only on success, so a later SAVE or EXPAND
                        // works on the expanded playlist.
                        fCurrentPlaylist = lExpandedPlaylist;
                        String lCurrentPlaylistID = lExpandedPlaylist.id;
                        lIntent.putExtra(EXTRA_PLAYLIST_ID, lCurrentPlaylistID);
                        fBroadcaster.sendBroadcast(lIntent);
                    }
                    // Saving happens in the same intent after the expanded broadcast; savePlaylist
                    // moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (lSaveAfterExpanding) {
                        savePlaylist(lExpandedPlaylist, lFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(lAction)) {
                setStatus(PlaylistStatus.SAVING);
                String lFilename = anIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever fCurrentPlaylist holds; if nothing was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(fCurrentPlaylist, lFilename);
            } else if (ACTION_CANCEL.equals(lAction)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent anIntent, int aFlags, int aStartID) {
        // Runs on the main thread for each start, before the intent is queued, which lets CANCEL
        // reach work already running in onHandleIntent; the CANCEL intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if (anIntent != null) {
            String lAction = anIntent.getAction();
            if (ACTION_CANCEL.equals(lAction)) {
                fCancelled = true;
                if (fLoader != null) {
                    fLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (fExpander != null) {
                    fExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels the loader unless saving and
                // cancels the expander.
                stopSelf();
            }
        }
        return super.onStartCommand(anIntent, aFlags, aStartID);
    }
    
    private void broadcastPlaylistLoaded(String aFilename, Playlist aPlaylist) {
        if (aPlaylist != null) {
            Intent lIntent = new Intent();
            lIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current here, only once it is known not to be cancelled, and
            // before the broadcast goes out.
            fCurrentPlaylist = aPlaylist;
            String lCurrentPlaylistID = aPlaylist.id;
            lIntent.putExtra(EXTRA_FILENAME, aFilename);
            lIntent.putExtra(EXTRA_PLAYLIST_ID, lCurrentPlaylistID);
            fBroadcaster.sendBroadcast(lIntent);
        }
    }
    
    /**
     * Replaces the shared playlist that SAVE and EXPAND use, with no broadcast and no status
     * change.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        fCurrentPlaylist = aPlaylist;
    }
}
