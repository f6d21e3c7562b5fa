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

/**
 * Background service that loads, expands and saves playlists. It reports its progress through local
 * broadcasts and keeps the status of the last action in a shared preferences file.
 */
public class Audioplayer_1595568039_0c306c327b_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below begins with this prefix. The extra keys use a shorter
	 * prefix and do not.
	 */
	private static final String ACTIONS_PREFIX = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.";
	private static final String ACTION_LOAD = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Key under which the status is stored in the shared preferences */
	private static final String STATUS = "STATUS";
	/** Maximum age of a loaded playlist when the load intent does not specify one: one day */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Status of the most recently executed action.  As we can have only one playlist being loaded
	 * simultaneously, we do not need to track many of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel request has been received
	 */
	private volatile boolean cancelled;
	/**
	 * Handler for the file that stores the playlist to load or save it
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Handler for the playlist expansion
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Manager used to send the local broadcasts about the results of the actions
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist most recently loaded or expanded
	 */
	private static Playlist loadedPlaylist;
	/** Name of the shared preferences file where the status is stored */
	private static final String STATUS_SP = "com.brirenex.lgunedannauralkp.Audioplayer_1595568039_0c306c327b.PlaylistManager";


	/**
	 * Builds up an intent specifying that the playlist contained in the indicated filename should
	 * be loaded, notifying about its result at the end
	 *
	 * @param context Current execution context
	 * @param playlistFileName Name of the file from which the playlist should be loaded
	 * @return Generated intent for the send call
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595568039_0c306c327b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the age check in loadPlaylist. DEFAULT_MAX_AGE only applies to
		// load intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in the given file, unless it is older than the given maximum age
	 *
	 * @param playlistFileName Name of the file from which the playlist should be loaded
	 * @param maxAge            Maximum age of the stored playlist in milliseconds, no limit if 0 or less
	 * @return Loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}
		try {
			// The time is taken before the file is read, so time spent reading does not count
			// towards the file's age.
			long now = System.currentTimeMillis();

			playlistFile.load(this, playlistFileName);
			// If the load is cancelled or fails without throwing, null is returned and the
			// status stays as the caller set it.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long elapsedTime = now - playlistFile.timestamp;
				// A negative age, meaning a timestamp later than now, also counts as stale. With
				// maxAge 86400000, a file written 90000000 ms ago is STALE and its body is not
				// read.
				if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Interprets the status stored in the shared preferences file, so we can now what is happening
	 * at every moment regardless of the Activity we are in, even if no broadcast is received after
	 * the prompted action ends
	 *
	 * @param context Current execution context
	 * @return Status read from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_SP,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			String storedStatus = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			// Renaming a PlaylistStatus constant breaks reading values saved before the rename.
			s = PlaylistStatus.valueOf(storedStatus);
		}
		return s;
	}

	/**
	 * Getter for the action prefix
	 *
	 * @return Action prefix
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	/**
	 * Setter for the loadedPlaylist static variable
	 *
	 * @param newPlaylist Playlist to assign to loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		// This field is static, so the playlist is shared by every caller and outlives the service
		// instance that loaded it.
		loadedPlaylist = newPlaylist;
	}
	/**
	 * Saves the given playlist with the specified name
	 *
	 * @param playlist Playlist to save
	 * @param playlistFileName Name of the file where it should be saved
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null or empty name is rejected. A null name also leaves the file name out of the error
		// broadcast.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
			return;
		}
		// SAVING is set before the loader is replaced, so an onDestroy during the write leaves it
		// running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(playlistFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
		}
	}

	/**
	 * Centralized method to save the new status value in the shared preference
	 *
	 * @param newStatus Status to save
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because sendErrorBroadcast and the not-loaded broadcast read it.
		// The stored copy lets readStatus see the status from any context.
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Sends a broadcast to inform that the playlist has been saved successfully in the indicated
	 * `playlistFileName`
	 *
	 * @param playlistFileName Name of the file where the playlist has been saved
	 */
	private void sendSavedBroadcast(String playlistFileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Saves the received status in the shared preferences file, under the specified key as a String
	 *
	 * @param key       Key under which to store the value
	 * @param newStatus Status to save in the file
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SP,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to inform about an error in the current operation
	 *
	 * @param playlistFileName Name of the file of the playlist, if any
	 * @param playlistId Identifier of the playlist the error refers to, if any
	 */
	private void sendErrorBroadcast(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this extra carries the reason for the error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the currently loaded playlist
	 *
	 * @return Currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true iff the service is currently expanding playlist declarations
	 *
	 * @return `true` if `EXPANDING`
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true iff the service is currently loading a playlist or expanding declarations in it
	 *
	 * @return `true` if `LOADING` or `EXPANDING`
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading as well.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true iff the service is saving or expanding a playlist
	 *
	 * @return `true` if `SAVING` or `EXPANDING`
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as saving too, since an expand request can end with a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1595568039_0c306c327b_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1595568039_0c306c327b_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers only work after this point. onHandleIntent always runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Stops an unfinished file operation, unless a playlist is being saved
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		// Requests with no intent or no action are ignored.
		if (intent == null || (action = intent.getAction()) == null) { return; }
		String data;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			data = intent.getStringExtra(Audioplayer_1595568039_0c306c327b_PlaylistManager.EXTRA_FILENAME);
			// A missing extra means a one-day limit, while buildLoadIntent passes 0 for no limit.
			long maxAge = intent.getLongExtra(Audioplayer_1595568039_0c306c327b_PlaylistManager.EXTRA_MAX_AGE,
					DEFAULT_MAX_AGE);
			if (data == null || "".equals(data)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(data, null);
				return;
			}
			Playlist playlist = loadPlaylist(data, maxAge);
			// A cancel arrives through onStartCommand on the main thread while this worker runs,
			// so it is checked once the load returns.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(data, null);
				return;
			}
			// onDestroy cancels the loader without setting cancelled, so the loader's own state is
			// checked as well.
			if ((playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(data, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast so receivers can fetch it with
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, data);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, data);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the last loaded playlist, so a load must have completed first.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			playlistId = currentPlaylist.id;
			// A missing resource id arrives as 0, and getStringArray throws
			// Resources.NotFoundException for it, so all four ids are required.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			data = intent.getStringExtra(Audioplayer_1595568039_0c306c327b_PlaylistManager.EXTRA_FILENAME);
			// An empty file name turns off saving. A null name still passes here and is then
			// rejected by savePlaylist with ERROR_SAVING.
			boolean saveToFile = !"".equals(data) &&
					intent.getBooleanExtra(Audioplayer_1595568039_0c306c327b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] description = res.getStringArray(descriptionsId);
						String[] types = res.getStringArray(typesId);
						// The expanded playlist keeps the metadata of the playlist it came from.
						expander.description = currentPlaylist.description;
						expander.artwork = currentPlaylist.artwork;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						playlist = expander.addTracks(files, titles, description, types).build();
					}
				}
			}
			// This is checked after expand returns, because a cancel can be received while it
			// runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, so
					// receivers read the expanded version.
					loadedPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving comes after the expanded broadcast, and its status then replaces
				// EXPANDED.
				if (saveToFile) {
					savePlaylist(playlist, data);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist was last loaded or expanded, which is null if there was
			// none.
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(Audioplayer_1595568039_0c306c327b_PlaylistManager.EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the request being handled.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
