/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent's action.
 * A load reads a file through Playlist.PlaylistLoader and checks its age. An expand builds a
 * larger list from currentPlaylist plus four string-array resources through
 * Playlist.PlaylistExpander, and may save it. A save writes currentPlaylist to a file. Every step
 * goes through setStatus, which updates the volatile field and the preferences, so the static
 * helpers can report progress without an instance. Cancel requests are handled in onStartCommand
 * and checked by the worker after each job, before anything is broadcast.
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

public class Audioplayer_1595567373_e2b2c1feb2_PlaylistManager extends IntentService {
	/**
	 * This is the prefix of every action and broadcast name and the preferences file name;
	 * changing it loses access to the stored status.
	 */
	private static final String FQCN = "com.brirenex.lgunedannauralkp.Audioplayer_1595567373_e2b2c1feb2.PlaylistManager";
	
	/**
	 * onHandleIntent matches only these four actions with equals. An intent with any other action,
	 * or none, is taken off the queue and does nothing.
	 */
	private static final String ACTION_LOAD = FQCN + ".action.LOAD";
	private static final String ACTION_EXPAND = FQCN + ".action.EXPAND";
	private static final String ACTION_SAVE = FQCN + ".action.SAVE";
	private static final String ACTION_CANCEL = FQCN + ".action.CANCEL";
	
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String PLAYLIST_SAVED = FQCN + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_FILENAME and the EXTRA_PLAYLIST_ID of the loaded list.
	 */
	private static final String PLAYLIST_LOADED = FQCN + ".broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with the reason nothing was loaded, and EXTRA_FILENAME.
	 */
	private static final String PLAYLIST_NOT_LOADED = FQCN + ".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries only EXTRA_PLAYLIST_ID, which is the ID of the expanded list.
	 */
	private static final String PLAYLIST_EXPANDED = FQCN + ".broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID. It is sent for
	 * bad input, failures and cancellations alike.
	 */
	private static final String ERROR = FQCN + ".broadcast.ERROR";
	
	/**
	 * The extra keys are not built from FQCN, so changing FQCN leaves them as they are. This key
	 * is read by load and save, and it also names the save target after an expansion.
	 */
	public static final String EXTRA_FILENAME = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME";
	/**
	 * This is read with getLongExtra, so it must be put as a long. A value of 0 or less means no
	 * age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This key and the next three hold ids of string-array resources for the expand action. Each
	 * one defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This key is only written into outgoing broadcasts; no request reads it.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * This is read as a boolean that defaults to false, so an expansion saves only when the
	 * request asks for it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name and is written into NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS";
	
	/**
	 * The preferences file has the same name as the FQCN prefix; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREF_FQCN = FQCN;
	/**
	 * The key under which setStatus stores the status name.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The list is static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by loadPlaylist for loading and by savePlaylist for saving, so it holds whichever of the
	 * two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by the expand action and left in place afterwards, so the cancel check after a load
	 * also looks at any expander from an earlier request.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only in onStartCommand. The worker reads it after a load and before an expansion
	 * begins.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the send
	 * methods use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit intent aimed at this service; the caller still has to start it.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595567373_e2b2c1feb2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param filename the play-list file to load
	 * @param maxAgeMilliSecs If &lt;= 0, the play list will be loaded whatever its age is, otherwise the play list will
	 * 		not be loaded if older than {@code maxAgeMilliSecs}.
	 * @return the loaded play-list, or {@code null} if the play-list was not loaded (either because an error occurred,
	 * 		of because the play-list is older than allowed) 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// This stays null on every path except a fresh load, and the caller uses that to tell
		// success from failure.
		Playlist playlist = null;
		// Stored in the field before load runs, so onStartCommand and onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not add to the age.
				final long loadingStartTimestamp = System.currentTimeMillis();
				// May throw FileNotFoundException or IOException, which the catches below handle.
				loader.load(this, filename);
				// If the loader reports cancelled or failed without throwing, null is returned and
				// the status stays LOADING as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading began. For example, a start of 1,000,000
					// ms and a saved timestamp of 400,000 ms give an age of 600,000 ms, which is
					// accepted by any limit of at least that. A negative age (saved timestamp
					// later than the start) counts as stale unless the limit is 0 or less.
					final long age = loadingStartTimestamp - loader.timestamp;
					if ((maxAgeMilliSecs <= 0L)
							|| ((age >= 0L) && (age <= maxAgeMilliSecs))) {
						// This is the only branch that builds a Playlist from the loader.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// give the list to the service itself
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// No list is built and AudioService is not told. The caller then sends
						// NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch comes first because FileNotFoundException is a subclass of
				// IOException. A missing file is reported without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				// The exception is not rethrown; the caller learns of it only through the status
				// in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * This reads the persisted status, so it works without a running service and still returns the
	 * last value after the service ends. valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREF_FQCN, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the preferences name followed by a dot, which is FQCN + ".".
	 */
	public static String getPrefix() {
		return PREF_FQCN + '.';
	}
	
	/**
	 * Replaces the list that EXPAND and SAVE read, without changing the status or sending a
	 * broadcast.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1595567373_e2b2c1feb2_PlaylistManager() {
		super("Audioplayer_1595567373_e2b2c1feb2_PlaylistManager");
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing list and a null or empty filename all end the same way: ERROR_SAVING, with no
		// playlist ID in the broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			// SAVING keeps onDestroy from cancelling this loader, so the file is not cut off.
			setStatus(PlaylistStatus.SAVING);
			// This replaces loader, so onDestroy and cancellation act on the save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Can throw IOException, which leads to ERROR_SAVING below.
					loader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers that call readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus and the static helpers see the new value once
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first, so sendErrorBroadcast, which reads it, reports the new value
		// even if the preferences write below does not happen.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent intentSaved = new Intent();
		intentSaved.setAction(PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentSaved);
	}

	private void writeStatus(final String prop, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_FQCN,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored as the enum name, and readStatus turns it back with
				// valueOf. Renaming a PlaylistStatus constant therefore makes an earlier stored
				// value unreadable.
				editor.putString(prop, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlistId are added only when they are non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so callers must call setStatus before sending the
		// error.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentError);
	}

	/**
	 * Null until a load or expansion succeeds here or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well; a successful expansion replaces currentPlaylist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too, since an expansion can end by saving its result.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Gets the process-wide LocalBroadcastManager once per service instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// loader might be in use for saving - we never cancel save processing, otherwise the play-list file could
		// be cut-off in the middle
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// The state is set directly; loadPlaylist sees it through isCancelled once load
			// returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// super.onDestroy is called last, after the cancellations above.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a request that
				// fails at once shows LOADING for a moment.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms (24 h) default applies only when the extra is absent;
				// newLoadIntent always puts 0, which means no age limit.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// This blocks the worker until the file is read or fails, and later queued
					// intents wait behind it.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// do not send broadcast if cancelled
					if ((!cancelled)
							&& ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent intentLoaded = new Intent();
								intentLoaded.setAction(PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The list is set before the broadcast so that receivers calling
								// getCurrentPlaylist get the new list.
								currentPlaylist = loadedPlaylist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
						} else {
							final Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING when the loader failed or was cancelled
							// without an exception.
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
						}
					} else {
						// This overwrites whatever status loadPlaylist set, even FRESH.
						// AudioService may already have received the list inside loadPlaylist;
						// only the LOADED broadcast and the currentPlaylist update are skipped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before the null check below, so a missing list ends as ERROR_EXPANDING and
				// does not stay EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// get the existing play-list
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The ID is taken before expansion because currentPlaylist is replaced by the
					// expanded list, and error broadcasts must name the list that was asked for.
					final String collapsedPlaylistId = playlist.id;
					
					// get the expanded lists' ID
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// get the resources
					Resources resources = getResources();
					
					// get the items info in extracted form
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips the expansion entirely.
					if (cancelled) {
						// The error carries the ID of the list that would have been expanded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if ((playlist != null)
							&& (resources != null)) {
						// Kept in the field so a cancel can reach it while tracks are added. It
						// starts with the source list's ID and name.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							// actual expansion
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The description, author, artwork and category are carried over so the expanded list
							// keeps them.
							this.expander.description = playlist.description;
							this.expander.author = playlist.author;
							this.expander.artwork = playlist.artwork;
							this.expander.category = playlist.category;
							
							// The four arrays are passed to addTracks in files, titles,
							// descriptions, track-types order, and build produces the new
							// Playlist.
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
					// A cancellation during addTracks() takes precedence over any result it returned.
					if ((this.expander != null)
							&& (this.expander.isCancelled())) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, collapsedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							// EXPANDED is persisted before AudioService and the receivers are
							// told.
							setStatus(PlaylistStatus.EXPANDED);
							
							// give the list to the service itself
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								final Intent intentExpanded = new Intent();
								intentExpanded.setAction(PLAYLIST_EXPANDED);
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The list is replaced before broadcasting so that receivers
								// calling getCurrentPlaylist get the expanded list.
								currentPlaylist = expandedPlaylist;
								intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(intentExpanded);
							}
							
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when no expanded list was produced, for example when
							// resources was null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, collapsedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither a filename nor an ID is known here, so the error carries only the
					// status.
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves the shared currentPlaylist; if none is loaded, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Read once, so a later change to currentPlaylist does not affect this save.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService handles queued intents one at a time on its worker thread, so a cancel would
	 * only reach onHandleIntent after the running job ends. The flags are set here on the main
	 * thread instead, which is why loader, expander and cancelled are volatile.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread for every start request, before the intent is queued.
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			// This is never reset in this class, so later load and expand intents handled by this
			// instance end as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again any loader or expander that is
			// still pending or running.
			stopSelf();
		}
		// Every intent, including the cancel, is still passed on and queued; onHandleIntent does
		// nothing with the cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
