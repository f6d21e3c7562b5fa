/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and accepts it
 * only if it is fresh enough, EXPAND builds a fuller playlist from the loaded one plus
 * string-array resources, and SAVE writes the loaded playlist to a file. Results go out as local
 * broadcasts under one action prefix. Each successful load or expansion replaces the static
 * loadedPlaylist that EXPAND and SAVE read, so a playlist must already be loaded (or set through
 * setLoadedPlaylist) before either does useful work. Every status change is written to private
 * SharedPreferences so other components can poll it through the static helpers. CANCEL is caught
 * in onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Audioplayer_1595568160_1d63a44878_PlaylistManager
		extends IntentService
		{
	/**
	 * Shared by every instance and by static callers; replaced after each successful LOAD or
	 * EXPAND, and read as the template for EXPAND and the source for SAVE.
	 */
	static private Playlist			loadedPlaylist;

	/**
	 * Current status of this instance; setStatus mirrors it to SharedPreferences, and it is sent
	 * in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread; volatile makes that write visible across threads. Nothing in this class
	 * clears it.
	 */
	private volatile boolean		cancelled;
	/**
	 * Used for both loading and saving: savePlaylist replaces it with a loader wrapping the
	 * playlist being written, and onDestroy leaves it alone while status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	public Audioplayer_1595568160_1d63a44878_PlaylistManager()
			{
			super("Audioplayer_1595568160_1d63a44878_PlaylistManager");
			}

	static Intent createLoadIntent(Context context, String playlistFileName)
			{
			Intent intent = new Intent(
					"com.brirenex.lgunedannauralkp.Audioplayer_1595568160_1d63a44878.PlaylistManager.action.LOAD",
					null, context, Audioplayer_1595568160_1d63a44878_PlaylistManager.class);
			intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME", playlistFileName);
			// A zero max age makes loadPlaylist accept the file however old it is; without this
			// extra, onHandleIntent would default to one day.
			intent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			return intent;
			}

	static public String getActionPrefix()
			{
			return "com.brirenex.lgunedannauralkp.Audioplayer_1595568160_1d63a44878.PlaylistManager.";
			}

	static Playlist getLoadedPlaylist()
			{
			return loadedPlaylist;
			}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
			{
			Audioplayer_1595568160_1d63a44878_PlaylistManager.loadedPlaylist = loadedPlaylist;
			}

	static boolean isExpanding(final ContextWrapper rootContext)
			{
			return readSavedStatus(rootContext) == PlaylistStatus.EXPANDING;
			}

	static boolean isLoadingOrExpanding(final ContextWrapper rootContext)
			{
			PlaylistStatus savedStatus = readSavedStatus(rootContext);
			return savedStatus == PlaylistStatus.LOADING
					|| savedStatus == PlaylistStatus.EXPANDING;
			}

	static boolean isSavingOrExpanding(final ContextWrapper rootContext) {
		PlaylistStatus savedStatus = readSavedStatus(rootContext);
		return savedStatus == PlaylistStatus.SAVING
		|| savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Works without a running service because it reads what saveStatus last stored; returns
	 * UNKNOWN when no STATUS key exists yet. Enum.valueOf gets the constant back because
	 * saveStatus stores name().
	 */
	static PlaylistStatus readSavedStatus(final ContextWrapper rootContext)
			{
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences settings = rootContext.getSharedPreferences(
					"com.brirenex.lgunedannauralkp.Audioplayer_1595568160_1d63a44878.PlaylistManager", Context.MODE_PRIVATE);
			if(settings != null)
				{
				if(settings.contains("STATUS"))
					{
					result = PlaylistStatus.valueOf(settings.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
					}
				}
			return result;
			}

	@Override
	public void onCreate()
			{
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
			}

	@Override
	public void onDestroy()
			{
			if(status != PlaylistStatus.SAVING)
				{
				// && binds tighter than ||, so this reads as loader != null && (pending ||
				// running).
				if(loader != null && loader.isPending() || loader != null && loader.isRunning())
					{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
			if(expander != null && expander.isPending() || expander != null && expander.isRunning())
				{
				expander.cancel();
				}
			super.onDestroy();
			}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
			{
			if(intent != null)
				{
				String action = intent.getAction();
				// CANCEL is handled here rather than in onHandleIntent because IntentService
				// handles queued intents one at a time on its worker thread, so a queued CANCEL
				// would wait until the current load or expansion finished.
				if((getActionPrefix() + "action.CANCEL").equals(action))
					{
					cancelled = true;
					if(loader != null)
						{
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
						}
					if(expander != null)
						{
						expander.cancel();
						}
					stopSelf();
					}
				}
			// Every intent, CANCEL included, still goes to the superclass, which queues it for
			// onHandleIntent.
			return super.onStartCommand(intent, flags, startId);
			}

	@Override
	protected void onHandleIntent(Intent intent)
			{
			if(intent != null)
				{
				Playlist newList;
				String action = intent.getAction();
				if((getActionPrefix() + "action.LOAD").equals(action))
					{
					// LOADING is persisted first so isLoadingOrExpanding reports true for the
					// whole load.
					setStatus(PlaylistStatus.LOADING);
					final String playListFilename = intent.getStringExtra(
							"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
					// A missing extra defaults to one day: 60 × 60 × 24 × 1000 = 86,400,000 ms.
					long maxAgeMillisecs = intent.getLongExtra(
							"com.brirenex.lgunedannauralkp.PlaylistManager.extra.MAX_AGE_MILLISECS",
							60L * 60L * 24L * 1000L);
					if(playListFilename == null || "".equals(playListFilename))
						{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(playListFilename, null);
						}
					else
						{
						newList = loadPlaylist(playListFilename, maxAgeMillisecs);
						// Cancellation is checked after the blocking load and overrides whatever
						// status loadPlaylist set, even if a playlist was returned.
						if(cancelled || loader != null && loader.isCancelled() || expander != null
								&& expander.isCancelled())
							{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playListFilename, null);
							}
						else
							{
							if(newList != null)
								{
								if(newList != null)
									{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static playlist is replaced before the broadcast, so a
									// receiver calling getLoadedPlaylist sees the new list; status
									// stays FRESH as set in loadPlaylist.
									setLoadedPlaylist(newList);
									broadcastIntent.putExtra(
											"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
											playListFilename);
									broadcastIntent.putExtra(
											"com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
											newList.id);
									broadcastManager.sendBroadcast(broadcastIntent);
									}
								}
							else
								{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The STATUS extra tells receivers why: STALE, NOT_FOUND or
								// ERROR_LOADING from loadPlaylist, or still LOADING when the
								// loader reported failure without throwing.
								broadcastIntent.putExtra(
										"com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS",
										status.name());
								broadcastIntent.putExtra(
										"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
										playListFilename);
								broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
						}
					}
				else if((getActionPrefix() + "action.EXPAND").equals(action))
					{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist templatePlaylist = getLoadedPlaylist();
					if(templatePlaylist != null)
						{
						final String playlistId = templatePlaylist.id;
						// Resource ids default to 0 when an extra is missing; all four arrays are
						// handed to addTracks together.
						final int fileNamesResourceId = intent.getIntExtra(
								"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResourceId = intent.getIntExtra(
								"com.brirenex.lgunedannauralkp.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResourceId = intent.getIntExtra(
								"com.brirenex.lgunedannauralkp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResourceId = intent.getIntExtra(
								"com.brirenex.lgunedannauralkp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String playlistFileName = intent.getStringExtra(
								"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
						// A missing FILENAME is not caught here, since "".equals(null) is false;
						// savePlaylist then rejects the null name with ERROR_SAVING.
						final boolean saveAfter = !"".equals(playlistFileName)
								&& intent.getBooleanExtra(
										"com.brirenex.lgunedannauralkp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
						newList = null;
						if(templatePlaylist == null)
							{
							// Do nothing
							}
						else
							{
							// A CANCEL received earlier on this instance also stops expansion
							// here, because cancelled is not reset.
							if(cancelled)
								{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, templatePlaylist.id);
								return;
								}
							else
								{
								Resources resource = getResources();
								if(resource != null)
									{
									expander = new Playlist.PlaylistExpander(
											templatePlaylist.id, templatePlaylist.name);
									if(expander != null)
										{
										String[] filenames = resource
												.getStringArray(fileNamesResourceId);
										String[] titles = resource.getStringArray(titlesResourceId);
										String[] descriptions = resource
												.getStringArray(descriptionsResourceId);
										String[] tracktypes = resource
												.getStringArray(trackTypesResourceId);
										expander.description = templatePlaylist.description;
										expander.author = templatePlaylist.author;
										expander.artwork = templatePlaylist.artwork;
										expander.category = templatePlaylist.category;
										newList = expander.addTracks(filenames, titles, descriptions,
												tracktypes).build();
										}
									}
								}
							}
						if(expander != null && expander.isCancelled())
							{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							}
						else
							{
							if(newList != null)
								{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the expanded playlist.
								AudioService.onPlaylistExpanded(newList);
								if(newList != null)
									{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									setLoadedPlaylist(newList);
									broadcastIntent.putExtra(
											"com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
											newList.id);
									broadcastManager.sendBroadcast(broadcastIntent);
									}
								// Saving runs after the EXPANDED broadcast, so the persisted
								// status moves on to SAVING and then SAVED or ERROR_SAVING.
								if(saveAfter)
									{
									savePlaylist(newList, playlistFileName);
									}
								}
							else
								{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
								}
							}
						}
					else
						{
						// With no loaded template there is nothing to expand; the error broadcast
						// carries neither filename nor id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						}
					}
				else if((getActionPrefix() + "action.SAVE").equals(action))
					{
					setStatus(PlaylistStatus.SAVING);
					final String playlistFileName = intent.getStringExtra(
							"com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME");
					Playlist playlist = getLoadedPlaylist();
					savePlaylist(playlist, playlistFileName);
					}
				else if((getActionPrefix() + "action.CANCEL").equals(action))
					{
					// cancellation is handled in onStartCommand
					}
				}
			}

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
			{
			loader = new Playlist.PlaylistLoader();
			if(loader != null)
				{
				try
					{
					// Time is taken before the load starts, so age is measured from the request
					// rather than from when reading finished.
					final long now = System.currentTimeMillis();
					loader.load(this, playlistFileName);
					if(!loader.isCancelled() && !loader.hasFailed())
						{
						final long ageMillisecs = now - loader.timestamp;
						// A non-positive max age accepts any timestamp. Otherwise, with the
						// one-day default and a file stamped two hours ago, the age is 7,200,000
						// ms ≤ 86,400,000, so the list is FRESH. A timestamp later than now gives
						// a negative age and counts as STALE.
						if(maxAgeMillisecs <= 0
								|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
							{
							Playlist playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
							}
						else
							{
							setStatus(PlaylistStatus.STALE);
							}
						}
					}
				catch(FileNotFoundException e)
					{
					setStatus(PlaylistStatus.NOT_FOUND);
					}
				catch(IOException e)
					{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			return null;
			}

	private void savePlaylist(Playlist playlist, String playlistFileName)
			{
			if(playlist != null && playlistFileName != null && !"".equals(playlistFileName))
				{
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so a CANCEL during the save marks this saving
				// loader as cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null)
					{
					try
						{
						loader.save(this, playlistFileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(playlistFileName);
						return;
						}
					catch(IOException e)
						{
						e.printStackTrace();
						}
					}
				// Reached when save throws IOException, because the success path has already
				// returned.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
				}
			else
				{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
				}
			}

	private void broadcastError(String playlistFileName, String playlistId)
			{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.STATUS",
					status.name());
			// Filename and id are optional, but STATUS is always present so receivers can tell
			// what kind of failure happened.
			if(playlistFileName != null)
				{
				broadcastIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
						playlistFileName);
				}
			if(playlistId != null)
				{
				broadcastIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.PLAYLIST_ID",
						playlistId);
				}
			broadcastManager.sendBroadcast(broadcastIntent);
			}

	private void broadcastPlaylistSaved(String playlistFileName)
			{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.brirenex.lgunedannauralkp.PlaylistManager.extra.FILENAME",
					playlistFileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			}

	private void setStatus(PlaylistStatus status)
			{
			this.status = status;
			saveStatus("STATUS", status);
			}

	private void saveStatus(final String key, final PlaylistStatus status)
			{
			SharedPreferences settings = getSharedPreferences(
					"com.brirenex.lgunedannauralkp.Audioplayer_1595568160_1d63a44878.PlaylistManager", Context.MODE_PRIVATE);
			if(settings != null)
				{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
					{
					editor.putString(key, status.name());
					// commit() writes synchronously, so a readSavedStatus call made right after
					// sees the new value; the file name and key must match readSavedStatus.
					editor.commit();
					}
				}
			}
		}
