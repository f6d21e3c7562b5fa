/*
 * Background service that loads, expands and saves one playlist at a time on the IntentService
 * worker thread, and reports each outcome through app-local broadcasts. LOAD reads a file, checks
 * its age and stores the result in the static current playlist. EXPAND builds a new playlist from
 * that one plus string-array resources, and can then save it. SAVE writes the current playlist to
 * a file. CANCEL arrives in onStartCommand on the main thread and flags the loader, the expander
 * and the service as cancelled. Every status change is written both to a field and to shared
 * preferences, so the static helpers can read it without a service instance.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

   // Intent extras use a shorter prefix than actions and broadcasts
   private static final String EXTRA_PREFIX = "com.brirenex.lgunedannauralkp.PlaylistManager.";

   /**
    * These fields are volatile because the worker thread writes them while onStartCommand and
    * onDestroy read or cancel them on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
    * this service instance's life.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   
   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives the service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
    * read it.
    */
   private static Playlist currentPlaylist;

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1595566922_c259386a5b_PlaylistManager");
   }
   
   @Override
   public void onCreate() {
      // first call the super implementation
      super.onCreate();
      // LocalBroadcastManager delivers only inside this app's process, so receivers must register
      // with it and not with the system.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {

      // The loader is not cancelled while saving, because savePlaylist reuses the playlistLoader
      // field for the write.
      if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
            && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null
            && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
         playlistExpander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         // These strings must match what senders use; createLoadIntent hard-codes the same text as
         // prefix plus "action.LOAD".
         final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
         
         final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
         final String ACTION_SAVE =  getActionPrefix() + "action.SAVE";
         final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String file = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // Defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            // A null or empty name gives ERROR_LOADING. An empty name is still echoed in the error
            // broadcast, while null is omitted.
            if (file != null && !"".equals(file)) {
              Playlist playlist = loadPlaylist(file, maxAge);
              
              // The expander field can survive from an earlier EXPAND in this instance, so a
              // cancelled old expander also marks this load as cancelled.
              boolean abortedOrCancelled = cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                     || (playlistExpander != null && playlistExpander.isCancelled());

              if (!abortedOrCancelled) {
                 
                 // A null playlist means NOT_FOUND, STALE or ERROR_LOADING, or a failed loader
                 // with no exception, in which case the STATUS extra still reads LOADING.
                 if (playlist != null) {
                    // Done loading! Send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                          .setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver can call
                    // getCurrentPlaylist straight away.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                          file);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                          playlist.id);

                    if (playlist != null) {
                       broadcastManager.sendBroadcast(broadcastIntent);
                    }
                 } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                          .setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",
                          this.status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                          file);

                    broadcastManager.sendBroadcast(broadcastIntent);
                 }
              } else {
                 setStatus(PlaylistStatus.CANCELLED_LOADING);
                 broadcastError(file, null);
              }
            } else {
               // Error
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(file, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copying the static to a local keeps one playlist for the whole expansion, even if
            // another caller replaces currentPlaylist.
            Playlist current = currentPlaylist;

            if (current != null) {
               String playlistId = current.id;

               // Each id defaults to 0, which getStringArray rejects with
               // Resources.NotFoundException, so callers must pass all four ids.
               int mediaFilesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
               int titlesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
               int descriptionsRes = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
               int typesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

               // Only save if not empty and saveAfterExpanding is true
               String destinationFile = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
               // A null destination passes this test, because "".equals(null) is false;
               // savePlaylist then rejects it with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(destinationFile)
                     && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

               Playlist playlist = null;
               // The cancel flag is checked only here; a cancel that arrives during addTracks is
               // caught through the expander's own state below.
               if (cancelled) {
                  // Cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  return;
               } else if (current != null) {
                  Resources resources = getResources();

                  if (resources != null) {
                     // The expander is stored in the field before any work starts, so
                     // onStartCommand and onDestroy can cancel it while addTracks runs.
                     playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);

                     if (playlistExpander != null) {
                        String[] mediaFiles = resources.getStringArray(mediaFilesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] descriptions = resources.getStringArray(descriptionsRes);
                        String[] types = resources.getStringArray(typesRes);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.artwork = current.artwork;
                        expander.category = current.category;
                        playlist = expander.addTracks(mediaFiles, titles, descriptions, types).build();
                     }
                  }
               }

               // A cancel wins over a built playlist, so a result produced after a cancel is
               // dropped.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before any broadcast receiver hears of the new playlist.
                  AudioService.onPlaylistExpanded(playlist);

                  // Done expanding! Send broadcast
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(playlist);
                  broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                        playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);

                  // Saving runs after the expanded broadcast, so the stored status moves on from
                  // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, destinationFile);
                  }
               } else {
                  // Error
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // Nothing to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String file = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // A null current playlist, for example before any LOAD, ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), file);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Used both for incoming actions and for outgoing broadcast actions, so senders and receivers
    * must agree on this exact text.
    */
   public static String getActionPrefix() {
      return "com.brirenex.lgunedannauralkp.Audioplayer_1595566922_c259386a5b.PlaylistManager.";
   }

   /**
    * The status name tells receivers which step failed; the file and id extras are added only when
    * not null.
    */
   private void broadcastError(String file, String id) {
      Intent broadcastError = new Intent();
      broadcastError.setAction(getActionPrefix() + "broadcast.ERROR");
      broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastError.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());

      if (file != null) {
         broadcastError.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
      }

      if (id != null) {
         broadcastError.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
      }

      broadcastManager.sendBroadcast(broadcastError);
   }

   private Playlist loadPlaylist(String file, long maxAge) {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();

      if (playlistLoader != null) {
         try {
            // Cache Check
            long now = System.currentTimeMillis();

            playlistLoader.load(this, file);
            // Get file date of last modification
            long fileDate = playlistLoader.timestamp;
            // Skip loading if opening was cancelled or aborted
            boolean useCache = !(playlistLoader.isCancelled() || playlistLoader.hasFailed());
            
            if (useCache) {
               // A max age of 0 or less disables the age check
               long age = now - fileDate;

               // With a one-day maxAge of 86,400,000 ms, a file from 2 hours ago (age 7,200,000)
               // is FRESH, and one from 2 days ago is STALE. A timestamp in the future gives a
               // negative age, which is also STALE unless maxAge is 0 or less.
               if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  // Load playlist config as is
                  playlist = playlistLoader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is notified here, before onHandleIntent sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  // Don't load - too old!
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
               }
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // otherwise the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String destinationFile) {

      // Invalid input is reported as a broadcast and not thrown, so both the SAVE and the EXPAND
      // paths end with a status.
      if (playlist == null || destinationFile == null || "".equals(destinationFile)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(destinationFile, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      // Do save
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) {
         try {
            playlistLoader.save(this, destinationFile);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only after save returns without an IOException.
            broadcastPlaylistSaved(destinationFile);
         } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFile, null);
            return;
         }
      }
   }

   private void broadcastPlaylistSaved(String destinationFile) {
      // Save broadcast
      Intent saveBroadcast = new Intent();
      saveBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      saveBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", destinationFile);
      broadcastManager.sendBroadcast(saveBroadcast);
   }

   /**
    * Reads the persisted status, so callers can query it from any context while the service is
    * stopped. valueOf throws IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595566922_c259386a5b.PlaylistManager",
            MODE_PRIVATE);

      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * commit writes synchronously, so status is on disk before any broadcast that follows; its
    * boolean result is ignored.
    */
   private void saveStatusToPrefs(String key, PlaylistStatus value) {
      SharedPreferences prefs = getSharedPreferences(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595566922_c259386a5b.PlaylistManager",
            MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Every status change goes through here, so the field and the stored value stay the same.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatusToPrefs("STATUS", this.status);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // if cancel
      if (intent != null) {
         // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
         // effect while the worker is still busy with an earlier intent.
         if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;

            // cancel if loading
            if (playlistLoader != null) {
               // The loader is flagged directly through its state field, which isCancelled then
               // reports to the worker.
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // cancel if expanding
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }

            // stopSelf ends the service, and onDestroy then cancels any loader or expander that is
            // still running or pending.
            stopSelf();
         }
      }

      // The super call queues every intent, CANCEL included; onHandleIntent ignores CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   static void setCurrentPlaylist(Playlist playlist) {
      AudioplayerPlaylistManager.currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   // Expanding
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   // Loading
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading here and also counts as saving in isSaving.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   // Saving
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(
            "com.brirenex.lgunedannauralkp.Audioplayer_1595566922_c259386a5b.PlaylistManager.action.LOAD",
            null, context,
            AudioplayerPlaylistManager.class);

      final String extra_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
      intent.putExtra(extra_FILENAME, filename);
      final String extra_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
      // A max age of 0 makes loadPlaylist accept the file whatever its age, so it never reports
      // STALE for intents built here.
      intent.putExtra(extra_MAX_AGE, 0L);
      return intent;
   }

}
