/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources on
 * top of the current one, SAVE writes the current playlist to a file, and CANCEL stops work in
 * progress. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can poll it through the static readers, and reports its outcome by local broadcast.
 * EXPAND and SAVE act on the static current playlist, so a successful load or setCurrentPlaylist
 * must come first.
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

public class Audioplayer_1595568916_388f83208b_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the last status under STATUS_PREF; saveStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	private static final String ACTION_LOAD
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR
		= "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.broadcast.ERROR";

	/**
	 * Every extra key, in incoming commands and in outgoing broadcasts, is this prefix plus a name
	 * such as FILENAME or PLAYLIST_ID.
	 */
	private static final String EXTRA_PREFIX
		= "com.brirenex.lgunedannauralkp.PlaylistManager.extra.";

	public static String getPrefix()
	{
		return "com.brirenex.lgunedannauralkp.Audioplayer_1595568916_388f83208b.PlaylistManager.";
	}

	/**
	 * Age limit LOAD uses when the intent has no MAX_AGE_MILLISECS extra: 24*60*60*1000 =
	 * 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS // one day
		= 24 * 60 * 60 * 1000;
	/**
	 * A limit of zero turns off the staleness check in loadPlaylist, which applies only to limits
	 * above zero.
	 */
	private static final long ZERO_MAX_AGE_MILLISECS = 0;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand when a CANCEL arrives; LOAD and EXPAND check it after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in fields so a CANCEL handled on the main thread, or onDestroy, can reach the loader or
	 * expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1595568916_388f83208b_PlaylistManager()
	{
		super("Audioplayer_1595568916_388f83208b_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager
			= LocalBroadcastManager.getInstance(this);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename
				= intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

			// A missing extra falls back to one day; intents from loadIntent pass zero and so
			// accept a file of any age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename))
			{
				// The status is set before broadcastError because the broadcast carries the
				// current status name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist
				= loadPlaylist(filename, maxAgeMillis);

			// Checked after loadPlaylist returns, so a CANCEL that arrives while the file is being
			// read turns any result into CANCELLED_LOADING.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist has already set the status, so a null playlist is reported with
			// whatever status it left, which broadcastPlaylistNotLoaded includes.
			if (playlist != null)
			{
				broadcastPlaylistLoaded(filename, playlist);
			}
			else
			{
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Copied once into a local so the whole expansion works on one playlist even if
			// setCurrentPlaylist is called meanwhile.
			final Playlist configuredPlaylist = currentPlaylist;

			if (configuredPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String cPlaylistID = configuredPlaylist.id;

			// Each resource-id extra must name a string array; an absent extra gives 0, which is
			// not a valid resource id for getStringArray.
			final int fileNamesResID
				= intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);

			final int titlesResID
				= intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);

			final int descriptionsResID
				= intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);

			final int trackTypesResID
				= intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

			final String filename
				= intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

			// Saving needs the flag and a filename that is not empty; a null filename still passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				(!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX
					+ "SAVE_AFTER_EXPANDING", false));

			final Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, cPlaylistID);
				expandedPlaylist = null;
				return;
			}
			else if (configuredPlaylist != null)
			{
				final Resources resources = getResources();

				if (resources != null)
				{
					// Stored in the field before the arrays are read so a CANCEL arriving during
					// addTracks can call cancel on it.
					expander
						= new Playlist.PlaylistExpander(configuredPlaylist.id,
						configuredPlaylist.name);

					if (expander != null)
					{
						final String[] fileNames
							= resources.getStringArray(fileNamesResID);

						final String[] titles
							= resources.getStringArray(titlesResID);

						final String[] descriptions
							= resources.getStringArray(descriptionsResID);

						final String[] trackTypeNames
							= resources.getStringArray(trackTypesResID);

						// Copies the descriptive fields from the configured playlist so the
						// expanded one keeps them.
						expander.description = configuredPlaylist.description;
						expander.author = configuredPlaylist.author;
						expander.artwork = configuredPlaylist.artwork;
						expander.category = configuredPlaylist.category;

						expandedPlaylist = expander.addTracks(
							fileNames, titles, descriptions, trackTypeNames)
							.build();

					}
					else
					{
						expandedPlaylist = null;
					}

				}
				else
				{
					expandedPlaylist = null;
				}

			}
			else
			{
				expandedPlaylist = null;
			}

			// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
			// playlist was built, and that playlist is dropped.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, cPlaylistID);
				return;
			}
			if (expandedPlaylist != null)
			{
				// AudioService hears first; broadcastPlaylistExpanded then makes this the current
				// playlist, so a later SAVE writes the expanded version.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				broadcastPlaylistExpanded(expandedPlaylist);

				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, cPlaylistID);
			}
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is current now; with nothing loaded or expanded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
				intent.getStringExtra(EXTRA_PREFIX + "FILENAME")
			);
		}
	}

	/**
	 * Ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast when an
	 * argument is missing or the save throws IOException.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field, where onStartCommand can mark it CANCELLED; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/* package */ static Intent loadIntent(final Context context,
		final String playlistFilename)
	{
		// Builds an explicit LOAD intent for this service; a max age of zero means the file is
		// accepted however old it is.
		final Intent intent = new Intent(ACTION_LOAD, null,
									context, Audioplayer_1595568916_388f83208b_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME",
			playlistFilename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ZERO_MAX_AGE_MILLISECS);

		return intent;
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough, and then also passes it to AudioService; otherwise returns null with status STALE,
	 * NOT_FOUND, ERROR_LOADING, or unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		long now;

		loader = new Playlist.PlaylistLoader();

		if (loader == null)
		{
			return null;
		}

		try
		{
			// Taken before the load, so time spent reading the file does not add to the measured
			// age.
			now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed())
			{
				return null;
			}

			// With a one-day limit (86,400,000 ms) and the timestamp 100,000,000 ms before now, delta
			// exceeds the limit, so the result is STALE. A negative delta, where the timestamp is later
			// than now, is stale too.
			final long delta = now - loader.timestamp;

			// With loadIntent's limit of 0 this check is skipped, so a file dated a week ago still
			// loads.
			if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; a
			// missing file gets NOT_FOUND, not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(final String filename,
		final Playlist loadedPlaylist)
	{
		if (loadedPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sets the shared current playlist before sending, so receivers can read it through
			// getCurrentPlaylist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String configuredPlaylistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the field value at send time, which is why every caller sets the status first.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (configuredPlaylistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", configuredPlaylistID);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, so any component with a context can use it without a reference
	 * to the running service; gives UNKNOWN if nothing has been saved yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences
			= contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS_PREF))
			{
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; saveStatus stores only name() values.
				playlistStatus = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_PREF,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * This check and the two below read preferences again on each call, so they reflect the last
	 * committed setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(final String key, final PlaylistStatus aStatus)
	{
		final SharedPreferences sharedPreferences
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor
				= sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, aStatus.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory field, used by broadcasts and onDestroy, in step with the persisted
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_PREF, newStatus);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running in onHandleIntent and does not wait behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The expander is cancelled whenever it is pending or running; the loader is cancelled only
	 * when the status is not SAVING.
	 */
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
}
