/*
 * Writes a registered AudioCacheMap into the app's private file of the same name on the
 * IntentService worker thread, then broadcasts SAVED or ERROR with the request's extras. Each
 * start first puts the service in the foreground and then hands the intent to IntentService, which
 * calls onHandleIntent.
 */
package com.teldavel.kpp2020gas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AudioCacheMap registered under FILENAME to the app file of that name.
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name while keeping the foreground start and
     * save.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so each start goes to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
        boolean saved = save(fileName, AudioCacheService.getCache(fileName));
        CacheUtils.broadcast(this, "com.teldavel.kpp2020gas.AudioCacheSaver.broadcast." + (saved? "SAVED": "ERROR"), intent);
    }

    /**
     * False when nothing is registered under the name, before any file is opened, or when opening
     * or writing fails; MODE_PRIVATE replaces the file's old content.
     */
    final boolean save(String fileName, AudioCacheMap cache) {
        if(cache == null)
            return false;
        try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.write(out);
            return true;
        } catch(IOException e) {
            return false;
        }
    }
}
