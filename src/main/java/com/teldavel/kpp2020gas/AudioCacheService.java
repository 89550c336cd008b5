/*
 * Tracks cached audio items for one named cache file at a time, hands downloads to a separate
 * downloader service, and persists or reloads the item map through separate saver, loader and
 * updater services, talking to all of them over local broadcasts. Work arrives either as start
 * commands or as direct calls on the CacheManager methods, and each item status change is
 * rebroadcast to the app and stamped as an unsaved change. Shared state ties the paths together: a
 * static registry hands maps to the saver by file name, pendingUrls and activeDownloads keep the
 * foreground notification alive, savingFileName and loadingFileName let only one save or load per
 * name run at a time, and lastChangeTime against lastSaveTime decides whether a save is needed.
 * onCreate must run first to create the broadcast manager and register the four receivers, and
 * onDestroy unregisters them before starting a last save.
 */
package com.teldavel.kpp2020gas;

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
 * Serves as the Android Service and as the CacheManager that bound clients call, so every public
 * cache method below must tolerate currentCache being null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    // *********** Private Constant values ****************
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry of maps keyed by cache file name, shared across service instances and null
     * until the first registerCache call. Being a ConcurrentHashMap it rejects null keys and
     * values, which is why registerCache removes the entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Writes the boolean "notfound_" + fileName = true into the private preferences named after
     * this class; apply() writes to disk in the background. Null or empty names write nothing, and
     * only the merge-and-delete load paths call this.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passing a null cache unregisters the name, so callers use the same method to add and to drop
     * entries. A null or empty name does nothing, and the registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null) {
                if(cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    // *********** Private Member variables ****************

    private long lastSaveTime;
    /**
     * Time the save now in flight was started; it becomes lastSaveTime only when that save reports
     * SAVED, so a change made during the save is still newer than lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Time of the latest item status change, or of a load that replaced the map; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads handed to the downloader that still hold the foreground notification.
     * Each download call adds one, each counted DOWNLOADED, CANCELLED or ERROR reply removes one,
     * and it is clamped at zero before the notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. It is reset to null whenever it becomes empty, so every reader
     * checks for null first; isPending on a key returns false while it is null.
     */
    private Set<String> pendingUrls;
    /**
     * Optional extra receiver of every item status change, called after the STATUS_CHANGE
     * broadcast.
     */
    private CacheManager.StatusListener listener;

    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and every download carries it so replies can be
     * matched to the map that asked.
     */
    String currentFileName = "";

    /**
     * Name of the save in flight, or empty when none runs; a save for the same name is dropped
     * while it is set, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when none runs; loadCache drops a request for this same
     * name and loader replies are matched against it.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedLoadName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's delete outcome into a DELETED broadcast or an ERROR broadcast whose message
     * names the path. It is attached to each map this service creates or adopts and detached in
     * onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean good) {
            if(good)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at construction so calls made before onCreate still find a map. onCreate replaces it
     * if it is null or the shared EMPTY map, and onDestroy sets it to null, which is what the null
     * checks in the CacheManager methods guard against.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Every status change the map reports passes through here: it marks the cache as changed,
     * tells the app by local broadcast, and then tells the optional listener.
     */
    private CacheManager.StatusListener itemStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here is what makes a later saveIfChanged write the map; a status
            // change is the only thing outside a load that marks the cache dirty.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as the enum constant's name, so a receiver can turn it back with
            // CacheItem.Status.valueOf, as the SET_ITEM command does.
            intent.putExtra("com.teldavel.kpp2020gas.extra.STATUS", status.name());
            intent.putExtra("com.teldavel.kpp2020gas.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    // local broadcasts to the rest of the app
    LocalBroadcastManager broadcastManager;

    /// *********** Overridden Android functions ****************

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients reach the
        // CacheManager methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before any receiver is registered and before any status
        // change can be broadcast, so it is assigned first.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id "audio_cache" must match
        // the id the notification builder uses. It is low importance, hidden on the lock screen,
        // and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer does not attach the status listener, so it is attached here for
        // both the existing and the replacement map; without it status changes would neither
        // broadcast nor mark the cache dirty.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        currentCache.statusListener = itemStatusListener;

        // listen for FileDownloader broadcasts
        if(downloaderReceiver == null) {
            // Covers all five downloader actions; the same CATEGORY_DEFAULT is added to every
            // intent the other services send, and the filter needs it to match them.
            IntentFilter intentFilter = new IntentFilter("com.teldavel.kpp2020gas.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.teldavel.kpp2020gas.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.teldavel.kpp2020gas.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.teldavel.kpp2020gas.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldavel.kpp2020gas.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // listen for AudioCacheSaver broadcasts
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save guard is reset together with registration so a fresh instance never
                // starts with a stale saving name.
                savingFileName = "";
            }
        }

        // listen for AudioCacheLoader broadcasts
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The load guard is reset together with registration, so the first load request
                // after creation is never dropped.
                loadingFileName = "";
            }
        }

        // listen for AudioCacheUpdater broadcasts, sent when a cache entry has been persisted
        if(updaterReceiver == null) {
            // These replies come from AudioCacheUpdater, which records a finished download in a
            // cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late reply can change state while the service
        // shuts down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The last save must start before currentCache is nulled, because startSaving registers
        // that map in the static registry and the saver finds it there after this service is gone.
        saveIfChanged();
        if(currentCache != null) {
            // The map stays reachable from the static registry, so its listeners are cleared to
            // stop it calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up through onCreate; it needs no further work here.
        if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.START")) {
        } else if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
            // With no FILENAME extra the current cache file is used; if both are empty,
            // startSaving receives an empty or null name and does nothing.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.SET_ITEM")) {
            String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");
            // The STATUS extra must be the exact name of a CacheItem.Status constant, because
            // valueOf throws for any other string.
            setItemStatus(key, CacheItem.Status.valueOf(intent.getStringExtra("com.teldavel.kpp2020gas.extra.STATUS")));
        } else if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.OVERWRITE", false);
            boolean autoPlayRequested = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and comes back with its
            // DOWNLOADED reply, where it is sent if autoplay was requested.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlayRequested, autoPlayIntent);
        } else if (action.equals("com.teldavel.kpp2020gas.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // ask for onRebind on later binds
        return true;
    }


    // *********** CacheManager interfaces ****************

    // the directory where all cached files are to be saved
    public final String getCacheDirectory() {
        // Returns an empty string once the service has been destroyed.
        return currentCache != null? currentCache.getDirectory(): "";
    }

    // set evictable
    public final void setItemEvictable(String key, boolean evictable) {
        // These setters change the item in the map, which reports status changes back through
        // itemStatusListener; after onDestroy they do nothing.
        if(currentCache != null)
            currentCache.setEvictable(key, evictable);
    }

    // set the download progress of an item
    public final void setItemProgress(String key, int progress) {
        if(currentCache != null)
            currentCache.setProgress(key, progress);
    }

    // set the download progress and status of an item
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if(currentCache != null)
            currentCache.setProgressStatus(key, progress, status);
    }

    // set the status of an item
    public final void setItemStatus(String key, CacheItem.Status status) {
        if(currentCache != null)
            currentCache.setStatus(key, status);
    }

    // get the given cache-item
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null after onDestroy.
        return currentCache != null? currentCache.getItem(key): CacheItem.empty();
    }

    // check if a given resource is downloaded
    public final boolean isDownloaded(String key) {
        return currentCache != null && currentCache.isDownloaded(key);
    }

    // check if a given resource is in the cache
    public final boolean isCached(String key) {
        return currentCache != null && currentCache.isCached(key);
    }

    // get the filepath of a downloaded resource
    public final String getItemPath(String key) {
        return currentCache != null? currentCache.getPath(key): "";
    }

    // get the file name of a downloaded resource
    public final String getItemFileName(String key) {
        return currentCache != null? currentCache.getFileName(key): "";
    }

    // download without overwriting and without autoplay
    public final boolean downloadItem(String key) {
        // Plain download request: an item already cached with its file present is reported as
        // ALREADY_IN_CACHE instead of being fetched again.
        return download(key, false, false, null);
    }

    // delete the cached file of a resource and reset its item
    public final boolean deleteItem(final String key) {
        // Returns true whenever storage is available and the key is cached, even if the path is
        // empty or the deletion later fails; the outcome arrives only as a DELETED or ERROR
        // broadcast.
        if(currentCache != null && key != null && key.length() > 0 && CacheUtils.isAvailable() && currentCache.isCached(key)) {
            final String fullPath = currentCache.getPath(key);
            if(fullPath != null && fullPath.length() > 0) {
                final File fullFile = new File(fullPath);
                // When the file is present it is removed through a FileDeleter and the item is
                // reset only after that reports success.
                if(fullFile.exists()) {
                    FileDeleter remover = new FileDeleter(new FileDeleter.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                            if(success) {
                                // A deleted file leaves the item non-evictable with status READY,
                                // the same state as the branch where the file was already missing.
                                currentCache.setEvictable(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, fullPath);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
                            }
                        }
                    });
                    remover.execute(fullPath);
                }
                else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setEvictable(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // *********** Private functions ****************

    // broadcast that caching is complete
    final void broadcastDownloaded(String key, String fullPath) {
        // Sent when a download for a key finishes, whether the current map or the updater recorded
        // it; receivers get the key and the saved file path.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FROM_URI", key);
        intent.putExtra("com.teldavel.kpp2020gas.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast that the resource was already cached
    private void broadcastAlreadyInCache(String key, String fullPath) {
        // Sent by download when overwrite was not asked for and the cached file still exists, so
        // the caller can use the path right away.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FROM_URI", key);
        intent.putExtra("com.teldavel.kpp2020gas.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast that a cached file was deleted
    final void broadcastDeleted(String key, String fullPath) {
        // Sent after a successful delete, from deleteItem or from the map's delete listener.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FROM_URI", key);
        intent.putExtra("com.teldavel.kpp2020gas.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast that a cache was loaded
    final void broadcastLoaded(String fullPath) {
        // Carries the cache file name that was loaded, in normal and in merge-and-delete loads.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FILENAME", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast an error
    final void broadcastError() {
        // The FILE extra is an empty string, so a receiver cannot tell which item or file failed;
        // it is used for failed saves and loads and for download errors without a message.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast an error with a message
    final void broadcastErrorMessage(String fileName, String errMessage) {
        // Same action as broadcastError, but carries a message and the key or file name it
        // concerns.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.ERROR_MESSAGE", errMessage);
        intent.putExtra("com.teldavel.kpp2020gas.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast that an operation was cancelled
    final void broadcastCancelled(String fullPath) {
        // Callers pass the cache file name of the cancelled save or load.
        Intent intent = new Intent();
        intent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldavel.kpp2020gas.extra.FILENAME", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every call adds one active download. Since all downloads use the same notification id,
     * startForeground only replaces the single notification, and one stopForeground removes it
     * once the count reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so text and progress set for one download stay on the builder
        // until the next call changes them.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUrl(String url) {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        // ArraySet keeps one entry per key, so adding a key that download already added leaves a
        // single entry.
        pendingUrls.add(url);
    }


    // queue a download with the FileDownloader service
    public final boolean download(String key, boolean overwriteIfAlreadyDownloaded, boolean autoPlayRequested, PendingIntent autoPlayIntent) {

        // A key already in flight returns true at once, so repeated requests neither restart the
        // download nor raise activeDownloads.
        if(isPending(key)) {
            return true;
        }
        if(currentCache == null || key == null || key.length() == 0)
            return false;

        // if previously downloaded then return success
        if(!overwriteIfAlreadyDownloaded && currentCache.isCached(key)) {
            // if the file exists then we can cease here
            // else we must proceed with requesting the file anew
            final String filePath = currentCache.getPath(key);
            // If the cached file was removed outside this service, the code falls through and
            // downloads the file again.
            final File file = new File(filePath);
            if(file.exists()) {
                currentCache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }

        // Storage is checked only after the cached-file case, so an existing file is still
        // reported even when the cache storage is not available.
        if(!CacheUtils.isAvailable())
            return false;

        // create a cache dir, if necessary
        currentCache.setStatus(key, CacheItem.Status.QUEUED);
        File cacheDir = new File(currentCache.getDirectory());
        // mkdirs returns false when the directory already exists; the result is ignored either
        // way.
        cacheDir.mkdirs();

        // The generated file name is stored on the item before TO_PATH is taken from the map
        // below.
        String fileName = currentCache.makeFileName(key);
        currentCache.setFileName(key, fileName);

        // create an intent for the FileDownloader service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.teldavel.kpp2020gas.extra.FROM_URI", key);
        intent.putExtra("com.teldavel.kpp2020gas.extra.TO_PATH", currentCache.getPath(key));
        intent.putExtra("com.teldavel.kpp2020gas.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY", autoPlayRequested);
        // The cache file name travels with the download and comes back in every downloader reply,
        // where it decides whether the reply belongs to the map now loaded.
        intent.putExtra("com.teldavel.kpp2020gas.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.teldavel.kpp2020gas.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null)
            intent.putExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.teldavel.kpp2020gas.extra.OVERWRITE", overwriteIfAlreadyDownloaded);

        final ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.teldavel.kpp2020gas.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        // Only a download handed to the downloader raises activeDownloads and starts the
        // foreground notification: its DOWNLOADED, CANCELLED or ERROR broadcast lowers them again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        startService(intent);
        // The key is added last; until a reply removes it, further download calls for the same key
        // return true without queuing anything.
        addPendingUrl(key);
        return true;
    }

    final boolean isPending(String key) {
        // True only while the key is in pendingUrls; false for a null key or when nothing is in
        // flight.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }



    public static AudioCacheMap getCache(String fileName) {
        // Null for a null or empty name, for an unregistered name, or before anything has been
        // registered.
        return fileName != null && fileName.length() > 0 && cacheMaps != null? cacheMaps.get(fileName): null;
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // A second save of the name already being saved is dropped. A different name starts at
        // once and replaces savingFileName, so saver replies for the earlier name are then
        // ignored.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver is started.
            registerCache(fileName, cache);

            intent.putExtra("com.teldavel.kpp2020gas.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is required to start a service from the background on API 26
            // and later; the started service must then call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveIfChanged() {
        // Saves the current map under currentFileName; an empty current file name makes
        // startSaving do nothing.
        if(hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }
    final void saveCache(String fileName) {
        // Saves even when nothing changed, which is what SAVE_CACHE without ONLY_IF_CHANGED asks
        // for.
        startSaving(fileName, currentCache);
    }

    final void switchCache(String fileName, boolean mergeCurrent) {
        // When no map is registered for the name, a new empty map replaces the current one and a
        // load is requested, and the items of the previous map are not carried over. When a map is
        // registered, it gets this service's listeners and, if asked, the current map's items
        // merged into it before it becomes current.
        AudioCacheMap cache = getCache(fileName);
        if(cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = itemStatusListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = itemStatusListener;
            if(mergeCurrent && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // The file name changes only after the map is in place, so it never names a file whose map
        // is not current.
        currentFileName = fileName;
    }

    /**
     * Worked example: with lastChangeTime 1000 and lastSaveTime 900 there are unsaved changes; a
     * save started at 1200 sets lastSaveTime to 1200 on SAVED, so the answer becomes false, until
     * a status change at 1300 makes it true again.
     */
    private boolean hasUnsavedChanges() {
        // Changes are detected by timestamp. If an item status change and the start of a save fall
        // in the same millisecond, that change reads as saved.
        return lastChangeTime > lastSaveTime;
    }

    final void loadCache(String fileName) {
        // A second load request for a file that is already loading is dropped until a CANCELLED,
        // FILE_NOT_FOUND, ERROR or LOADED broadcast clears loadingFileName.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // The loader receives only the file name; its LOADED, FILE_NOT_FOUND, CANCELLED or
            // ERROR reply comes back to AudioCacheLoaderReceiver.
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.teldavel.kpp2020gas.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clearing a queued load for the same file keeps the saver receiver from starting that
            // load a second time.
            if(fileName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * A downloader reply counts as belonging to the current map when its cache file name equals
     * currentFileName. A reply for another file still updates the current map when the key is
     * already downloaded there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCache = false;
            // This is the currentFileName the download was tagged with when it was queued.
            String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.AUDIO_CACHE_FILENAME");
            if(fileName != null && fileName.equals(currentFileName))
                isCurrentCache = true;

            // download started
            if("com.teldavel.kpp2020gas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");

                // Replies for keys unknown to the current map and from another cache file change
                // nothing here.
                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isDownloaded(key))) {
                    String filePath = intent.getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Marks the key as in flight, so later download calls for it return true at
                    // once.
                    addPendingUrl(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("com.teldavel.kpp2020gas.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.teldavel.kpp2020gas.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // download completed
            if("com.teldavel.kpp2020gas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || currentCache.isDownloaded(key)) {
                        String filePath = intent.getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH");
                        // A finished download becomes evictable, and the DOWNLOADED status marks
                        // the cache dirty.
                        currentCache.setEvictable(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlayRequested = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY", false);
                        if (autoPlayRequested) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // send throws CanceledException when the target was cancelled;
                                    // that is ignored so completion handling goes on.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key is removed, because isPending would be false
                        // afterwards.
                        boolean stopTheNotification = isCurrentCache || isPending(key);
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Sent after the key is removed, so a receiver that asks isPending already
                        // gets false.
                        broadcastDownloaded(key, filePath);
                        if(stopTheNotification) {
                            // Example: with two downloads active the first DOWNLOADED leaves one
                            // and keeps the notification; the second brings the count to zero,
                            // starts a save if anything changed, and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if(!isCurrentCache) {
                        // Hands the result to AudioCacheUpdater with all original extras,
                        // including any autoplay request. If the branch above already removed the
                        // key, the updater's reply finds it not pending and leaves the count
                        // alone; otherwise that reply releases the key and the count.
                        String filePath = intent.getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH");

                        if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.teldavel.kpp2020gas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.teldavel.kpp2020gas.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.teldavel.kpp2020gas.extra.KEY", key);
                            updateIntent.putExtra("com.teldavel.kpp2020gas.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // download in progress
            else if ("com.teldavel.kpp2020gas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");

                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isDownloaded(key))) {
                    // get bytes downloaded so far
                    long bytesSoFar = intent.getLongExtra("com.teldavel.kpp2020gas.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.teldavel.kpp2020gas.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH");
                    String file = "";
                    if(path != null) {
                        // Keeps only the part after the last '/' or, failing that, the last '\\';
                        // for example "/data/a/b.mp3" becomes "b.mp3", and a path with no
                        // separator is used as it is.
                        int slashIndex = path.lastIndexOf('/');
                        if(slashIndex < 0)
                            slashIndex = path.lastIndexOf('\\');
                        if(slashIndex >= 0)
                            file = path.substring(slashIndex + 1);
                        else
                            file = path;
                    }
                    // The long byte counts are cast to int because
                    // NotificationCompat.Builder.setProgress takes ints.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(file)
                                    .setProgress((int)bytesTotal, (int)bytesSoFar, false)
                                    .build();
                    // Posting with the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // download cancelled
            else if ("com.teldavel.kpp2020gas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");

                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isDownloaded(key))) {
                    // The status changes even when the reply is not counted below.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    // A reply for another cache file whose key is not pending here stops after the
                    // status update, leaving the count and the notification unchanged.
                    if(!isCurrentCache && !isPending(key))
                        return;
                    if(pendingUrls != null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // download error
            else if ("com.teldavel.kpp2020gas.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI");

                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isDownloaded(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.teldavel.kpp2020gas.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the key as FILE; without one
                    // the generic error with an empty FILE is sent.
                    if(error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.teldavel.kpp2020gas.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.teldavel.kpp2020gas.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // As for cancellations, only a reply for the current file or a pending key
                    // releases a download slot.
                    if(!isCurrentCache && !isPending(key))
                        return;
                    if(pendingUrls != null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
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
     * Saver replies are matched against savingFileName, and those for any other name are ignored.
     * Each of SAVED, CANCELLED and ERROR clears the save guard and then starts any load queued
     * while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache saved
            if("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // a change made while the save ran stays newer than lastSaveTime
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.teldavel.kpp2020gas.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.teldavel.kpp2020gas.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the guard lets the next save of this same file start.
                    savingFileName = "";
                    // A queued load starts once the save ends, whether it succeeded, was cancelled
                    // or failed.
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }

            // save cancelled
            else if ("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }

            // save error
            else if ("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE picks one of two modes. In the normal mode a loaded map becomes current if
     * it is still for currentFileName. In the merge mode the loaded map of another file absorbs
     * the current items, is adopted under the current file name, and that other file is deleted
     * and flagged as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read once for every action, since FILE_NOT_FOUND and ERROR also depend on it.
            boolean mergeAndDelete = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.MERGE_AND_DELETE", false);

            // cache loaded
            if("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
                if(!mergeAndDelete) {
                    // A load result applies only if it is still for the current file name. Results
                    // for a file that is no longer current are ignored, but they still end its load.
                    if(fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // load cache, and if there's a previous one then merge its content
                        switchCache(fileName, true);
                        // Clears a queued load for the file just loaded, so it is not loaded again
                        // after the next save.
                        if(fileName.equals(queuedLoadName))
                            queuedLoadName = "";

                        // The merged map differs from the file on disk, so it is marked changed
                        // and the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        // The load guard is cleared only after switchCache has installed the map.
                        loadingFileName = "";
                    }
                    else if(fileName != null && fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
                else {
                    boolean success = false;
                    // The merge mode applies only to a file other than the current one; a result
                    // for the current file changes nothing.
                    if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap cache = getCache(fileName);

                        if(cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = itemStatusListener;
                            success = true;
                            // The current items are merged into the loaded map, which then
                            // replaces the current one.
                            if(cache != currentCache && currentCache != null)
                                cache.merge(currentCache);
                            currentCache = cache;
                            // Registered under currentFileName, which stays unchanged, so the next
                            // save of the current file writes the combined map.
                            registerCache(currentFileName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete result is not used.
                            File cacheFile = getFileStreamPath(fileName);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if(cacheFile.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.Listener() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        // the result is not needed
                                    }
                                });
                                deleter.execute(cacheFilePath);
                            }
                            // The absorbed file is flagged as not found in preferences and dropped
                            // from the registry, so getCache no longer returns its map.
                            markNotFound(AudioCacheService.this, fileName);
                            if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(fileName);
                        }
                    }

                    // LOADED is broadcast with the absorbed file name only when a map was actually
                    // merged; loadingFileName is left unchanged in this mode.
                    if(success) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                }
            }

            // load cancelled
            else if ("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");
                // Only the load in flight can be cancelled; other cancellations are ignored.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // file not found
            else if ("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");

                // In the merge mode a missing file is only flagged in preferences, with no error
                // broadcast and no change to the load guard.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // load error
            else if ("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldavel.kpp2020gas.extra.FILENAME");

                // Errors in the merge mode are not broadcast.
                if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in another cache file. Only
     * replies for keys still pending here release a download slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // downloaded state saved to another cache file
            if("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY and PATH were added to the update request by the downloader receiver, and
                // the reply is read by those names.
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.KEY");
                if(key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.teldavel.kpp2020gas.extra.PATH");
                    boolean autoPlayRequested = intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY", false);
                    if (autoPlayRequested) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.teldavel.kpp2020gas.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // isPending being true means pendingUrls is not null, so the remove below
                    // needs no null check.
                    boolean stopTheNotification = isPending(key);

                    if(stopTheNotification) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // DOWNLOADED is broadcast even when the key was not pending, for example when
                    // the downloader receiver already released it.
                    broadcastDownloaded(key, filePath);
                    if(stopTheNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // update cancelled
            else if ("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.KEY");

                // A cancelled update only releases the slot; the item's status and the broadcasts
                // are left as they were.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // update error
            else if ("com.teldavel.kpp2020gas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldavel.kpp2020gas.extra.KEY");

                // A failed update is handled like a cancelled one: it releases the key and the
                // count without sending an error broadcast.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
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
