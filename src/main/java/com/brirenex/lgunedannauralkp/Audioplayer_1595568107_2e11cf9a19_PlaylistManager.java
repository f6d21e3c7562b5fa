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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted
 * on in onStartCommand instead. Status is mirrored into shared preferences so the static helpers
 * can read it without an instance.
 */
public class Audioplayer_1595568107_2e11cf9a19_PlaylistManager extends
		IntentService {

	// Status of loading/expanding/saving/..
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True if the user cancelled the loading/expanding
	private volatile boolean cancelled;

	// Objects used to load/expand and save playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1595568107_2e11cf9a19_PlaylistManager() {
		// Call the constructor of the parent
		super("Audioplayer_1595568107_2e11cf9a19_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create an intent for the Action: load a playlist from file
		Intent result = new Intent(getPrefix() + "action.LOAD", null, context,
				Audioplayer_1595568107_2e11cf9a19_PlaylistManager.class);
		result.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled. status records which,
	 * except after a silent cancel or failure in open. maxAgeMillis <= 0 accepts any age. Example:
	 * a max age of 86,400,000 ms and a file 90,000,000 ms old gives STALE. A negative age (file
	 * timestamp after now) is also STALE unless the check is off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Initialize empty result
		Playlist result = null;

		// Create the loader object, kept in a field so that it can be
		// cancelled
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// Record current timestamp
				long now = System.currentTimeMillis();

				// Open the file with the loader
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check the age of the loaded file, and mark it as stale
					// if it is too old
					long age = now - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {

						// Parse the file and get the playlist contents from it
						result = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);

				}

			} catch (FileNotFoundException e) {
				// If the file is not found, just record it
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last status set by any run, and UNKNOWN
	 * before the first. valueOf throws if the stored name is no longer an enum constant, so
	 * renaming a constant breaks values already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Get reference to the shared project settings
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.brirenex.lgunedannauralkp.Audioplayer_1595568107_2e11cf9a19.PlaylistManager",
				Context.MODE_PRIVATE);

		if ((sharedPref != null) && sharedPref.contains("STATUS"))
			// Get the last stored status value
			result = PlaylistStatus.valueOf(sharedPref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	/**
	 * Shared prefix of every action and broadcast name. Senders and receivers must build names
	 * from it.
	 */
	public static String getPrefix() {
		return "com.brirenex.lgunedannauralkp.Audioplayer_1595568107_2e11cf9a19.PlaylistManager.";
	}

	/**
	 * Static so EXPAND, SAVE and callers outside the service share the playlist kept from the last
	 * load or expand.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1595568107_2e11cf9a19_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Null or empty input reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Instantiate the loader that will save this playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {

					// Save the playlist
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that we have finished saving
					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Must run before broadcastError, which sends the current status name.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// Save the new status locally
		status = newStatus;

		// Now save it into relative prefs
		saveStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		// Send broadcast to signal that we have finished saving
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {

		// Get reference to the shared project settings
		SharedPreferences sharedPref = getSharedPreferences(
				"com.brirenex.lgunedannauralkp.Audioplayer_1595568107_2e11cf9a19.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {

			// I need an editor object to make changes
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();

			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Send broadcast to signal an error
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.LOADING)
				|| (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING) ||
				(current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; only a running load or expand is cancelled.
	 */
	@Override
	public void onDestroy() {

		// If I am not saving and the loader is still working
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// Set loader state to cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If there is an active expander
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			// Stop it
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD")
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
				// An absent extra defaults to one day (24*60*60*1000 = 86,400,000 ms).
				// createLoadIntent always sets 0 instead.
				final long maxAge = intent.getLongExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any playlist that was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// status carries the reason recorded by loadPlaylist, so receivers can
						// tell why nothing was loaded.
						if (newPlaylist == null) {
							// Send broadcast to signal that the playlist was not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Put in loaded playlist status
							broadcast.putExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS",
									status.name());
							// Put in loaded file name
							broadcast.putExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
									filename);
							
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (newPlaylist != null) {

								// Send broadcast to signal that we have
								// finished loading
								Intent broadcast = new Intent();
								broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the loaded playlist in the service
								loadedPlaylist = newPlaylist;
								// Put in loaded file name
								broadcast.putExtra(
										"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
										filename);
								// Put in loaded playlist ID
								broadcast.putExtra(
										"com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);

							}
						}

					}
				}
			} else if ((getPrefix() + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from the last LOAD or EXPAND. Without one it
				// fails at once.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so cancel and error broadcasts carry the id of the playlist being
					// expanded.
					final String playlistId = playlist.id;
					// All four resource id extras must be supplied. Their default 0 is not a valid
					// resource id, and getStringArray throws for it.
					final int filesResId = intent
							.getIntExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent
									.getBooleanExtra(
											"com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Initialize empty result
					Playlist newPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						if (playlist != null) {

							// Get reference to resources
							Resources res = getResources();
							if (res != null) {

								// Create expander
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander != null) {

									// Get file names array
									String[] filenames = res.getStringArray(filesResId);

									// Get titles array
									String[] titles = res.getStringArray(titlesResId);

									// Get descriptions array
									String[] descriptions = res.getStringArray(descriptionsResId);

									// Get track types array
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Carries over metadata that is not passed to the expander's
									// constructor.
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									newPlaylist = expander
											.addTracks(filenames, titles, descriptions,
													trackTypes).build();

								}
							}

						}
					}

					// A cancel during the expansion is checked here
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Expanded successfully
							// Replace playlist in player service
							AudioService.onPlaylistExpanded(newPlaylist);
							// Send broadcast to signal that we
							// have finished expanding
							if (newPlaylist != null) {

								Intent broadcast = new Intent();
								broadcast
										.setAction(getPrefix()
												+ "broadcast.PLAYLIST_EXPANDED");
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the expanded playlist
								loadedPlaylist = newPlaylist;

								// Put in expanded playlist ID
								broadcast
										.putExtra(
												"com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
												newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);

							}

							// If I need to save the expanded playlist
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}
					}
				}
			} else if ((getPrefix() + "action.SAVE")
					.equals(action)) {
				// Status is SAVING even when savePlaylist then rejects null or empty input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL")
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy with
		// an earlier intent instead of waiting behind it in the queue.
		if ((intent != null)
				&& ((getPrefix() + "action.CANCEL")
						.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				// Set loader state to cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
