/*
 * Keeps one in-memory audio download cache current, persists it through separate saver and loader
 * services, and runs downloads through a separate downloader service, with all of them coordinated
 * by local broadcasts. Requests arrive either as start intents in onStartCommand or as direct
 * calls on a bound instance. downloadFile marks an item QUEUED, starts the downloader in the
 * foreground and records the source in pendingDownloads; the four inner receivers then update item
 * status, notification progress and the pending set as DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR broadcasts come back. Status changes stamp lastChangeTime, and a save is
 * started when the last active download ends, or on destroy, if that stamp is newer than
 * lastSavedTime. Caches are held in a static map keyed by filename, and savingFileName and
 * loadingFileName hold the save or load in progress so that duplicate requests for the same name
 * are dropped.
 */
package com.brirenex.lgunedannauralkp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages a cache of downloaded audio files.
 * <p>
 * Downloads are requested through intents or the public methods, and the
 * state of the cached items can be queried through this service.
 * </p>
 * <p>
 * Only one cache is current at a time; it is identified by the filename used
 * to persist its state, so the current cache can be switched by setting a
 * different filename.
 * </p>
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /** Action for initializing the service. */
    public static final String ACTION_START = "com.example.audioapp.AudioCache.action.START";

    /** Action that downloads a file. */
    public static final String ACTION_DOWNLOAD = "com.example.audioapp.AudioCache.action.DOWNLOAD";
    /** Action that deletes a file. */
    public static final String ACTION_DELETE = "com.example.audioapp.AudioCache.action.DELETE";
    /** Action that sets an item's custom states. */
    public static final String ACTION_SET_ITEM = "com.example.audioapp.AudioCache.action.SET_ITEM";
    /** Action that saves the cache to the given filename. */
    public static final String ACTION_SAVE_CACHE = "com.example.audioapp.AudioCache.action.SAVE_CACHE";
    /** Action that loads the requested cache file. */
    public static final String ACTION_LOAD_CACHE = "com.example.audioapp.AudioCache.action.LOAD_CACHE";

    /** Download options: The ultimate file destination. */
    public static final String EXTRA_TO_PATH = "com.example.audioapp.extra.TO_PATH";

    /**
     * If true, allow overwriting an existing download.
     */
    public static final String EXTRA_OVERWRITE = "com.example.audioapp.extra.OVERWRITE";

    /** The filename of the cache database file to load or save. */
    public static final String EXTRA_FILENAME = "com.example.audioapp.extra.FILENAME";

    /**
     * If true, only save the cache if it has changed since it was last saved.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioapp.extra.ONLY_IF_CHANGED";

    /** The pending intent to execute when download completes. */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioapp.extra.AUTOPLAY_INTENT";

    /** Broadcast action: the request to download is already in the cache. */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Receive options: Error message. */
    public static final String EXTRA_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";

    /** The maximum size of this cache. */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Registry of caches by cache filename, shared across instances of the service. registerCache
     * creates it lazily, so it stays null until the first registration, and until then findCache
     * returns null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of a load that waits for the save in progress; empty means none. The saver receiver
     * starts it after SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that
     * same name directly.
     */
    private String queuedLoadName = "";
    /**
     * Filename of the load in progress. startLoader ignores a repeat request for this name until a
     * loader broadcast clears it. onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Filename of the save in progress. startSaver ignores a repeat request for this name until
     * the saver receiver clears it.
     */
    private String savingFileName;
    /**
     * Filename of the current cache. It is empty until setCurrentFile picks one, and that empty
     * state is what makes setCurrentFile adopt a name without saving first.
     */
    private String currentFileName = "";

    /**
     * Count of foreground downloads started by downloadFile. Terminal broadcasts decrement it, and
     * it is clamped at zero. Reaching zero triggers a save if anything changed and drops the
     * foreground state.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds, compared by hasUnsavedChanges: a change at 1000 after a save at 900
     * counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name being saved, not when a save is started.
     */
    private long lastSavedTime;

    /**
     * Source keys with a download in flight. The set is reset to null whenever its last key is
     * removed, and addPendingDownload recreates it on demand.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change only the text and progress of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Reports the result of deletions done by a cache map: success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast with a formatted message. Every cache this service
     * makes current is given this listener.
     */
    private AudioCacheMap.DeleteListener evictionListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String key, String filePath,
                                                   boolean result) {
                    if (result) {
                        broadcastDeleted(key, filePath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                filePath));
                    }
                }
            };

    /** The current cache. */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Package-visible accessor for the size limit of 1024, which is passed to every AudioCacheMap
     * this service constructs.
     */
    static int getMaxCacheSize() { return MAX_CACHE_SIZE; }

    /**
     * A callback that is invoked to report the state of items in the cache.
     */
    private StatusListener statusListener;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Counts the download and promotes the service to the foreground under the shared notification
     * id. The PROGRESS handler later updates that same id, so a single notification tracks all
     * downloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register a cache with a specific name.
     * @param fileName the cache filename
     * @param cache the cache to "register", or null to remove the registration
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored, so a cache with no filename is never registered.
        if (fileName != null && fileName.length() > 0) {
            // ConcurrentHashMap rejects null keys and values. The name check above and the cache
            // branch below keep both out.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Find a registered cache with a specific name.
     * @param fileName the cache filename
     * @return the registered cache or null if none was found
     */
    public static AudioCacheMap findCache(String fileName) {
        // Returns null for a null or empty name, or before any cache has been registered.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Private preferences file that holds the notfound_ flags written by markNotFound and read by
     * requestLoad.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Records that a cache file is known to be absent, under the key notfound_ plus the filename;
     * for example, the name a.cache becomes the key notfound_a.cache. requestLoad then skips that
     * name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply commits asynchronously, so the flag is in memory at once but reaches
                    // disk later.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start a service to save the specified cache.
     * @param fileName the name of the cache file
     * @param cache the cache
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // Does nothing for a null or empty name or for a null cache.
        if (fileName != null && fileName.length() > 0
                && cache != null) {
            // Allows one save per name at a time. A second request for the name already being
            // saved is dropped until the saver receiver clears savingFileName.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Only the filename travels in the intent, so the cache is registered under that
                // name first, which makes it reachable through findCache by that name.
                registerCache(fileName, cache);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // From API 26, a service started this way must call startForeground promptly after
                // it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the cache for fileName current. If no cache is registered for it, an empty one is
     * created, registered and filled by a started load. Otherwise this service's listeners are
     * reattached, and if merge is set, the old current cache is merged into the found one.
     * currentFileName is updated in both cases.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            // The new cache gets the status callback here; evictionListener was already given to
            // it by its constructor.
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // Reassigning both listeners ties a cache taken from the static registry to this
            // instance's callbacks.
            cache.deleteListener = evictionListener;
            cache.statusListener = statusCallback;
            // Skipped when the found cache already is the current one, so a cache is never merged
            // into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Used by the loader receiver for MERGE_AND_DELETE loads. If fileName is not the current name
     * and a cache is registered for it, the current cache is merged into that cache and it becomes
     * current under the current filename. Its old file is then deleted in the background, and the
     * name is flagged not found and unregistered; the method returns true. Otherwise it returns
     * false and changes nothing.
     */
    static boolean mergeCacheFile(AudioCacheService service, String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(service.currentFileName)) {
            // We have a non-current cache file.  If there is a cache in memory for
            // this file, merge it with the current cache and delete the non-current
            // file.
            AudioCacheMap cache = findCache(fileName);
            if (cache != null) {
                cache.deleteListener = service.evictionListener;
                cache.statusListener = service.statusCallback;
                if (cache != service.currentCache && service.currentCache != null) {
                    cache.merge(service.currentCache);
                }
                service.currentCache = cache;
                // Re-registering under currentFileName keeps the registry entry for the current
                // name pointing at the merged cache.
                registerCache(service.currentFileName, service.currentCache);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File file = service.getFileStreamPath(fileName);
                String absPath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            // Nothing to do once the file is deleted.
                        }
                    });
                    task.execute(absPath);
                }
                // Flagging the name makes later requestLoad calls for it do nothing.
                markNotFound(service, fileName);

                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    // Removing the entry stops findCache from returning the merged cache under the
                    // old name.
                    cacheMaps.remove(fileName);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Starts a save of the current cache only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Static entry point for the loader receiver. Because merge is true, the current cache is
     * merged into the registered cache for fileName when the two differ.
     */
    static void selectCacheAfterLoad(AudioCacheService service, String fileName) {
        service.selectCache(fileName, true);
    }

    /**
     * Tells listeners that a download request was met by an existing file. It carries the same
     * FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh instance reports no unsaved changes until a status
        // change stamps lastChangeTime.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Lazily builds the shared download notification on the audio_cache channel created in
     * onCreate. It is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromPath) {
        // The set is recreated on demand because it is nulled each time it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a key that is already present changes nothing.
        pendingDownloads.add(fromPath);
    }

    /**
     * A callback that is invoked when the status of an item in the cache changes.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the change time is what makes hasUnsavedChanges true, so a status change
            // leads to a save when downloads finish or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the change
            // Note that this is a LOCAL broadcast.
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Subscribers receive the status as its enum name and the item key under the FILE
            // extra.
            intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            intent.putExtra("com.example.audioapp.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Call the listener
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Start a service to load the specified cache.
     * @param fileName the file name
     */
    void startLoader(String fileName) {
        // Ignores null or empty names, and ignores a repeat of the load already in progress.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                // Unlike startSaver, this uses a plain startService, not a foreground start.
                startService(intent);
                // Starting the queued name directly clears the queue, so the saver receiver does
                // not start it a second time.
                if (fileName.equals(queuedLoadName))
                    queuedLoadName = "";
            }
        }
    }

    /**
     * Set the progress of an item on the current file.
     * @param key the source key
     * @param progress the progress
     */
    @Override
    public void setItemProgress(String key, int progress) {
        // These item setters act on the current cache only and do nothing when it is null, which
        // is the case after onDestroy.
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Set the progress and status of an item on the current file.
     * @param key the source key
     * @param progress the progress
     * @param status the new status for this item
     */
    @Override
    public void setItemProgressState(String key, int progress,
                                     CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Set the status of an item on the current file.
     * @param key the source key
     * @param status the new status for this item
     */
    @Override
    public void setItemState(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Broadcast a message that the specified file was downloaded.
     * @param fromPath the source file path
     * @param toPath the destination file path
     */
    void broadcastDownloaded(String fromPath, String toPath) {
        // Used both for downloads this service started and for downloads the updater confirms for
        // another cache file.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setItemPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    /**
     * Download a file from a URL and save it in the cache.
     * @param fromPath the source URL
     * @param overwrite if true, download the file even if it is already in the cache
     * @param autoPlay if true, send the autoplay intent when the download completes
     * @param autoPlayIntent the pending intent to send when the download completes
     * @return true if the download is already pending, the file is already in
     *  the cache, or the download was queued
     */
    public boolean downloadFile(String fromPath, boolean overwrite, boolean autoPlay,
                             PendingIntent autoPlayIntent) {
        // Checked first, so a repeated request while a download is in flight returns true without
        // touching the cache or starting a second download.
        if (isPendingDownload(fromPath)) {
            // The download of this file has already been requested.
            return true;
        }

        if (currentCache != null) {
            if (fromPath != null && fromPath.length() > 0) {
                // Without overwrite, an item already cached is reused only if its file is still on
                // disk. A missing file falls through to a fresh download.
                if (!overwrite && currentCache.isInCache(fromPath)) {
                    // Broadcast that the file is already in the cache.
                    String toPath = currentCache.getPath(fromPath);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // File exists.
                        // Mark it as being in the cache.
                        currentCache.setStatus(fromPath, CacheItem.Status.READY);
                        // Returns true without starting anything, so activeDownloads and
                        // pendingDownloads are unchanged.
                        broadcastAlreadyInCache(fromPath, toPath);
                        return true;
                    }
                }

                // With no network available, the method returns false and leaves the item's status
                // as it was.
                if (NetworkUtils.isAvailable()) {
                    currentCache.setStatus(fromPath, CacheItem.Status.QUEUED);
                    // Note: if the directory exists, this method has no effect.
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();

                    // createPath picks the destination and setPath stores it on the item. The
                    // intent then reads the stored path back, so the downloader writes where the
                    // cache expects.
                    String toPath = currentCache.createPath(fromPath);
                    currentCache.setPath(fromPath, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", fromPath);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromPath));
                    intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
                    // The cache filename lets the receivers tell whether a result belongs to the
                    // current cache or to another cache file.
                    intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    // The caller's overwrite flag only controls the cached-file shortcut above;
                    // the downloader always receives false.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    // The foreground notification is started before the downloader and increments
                    // activeDownloads, which the terminal broadcasts later decrement.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);

                    // Recording the key makes a second request return early at the top, and lets
                    // the receivers recognise the result as this service's download.
                    addPendingDownload(fromPath);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean download(String fromPath) {
        // Interface form of downloadFile, with no overwrite and no autoplay.
        return downloadFile(fromPath, false, false, null);
    }

    @Override
    public void cancelDownload(String fromPath) {
        if (currentCache != null) {
            if (fromPath != null && fromPath.length() > 0) {
                CacheItem.Status status = currentCache.getStatus(fromPath);
                // Only QUEUED or DOWNLOADING items are cancelled. The status and counter cleanup
                // happens when the downloader answers with a CANCELLED broadcast.
                if (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", fromPath);
                    intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Delete the specified file from the cache.
     * A broadcast is sent when the file has been deleted.
     * @param fromPath the source URL
     * @return true if the item is in the cache
     */
    public boolean deleteFile(String fromPath) {
        // Returns true for any item the cache reports as in cache, even when its path is empty and
        // nothing is deleted.
        if (currentCache != null) {
            if (fromPath != null && fromPath.length() > 0) {
                    if (currentCache.isInCache(fromPath)) {
                        String toPath = currentCache.getPath(fromPath);
                        if (toPath != null && toPath.length() > 0) {
                            File file = new File(toPath);
                            // If the file is present, it is deleted by a FileDeleteTask, and the
                            // item is unpinned and set READY only on success. If the file is
                            // already gone, the item is updated at once and no DELETED broadcast
                            // is sent.
                            if (file.exists()) {
                                // Update the item when the deletion has finished
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            currentCache.setPinned(fromPath, false);
                                            currentCache.setStatus(fromPath, CacheItem.Status.READY);
                                            broadcastDeleted(fromPath, toPath);
                                        } else {
                                            broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                task.execute(toPath);
                            } else {
                                currentCache.setPinned(fromPath, false);
                                currentCache.setStatus(fromPath, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Get the cache information for an item.  This includes metadata as well
     * as state.
     * @param src the source key or URL
     * @return the cache item
     */
    public CacheItem getCacheItem(String src) {
        if (currentCache != null) {
            return currentCache.getItem(src);
        }
        // Falls back to CacheItem.empty() rather than null when there is no current cache.
        return CacheItem.empty();
    }

    /**
     * Determine if the specified item exists in the cache.
     * @param src the source key/URL
     * @return true if the item exists
     * @see #isInCache(String)
     */
    @Override
    public boolean hasItem(String src) {
        if (currentCache != null) {
            return currentCache.hasItem(src);
        }
        return false;
    }

    /**
     * Determine if the specified item is in the cache.
     *
     * @param name the alias or URL
     * @return true if the item is in the cache
     * @see #hasItem(String)
     */
    public boolean isInCache(String name) {
        if (currentCache != null) {
            return currentCache.isInCache(name);
        }
        return false;
    }

    /**
     * Get the full path of the specified item.
     * It is recommended that {@link #isInCache(String)} be called first in order
     * to verify that the item actually exists.
     *
     * @param name the alias or URL
     * @return the full path
     */
    public String getItemPath(String name) {
        if (currentCache != null) {
            return currentCache.getPath(name);
        }
        // An empty string, not a path, when there is no current cache, so callers must check the
        // result before using it as a file.
        return "";
    }

    /**
     * Get the full URL of the specified item.
     * It is recommended that {@link #isInCache(String)} be called first in order
     * to verify that the item actually exists.
     *
     * @param name the path or alias
     * @return the full URL
     */
    public String getItemUri(String name) {
        if (currentCache != null) {
            return currentCache.getUri(name);
        }
        return "";
    }

    /**
     * Request that the specified cache file be loaded, merged with the current
     * cache and deleted.
     *
     * @param fileName the name of the file to load
     */
    public void requestLoad(String fileName) {
        // Loads another cache file with MERGE_AND_DELETE set, so on LOADED the loader receiver
        // calls mergeCacheFile instead of selecting that file. Names flagged notfound_ in
        // preferences are skipped, and so is the current name.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    // The flag defaults to false, so a name that was never flagged is loaded.
                    notFound = preferences.getBoolean("notfound_" + fileName,
                            notFound);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    // Unlike startLoader, this does not set loadingFileName, so a merge load
                    // neither blocks nor is blocked by a regular load.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Broadcast a message that an operation failed.
     */
    void broadcastError() {
        // Generic error with an empty FILE extra and no message. Receivers can tell it apart from
        // broadcastErrorMessage because EXTRA_ERROR_MESSAGE is absent.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that saving or loading a cache file has been cancelled.
     *
     * @param fileName the name of the cache file
     */
    void broadcastCancelled(String fileName) {
        // Sent for a cancelled save from the saver receiver and for a cancelled load from the
        // loader receiver.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a cache file has been loaded.
     *
     * @param fileName the name of the file that was loaded
     */
    void broadcastLoaded(String fileName) {
        // Sent after a plain load is applied and after a successful merge load.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a deletion has succeeded.
     *
     * @param fromUri the source URI
     * @param toPath the destination file path
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    boolean isPendingDownload(String name) {
        // False for a null name, and false when no downloads are pending.
        return pendingDownloads != null &&
                name != null &&
                pendingDownloads.contains(name);
    }

    /**
     * Switches the current cache by filename. An empty name does nothing, and the current name
     * returns at once. With no current name yet, the existing cache is merged into the one for the
     * new name. Otherwise the old cache is registered and saved under its own name, then the new
     * one is selected without merging.
     */
    public void setCurrentFile(String currentCacheFileName) {
        if (currentCacheFileName.length() > 0) {
            if (currentCache != null) {
                if (currentCacheFileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(currentCacheFileName, true);
                    return;
                }
                // Save the previous cache before switching
                registerCache(currentFileName, currentCache);
                saveCurrentCache(currentFileName);
            }
            selectCache(currentCacheFileName, false);
        }
    }

    public String getCachePath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Broadcast a message that the specified operation failed.
     *
     * @param fromUri the URI
     * @param message the message
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id audio_cache must match the one used
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // This notification is hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // This notification will not show a badge.
            notificationChannel.setShowBadge(false);
            // This notification won't show lights.
            notificationChannel.enableLights(false);
            // This notification won't vibrate.
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already created a cache; it is replaced here only if it is null or
        // the shared EMPTY placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        }
        // Without this, status changes on the current cache would not be broadcast or mark the
        // cache as changed.
        currentCache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Downloader results reach the service only through this local registration.
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-progress name lets the first save request through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing the in-progress name lets the first load request through.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never receives
        // the SAVED broadcast for that save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // The cache can stay in the static registry after the service is gone. Detaching the
            // listeners stops it from calling into a destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. SET_ITEM and unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do; the service has been created.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName =
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A request without a filename falls back to the current filename. If both are empty,
            // startSaver ignores the call.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED, the save is skipped when no status change has happened since
            // the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCurrentCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName =
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty result.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromPath = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is not used here, so a request refused for lack of network
            // produces no broadcast from this path.
            downloadFile(fromPath, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri =
                    intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // Do not restart the service if it is killed by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    /**
     * Always saves the current cache object under the given name. setCurrentFile depends on this
     * to save the old cache under the old name before switching.
     */
    private void saveCurrentCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Handles results from the saver service. Each outcome is matched against savingFileName, so
     * results for other names are ignored. Any matching outcome clears savingFileName and starts a
     * waiting queued load, and only SAVED updates lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time of confirmation is recorded, not the time the save was requested.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader service. A LOADED with MERGE_AND_DELETE goes to
     * mergeCacheFile. A plain LOADED is applied only if its name is still the current filename, so
     * a load that finishes after a switch is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCacheFile(AudioCacheService.this, fileName)) {
                            // Merging changed the current cache, so it is marked changed and will
                            // be saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        selectCacheAfterLoad(AudioCacheService.this, fileName);
                        if (fileName.equals(queuedLoadName))
                            queuedLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared only once the load has been applied.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is flagged so that requestLoad does not ask for it
                    // again.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only a plain load matching
                // loadingFileName broadcasts an error.
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast a message that saving the cache file has succeeded.
     * @param fileName the name of the file saved
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from the updater service, which records downloads in cache files other than
     * the current one. SAVED sends the autoplay intent if requested and broadcasts DOWNLOADED; for
     * a key still pending here, it also removes the key and decrements the active count. CANCELLED
     * and ERROR do only that bookkeeping, and only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    String toPath =
                            intent.getStringExtra("com.example.audioapp.extra.PATH");

                    boolean autoPlay =
                            intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent is no longer valid.
                            }
                        }
                    }

                    // A key pending here means this service counted the download in
                    // activeDownloads.
                    if (isPendingDownload(fromPath)) {
                        // The download was requested by this service.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromPath, toPath);
                        activeDownloads--;
                        // When the last active download ends, unsaved changes are saved and the
                        // notification is removed. The clamp keeps the count from going negative
                        // if results outnumber starts.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromPath, toPath);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (fromPath != null && fromPath.length() > 0 &&
                        isPendingDownload(fromPath)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (fromPath != null && fromPath.length() > 0 &&
                        isPendingDownload(fromPath)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A receiver for intents sent by {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader broadcasts. A result applies to the current cache if its
         * AUDIO_CACHE_FILENAME matches currentFileName or the current cache already has the key. A
         * DOWNLOADED for another cache file is also forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(
                    "com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // Computed once for every action below; a missing filename extra counts as not
            // current.
            boolean isCurrentFile = cacheFileName != null &&
                    cacheFileName.equals(currentFileName);

            // Handle the intent differently depending on the action.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromPath)) {
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                        // Adding the key here makes later results for it count as pending,
                        // including for downloads requested elsewhere.
                        addPendingDownload(fromPath);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromPath);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A separate if from the DOWNLOADING test above; the actions are distinct, so at most
            // one branch runs.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromPath)) {
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // A completed download is pinned and marked DOWNLOADED.
                        currentCache.setPinned(fromPath, true);
                        currentCache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay =
                                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The pending intent is no longer valid.
                                }
                            }
                        }

                        // Computed before the key is removed below, because the removal would make
                        // isPendingDownload return false.
                        boolean isPending = isCurrentFile || isPendingDownload(fromPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so update
                    // that file as well.
                    if (!isCurrentFile) {
                        // This runs even when the current cache also holds the key, so the cache
                        // file named in the broadcast is updated through the updater too.
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromPath != null && !fromPath.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all the original extras passes AUTOPLAY and the autoplay
                                // intent on to the updater. The updater receiver reads those same
                                // extras from its SAVED broadcast.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.example.audioapp.extra.KEY", fromPath);
                            updateIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromPath)) {
                        long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the last path segment, so /data/x/song.mp3 becomes song.mp3.
                        // A backslash is tried only when no slash is found, and a name with
                        // neither is shown whole.
                        if (toPath != null) {
                            fileName = toPath;
                            int i =
                                    fileName.lastIndexOf('/');
                            if (i < 0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileName = fileName.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progressBytes, false)
                                .build();
                        // Notifying with the foreground id replaces the notification posted by
                        // startForegroundNotification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromPath)) {
                        currentCache.setStatus(fromPath, CacheItem.Status.CANCELLED);

                        // A result for the current file counts as pending even if its key is not
                        // in pendingDownloads, so it also decrements activeDownloads.
                        if (isCurrentFile || isPendingDownload(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromPath)) {
                        // The item is marked ERROR before the error is reported, so listeners see
                        // the new status first.
                        currentCache.setStatus(fromPath, CacheItem.Status.ERROR);
                        // A missing or empty message falls back to the generic error broadcast,
                        // which has no message and an empty FILE.
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromPath, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Same pending rule and counter handling as for CANCELLED: the current
                        // file counts as pending, and the count is clamped at zero.
                        if (isCurrentFile || isPendingDownload(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
