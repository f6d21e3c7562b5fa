/*
 * Runs playlist work on a background worker queue: load intents read a playlist file and check its
 * age, expand intents build a larger playlist from string-array resources, and save intents write
 * a playlist to a file. Each step records progress through setStatus, which keeps the status in a
 * field for broadcast extras and commits it to shared preferences for the static isLoading,
 * isSaving and isExpanding checks. Results go out as local broadcasts. The static current playlist
 * links the actions: a load sets it, an expansion replaces it, a save writes it.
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

public class Audioplayer_1595572154_523844ba8d_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces these on each request while onStartCommand and
	 * onDestroy, on the main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent; load checks it after loading and expand checks it before
	 * building, each then reporting a cancelled result.
	 */
	private volatile boolean _cancelled;
	/**
	 * Last status passed to setStatus; broadcasts copy its name into their status extra.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager _broadcastManager;

	/**
	 * Static, so it outlives a single service instance: a successful load sets it, an expansion
	 * replaces it with the result, and a save request writes whatever it holds.
	 */
	private static Playlist _currentPlaylist;

	public Audioplayer_1595572154_523844ba8d_PlaylistManager() {
		super("Audioplayer_1595572154_523844ba8d_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load ignores the
	 * file's timestamp; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
  		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1595572154_523844ba8d_PlaylistManager.class);
  		i.putExtra(EXTRA_FILENAME, filename );
  		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
		return i;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; every other outcome returns null, with NOT_FOUND, ERROR_LOADING or STALE in
	 * the status, while cancel and loader failure leave it at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load( this, filename );

				if ( loader.isCancelled() ) {
					// Loading was cancelled, do not read the data
				} else if ( loader.hasFailed() ) {
					// Unable to read data in playlist file
				} else {
					long playlistAge = currentTimeMillis - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// old, the age exceeds the limit and the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE. A limit of zero or less skips
					// the check.
					if ( maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist( this );
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, which onHandleIntent passes on in the
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by putStatus; when none has been stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( Audioplayer_1595572154_523844ba8d_PlaylistManager.PREFS, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( KEY_STATUS ) ) {
				playlistStatus = PlaylistStatus.valueOf( prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return playlistStatus;
	}

	public static String getPrefix() { return PREFIX; }
	static Playlist getCurrentPlaylist() { return _currentPlaylist; }
	static void setCurrentPlaylist( Playlist _currentPlaylist ) { Audioplayer_1595572154_523844ba8d_PlaylistManager._currentPlaylist = _currentPlaylist; }
	
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return ( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expansion reads as
	 * busy for both checks.
	 */
	static boolean isLoading( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING );
	}

	static boolean isSaving( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING );
	}

    /**
     * Both copies are needed: the field feeds broadcast extras, the preference feeds the static
     * status readers.
     */
    private void setStatus( final PlaylistStatus status )
    {
    	_status = status;
	    putStatus( KEY_STATUS, status );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so it is ready before onHandleIntent, which runs only after onCreate,
        // sends any broadcast.
        _broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
    	// While saving, the loader is left alone so a write in progress is not marked cancelled
    	// when the service is destroyed.
    	if ( _status != PlaylistStatus.SAVING  &&
    		 loader != null ) {
    		
    		if ( loader.isPending() || loader.isRunning() ) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if ( expander != null ) {
    		if ( expander.isPending() || expander.isRunning() ) {
         		expander.cancel();
    		}
    	}

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
            	// Stored before any check so isLoading reports true for the whole request,
            	// including the empty-filename failure below.
            	setStatus( PlaylistStatus.LOADING );
            	
            	final String filename = intent.getStringExtra( EXTRA_FILENAME );
          	
            	// When the extra is missing the limit defaults to one day; createLoadIntent always
            	// sets 0, which disables the age check.
            	long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
            	
            	if ( filename != null &&
            		 !"".equals( filename )) {

            		Playlist playlist = loadPlaylist( filename, maxAgeMillis );
           			// Cancellation wins over the load result: a cancelled loader yields a null
           			// playlist, which would otherwise be reported as not loaded. The expander test
           			// also covers one left from an earlier expand request on this service
           			// instance.
           			if ( _cancelled ||
           				 (loader != null && loader.isCancelled()) ||
            			 (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
            		} else {
             			// Null without cancel means the load did not produce a playlist; the
             			// status extra carries the stored status, such as STALE or NOT_FOUND.
             			if ( playlist == null ) {

             		        Intent localIntent = new Intent();
             		        localIntent.setAction(SM_BROADCAST_PLAYLIST_NOT_LOADED);
             		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

             		 		localIntent.putExtra( EXTRA_STATUS, _status.name());
             		        localIntent.putExtra(EXTRA_FILENAME, filename);

             		        // Broadcasts the Intent to receivers in this app.
             		        _broadcastManager.sendBroadcast(localIntent);

            			} else if ( playlist != null) {
                			
            		        Intent successIntent = new Intent();

            		        successIntent.setAction( SM_BROADCAST_PLAYLIST_LOADED );
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so a receiver reacting to the loaded
                            // broadcast already sees it through getCurrentPlaylist.
                            _currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename );
                            successIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            // Broadcasts the Intent to receivers in this app.
                            _broadcastManager.sendBroadcast(successIntent);
            			}
            		}
            	} else {
            		// There is no file to load...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
            	}
            } else if ( ACTION_EXPAND.equals(action) ) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Read once into a local so the whole expansion works on the same playlist even if
            	// the static field changes.
            	Playlist currentPlaylist = _currentPlaylist;

				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

           		Resources resources;
           		String [] filesArray;
        		String [] titlesArray;
        		String [] descriptionsArray;
        		String [] trackTypesArray;
        		
            	Playlist result = null;
            	if ( currentPlaylist != null) {
            		playlistId = currentPlaylist.id;
            		
            		filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            		titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            		descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            		trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            		filename = intent.getStringExtra( EXTRA_FILENAME );
            		// With no filename extra the empty-string test still passes, so saving depends
            		// on the flag alone and savePlaylist then fails with ERROR_SAVING; an empty
            		// filename turns saving off.
            		saveAfterExpanding = ( !"".equals( filename ) &&
            							   intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

           			// Checked before reading resources, so an earlier cancel skips the work; the
           			// early return bypasses the outcome handling below.
           			if ( _cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, currentPlaylist.id );
                        return;
           			} else if (currentPlaylist != null) {
           				resources = getResources();
           				if (resources != null ) {
               				// Only the id and name go through the constructor, so the remaining
               				// metadata is copied across below.
               				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
               				if (expander != null) {
               					filesArray = resources.getStringArray( filesResId );
               					titlesArray = resources.getStringArray( titlesResId );
               					descriptionsArray = resources.getStringArray( descriptionsResId );
               					trackTypesArray = resources.getStringArray( trackTypesResId );


               					expander.description = currentPlaylist.description;
               					expander.author = currentPlaylist.author;
               					expander.artwork = currentPlaylist.artwork;
               					expander.category = currentPlaylist.category;
               					
               					// build() produces the new playlist that replaces the current one
               					// unless the expander was cancelled.
               					result = expander.addTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
               				}
           				}
            		}
            	}

            	// Outcomes are checked in order: no playlist, cancelled expander, built result,
            	// then anything else as ERROR_EXPANDING, which also covers null resources.
            	if ( currentPlaylist == null ) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
            	} else if ( expander != null &&
            		 expander.isCancelled()	) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId );
        		} else if ( result != null ) {
                    // AudioService is told before the broadcast and before the current playlist is
                    // replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    
              		if ( result != null) {
              			
    		        	Intent expandedIntent = new Intent();
    		        	expandedIntent.setAction( SM_BROADCAST_PLAYLIST_EXPANDED );
    		 			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, expand and save requests work on the expanded playlist.
                        _currentPlaylist = result;
              			expandedIntent.putExtra( EXTRA_PLAYLIST_ID, result.id);
    		            _broadcastManager.sendBroadcast(expandedIntent);
              		}

              		// Saving runs after the expanded broadcast and moves the status on from
              		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              		if ( saveAfterExpanding ) {
                    	savePlaylist( result, filename );
                    }
              		
        		} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId );
        		}
            } else if ( ACTION_SAVE.equals(action) ) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist the last load or expansion left; if none, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist currentPlaylist = _currentPlaylist;
            	final String filename = intent.getStringExtra( EXTRA_FILENAME );

            	savePlaylist( currentPlaylist, filename );
            } else if (ACTION_CANCEL.equals(action) ) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Fails, setting ERROR_SAVING and broadcasting an error, when the playlist is null, the
	 * filename is null or empty, or the write throws; on success it sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist( Playlist playlist, final String filename ) 
	{
		boolean success = false;

		if (playlist != null &&
				filename != null &&
	  	   		!"".equals( filename ) ) { 

			// Set here as well because the expand path arrives with status EXPANDED; SAVING also
			// keeps onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader from an earlier load, so a later cancel flags this save loader
			// instead.
			loader = new Playlist.PlaylistLoader( playlist );
			if (loader == null) {
				return;
			}
            try {
				loader.save( this, filename );
				success = true;

	        	setStatus(PlaylistStatus.SAVED);

	        	// Broadcasts the Intent to receivers in this app.
	        	broadcastPlaylistSaved( filename );
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		if ( !success ) {
        	setStatus(PlaylistStatus.ERROR_SAVING);

        	// There was a problem saving
        	broadcastError( filename, null );
       	 }
    }
	
    private void putStatus( final String key, final PlaylistStatus value ) 
    {
		// commit() writes synchronously, so once setStatus returns, readStatus elsewhere sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences( PREFS, Context.MODE_PRIVATE );
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
           		editor.putString(key, value.name() );
            	editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId ) 
    {
    	Intent errorIntent = new Intent();

    	errorIntent.setAction( SM_BROADCAST_ERROR );
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

  		// Always carries the current status; filename and playlist id are added only when
  		// non-null.
  		errorIntent.putExtra( EXTRA_STATUS, _status.name() );

  		if ( filename != null ) {
  			errorIntent.putExtra(EXTRA_FILENAME, filename);
  		}
  		
  		if ( playlistId != null ) {
  			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  		}

  		// Broadcasts the Intent to receivers in this app.
        _broadcastManager.sendBroadcast(errorIntent);
	}

    private void broadcastPlaylistSaved(String filename) 
    {
		Intent successIntent = new Intent();
		successIntent.setAction( SM_BROADCAST_PLAYLIST_SAVED );
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app.
		_broadcastManager.sendBroadcast(successIntent);
    }

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        // Runs on the main thread when the intent arrives, before it is queued, so cancel reaches
        // the loader and expander while onHandleIntent is still busy with an earlier request.
        if ( intent != null) {
            action = intent.getAction();
        } else {
        	action = null;
        }
        
        if ( ACTION_CANCEL.equals(action) ) {
            _cancelled = true;
            
    		if ( loader != null ) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if ( expander != null ) {
         		expander.cancel();
    		}

            stopSelf();
        }

         // A cancel intent is passed to super like any other, so it is also queued for
         // onHandleIntent, which does nothing for it.
         return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Namespace for the action names and, through BROADCAST_PREFIX, the broadcast names; the
     * extras use a separate namespace.
     */
    public static final String PREFIX =
            "com.brirenex.lgunedannauralkp.Audioplayer_1595572154_523844ba8d.PlaylistManager.";
	/**
	 * Name of the shared preferences file where putStatus stores the status under KEY_STATUS.
	 */
	public static final String PREFS =
			"com.brirenex.lgunedannauralkp.Audioplayer_1595572154_523844ba8d.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";

    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    
    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    
    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_FILES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID =
            "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PREFIX =
    		PREFIX + "broadcast.";
    
    public static final String SM_BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    public static final String SM_BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String SM_BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String SM_BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public static final String SM_BROADCAST_ERROR =
      		BROADCAST_PREFIX + "ERROR";
}
