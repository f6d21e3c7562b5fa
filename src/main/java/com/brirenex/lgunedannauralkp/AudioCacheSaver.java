/*
 * Each request runs on the IntentService worker: the service looks up the live map by file name,
 * serializes it with AudioCacheMap.write into the app's files directory, and broadcasts the result
 * locally. write works from a snapshot, so the main thread can keep changing the map during the
 * save and the file gets the items as they stood at one moment.
 */
package com.brirenex.lgunedannauralkp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache registered under a file name into that app-private file. Started by
 * AudioCacheService with startForegroundService; replies once a request, SAVED or ERROR, with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of a helper started with startForegroundService, on the
     * service's channel.
     */
    static Notification notification(final Context context) {
        // Shared with AudioCacheUpdater; ongoing, so the user cannot dismiss it while the helper
        // runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A service started with startForegroundService must call startForeground soon after or
        // the system stops the app; doing it on every start with one fixed id keeps a single
        // notification.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when no map is registered under the name; the reply is then ERROR and the file is
        // left as it was.
        final AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            // Opening the stream creates or truncates the file before the new JSON is written.
            try (OutputStream out = new FileOutputStream(getFileStreamPath(fileName))) {
                cache.write(out);
                action = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
