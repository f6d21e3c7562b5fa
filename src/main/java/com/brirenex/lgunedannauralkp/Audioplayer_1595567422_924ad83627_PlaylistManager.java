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
 * IntentService that loads, expands and saves the playlist on its worker thread. It reports each
 * step as a local broadcast and stores it as a status in shared preferences.
 */
public class Audioplayer_1595567422_924ad83627_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts are built from PREFIX, while extras use a separate namespace, so the
	 * two must not be mixed when matching intents.
	 */
	public static final String PREFIX;
	public static final String ACTION_LOAD;
	public static final String ACTION_SAVE;
	public static final String ACTION_EXPAND;
	public static final String ACTION_CANCEL;
	public static final String BROADCAST_PLAYLIST_LOADED;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED;
	public static final String BROADCAST_PLAYLIST_EXPANDED;
	public static final String BROADCAST_PLAYLIST_SAVED;
	public static final String BROADCAST_ERROR;
	public static final String EXTRA_FILENAME;
	public static final String EXTRA_PLAYLIST_ID;
	public static final String EXTRA_MAX_AGE_MILLISECS;
	public static final String EXTRA_FILES_RES_ID;
	public static final String EXTRA_TITLES_RES_ID;
	public static final String EXTRA_DESCRIPTIONS_RES_ID;
	public static final String EXTRA_TRACK_TYPES_RES_ID;
	public static final String EXTRA_SAVE_AFTER_EXPANDING;
	public static final String EXTRA_STATUS;
	public static final String STATUS;
	
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance. Receivers fetch it
	 * with getSharedPlaylist after a broadcast that carries only its id.
	 */
	private static Playlist sharedPlaylist;
	
	public static String getPrefix(){
		return Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX;
	}
	
	static { 
		PREFIX =
			"com.brirenex.lgunedannauralkp.Audioplayer_1595567422_924ad83627.PlaylistManager.";
		ACTION_LOAD = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "action.LOAD";
		ACTION_SAVE = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "action.SAVE";
		ACTION_EXPAND = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "action.EXPAND";
		ACTION_CANCEL = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "action.CANCEL";
		
		BROADCAST_PLAYLIST_LOADED = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";
		BROADCAST_ERROR = Audioplayer_1595567422_924ad83627_PlaylistManager.PREFIX + "broadcast.ERROR";
		
		// Extras use a shorter namespace than actions and broadcasts
		EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
		EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
		EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
		EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
		
		STATUS = "STATUS";
	}
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1595567422_924ad83627_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1595567422_924ad83627_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an intent to be passed to this IntentService.
	 * The service is to start loading the playlist from the saved file.
	 * @param context The context used to address this service
	 * @param filename Name of the file from which to load the playlist
	 * @return The LOAD intent
	 */
	static Intent buildLoadIntent (Context context, String filename) {
		Intent i = new Intent
			(Audioplayer_1595567422_924ad83627_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1595567422_924ad83627_PlaylistManager.class);
		i.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check. Without this extra, onHandleIntent falls back to
		// 86400000 ms, which is 24 hours.
		i.putExtra(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = ignore max age
		return i;
	}

	/**
	 * Loads the playlist from file. It is called by {@link #onHandleIntent(Intent)},
	 * which runs on the service's worker thread.
	 * 
	 * @param filename Name of the file from which to load the playlist
	 * @param maxAgeMillisecs The playlist won't validate if its age is older than this 
	 *        value; 0 or less disables the check
	 * @return A {@link Playlist} initialized with the information read from the file, 
	 *         or null if the file could not be read, was stale or the load was cancelled
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load (this, filename);
				// On cancel or failure, playlist stays null and no status is set here.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// A negative age means the file's timestamp is later than the read start. For
					// example, with maxAge 86400000 and a timestamp 25 h old, age is 90000000,
					// which is above the limit, so the file is STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus (PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			} catch (FileNotFoundException fnfex) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * 
	 * @param cw The context from which to read the status. The preferences carrying it
	 *        can be read from any context (using the same package name), 
	 *        as long as a reference to it is used
	 * @return The status this service recorded when it called 
	 *         {@link #persistStatus(String, PlaylistStatus)}. This returned status 
	 *         is "persistent", as it survives into the next run of the application.<br>
	 *         If no status could be found, {@link PlaylistStatus#UNKNOWN} is returned.
	 */
	static PlaylistStatus getStatus (ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one in persistStatus, or the status is never
		// found.
		SharedPreferences settings = cw.getSharedPreferences ("com.brirenex.lgunedannauralkp.Audioplayer_1595567422_924ad83627.PlaylistManager", 
			MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains (Audioplayer_1595567422_924ad83627_PlaylistManager.STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf 
						(settings.getString
							( Audioplayer_1595567422_924ad83627_PlaylistManager.STATUS, 
							  PlaylistStatus.UNKNOWN.name () ));
			}
		}
		
		return status;
	}
	
	static void setSharedPlaylist (Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}
	
	private void savePlaylist (Playlist playlist, String filename) {
		// A null or empty filename or a null playlist skips the write and reports ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals (filename) ) {
			setStatus (PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				broadcastPlaylistSaved (filename);
				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace ();
			}
		}
		
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// status is never null: the constructor sets UNKNOWN.
		broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_STATUS, status.name ());
		if (filename != null) {
			broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcaster is only set in onCreate, so this must not run before it.
		broadcaster.sendBroadcast (broadcastIntent);
	}
	
	private void broadcastPlaylistSaved (String filename) {
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast (broadcastIntent);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding (ContextWrapper cw) {
		PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Keeps the field and the persisted copy in step. The static is* checks read only the
	 * persisted copy.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		persistStatus (Audioplayer_1595567422_924ad83627_PlaylistManager.STATUS, status); 
	}
	
	/**
	 * 
	 * @param propId property id
	 * @param status status to persist
	 */
	private void persistStatus (String propId, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences 
				("com.brirenex.lgunedannauralkp.Audioplayer_1595567422_924ad83627.PlaylistManager", 
				 MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit ();
			if (editor != null) {
				editor.putString (propId, status.name ());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit ();
			}
		}
	}
	
	@Override
	public void onCreate () {
		super.onCreate ();
		broadcaster = LocalBroadcastManager.getInstance (this);
	}
	
	/**
	 * This method is called just before the service is destroyed. Here we attempt
	 * to stop any operations that are being carried out on a separate thread: loading
	 * or expanding the playlist. A save in progress is left to finish.
	 */
	@Override
	public void onDestroy () {
		// A save is left running. The loader is cancelled only while it is reading or parsing.
		if (this.status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy ();
	}

	/**
	 * Performs the work of the {@link IntentService}, which is running in its
	 * own thread. Depending on the action in the intent passed to the service,
	 * it LOADs the playlist, EXPANDs it or saves it (SAVE action)
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// This 86400000 ms default (24 h) applies only when the extra is absent.
				// buildLoadIntent always sets 0.
				long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else {
					Playlist playlist = loadPlaylist (filename, maxAge);
					// A cancel can arrive on the main thread while loadPlaylist runs, so the flag
					// and both workers are checked before reporting a result.
					if (! cancelled && (loader == null || ! loader.isCancelled()) 
							&& (expander == null || ! expander.isCancelled())) {
						if (playlist == null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_STATUS, status.name ());
							broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast (broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getSharedPlaylist see the new one.
							Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist (playlist);
							broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra (Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast (broadcastIntent);
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Snapshot of the static field, so a concurrent setSharedPlaylist cannot swap it
				// mid-expansion.
				Playlist playlistToExpand = sharedPlaylist;
				String oldPlaylistId = null;
				if (playlistToExpand != null) {
					oldPlaylistId = playlistToExpand.id; 
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}
				
				// A missing extra yields 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then ends in
				// ERROR_SAVING.
				saveAfterExpanding = ! "".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander (playlistToExpand.id, 
								playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray (filesResId);
							String[] titles = resources.getStringArray (titlesResId);
							String[] descriptions = resources.getStringArray (descriptionsResId);
							String[] trackTypes = resources.getStringArray (trackTypesResId);
							// Description, author, artwork and category carry over so the metadata
							// state survives the expansion.
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;
							expander.category = playlistToExpand.category;
							newPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
						}
					}
				}
				
				// A cancel during addTracks or build wins over any result and reports the old id.
				if (expander != null && expander.isCancelled()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, oldPlaylistId);
				} else {
					if (newPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded (newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (Audioplayer_1595567422_924ad83627_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers resolving the id get the
							// expanded playlist.
							Audioplayer_1595567422_924ad83627_PlaylistManager.setSharedPlaylist (newPlaylist);
							broadcastIntent.putExtra 
								(Audioplayer_1595567422_924ad83627_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast (broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist (newPlaylist, filename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals (action)) {
				// savePlaylist sets SAVING again itself, unless its arguments are rejected.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (sharedPlaylist,
						intent.getStringExtra (EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals (action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This method is called when the service is started via a call to 
	 * {@link Context#startService(Intent)}.<br><br>
	 * 
	 * We use it to intercept and handle the ACTION_CANCEL action.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction ();
			// onStartCommand runs on the main thread before the intent is queued. Cancelling here
			// can therefore interrupt work the worker thread is doing now.
			if (action != null && ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf with no id stops the service even if other intents are still queued.
				stopSelf ();
			}
		}
		
		// super queues the intent for onHandleIntent, where CANCEL is ignored.
		return super.onStartCommand (intent, flags, startId);
	}

}
