package com.teldavel.kpp2020gas;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

final class CacheUtils {
    // the cache directory lies on external storage, so caching needs it mounted
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // a local broadcast of the action, carrying the extras of the request
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        // An intent with a category matches only filters that list it, so receivers must declare
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied; the action is the one given here.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
