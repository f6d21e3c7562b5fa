/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build an intent (createLoadIntent for
 * loads), onHandleIntent dispatches on its action, and each branch records progress through
 * setStatus, which keeps the status field and writes it to private shared preferences so
 * readStatus and the isLoading, isSaving and isExpanding helpers can query it from any context. A
 * successful load or expand makes its result the static current playlist, which later expand and
 * save requests work from. A cancel intent is caught in onStartCommand on the main thread, so it
 * can flag work already running on the worker.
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

public class Audioplayer_1595567124_d845f0affe_PlaylistManager extends IntentService
{
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager.action.EXPAND";
		
	private static final String PREFS = "com.brirenex.lgunedannauralkp.Audioplayer_1595567124_d845f0affe.PlaylistManager";

	/**
	 * Shared by every instance and by static callers; broadcastLoaded and broadcastExpanded
	 * replace it, and expand and save requests read it as their source.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read by the worker in onHandleIntent, hence
	 * volatile; nothing resets it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Used both to load and to save, which is why onDestroy leaves it alone while status is
	 * SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value given to setStatus; broadcastError and broadcastNotLoaded put its
     * name into EXTRA_STATUS, so the status must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
	 * check, whereas an intent without that extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audioplayer_1595567124_d845f0affe_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME,  filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means "no limit"

		return intent;
	}

	/**
	 * Reads the file through a new loader kept in the field so a cancel can reach it, and returns
	 * the playlist or null. With a positive limit, data older than the limit or stamped in the
	 * future is STALE: a limit of 86,400,000 ms and a timestamp 172,800,000 ms before now gives
	 * dataAge 172,800,000, which exceeds the limit, so null comes back with STALE set.
	 */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMillisecs)
	{
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();

	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent loading does not count toward the data's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long dataAge = now - loader.timestamp;
					
					if (	(maxAgeMillisecs > 0)
						&&	(	(dataAge < 0)
							||	(dataAge > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}						
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				return playlist;
			}
					
			catch (FileNotFoundException ex)
			{
				// A missing file gets its own status and, unlike other I/O errors, no stack trace.
				status = PlaylistStatus.NOT_FOUND;
			}
			
			catch (IOException ex)
			{
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}								

			// Reached only after an exception; a cancelled or failed load that throws nothing
			// returns above with whatever status was set before.
			setStatus(status);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise the stored name is turned back into the
	 * enum, so it must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = null;
		
		SharedPreferences savedState = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if ((savedState != null) && savedState.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				savedState.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		else
		{
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand request can
	 * finish with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = readStatus(contextWrapper);
	    return (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() { return PREFS + "."; }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once here; every broadcast helper sends through it, so none can run before
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(
		Intent intent,
		int flags, 
		int startId)
	{
		// IntentService would only queue a cancel behind the running request, so it is handled
		// here on the main thread: the flag and the loader and expander states change at once,
		// where the request already running on the worker can observe them.
		if (	(intent != null)
			&&	ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// super.onStartCommand still queues this intent after stopSelf; onHandleIntent does
			// nothing for the CANCEL action.
			stopSelf();
		}
		
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy()
	{
	    // A loader in use for a save is left alone, while a pending or running load and any
	    // pending or running expand are cancelled.
	    if ((status != PlaylistStatus.SAVING)
	    	&& (loader != null)
	    	&& (loader.isPending() || loader.isRunning()))
	    {
	      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }

	    if (	(expander != null)
	    	&&  (expander.isPending() || expander.isRunning()))
	    {
	      expander.cancel();
	    }

	    super.onDestroy();
	}

	public Audioplayer_1595567124_d845f0affe_PlaylistManager()
	{
		super("Audioplayer_1595567124_d845f0affe_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise a
	 * loader wraps the playlist and writes it; success sets SAVED and broadcasts the file name,
	 * while an IOException leaves ERROR_SAVING. Every outcome other than SAVED is stored and
	 * reported through broadcastError with the file name.
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename)
	{	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	        
		if (	(playlist == null)
			||	(filename == null)
			||	"".equals(filename))
		{
		    status = PlaylistStatus.ERROR_SAVING;			
		}
		else
		{
		    setStatus(PlaylistStatus.SAVING);
	
		    loader = new Playlist.PlaylistLoader(playlist);
	
		    if (loader != null)
		    {
		        try
		        {
		            loader.save(this, filename);
		            
		            status = PlaylistStatus.SAVED;
		            setStatus(status);
		            
		            broadcastPlaylistSaved(filename);
		        }
		              
		        catch (IOException ex)
		        {
		            ex.printStackTrace();
		            status = PlaylistStatus.ERROR_SAVING;
		        }
		    }		
		    else
		    {
		        return;
		    }
		}
        
		if (status != PlaylistStatus.SAVED)
		{
		    setStatus(status);
		    broadcastError(filename,null);
		}
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets an in-progress status
	 * first, so the preference helpers report activity while the work runs.
	 */
	@Override
	protected void onHandleIntent(
		Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				final long maxAgeInMillisecs
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

				// A null and an empty name are both rejected with ERROR_LOADING before any file is
				// touched.
				if (filename == null)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
                else if ("".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
				else
				{
					Playlist playlist = loadPlaylist(
						filename,
						maxAgeInMillisecs);

					// Cancellation outranks any result: the service flag, the loader's own state,
					// or an expander cancelled earlier in this instance all report
					// CANCELLED_LOADING even if a playlist came back.
					if (	cancelled
						||	((loader != null) && loader.isCancelled())
						||  ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (playlist != null)
					{
						broadcastLoaded(
							playlist,
							filename);
					}
					else
					{
						// Covers stale, missing and unreadable files; the status left by
						// loadPlaylist goes out in EXTRA_STATUS so receivers can tell these apart.
						broadcastNotLoaded(filename);
					}						
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
                String filename = null;

                int filesResId = 0;
                int trackTypesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;

                Playlist expandedPlaylist = null;

                // This local hides the static field; the expansion builds on whichever playlist is
                // current when the intent runs, and with none it ends in ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;

					// Each ID names a string array resource; the four arrays go together to
					// addTracks.
					filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
	                boolean saveAfterExpanding
	                = intent.getBooleanExtra(
	                	EXTRA_SAVE_AFTER_EXPANDING,
	                	false);

					// Saving happens only with the flag set and a non-empty name; otherwise both
					// are cleared. A null name with the flag set stays null and is then rejected
					// by savePlaylist.
					if (	"".equals(filename) 
							|| !saveAfterExpanding)
					{
						saveAfterExpanding = false;
						filename = "";
					}
					
	                // Checked once before the resources are read; a later cancel is seen through
	                // the expander's own state.
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null,playlistId);
	                    return;
	                }
	                else if (currentPlaylist != null)
	                {
		                Resources resources = getResources();

		                if (resources != null)
				        {
				            // The new playlist keeps the current playlist's id and name, and the
				            // metadata below is copied over before the resource tracks are added.
				            expander = new Playlist.PlaylistExpander(
				                    currentPlaylist.id,
				                    currentPlaylist.name);				            

							if (expander != null)
							{ 
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									expander.description = currentPlaylist.description;
									expander.artwork = currentPlaylist.artwork;		
									expander.author = currentPlaylist.author;
									expander.category = currentPlaylist.category;

								expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();									
							}
				        }
	                }

		            if ((expander != null) && expander.isCancelled())
		            {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null,playlistId);
		            }
		            else if (expandedPlaylist != null)
		            {
		                setStatus(PlaylistStatus.EXPANDED);

		                // Receives the expanded playlist. broadcastExpanded then replaces the static
		                // current playlist with it.
		                AudioService.onPlaylistExpanded(expandedPlaylist);

		                if (expandedPlaylist != null)
		                {
		                    broadcastExpanded(expandedPlaylist);
		                }

		                // The save runs within this same call, after the expanded playlist has
		                // become current.
		                if (saveAfterExpanding)
		                {
		                    savePlaylist(expandedPlaylist,filename);
		                }
		            }
					else
					{
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so neither extra is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
			    // Saves whichever playlist is current when this intent runs; savePlaylist sets
			    // SAVING again and handles null inputs.
			    setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(
                	getCurrentPlaylist(),
                	filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
                // cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS",status);
	}
	
	private void putStatus(
	        String key,
	        PlaylistStatus value)
    {
        SharedPreferences savedState = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (savedState != null)
        {
            SharedPreferences.Editor editor = savedState.edit();
    
            if (editor != null)
            {
                editor.putString(key,value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus the file name and playlist id only when given: load
     * failures pass a name, expand failures an id.
     */
    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(
                    Audioplayer_1595567124_d845f0affe_PlaylistManager.EXTRA_FILENAME,
                    filename);            
        }
        
        if (playlistId != null)
        {
            intent.putExtra(
                    Audioplayer_1595567124_d845f0affe_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);            
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Makes the loaded playlist current before notifying, so a receiver calling getCurrentPlaylist
	 * gets it.
	 */
	private void broadcastLoaded(
		Playlist playlist,
		String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
		
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Carries the status name so receivers can tell a stale file from a missing or unreadable one.
	 */
	private void broadcastNotLoaded(
		String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS,status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * As with loads, the playlist becomes current before the broadcast goes out; only its id is
	 * sent.
	 */
	private void broadcastExpanded(
			Playlist playlist)
		{
			if (playlist != null)
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist;

				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcaster.sendBroadcast(intent);
			}
	}

	/**
	 * Reports a finished save with the file name that was written.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

}
