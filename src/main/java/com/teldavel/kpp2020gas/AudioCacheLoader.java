package com.teldavel.kpp2020gas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app file FILENAME into the AudioCacheMap registered under that name. Its broadcasts
// carry the request's extras, MERGE_AND_DELETE among them.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "LOADED";
        try {
            load(this, intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME"));
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            result = "ERROR";
        }
        // Every request ends in one broadcast, whose action ends in LOADED, FILE_NOT_FOUND or
        // ERROR. FileNotFoundException is caught first because it is also an IOException.
        CacheUtils.broadcast(this, "com.teldavel.kpp2020gas.AudioCacheLoader.broadcast." + result, intent);
    }

    // a new map is registered under the name when there is none
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The file is opened before the map is looked up, so a missing file throws before any new
        // map is registered.
        try(InputStream in = context.openFileInput(fileName)) {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if(cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(fileName, cache);
            }
            // read keeps the items already in the map, so loading into a registered map adds only
            // the keys it lacks.
            cache.read(in);
            return cache;
        }
    }
}
