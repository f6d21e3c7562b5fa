/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file through a Playlist.PlaylistLoader and applies an age check. EXPAND builds a larger playlist
 * from the shared current playlist plus four string-array resources. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus through setStatus, both in a field and in
 * SharedPreferences, so other components can poll progress with the static checks without holding
 * the service. Results go out as local broadcasts, and a successful load or expansion replaces the
 * static current playlist just before its broadcast; CANCEL is acted on in onStartCommand on the
 * main thread.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in the background.
 * <p/>
 * It reports the results with local broadcasts.
 * <p/>
 */
public class Audioplayer_1595572097_f4a10d95b5_PlaylistManager extends IntentService
{
	/**
	 * The current playlist. It is shared with other classes, and may not be
	 * the Playlist currently being loaded.
	 */ 
	private static Playlist currentPlaylist = null; 
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * so volatile keeps both threads seeing the same task.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Set in the EXPAND branch before the resource arrays are read and never cleared, so a later
	 * LOAD on the same instance still sees whether this expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
    // Actions handled by this intent service
    private static final String ACTION_LOAD 	    = "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager.action.LOAD";
    /**
     * Only LOAD has a builder here (buildLoadIntent); the other action strings are private, so
     * intents for them can only be built inside this class.
     */
    private static final String ACTION_SAVE 		= "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND 		= "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL 		= "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager.action.CANCEL";
    
    // Broadcast sent to signal that loading the Playlist has finished
    private static final String BROADCAST_PLAYLIST_LOADED 		= getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * EXPANDED carries only EXTRA_PLAYLIST_ID, while LOADED carries both the filename and the
     * playlist id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED 	= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * NOT_LOADED carries EXTRA_STATUS so receivers can tell a stale file from a missing or
     * unreadable one.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast sent to signal that saving the Playlist has finished
    private static final String BROADCAST_PLAYLIST_SAVED 		= getPrefix() + "broadcast.PLAYLIST_SAVED";
    // Broadcast sent to signal that something went wrong
    private static final String BROADCAST_ERROR 				= getPrefix() + "broadcast.ERROR";
    
	// Extras for the intents and broadcasts
	private static final String EXTRA_FILENAME 						= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by EXPAND, and only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-ID extras are read only by EXPAND, and the arrays they name are passed
	 * together to addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID 					= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 				= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Written into broadcasts only and never read from incoming intents; for EXPAND results it is
	 * the id of the base playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID 					= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
    // For checking how old the Playlist is
	private static final String EXTRA_MAX_AGE_MILLISECS 			= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // For returning the status of the Playlist in error broadcasts
    private static final String EXTRA_STATUS 						= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
    
    // Shared preferences and the keys used to store in them the status
 	private static final String SHARED_PREFS_NAME 			= "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager";
 	/**
 	 * The status checks read the status under this key through readStatus, so they need only a
 	 * context, not this service instance.
 	 */
 	private static final String KEY_STATUS 					= "STATUS";

    // Set when a CANCEL action arrives.
    private volatile boolean cancelled;
    
    // To send local broadcasts to the rest of the app
    private LocalBroadcastManager broadcaster;
    
    /**
     * Mirror of the persisted status. onDestroy and the broadcasts read this copy, and setStatus
     * keeps the two in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * The static broadcast constants call this during class initialization, so it must not depend
	 * on instance state.
	 */
	public static String getPrefix()
	{
		return "com.brirenex.lgunedannauralkp.Audioplayer_1595572097_f4a10d95b5.PlaylistManager.";
	}
    
    /**
     * Builds the intent that makes this service load a Playlist from a file,
     * with no limit on the age of the file.
     *
     * @param context The context from where this method has been called
     * @param filename The name of the Playlist file to be loaded.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) 
    {
        // An explicit intent: naming the component class means only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595572097_f4a10d95b5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
        // back to a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * The system creates services through a public no-argument constructor, so this one must stay.
     */
    public Audioplayer_1595572097_f4a10d95b5_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1595572097_f4a10d95b5_PlaylistManager");
    }
    
    /**
     * Loads a Playlist from a file. Returns null if the file is missing, can't be
     * read, loading was stopped, or the file is older than the maximum age.
     * 
     * @param filename Filename of the Playlist to load.
     * @param maxAge long with the maximum age of the playlist in milliseconds. If it's older it won't be loaded.
     *               Zero or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
    	// Stays null on every path except a load that succeeds and passes the age check.
    	Playlist playlist = null;
    	
  		// Stored in the field before load() so that a CANCEL handled on the main thread can flag
  		// this loader while it reads.
  		fileTask = new Playlist.PlaylistLoader();
  		
        if (fileTask != null) 
        {
	    	try 
	    	{
		        // The time is taken before load(), so a slow load does not add to the age.
		        long currTime = System.currentTimeMillis();
		    	// FileNotFoundException and other IOExceptions from this call are caught below and
		    	// recorded only as a status.
		    	fileTask.load(this, filename);
		    	// A cancelled or failed open returns null without changing the status, which stays
		    	// as the caller set it.
		    	if (!fileTask.isCancelled() && !fileTask.hasFailed()) 
		    	{
		    		// Example: with maxAge 86,400,000 (24 h) and a timestamp 25 h old, age is
		    		// 90,000,000, so the status is STALE and null is returned. A timestamp in the
		    		// future gives a negative age, which is also STALE unless maxAge is zero or
		    		// less.
		    		long age = currTime - fileTask.timestamp;
		    		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) 
		    		{
		        		// The only place this method produces a non-null result.
		        		playlist = fileTask.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told before currentPlaylist is replaced, which happens
		    			// later in broadcastPlaylistLoaded.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} 
		    		else 
		    		{
			    		setStatus(PlaylistStatus.STALE);
		    		}
		    	}
	    	} 
	    	catch (FileNotFoundException e) 
	    	{
	    		// This catch must come before the IOException one because FileNotFoundException is
	    		// its subclass; in the reverse order the code would not compile.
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

    /**
     * Return the status of this service, as saved in SharedPreferences
     */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// UNKNOWN is returned when no status was ever saved, for example before the service has
		// handled its first intent.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    	// This is the same file and mode that saveStatus writes, so any context of the app reads
    	// the status the service last committed.
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(KEY_STATUS))
        {
        	// The stored string must be a PlaylistStatus name. Any other value makes valueOf throw
        	// IllegalArgumentException.
        	savedStatus = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
	    return savedStatus;
	}
	
    /**
     * Static, so it outlives the service; it is written by broadcastPlaylistLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
	/**
	 * These checks read the last committed status, not a live flag, so they report whatever
	 * setStatus wrote last.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		boolean expanding = false;
		PlaylistStatus savedStatus = readStatus(context);
		if (savedStatus == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	
    /**
     * LOADING and EXPANDING are the two states whose success replaces the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
    	boolean loadingOrExpanding = false;
    	PlaylistStatus savedStatus = readStatus(context);
    	if ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING))
    	{
    		loadingOrExpanding = true;
    	}
		return loadingOrExpanding;
	}


	/**
	 * EXPANDING is included because an expansion may end in a save when the save-after-expanding
	 * extra is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
    	boolean savingOrExpanding = false;
    	PlaylistStatus savedStatus = readStatus(context);
    	if ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING))
    	{
    		savingOrExpanding = true;
    	}
    	return savingOrExpanding;
	}

	/**
	 * Publishes a playlist directly; EXPAND and SAVE read whatever this holds at the moment they
	 * run, and a later successful LOAD or EXPAND replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(Audioplayer_1595572097_f4a10d95b5_PlaylistManager.this);
	}

	@Override
	public void onDestroy() 
	{
	    // Don't interrupt the file task while saving.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader's state field is set directly, the same way onStartCommand does for
			// CANCEL.
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) 
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

    	// The expander is cancelled whether it is running or still pending.
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) 
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	/**
	 * Broadcast signaling that an error occurred.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		// EXTRA_STATUS is always included; the filename and the playlist id are added only when
		// they are not null.
		Intent albumIntent = new Intent();
		albumIntent.setAction(BROADCAST_ERROR);
		albumIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers must call setStatus before broadcasting
		// an error.
		albumIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			albumIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			albumIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcaster.sendBroadcast(albumIntent);
	}

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
    	// an error broadcast.
    	if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    	{
			// When called from SAVE this repeats the status already set; when called from EXPAND
			// it replaces EXPANDED.
			setStatus(PlaylistStatus.SAVING);
  			// Because the status stays SAVING while this loader works, onDestroy leaves it alone.
  			fileTask = new Playlist.PlaylistLoader(playlist);
  			if (fileTask == null) 
  			{
  				return;
  			}
        	try 
        	{
	        	fileTask.save(this, filename);
	            // SAVED is committed before the broadcast so receivers that call readStatus see
	            // it.
	            setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
	            return;
			} 
        	catch (IOException e) 
			{
				// An IOException falls through to the ERROR_SAVING path below.
				e.printStackTrace();
			}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * Broadcast signaling that saving the playlist has finished.
     *
     * @param filename The file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) 
	{
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistIntent);
	}
	


	/**
	 * Save the playlist status, in the field and in local preferences.
	 * @param status The PlaylistStatus to be saved.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		// The field is written first and then the preference; broadcastError and
		// broadcastPlaylistNotLoaded read the field.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
    	// Uses the service's own context; readStatus opens the same file from any context.
    	SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
		  	SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) 
		    {
		      	editor.putString(key, status.name());
		      	// commit() writes synchronously, so the status is persisted before setStatus
		      	// returns and before any broadcast that follows.
		      	editor.commit();
		    }
		}
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order. CANCEL takes effect
	 * earlier, in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    // IntentService can hand over a null intent when the system restarts it; such an intent is
	    // ignored.
	    if (intent != null) 
	    {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) 
	        {
		        // LOADING is committed before the filename is checked, so an empty filename still
		        // passes through LOADING on its way to ERROR_LOADING.
		        setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // 86,400,000 ms is 24 hours. It applies only when the intent carries no max-age
	            // extra.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		if ((filename != null) && (!"".equals(filename))) 
	    		{
		    		Playlist playlist = loadPlaylist(filename, maxAge);
		    		// Any cancellation outranks the result, so even a loaded playlist is reported
		    		// as CANCELLED_LOADING. A cancelled expander left from an earlier EXPAND on
		    		// this instance counts as well.
		    		if (!cancelled && (fileTask == null || !fileTask.isCancelled())  
		        		&& (expander == null || !expander.isCancelled()))
		    		{
			    		if (playlist != null) 
			    		{ 
				    	    this.broadcastPlaylistLoaded(filename, playlist);
			    		} 
			    		else   
			    		{
							// The status set inside loadPlaylist goes out with this broadcast.
							this.broadcastPlaylistNotLoaded(filename);
			    		}
		    		} else 
		    		{
		    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	        this.broadcastError(filename, null);
		    		}
	    		} 
	    		else 
	    		{
	    	        setStatus(PlaylistStatus.ERROR_LOADING);
	    	        broadcastError(filename, null);
	    		}
	        } 
	        else if (ACTION_EXPAND.equals(action)) 
	        {
	    		// EXPANDING is committed first so isExpanding and isLoadingOrExpanding return true
	    		// while the resources are read and the tracks are added.
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Expansion starts from the shared current playlist. With none, it ends in
	    		// ERROR_EXPANDING with neither filename nor id.
	    		Playlist basePlaylist = Audioplayer_1595572097_f4a10d95b5_PlaylistManager.currentPlaylist;
	    		if (basePlaylist != null) 
	    		{
	    			// The cancel and error broadcasts below send the base playlist's id, not the
	    			// new playlist's.
	    			String playlistId = basePlaylist.id;
	    			// Each of the four IDs must name a string array resource. The default 0 names
	    			// none, and getStringArray throws Resources.NotFoundException for it.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			// A missing extra gives null, which passes the empty-string test below;
	    			// savePlaylist then rejects it, so the expansion ends in ERROR_SAVING.
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			boolean saveAfterExpanding = false;
	    			// Saving after expanding is considered only when the filename is not the empty
	    			// string.
	    			if (!"".equals(filename)) 
	    			{
	    				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
	            
					Playlist newPlaylist = null;
					
					// The flag is never cleared on this instance, so intents queued after a CANCEL
					// are reported as cancelled as well.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
		    		} 
					else if (basePlaylist != null) 
					{
						Resources res = getResources();
						if (res != null) 
						{
			    			// Stored in the field before building so onStartCommand can cancel it
			    			// mid-run.
			    			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
				    		if (expander != null) 
				    		{
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			// The expander gets the base id, name, description, author,
				    			// category and artwork before any track is added.
				    			expander.description = basePlaylist.description;
				    			expander.author = basePlaylist.author;
				    			expander.category = basePlaylist.category;
				    			expander.artwork = basePlaylist.artwork;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).
										build();
				    		}
						}
		    		}
					
	        		// Cancellation is checked before the result, so a built playlist is dropped if
	        		// the expander was cancelled.
	        		if ((expander != null) && expander.isCancelled()) 
	        		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
	        		} 
					else if (newPlaylist != null) 
	        		{
			    		// EXPANDED is committed before AudioService and receivers are told, so a
			    		// readStatus call from them already sees it.
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService receives the new playlist, which currentPlaylist becomes
			    		// inside broadcastExpanded.
			    		AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) 
						{
				    		broadcastExpanded(newPlaylist);
						}
			    		if (saveAfterExpanding) 
			    		{
			    			// Saving replaces the EXPANDED status with SAVED or ERROR_SAVING.
			    			savePlaylist(newPlaylist, filename);
			    		}
					} 
	        		else 
	        		{ 
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
	    		} 
	    		else 
	    		{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	    		}
	        } 
	        else if (ACTION_SAVE.equals(action)) 
	        {
	    		// SAVE always works on currentPlaylist as it stands when this intent runs, which
	    		// may be the result of an earlier LOAD or EXPAND in the queue.
	    		setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(Audioplayer_1595572097_f4a10d95b5_PlaylistManager.currentPlaylist, filename);
	        } 
	        else if (ACTION_CANCEL.equals(action)) 
	        {
	            // Cancelling is handled in onStartCommand().
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) 
	        {
	        	// onStartCommand runs on the main thread as soon as the intent arrives, even while
	        	// onHandleIntent is busy. Setting the flags here is what lets CANCEL reach a
	        	// running load or expansion.
	        	this.cancelled = true;
				if (this.fileTask != null)
				{
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
	            // stopSelf() leads to onDestroy, which repeats the cancellation.
	            this.stopSelf();
	        }
	    }
	    // Every intent, CANCEL included, is still queued. The CANCEL branch in onHandleIntent does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Broadcast signaling that expanding the Playlist has finished.
     *
     */
	private void broadcastExpanded(Playlist playlist) 
	{
		// Replaces the shared playlist, so a later SAVE writes the expanded one.
		Intent albumIntent = new Intent();
		albumIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		albumIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist get
		// the expanded playlist.
		currentPlaylist = playlist;
		albumIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(albumIntent);
	}
	
	/**
	 * Broadcast signaling that loading the playlist has finished.
     *
     * @param filename The name of the file from which the playlist was loaded.
     * @param playlist The playlist that has been loaded.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) 
	{
		// A null playlist sends nothing and leaves currentPlaylist as it was.
		if (playlist != null) 
		{
			Intent albumIntent = new Intent();
			albumIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			albumIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as broadcastExpanded: the playlist is published before receivers are
			// notified.
			currentPlaylist = playlist;
			albumIntent.putExtra(EXTRA_FILENAME, filename);
			albumIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(albumIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		// Unlike the loaded broadcast, this one leaves currentPlaylist unchanged.
		Intent albumIntent = new Intent();
		albumIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		albumIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries why no playlist came back: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
		// when the loader reported failure.
		albumIntent.putExtra(EXTRA_STATUS, status.name());
		albumIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(albumIntent);
	}

}
