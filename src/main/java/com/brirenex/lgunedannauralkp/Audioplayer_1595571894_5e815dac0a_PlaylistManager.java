/*
 * Runs playlist work on the IntentService worker thread: it loads a named playlist file, expands
 * the shared current playlist with tracks from four string-array resources, and saves the current
 * playlist. Each step records a PlaylistStatus in the instance field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read progress
 * from any context. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. Loaded and expanded playlists also become the static current playlist and are
 * handed to AudioService. A cancel intent is handled in onStartCommand on the main thread, so it
 * can flag work that the worker thread is already doing.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist load, expand, and
 * save operations.
 */
public class Audioplayer_1595571894_5e815dac0a_PlaylistManager extends IntentService {
  /**
   * The same prefix namespaces both the request actions and the broadcast actions, and receivers
   * can get it from getActionPrefix; extras use a separate, shorter prefix.
   */
  private static final String ACTION_PREFIX = "com.brirenex.lgunedannauralkp.Audioplayer_1595571894_5e815dac0a" + ".PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX +	"action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX +	"action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX +	"broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; if the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and can be set through setCurrentPlaylist;
	 * EXPAND and SAVE read their input from here, not from the intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The next four fields are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1595571894_5e815dac0a_PlaylistManager() {
		super("Audioplayer_1595571894_5e815dac0a_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the named playlist,
	 * whatever its age.
	 *
	 * @param context requesting app context for starting the service
	 *
	 * @param filename Contains the playlist name to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
												Audioplayer_1595571894_5e815dac0a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
	 * On cancel or silent failure the status is left as the caller set it, and onHandleIntent
	 * checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long aMaxAgeMillisecs) {
		Playlist returnPlaylist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured against the moment loading
				// started.
				final long currentTimeMillis = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					long ageMillisecs = currentTimeMillis - this.playlistFile.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
					// earlier is STALE. A negative age, meaning a timestamp in the future, is also
					// STALE unless the limit is 0 or less.
					if (aMaxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= aMaxAgeMillisecs)) {
						returnPlaylist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnPlaylist);  // give it to the service
					}
					else setStatus(PlaylistStatus.STALE);					
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnPlaylist;
	}
	
  /**
   * Reads the status that saveStatus persisted. The stored string must be a PlaylistStatus
   * constant name for valueOf to accept it; with no stored key the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(android.content.ContextWrapper aContextWrapper) {
  	PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
  	// Must match the file name used in saveStatus, or the two methods would read and write
  	// different preference files.
  	String STATUS_FILENAME = "com.brirenex.lgunedannauralkp.Audioplayer_1595571894_5e815dac0a.PlaylistManager";
  	final SharedPreferences lSettings = aContextWrapper.getSharedPreferences(
  			STATUS_FILENAME, android.content.Context.MODE_PRIVATE);
  	if (lSettings != null && lSettings.contains("STATUS"))
  		returnStatus = PlaylistStatus.valueOf(lSettings.getString("STATUS",
  				PlaylistStatus.UNKNOWN.name()));
  	return returnStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  } 

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1595571894_5e815dac0a_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast,
   * whose filename extra is left out when the filename is null.
   */
  private void savePlaylist(Playlist aPlaylist, String filename) {
    if (aPlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Saving goes through the same loader field that load uses, which is why onDestroy checks
      // for SAVING before cancelling it.
      this.playlistFile = new Playlist.PlaylistLoader(aPlaylist);
      if (this.playlistFile == null) return;
      try {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
	}

	/**
	 * Every status change is persisted right away, so readers in other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);		
	}

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);    
  }

	private void saveStatus(String aKey, PlaylistStatus aValue) {
  	String STATUS_FILENAME = "com.brirenex.lgunedannauralkp.Audioplayer_1595571894_5e815dac0a.PlaylistManager";
		final SharedPreferences lSettings = getSharedPreferences(
				STATUS_FILENAME, android.content.Context.MODE_PRIVATE);
		if (lSettings != null) {
			final SharedPreferences.Editor lEditor = lSettings.edit();
			if (lEditor != null) {
				lEditor.putString(aKey, aValue.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				lEditor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which operation failed and how, for example
	 * CANCELLED_LOADING or ERROR_SAVING.
	 */
	private void broadcastError(String filename, String playListId) {
    final Intent intent = new Intent(Audioplayer_1595571894_5e815dac0a_PlaylistManager.ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playListId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
    broadcastManager.sendBroadcast(intent);    
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper aContextWrapper) {
		return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(android.content.ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too; an expand can end in a save when the save-after-expanding extra
	 * is set.
	 */
	static boolean isSaving(android.content.ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
    super.onCreate();
    // All broadcasts go through this manager, so it must be set before onHandleIntent runs.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
  public void onDestroy() {
		// A running or pending load is marked cancelled, but a loader that is saving is left alone
		// so the save can finish.
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null &&
				(this.playlistFile.isRunning() || this.playlistFile.isPending())) {
			this.playlistFile.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
	  super.onDestroy();
  }
	
  /**
   * The IntentService calls this method from the default worker thread with the
   * intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
		if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Intent to load playlist
      	setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Intents from createLoadIntent carry 0, so the one-day default applies only to load
        // intents built some other way.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      	if (filename != null && !"".equals(filename)) {
      		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      		// Cancellation is checked first, so a cancel wins even if a playlist came back.
      		if (this.cancelled || 
      				(this.playlistFile != null && this.playlistFile.isCancelled()) ||
      				(this.expander != null && this.expander.isCancelled())) {
      			setStatus(PlaylistStatus.CANCELLED_LOADING);
          	broadcastError(filename, null);
      		}
      		else if (playlist == null) {
        		// The status sent here can be NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
        		// if the loader failed or was cancelled without throwing.
        		final Intent bcintent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
        		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
          	bcintent.putExtra(EXTRA_STATUS, status.name());
          	bcintent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(bcintent);    
      		}
      		else
      			broadcastPlaylistLoaded(filename, playlist);
      	}
      	else {
      		setStatus(PlaylistStatus.ERROR_LOADING);
      		broadcastError(filename, null);
      	}
      } else if (ACTION_EXPAND.equals(action)) {
        // Intent to expand playlist
      	setStatus(PlaylistStatus.EXPANDING);
      	// The current playlist must be set before an EXPAND intent is sent; if it is null, the
      	// expand fails with ERROR_EXPANDING and no id.
      	final Playlist incomingPlaylist = currentPlaylist;
      	if (incomingPlaylist != null) {
      	String playListId = incomingPlaylist.id;  // save to return with broadcast if playlist not expanded
        // Each id must name a string-array resource, because expandPlaylist reads all four; the
        // extras default to 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, and savePlaylist then rejects it with
        // ERROR_SAVING.
        final boolean doSave = !"".equals(filename) &&
        												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        final Playlist expandedPlaylist;
        // A cancel that arrived before expansion started ends the request here with only the error
        // broadcast.
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, playListId);
        	expandedPlaylist = null;
        	return;
        }
        else
        	expandedPlaylist = expandPlaylist(incomingPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        // The expander's own cancel flag is checked before its result is used.
        if (this.expander != null && this.expander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, playListId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
        	// AudioService gets the playlist first. The broadcast then makes it current, and only
        	// after that is it saved.
        	AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (doSave)
          	savePlaylist(expandedPlaylist, filename);
        }
        else {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, playListId);
        }
      	}
      	else {
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
      		broadcastError(null, null);
      	}
      } else if (ACTION_SAVE.equals(action)) {
        // Intent to save playlist
      	setStatus(PlaylistStatus.SAVING);
      	// SAVE writes whatever playlist is current, not one carried in the intent.
      	final Playlist incomingPlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	savePlaylist(incomingPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued. cancelled stays set for the rest of
    // this service instance, so it also stops the current load or expand.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
  			this.cancelled = true;
  			if (this.playlistFile != null)
  				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			if (this.expander != null)
  				this.expander.cancel();
        // Ends the service once the queued work is done; onDestroy then cancels any loader or
        // expander still running.
        stopSelf();
      }
		}
	  
	  // The cancel intent is still queued, and onHandleIntent ignores it.
	  return super.onStartCommand(intent, flags, startId);
	}

  /**
   * Makes the expanded playlist the current one and broadcasts its id.
   */
  private void broadcastPlaylistExpanded(Playlist returnPlayList) {
		if (returnPlayList != null) {
      final Intent intent = new Intent(Audioplayer_1595571894_5e815dac0a_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
  		// The current playlist is replaced before sending, so receivers that call
  		// getCurrentPlaylist see the expanded one.
  		currentPlaylist = returnPlayList;
  		intent.putExtra(EXTRA_PLAYLIST_ID, returnPlayList.id);
      broadcastManager.sendBroadcast(intent);
    }
	}

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    final Intent intent = new Intent(Audioplayer_1595571894_5e815dac0a_PlaylistManager.ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same order as for expand: the current playlist is set before the broadcast goes out.
		Audioplayer_1595571894_5e815dac0a_PlaylistManager.setCurrentPlaylist(playlist);
  	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
	}

  /**
   * Builds a new playlist with the source's id, name, description, author, artwork and category,
   * plus tracks read from the four resource arrays. Returns null if the source playlist or the
   * resources are null.
   */
  private Playlist expandPlaylist(Playlist aPlaylist,
  		int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
  	Playlist returnPlaylist = null;
    if (aPlaylist != null) {
	    final Resources resources = this.getResources();
	    if (resources != null) {
				// The expander takes only the id and name, so the four metadata fields are
				// copied over below.
				this.expander =
						new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
				if (this.expander != null) {
					final String[] files = resources.getStringArray(filesResId);
	        final String[] titles = resources.getStringArray(titlesResId);
	        final String[] descriptions = resources.getStringArray(descriptionsResId);
	        final String[] trackTypes = resources.getStringArray(trackTypesResId);
					this.expander.description = aPlaylist.description;
					this.expander.author = aPlaylist.author;
					this.expander.artwork = aPlaylist.artwork;
					this.expander.category = aPlaylist.category;
					// The four arrays are passed in the same order as their resource ids.
					returnPlaylist =
							this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
	    }
    }
		return returnPlaylist;
	}
}
