/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, and the
 * intent's action picks the job. Each job records its progress as a status in private shared
 * preferences, so static helpers such as getStatus and isExpanding can read it from any context.
 * Each job reports its outcome through in-process local broadcasts that carry filename, playlist
 * id or status extras. The playlist from the last successful load or expand is held in a static
 * field, and later expand and save jobs read it. A cancel intent acts as soon as it arrives, in
 * onStartCommand, without waiting in the worker queue.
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
 * IntentService queues intents and handles them one after another on a single worker thread, so
 * load, expand and save never overlap inside one instance. onStartCommand and the lifecycle
 * callbacks run on the main thread.
 */
public class Audioplayer_1595567273_99c9d023a9_PlaylistManager extends IntentService {
	
	// Intent actions and broadcasts
	private static final String PLAYLISTMANAGER_PREFIX = "com.brirenex.lgunedannauralkp.Audioplayer_1595567273_99c9d023a9.PlaylistManager.";
	
	/**
	 * getActionPrefix returns the shared prefix, so other code can build matching action names.
	 */
	private static final String ACTION_LOAD = PLAYLISTMANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLISTMANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PLAYLISTMANAGER_PREFIX + "action.EXPAND";
	
	/**
	 * Only onStartCommand acts on this action; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = PLAYLISTMANAGER_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Failure broadcasts
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The only public broadcast action. It is sent for every failed or cancelled job, and
	 * EXTRA_STATUS names the status at that moment. The one exception is a load that yields no
	 * playlist, which sends BROADCAST_PLAYLIST_NOT_LOADED instead.
	 */
	public  static final String BROADCAST_ERROR = PLAYLISTMANAGER_PREFIX + "broadcast.ERROR";
	
	private static final String PLAYLISTMANAGER_EXTRA_PREFIX = "com.brirenex.lgunedannauralkp.PlaylistManager.";
	
	/** The filename argument for actions in PlaylistManager */
	private static final String EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Status name associated with a BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR  message */
	private static final String EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.STATUS";

	/** The maximum age of a saved playlist in order to load it */
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Playlist expansion parameters */
	private static final String EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Whether the playlist should be saved to a file after the expansion completes */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file. It holds the single STATUS key, which setStatus writes and
	 * getStatus reads.
	 */
	private static final String PLAYLISTMANAGER_STATUS_PREFS = "com.brirenex.lgunedannauralkp.Audioplayer_1595567273_99c9d023a9.PlaylistManager";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives each service instance. Load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1595567273_99c9d023a9_PlaylistManager() {
		super("Audioplayer_1595567273_99c9d023a9_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist. An intent without
	 * this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595567273_99c9d023a9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and its
	 * saved timestamp passes the age test. Otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or with status left at LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);					
				if (loader.isCancelled() || loader.hasFailed()) {
					/* The loading process has been cancelled or interrupted. Do nothing */
				} else {
					long ageMilliseconds = now - loader.timestamp;
					// Example: with maxAge 86400000 (the one-day default) and a timestamp saved
					// 3600000 ms ago, age is 3600000 and the playlist is fresh. A timestamp later
					// than now gives a negative age and counts as stale. A maxAge of 0 or less
					// skips the test.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores and
						// broadcasts the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last job of any instance, even one already
	 * destroyed. It returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_STATUS_PREFS, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix(){
		return PLAYLISTMANAGER_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING, and the name is
	 * reported as given. A successful save sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename/* Filename */, null/* Playlist ID */);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// After this assignment, onDestroy and a cancel see the save loader. onDestroy leaves it
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null/* Playlist ID */);
			}					
		}
		
	}
	/**
	 * Every status change goes to the field, which broadcasts read, and to preferences, which the
	 * static queries read.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		putStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void putStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_STATUS_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor prefEditor = sp.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, statusValue.name());
				// commit writes synchronously, so the stored status is up to date before the job
				// moves on.
				prefEditor.commit();
			}
		}
	}
	/**
	 * The status extra is taken from the current field, so setStatus must run before this call.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, so any component with a context can use them without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it. It
		// delivers only inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so the file write is not cut short. A load or
		// expansion is marked cancelled, and onHandleIntent reports that after its work returns.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day, 86400000 ms. createLoadIntent always sets 0, which
			// turns the check off.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* Default expiration time: One day */);
			
			// A missing or empty name fails right away with ERROR_LOADING, and no load is tried.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null/* Playlist ID */);
				return;
			}
			
			playlist = loadPlaylist(fileName, maxAgeMilliseconds);
			// Cancel is checked after loading because the main thread can change loader state
			// during the load. A cancel wins even when a playlist came back, and that playlist is
			// then not stored or broadcast here.
			if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName/* Filename */, null/* Playlist ID */);
			} else {
				// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader failure
				// (status still LOADING). EXTRA_STATUS lets receivers tell these cases apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent(); 
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent(); 
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLoadedPlaylist see
					// it.
					setLoadedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			
			// Expansion builds on the playlist stored by the last load or expand. If there is
			// none, the job fails with ERROR_EXPANDING and no ids.
			Playlist playlistToExpand = getLoadedPlaylist(), expandedPlaylist = null;
			if (playlistToExpand != null) {
				final String loadedPlaylistId = playlistToExpand.id;
				// Each resource ID defaults to 0 when the extra is absent. The caller must pass
				// valid string-array IDs, because getStringArray throws
				// Resources.NotFoundException for an ID it cannot find.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a save can still be tried;
				// savePlaylist then ends it with ERROR_SAVING.
				final boolean saveToFileAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this job started ends it before anything is built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/* Filename */, playlistToExpand.id/* Playlist ID */);
					return;
				} else {
					// Perform expansion 
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander takes the source id and name. The lines below copy
							// description, artwork, author and category, so the built playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] filesArray= resources.getStringArray(filesResID);
								String[] titlesArray= resources.getStringArray(titlesResID);
								String[] descriptionsArray= resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);

								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								expandedPlaylist = expander.addTracks(filesArray, 
										titlesArray, 
										descriptionsArray, 
										trackTypesArray).build();
							}							
						}
					}
				}
					
				// The expander can be cancelled from onStartCommand or onDestroy while addTracks()
				// runs.
				if (expander != null && expander.isCancelled()) {						
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/* Filename */, loadedPlaylistId/* Playlist ID */);
				} else {
					// Status and AudioService are updated and the static playlist is replaced
					// before the broadcast, so later SAVE or EXPAND intents work on the expanded
					// playlist.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// Runs in the same worker pass, so EXPANDED is followed by SAVING and
							// then by SAVED or ERROR_SAVING, each with its own broadcast.
							if (saveToFileAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null/* Filename */, loadedPlaylistId/* Playlist ID */);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null/* Filename */, null/* Playlist ID */);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist the last load or expand stored; savePlaylist reports
			// ERROR_SAVING when there is none.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, the onStartCommand method will handle it.
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a job already running on
	 * the worker. Every intent, cancel included, is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* IF the action is a CANCEL 
		 * THEN cancel the loading or expansion operations
		 */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Sets the flag, sets the loader state and cancels the expander, so whichever job is
			// running sees the cancel when it checks. stopSelf then asks the system to stop the
			// service, which leads to onDestroy.
			cancelled = true; 
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
