/*
 * Loads, expands and saves playlists on the service's worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent branches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the static currentPlaylist
 * plus four string-array resources through a PlaylistExpander. SAVE writes currentPlaylist to a
 * file. Successful load and expand results replace currentPlaylist, which other classes reach
 * through the static getter and setter. Every status change goes through setStatus, which also
 * stores it in shared preferences so readStatus and the is* helpers can poll it. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the volatile loader and expander so
 * worker-thread code can stop early.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595567604_40833af24b_PlaylistManager extends IntentService
{
    /**
     * Only onCancel assigns this, and only to true, so once set it stays set for this service
     * instance; volatile because it is written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Last status set through setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Shared by loading and saving: savePlaylist replaces it with a loader wrapping the playlist
     * to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is visible to the static accessors
     * below.
     */
    private static Playlist currentPlaylist=null;

    public Audioplayer_1595567604_40833af24b_PlaylistManager()
    {
        super("Audioplayer_1595567604_40833af24b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because queued intents run one at a
        // time, so a cancel queued behind a running load would only arrive after it finished; the
        // intent is still passed to super and later dropped by onHandleIntent.
        if((intent!=null) && ACTION_CANCEL.equals(intent.getAction())) {
            onCancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish; a pending or running expander is always cancelled.
        if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
            loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if(intent==null)
			return;
        final String action=intent.getAction();

        // Saves currentPlaylist as it stands when this intent is handled; savePlaylist reports a
        // null playlist or empty filename as ERROR_SAVING.
        if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // Every other action, including the CANCEL intent forwarded by onStartCommand, ends here.
        if(!ACTION_LOAD.equals(action) && !ACTION_EXPAND.equals(action))
            return;

        setStatus((ACTION_LOAD.equals(action)) ? PlaylistStatus.LOADING : PlaylistStatus.EXPANDING);

        final String filename;
        Playlist p=null;
        boolean saveAfterExpanding=false;
        if(ACTION_LOAD.equals(action)) {
            filename=intent.getStringExtra(EXTRA_FILENAME);
            // the maximum age defaults to one day
            final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A max age of 0 or less turns off the age check in loadPlaylist.
            p=loadPlaylist(filename, maxAge);
            // check for cancellation
            if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                // Even if the loader returned a playlist, a cancel seen here discards it and
                // reports CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else {
            filename=intent.getStringExtra(EXTRA_FILENAME);
            Playlist nowPlaying=currentPlaylist;
			if (nowPlaying == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            // Each missing resource-id extra defaults to 0.
            final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// A null filename passes this test because only the empty string is excluded; the
			// later savePlaylist call then reports ERROR_SAVING.
			if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfterExpanding=true;
            // check for cancellation
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nowPlaying.id);
                return;
            } else if(nowPlaying!=null) {
                Resources res=getResources();
                if(res!=null) {
                    // The expander takes the current playlist's id and name, then its author,
                    // artwork, description and category; the four resource arrays are added as
                    // tracks, and build produces the new playlist.
                    expander=new Playlist.PlaylistExpander(nowPlaying.id, nowPlaying.name);
                    if(expander!=null) {
                        final String[] files, titles, descriptions, trackTypes;
                        files=res.getStringArray(filesResId);
						titles=res.getStringArray(titlesResId);
						descriptions=res.getStringArray(descriptionsResId);
						trackTypes=res.getStringArray(trackTypesResId);
                        expander.author=nowPlaying.author;
                        expander.artwork=nowPlaying.artwork;
                        expander.description=nowPlaying.description;
                        expander.category=nowPlaying.category;
                        p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // check for cancellation again after processing
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nowPlaying.id);
                return;
            }
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, nowPlaying.id);
				return;
			}
            if(p!=null)
            {
				// EXPANDED is set and AudioService is told before the PLAYLIST_EXPANDED broadcast
				// below is sent.
				setStatus(PlaylistStatus.EXPANDED);
                // Receives the new playlist built from the one that was expanded.
                AudioService.onPlaylistExpanded(p);
            }
        }

        // currentPlaylist is replaced before each broadcast, so receivers that call
        // getCurrentPlaylist get the new playlist.
        if(p!=null) {
            Intent i=null;
            if(ACTION_LOAD.equals(action)) {
                i=new Intent();
                i.setAction(PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist=p;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
            } else {
                i=new Intent();
                i.setAction(PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist=p;
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
            }
            // Saving runs after the broadcast and moves status on to SAVING, then SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding)
                savePlaylist(p, filename);
        } else if (ACTION_LOAD.equals(action)) {
            Intent i=new Intent();
            i.setAction(PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is young enough. The age
     * is measured from a time taken before loading, so the time spent loading does not count.
     * Example: maxAge is the one-day default of 86,400,000 ms and the saved timestamp is 25 hours
     * old; age is 90,000,000, which exceeds maxAge, so the status is STALE and null is returned. A
     * timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist=null;
        PlaylistStatus plStatus;

        loader=new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                final long now=System.currentTimeMillis();
                loader.load(Audioplayer_1595567604_40833af24b_PlaylistManager.this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long age=now-loader.timestamp;
                    if(maxAge>0 && (age<0 || age>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist=loader.toPlaylist(Audioplayer_1595567604_40833af24b_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                plStatus=PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                plStatus=PlaylistStatus.ERROR_LOADING;
            }
            setStatus(plStatus);
        }

        return playlist;
    }

    /**
     * Runs on the main thread from onStartCommand, while onHandleIntent may be running on the
     * worker thread. The loader is cancelled by setting its state field directly.
     */
    private void onCancel() {
        cancelled=true;
        if(loader!=null)
            loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander!=null)
            expander.cancel();
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(String filename, String plId) {
        Intent i=new Intent();
        i.setAction(PLAYLIST_MANAGER_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(plId!=null)
            i.putExtra(EXTRA_PLAYLIST_ID, plId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes the preference synchronously on the calling thread before returning.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy sees status SAVING
     * and does not cancel this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
        loader=new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i=new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * PREFIX names the preferences file and the action and broadcast strings. Extra keys use the
     * separate EXTRA_PREFIX.
     */
    private static final String PREFIX="com.brirenex.lgunedannauralkp.Audioplayer_1595567604_40833af24b.PlaylistManager";
    private static final String EXTRA_PREFIX="com.brirenex.lgunedannauralkp.PlaylistManager";

    private void saveStatus(String property, PlaylistStatus value) {
        SharedPreferences preferences=getSharedPreferences(PREFIX, ContextWrapper.MODE_PRIVATE);

        if(preferences!=null) {
            SharedPreferences.Editor editor=preferences.edit();
            if(editor!=null) {
                editor.putString(property, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences preferences=activity.getSharedPreferences(PREFIX, ContextWrapper.MODE_PRIVATE);
        if(preferences!=null && preferences.contains("STATUS"))
            result=PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw)==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus pls=readStatus(cw);
        return (pls==PlaylistStatus.SAVING || pls==PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus pls=readStatus(cw);
        return (pls==PlaylistStatus.LOADING || pls==PlaylistStatus.EXPANDING);
    }

    /**
     * Adds a trailing dot so callers can append their own suffixes.
     */
    public static String getPrefix() {
        return PREFIX+".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Creates an intent that makes this service load the specified
     * playlist regardless of its age.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Zero is stored as the max age because loadPlaylist checks age only when maxAge is above
        // 0; without this extra, the one-day default would apply.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595567604_40833af24b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * onStartCommand and onHandleIntent match actions against these exact strings, so senders must
     * use these constants.
     */
    static final String ACTION_LOAD=PREFIX+".action.LOAD";
    static final String ACTION_EXPAND=PREFIX+".action.EXPAND";
	static final String ACTION_SAVE=PREFIX+".action.SAVE";
    static final String ACTION_CANCEL=PREFIX+".action.CANCEL";
    public static final String EXTRA_FILENAME=EXTRA_PREFIX+".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String PLAYLIST_LOADED=PREFIX+".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED=PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED=PREFIX+".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED=PREFIX+".broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_ERROR=PREFIX+".broadcast.ERROR";
    public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
}
