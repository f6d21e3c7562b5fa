/*
 * Runs on the IntentService worker thread, one request at a time. It parses the JSON that
 * AudioCacheMap.write produced into a fresh map sized by AudioCacheService.getMaxCacheSize, then
 * answers with a local broadcast whose action names the outcome.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an app-private cache file into a new map and registers it under the file's name before
 * replying, once a request: LOADED, FILE_NOT_FOUND or ERROR, with the request's extras (so
 * MERGE_AND_DELETE comes back). The file itself is left alone.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try (InputStream in = new FileInputStream(getFileStreamPath(fileName))) {
            // No delete listener: if the file holds more unprotected items than the maximum, read
            // evicts the oldest and deletes their files without reporting them.
            final AudioCacheMap cache =
                    new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cache.read(in);
            // Registered before the reply is sent, so a receiver of LOADED can already find the
            // map.
            AudioCacheService.registerCache(fileName, cache);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
