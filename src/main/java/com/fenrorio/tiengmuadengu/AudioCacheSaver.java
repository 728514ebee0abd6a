/*
 * Writes the cache map that AudioCacheService holds under a file name to the private file of that
 * name, then broadcasts SAVED or ERROR with the request's extras. The service also supplies
 * helpers shared by the other services: the foreground notification, the save routine and the
 * local broadcast that every cache and download service uses to reply.
 */
package com.fenrorio.tiengmuadengu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered under FILENAME to that file in the app's private files. It is
 * started as a foreground service, on the audio cache's notification channel.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.fenrorio.tiengmuadengu.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that AudioCacheService starts in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the notification channel id "audio_cache". setOngoing keeps the user from swiping
        // the notification away while it is shown.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build();
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, and try-with-resources closes
        // the stream even when write throws.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers only match if their filter lists CATEGORY_DEFAULT, as the player screen's
        // filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match a reply to its request, for example by
        // FILENAME or FROM_URI.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same notification id is used by AudioCacheUpdater, so both services share one
        // notification.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map must already be registered under this name, for example by AudioCacheLoader. If
        // none is, nothing is written and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
        broadcast(this, "com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast." + result, intent);
    }
}
