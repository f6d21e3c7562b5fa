/*
 * Each request carries a file name, a key and a downloaded file's path as extras. On the worker
 * thread the service picks the live map or builds one from the file, marks the key as a pinned
 * DOWNLOADED item at that path, and writes the whole map back to the file. Any read or write
 * failure skips the remaining steps and answers ERROR.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: in the cache
 * registered under that name, else in one read from the file (or a new one), which is then
 * written back. Started by AudioCacheService with startForegroundService; replies once a
 * request, SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The extra names are spelled out here and must match the ones the starting service puts
        // in.
        final String fileName =
                intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String action = BROADCAST_ERROR;
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                // Built like the loader's map, with no delete listener; if the file cannot be read
                // the request fails before anything is written, so the file stays intact.
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cache.read(in);
                    }
                }
            }
            // As the service does for a download of its current cache.
            cache.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A registered map is written here too, so the file matches it before AudioCacheSaver
            // next runs.
            try (OutputStream out = new FileOutputStream(file)) {
                cache.write(out);
            }
            action = BROADCAST_SAVED;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
