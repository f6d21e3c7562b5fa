/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the step
 * by the intent action in onHandleIntent. Each step records a PlaylistStatus twice: in the
 * volatile status field and in shared preferences. The static getStatus helpers read that stored
 * value, and results go out as local broadcasts. The static currentPlaylist is shared state: a
 * load sets it, an expand reads it and replaces it with the expanded playlist, and a save writes
 * it out, so expand and save need a prior load or setCurrentPlaylist. Cancel intents are handled
 * in onStartCommand on the main thread, which can stop a load or expand already running on the
 * worker.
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

public class Audioplayer_1595571834_aed2d0f64c_PlaylistManager extends IntentService
{
    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename and/or playlist id when the failing step knows them.
     */
    public static final String BROADCAST_ERROR = 
        "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.broadcast.ERROR";

    // Broadcast extras
    private static final String EXTRA_STATUS =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = 
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    /**
     * Public so receivers can read the id from loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    
    // Intent extras for expand
    private static final String EXTRA_FILES_RES_ID =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extras for load
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared preference keys
    private static final String PREF_STATUS = "STATUS";

    // Default constants
    private static final long MILLISECS_PER_DAY = 60 * 60 * 24 * 1000;
    
    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent, so every broadcast
     * below has a manager.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread writes these fields and the main thread reads them in
     * onStartCommand and onDestroy; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last setStatus value; broadcastError copies it into EXTRA_STATUS, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1595571834_aed2d0f64c_PlaylistManager()
    {
        super("Audioplayer_1595571834_aed2d0f64c_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, including the final dot, but not
     * the EXTRA_ strings, which use a shorter prefix.
     */
    public static String getPackagePrefix()
    {
        return "com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager.";
    }    

    
    /**
     * Sets max age to 0, so loadPlaylist skips the age check; the one-day default in
     * onHandleIntent applies only to LOAD intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                                   Audioplayer_1595571834_aed2d0f64c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns a playlist only if the loader finished without being cancelled or failing and the
     * file is recent enough; otherwise it returns null and the status says why. If the loader
     * cancels or fails without throwing, status stays LOADING. The loader is kept in a field so
     * cancellation can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return loadedPlaylist;

        try
        {
            // The age is measured from a time taken before loading starts, so time spent reading
            // the file does not count.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long playlistTimestamp = loader.timestamp;
                long age = now - playlistTimestamp;

                // Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the max, so the status is STALE. A negative age, where the timestamp is
                // later than now, is also STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                {
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    
    // Reads the playlist status from the shared preferences
    //
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = 
            wrapper.getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager", 
                                         Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    // Returns true if a playlist is being currently expanded
    //
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if a playlist is currently being loaded
    // or expanded
    //
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist is being saved or being expanded
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Wraps the playlist in a PlaylistLoader held in the shared loader field. Status is SAVING
     * during the write, so onDestroy leaves this loader running. A cancel intent still marks it
     * CANCELLED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or no playlist, fails at once; broadcastError leaves out a
        // null filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * Gets the LocalBroadcastManager, so these broadcasts stay inside the app process.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader being used for a save is left alone, so destroying the service does not cut a
        // save short.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    // Saves the playlist status in the shared preferences
    //
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    
    private void saveStatus(String preferenceKey, 
                            PlaylistStatus playlistStatusToBeSaved)
    {
        SharedPreferences preferences = 
            getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595571834_aed2d0f64c.PlaylistManager", 
                                         Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(preferenceKey, playlistStatusToBeSaved.name());
                preferencesEditor.commit();
            }
        }
    }
    
    
    /**
     * Reads status when it runs, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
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


    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order they were
     * queued.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling begins.
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMillisecs = // 24 hours by default
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY); 

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // Checked after loading, because onStartCommand may have set the flag or marked a
                // worker cancelled while the load ran.
                if (cancelled || ((loader != null && loader.isCancelled()) || 
                                  expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                          loadedPlaylist.id);
                                
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // if the loader failed without throwing.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                final int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a filename other than "". A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = 
                    !"".equals(filename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // An earlier cancel intent stops the expand before any resource arrays are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = 
                            new Playlist.PlaylistExpander(sourcePlaylist.id, 
                                                          sourcePlaylist.name);
                        if (expander != null)
                        {
                            // A res id extra left at 0 is not a valid resource, so getStringArray
                            // throws Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The id and name go into the constructor, and the other metadata is
                            // copied from the source playlist.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            expandedPlaylist = 
                                playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked again after build, because onStartCommand may cancel the expander while
                // addTracks runs.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                        expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    
    // Sets the cancel flag and terminates ongoing operations
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
