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

/**
 * PlaylistManager
 * <p/>
 * This IntentService subclass is responsible for loading, expanding, and saving Playlist objects.
 * <p/>
 * PlaylistManager reports its activity through local broadcasts and keeps its current status in the
 * shared preferences, where the static status queries read it.
 */
public class Audioplayer_1595568222_4adfbc6d1d_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances and returned by getCurrentPlaylist. It is replaced by
	 * setCurrentPlaylist, by a successful LOAD and by a successful EXPAND, and EXPAND and SAVE
	 * work on whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread. Each keeps the last job's object after
	 * that job ends.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set when a CANCEL action arrives. It is written in onStartCommand and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean isCancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
	 * the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1595568222_4adfbc6d1d_PlaylistManager() {
		super("Audioplayer_1595568222_4adfbc6d1d_PlaylistManager");
	}

    /**
     * Builds a LOAD intent. It always sends a maximum age of 0, so the one-day default in
     * onHandleIntent applies only to LOAD intents built elsewhere without the extra.
     */
    static Intent createLoadIntent (final Context context, final String filename){
    	final Intent result = new Intent("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.LOAD",
    			null, context, Audioplayer_1595568222_4adfbc6d1d_PlaylistManager.class);
    	result.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
        
    	// A maximum age of 0 disables the staleness check.
    	result.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return result;
    }

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws an
	 * IOException. A cancelled or failed load without an exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMilliseconds){
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null){
			try {
				// Taken before loading, so the time spent loading does not count toward the age.
				final long currentTime = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
		    	if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()){
		    		
		    		// The playlist is stale if its age is negative or exceeds the maximum age.
					boolean isStale = false;
					// With a maximum age of 86400000 and a timestamp 90000000 ms before
					// currentTime, the age is 90000000 and the playlist is stale. A timestamp
					// later than currentTime gives a negative age, which is also stale.
					final long ageMilliseconds = currentTime - playlistFile.timestamp;
					if (maxAgeMilliseconds > 0L){
						isStale = ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds;
					}
					
					if (isStale){
						setStatus(PlaylistStatus.STALE);
					} else {
			    		result = playlistFile.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		
			    		// Runs before onHandleIntent stores the playlist in currentPlaylist and
			    		// before PLAYLIST_LOADED is sent.
			    		AudioService.onPlaylistLoaded(result);
					}
		    	}

			} catch (final FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must come first; the
				// other order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}
    
	/**
	 * Gets the current status of this PlaylistManager.
	 */
    static PlaylistStatus getStatus (final ContextWrapper context){
    	// Reports UNKNOWN when no status has been stored. A stored name that is no longer an enum
    	// constant makes valueOf throw IllegalArgumentException.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// Must be the same preferences name that saveStatus writes to.
    	final SharedPreferences prefs = context.getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")){
	    	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
    }
    
    public static String getActionPrefix (){
    	// Ends with a dot, so the prefix plus "action.LOAD" gives the LOAD action string.
    	return "com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.";
    }
    
    static void setCurrentPlaylist (final Playlist playlist){
		Audioplayer_1595568222_4adfbc6d1d_PlaylistManager.currentPlaylist = playlist;
    }
    

	/**
	 * Saves the specified playlist to disk using the specified filename. On success this method broadcasts
	 * PLAYLIST_SAVED; otherwise it broadcasts an ERROR intent with a status of ERROR_SAVING.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save into.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
	    // A null filename also reaches broadcastError, and the ERROR broadcast then carries no
	    // FILENAME extra.
	    if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			// Should never occur.
			if (playlistFile == null){
	    		return;
	    	}
			
			try {
				// SAVED is set only if save returns without an IOException.
				playlistFile.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	broadcastPlaylistSaved(filename);
	    	} catch (final IOException e){
	    		e.printStackTrace();
	    	    setStatus(PlaylistStatus.ERROR_SAVING);
	    	    broadcastError(filename, null);
	    	}
		}
}

	/**
	 * The field serves broadcasts from this instance. The preferences copy serves the static
	 * queries, which only see the stored value.
	 */
	private void setStatus (final PlaylistStatus newStatus){
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved (final String filename){
	    final Intent intent = new Intent();
	    intent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * Stores the current status in a preferences store for later retrieval.
	 * @param newStatus the new status of this PlaylistManager
	 */
    private void saveStatus (final String key, final PlaylistStatus newStatus){
		final SharedPreferences prefs = getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null){    		
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
	    		editor.putString(key, newStatus.name());
	    		// commit writes synchronously, so getStatus sees the new value as soon as
	    		// setStatus returns.
	    		editor.commit();
			}
		}
    }
    
    /**
     * Broadcasts details about an error condition to any listeners. The Intent carries the current
     * PlaylistStatus of this PlaylistManager and, when given, the filename and the playlist id.
     * 
     * @param playlistId optional: the id of the affected playlist. Null otherwise.
     */ 
    private void broadcastError (final String filename, final String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS", status.name());
    	
    	if (filename != null){
    		intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
    	}
    	
    	if (playlistId != null){
    		intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		
    	broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Gets the Playlist that was last set, loaded or expanded.
	 */
    static Playlist getCurrentPlaylist(){
    	return Audioplayer_1595568222_4adfbc6d1d_PlaylistManager.currentPlaylist;
    }

	static boolean isExpanding (final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while
	 * expanding.
	 */
	static boolean isLoading (final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving (final ContextWrapper context){
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this field, so it must be assigned before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any ongoing operations before destroying the service. 
	 */
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone, so destroying the service does not interrupt a
		// save. The expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING){
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())){
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	
	/**
	 * Loads, expands or saves a playlist, depending on the action of the intent. 
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				// The default is 86400000 = 24 × 60 × 60 × 1000 ms.
				final String filename = intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
				// Defaults to a maximum age of one day.
				final long maxAgeMilliseconds = intent.getLongExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				
				// Indicate an error if the filename is missing.
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				// Load the playlist, unless it is older than the maximum age.
				else {
					// loadPlaylist may already have set FRESH and called
					// AudioService.onPlaylistLoaded. The cancel check below still replaces that
					// status with CANCELLED_LOADING. isCancelled is never cleared on this
					// instance, and the expander checked there may belong to an earlier EXPAND.
					newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Skip everything below if the job was cancelled.
					if (isCancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null){

						// Ensure that any listeners are notified of the loaded playlist.
						if (newPlaylist != null){
							final Intent intent2 = new Intent();
							intent2.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the new list
					    	currentPlaylist = newPlaylist;
					    	
					    	intent2.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
					    	intent2.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", 
					    			newPlaylist.id);
							
							broadcastManager.sendBroadcast(intent2);
				    	}
					} else {
						// The STATUS extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a failure without an
						// exception.
						final Intent intent3 = new Intent();
						intent3.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent3.addCategory(Intent.CATEGORY_DEFAULT);
						intent3.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS", status.name());
						intent3.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(intent3);
					}

				}
					
			} else if (
					
				"com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.EXPAND".equals(action)){

				// EXPAND works only on currentPlaylist. When it is null, the ERROR broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null){
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;

					final int filesResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
					// A missing filename is null, and !"".equals(null) is true, so saving can
					// still be requested. savePlaylist then rejects it with ERROR_SAVING.
					final boolean isToBeSaved = ! "".equals(filename)
							&& intent.getBooleanExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// We are currently cancelled. 
					if (isCancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null){
							
							// Fetch the resources as configured by the calling client.
							String[] filesArray = null;
							String[] titlesArray = null;
							String[] descriptionsArray = null;
							String[] trackTypesArray = null;
							
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null){

								// A missing resource-id extra gives 0, which is not a valid
								// resource id, so getStringArray throws
								// Resources.NotFoundException. Nothing here catches it.
								filesArray = resources.getStringArray(filesResId);
								titlesArray = resources.getStringArray(titlesResId);
								descriptionsArray = resources.getStringArray(descriptionsResId);
								trackTypesArray = resources.getStringArray(trackTypesResId);

								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.artwork = unexpandedPlaylist.artwork; 
								playlistExpander.author =  unexpandedPlaylist.author; 
								playlistExpander.category = unexpandedPlaylist.category;

								expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray
								).build();
							}
						}
					}
				
					// Has the user cancelled this operation?
					if (playlistExpander != null && playlistExpander.isCancelled()){
						// Checked after build, so a CANCEL that arrives during expansion wins over
						// a finished playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						// Receives the expanded playlist, and is called before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Ensure that any listeners are notified of the expanded playlist.
						if (expandedPlaylist != null){
							final Intent intent2 = new Intent();
							intent2.setAction("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the new list
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(intent2);
						}
						// Runs after PLAYLIST_EXPANDED is sent. The final status is then SAVED or
						// ERROR_SAVING instead of EXPANDED.
						if (isToBeSaved){
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				

			} else if ("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.SAVE".equals(action)){

				// Saves currentPlaylist. If it is null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			
			} else if ("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.CANCEL".equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.brirenex.lgunedannauralkp.Audioplayer_1595568222_4adfbc6d1d.PlaylistManager.action.CANCEL".equals(action)){
				// Set on the main thread before the intent is queued, so work already running sees
				// the cancel without waiting in the queue.
				isCancelled = true;
				
				if (playlistFile != null){
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				
				// stopSelf without a start id stops the service even while other intents are still
				// queued.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    

}
