/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: requests are handled
 * one at a time on the worker thread, the resulting playlist is kept in the static
 * currentPlaylist, and each outcome is sent as a local broadcast. Every step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so readStatus,
 * isLoading, isExpanding and isBusy can query progress from other components. Loading accepts a
 * file only if its timestamp falls within a maximum age. Expanding copies the current playlist's
 * metadata, appends tracks from four string-array resources and can then save the result. Cancel
 * requests arrive through onStartCommand on the main thread and set flags that onHandleIntent
 * checks after its work returns.
 */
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

public class Audioplayer_1595567792_6e7b2b936d_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread, and it is copied into
	 * EXTRA_STATUS by sendError and the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set to true by a cancel request in onStartCommand; nothing in this class resets it, so it
	 * affects every later load or expand handled by the same service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the loader most recently created by loadPlaylist or savePlaylist, so that
	 * onStartCommand and onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the expander from the latest expand request, so that a cancel or onDestroy on the main
	 * thread can stop it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist. It is replaced only after a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1595567792_6e7b2b936d_PlaylistManager() {

		super("Audioplayer_1595567792_6e7b2b936d_PlaylistManager");

		// This initial value lives only in the field; the preferences keep their previous value
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An intent without this extra gets PLAYLIST_MAX_AGE_MILLISECS (one day).
				// createLoadIntent passes 0 instead, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested after loadPlaylist returns. A cancelled load
					// therefore ends in an error broadcast, even if a playlist was read, and
					// currentPlaylist is left unchanged.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendError(filename, null);
					} else if (playlist == null) {

						// EXTRA_STATUS carries the reason loadPlaylist left behind: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the loader reported failure
						// without throwing.
						Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {

						Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_LOADED);

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {

					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;

				// Takes a local copy of the static field, so the whole expansion works on one
				// playlist even if setCurrentPlaylist replaces it meanwhile.
				Playlist current = currentPlaylist;

				if (current != null) {

					// Kept so that the error broadcasts after expansion name the playlist that was
					// meant to be expanded.
					final String previousPlaylistId = current.id;

					// Each of the four ids must name a string-array resource. A missing extra
					// gives 0, which is not a resource id, and getStringArray throws
					// Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);

					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);

					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, because !"".equals(null) is true; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendError(null, current.id);

						playlist = null;
						return;
					} else if (current != null) {

						Resources resources = getResources();

						if (resources != null) {

							expander = new Playlist.PlaylistExpander(
									current.id,
									current.name);

							if (expander != null) {

								String[] files = resources
										.getStringArray(filesResId);

								String[] titles = resources
										.getStringArray(titlesResId);

								String[] descriptions = resources
										.getStringArray(descriptionsResId);

								String[] trackTypeArray = resources
										.getStringArray(trackTypesResId);

								// The new playlist keeps the id, name and metadata of the current
								// one; only tracks are added.
								expander.description = current.description;
								expander.author = current.author;
								expander.artwork = current.artwork;
								expander.category = current.category;

								playlist = expander.addTracks(
										files, titles, descriptions,
										trackTypeArray).build();
							} else {

								playlist = null;
							}
						} else {

							playlist = null;
						}
					} else {

						playlist = null;
					}

					// The expander's cancel flag is checked after build, so a cancel that lands
					// during expansion discards the built playlist.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendError(null, previousPlaylistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist. This happens before
						// currentPlaylist is replaced.
						AudioService
								.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent broadcast = new Intent();

							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on success; on either error branch the previous
							// playlist stays current.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {

							savePlaylist(playlist,
									filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendError(null, previousPlaylistId);
					}
				} else {

					// There is no current playlist to expand, so neither a filename nor a playlist
					// id is attached to the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// savePlaylist handles a null currentPlaylist or a null filename by reporting
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader and writes it to the file. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. Invalid arguments or an IOException set ERROR_SAVING and send an
	 * error broadcast. Because the status stays SAVING while the write runs, onDestroy leaves this
	 * loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			sendError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSaved(filename);
				} catch (IOException ex) {

					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other outcome returns null
	 * and sets a status that explains why. Example: with now = 1,000,000,000, timestamp =
	 * 999,000,000 and the default maximum age of 86,400,000, the age is 1,000,000 ms, so the
	 * status is FRESH. A timestamp later than now gives a negative age, which counts as STALE
	 * unless maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The time is read before loading, so the time the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.timestamp;

					if (maxAgeMillisecs <= 0
							|| (age >= 0 && age <= maxAgeMillisecs)) {

						playlist = loader
								.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist on this worker thread, before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {

						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fex) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {

				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(preferenceName, status.name());

				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void sendError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595567792_6e7b2b936d_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of 0 accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
	 * than waiting behind queued work. super still queues the cancel intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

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
	public void onDestroy() {

		// A loader that is saving is not cancelled, so the write can finish; an active expander is
		// always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null) {

			if (preferences.contains(PREF_STATUS)) {

				status = PlaylistStatus
						.valueOf(preferences
								.getString(PREF_STATUS,
										PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Prefix shared by every request action and every broadcast action.
	 */
	public static String getActionPrefix() {

		return PACKAGE_NAME + ".Audioplayer_1595567792_6e7b2b936d.PlaylistManager.";
	}

	private static final String PACKAGE_NAME = "com.brirenex.lgunedannauralkp";

	private static final String PREFERENCES_NAME = PACKAGE_NAME
			+ ".Audioplayer_1595567792_6e7b2b936d.PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";

	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than actions and preferences: the package name followed directly
	 * by PlaylistManager.
	 */
	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager"
			+ ".extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_STATUS = PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in an int before it is widened to
	 * long.
	 */
	static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1595567792_6e7b2b936d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Expanding counts as loading here. Like the other queries, it reads the stored status, not
	 * the field.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Busy means the stored status is SAVING or EXPANDING; LOADING does not count.
	 */
	static boolean isBusy(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
