/*
 * Loads, expands and saves playlists on the IntentService worker thread. It records each step as a
 * status name in private shared preferences and reports outcomes through local broadcasts. Load
 * reads a file through Playlist.PlaylistLoader, rejects it if too old, and keeps the result in the
 * static currentPlaylist. Expand builds a new playlist from that one plus four string-array
 * resources, replaces it and can save it. Save writes currentPlaylist to a file. Cancel is caught
 * in onStartCommand on the main thread and marks the active loader or expander, which the worker
 * checks after each step.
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

public class PlaylistManager extends
		IntentService {
	public static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Every action and broadcast name starts with getKeyPrefix(), so receivers and senders can
	 * match on the full string.
	 */
	static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance; load and expand
	 * replace it only on success, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * updateStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so any later load or expand in
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can reach the loader
	 * or expander that is currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	static public String getKeyPrefix() {
		return "com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means forever
		return intent;
	}
	
	/**
	 * Reads the same preferences file and "STATUS" key that storeStatus writes, so any component
	 * can poll progress; an absent key gives UNKNOWN, and valueOf throws IllegalArgumentException
	 * on a name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences("com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(key)) {
			String statusStr = settings.getString(key, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public PlaylistManager() {
		super("Audioplayer_1595567488_c190917422_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the LocalBroadcastManager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel must be handled here because onHandleIntent takes intents one at a time; a cancel
	 * queued behind a running load would only be seen after the load ended. The super call still
	 * queues the intent, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		    stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so pollers see LOADING even for a
				// request that fails at once.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
				// A null or empty name fails without touching the file system; with null, the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else { 
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation outranks the result, so even a playlist that loaded is dropped
					// and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intentSuccess = new Intent();
							intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentSuccess.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(intentSuccess);
						}
					}
					else {
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without throwing.
						Intent intentError = new Intent();
						intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentError.addCategory(Intent.CATEGORY_DEFAULT);
						intentError.putExtra(EXTRA_STATUS, status.name());
						intentError.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentError);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setCurrentPlaylist call during expansion cannot change
				// the source halfway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each id defaults to 0, which is never a valid resource id, so getStringArray
					// would throw Resources.NotFoundException if an extra were missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
					 		EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the whole expansion.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the source id and name, copies its description,
							// author, artwork and category, and takes its tracks from the four
							// arrays given together to addTracks.
							expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									expander.description = 
										sourcePlaylist.description;
									expander.author =
										sourcePlaylist.author;
									expander.artwork =
										sourcePlaylist.artwork;
									expander.category =
										sourcePlaylist.category;
									expandedPlaylist = expander
											.addTracks(files, titles, descriptions,
													trackTypes).build();
							}
						}
					}
					// As with loading, a cancelled expander wins over a built playlist, which is
					// then thrown away.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentSuccess = new Intent();
							intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist gets the id the expander was built with, the source
							// id, so receivers see the same id before and after expansion.
							currentPlaylist = expandedPlaylist;
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(intentSuccess);
						}
						// Saving starts only after the EXPANDED broadcast, so status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand onto; the error
					// broadcast then carries neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent.
				final Playlist playlist = currentPlaylist; 
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Shared by the save action and by expand. It replaces the loader field with one wrapping the
	 * playlist so onDestroy can see the save in progress. Any IOException from writing ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
			if (playlist == null || filename == null || 
				"".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			else {
				updateStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);  
				if (loader != null) {
					try {
						loader.save(this, filename);
						updateStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						updateStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
	}

	@Override
	public void onDestroy() {
		// A save under way is left to finish while status is SAVING; in any other status a pending
		// or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The time is read before loading, and age is now minus the loader's timestamp. Example: with
	 * a one-day limit of 86,400,000 ms and a file stamped two days earlier, age is 172,800,000,
	 * which is over the limit, so status becomes STALE and null is returned. A negative age, from
	 * a stamp in the future, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader(); 
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a max age of 0 never makes the playlist stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent assigns currentPlaylist,
						// matching the order used after an expansion.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = 
				getSharedPreferences(
				"com.brirenex.lgunedannauralkp.Audioplayer_1595567488_c190917422.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once updateStatus returns.
				editor.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus("STATUS", newStatus);
	}
	
	/**
	 * The status extra is read from the field when this is called, so every caller updates status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentError);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentSuccess = new Intent();
		intentSuccess.setAction(BROADCAST_PLAYLIST_SAVED);
		intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
		intentSuccess.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentSuccess);		
	}
}
