package com.teldavel.kpp2020gas;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

// Records a download that ended after AudioCacheService switched to another cache file: KEY is
// marked downloaded to PATH in the map of AUDIO_CACHE_FILENAME, and that file is saved.
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saved = false;
        // Any other action, or any IOException, ends in an ERROR broadcast.
        if("com.teldavel.kpp2020gas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.KEY");
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if(cache == null)
                    cache = AudioCacheLoader.load(this, fileName);
                // Only the file name is kept. getPath joins it with the cache directory, so PATH
                // must lie there.
                cache.setFileName(key, new File(intent.getStringExtra("com.teldavel.kpp2020gas.extra.PATH")).getName());
                cache.setEvictable(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                saved = save(fileName, cache);
            } catch(IOException e) {
                // reported as ERROR
            }
        }
        CacheUtils.broadcast(this, "com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast." + (saved? "SAVED": "ERROR"), intent);
    }
}
