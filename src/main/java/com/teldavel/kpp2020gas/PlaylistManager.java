package com.teldavel.kpp2020gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service is responsible for (1) loading playlists from files and (2) saving the (possibly
 * modified) playlists to files. It also (3) expands playlists based on string array resources
 * holding track files, titles, descriptions and track types. And lastly, it
 * (4) makes the 'current' playlist available to other components.
 */
public class PlaylistManager extends IntentService {

    public static String getPackagePrefix() {
        // Actions and broadcasts use this prefix, while extras use
        // "com.teldavel.kpp2020gas.PlaylistManager."; senders and receivers must match both
        // exactly.
        return "com.teldavel.kpp2020gas.Audioplayer_1583588860_5393127e88.PlaylistManager.";
    }
    private final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    /**
     * Agreed value for the {@code Intent} extra that represents the playlist file name
     * (excluding the folder and excluding the file extension) to be used for loading/saving the
     * playlist contents.
     */
    private final static String EXTRA_FILENAME = "com.teldavel.kpp2020gas.PlaylistManager.extra.FILENAME";
    /**
     * Agreed value for the {@code Intent} extra that represents the the playlist ID
     * of a loaded playlist.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.teldavel.kpp2020gas.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Agreed value for the {@code Intent} extra that holds the
     * {@code PlaylistStatus} describing the current status of the service.
     */
    private final static String EXTRA_STATUS = "com.teldavel.kpp2020gas.PlaylistManager.extra.STATUS";
    /**
     * Read with getLongExtra, which returns the default for a value put as an int, so senders must
     * put a long.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.teldavel.kpp2020gas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids are read with getIntExtra, and a missing one reads as 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.teldavel.kpp2020gas.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.teldavel.kpp2020gas.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.teldavel.kpp2020gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.teldavel.kpp2020gas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.teldavel.kpp2020gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age used when a load request carries no explicit maximum age.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * readStatus and saveStatusToPrefs must use this same file so the static checks see what the
     * service writes.
     */
    private final static String DEF_SHARED_PREF_NAME = "com.teldavel.kpp2020gas.Audioplayer_1583588860_5393127e88.PlaylistManager";
    /**
     * Preference key under which the service status is stored.
     */
    private final static String PREF_KEY_STATUS = "STATUS";
    /**
     * State describing the {@code PlaylistManager}'s current activity.
     */
    private volatile
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used when performing playlist file IO.
     */
    private volatile
    Playlist.PlaylistStore loader;
    /**
     * Used for expanding playlists.
     */
    private volatile
    Playlist.PlaylistExpander expander;
    /**
     * Indicates whether this Service has been requested to stop.
     */
    private volatile
    boolean cancelled;
    /**
     * To broadcast status updates to the UI while loading/saving playlists.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Create an {@code Intent} that starts the {@code PlaylistManager}'s ACTION_LOAD action.
     *
     * @param context
     * The {@code Context} to associate the {@code Intent} with.
     * @param filename
     * The name of the playlist file to load (excluding the folder and excluding the file
     * extension).
     * @return
     * An {@code Intent} that can be (broadcasted by) an {@code Activity}, so that
     * the {@code PlaylistManager} will load the specified playlist file.
     */
    static Intent createLoadIntent (final Context context, final String filename) {
        // An explicit intent for this service, with no data URI.
        final Intent loadIntent =
                new Intent(ACTION_LOAD,
                        null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check, so playlists loaded through this intent are
        // never reported as STALE. DEFAULT_MAX_AGE_MILLISECS (86400000 ms, 24 hours) applies only
        // to load intents that omit this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Load the contents of the specified playlist file.
     *
     * @param filename
     * Name of playlist file to load contents from.
     * @param maxAgeMillis
     * Maximum age in milliseconds (0 or less -> no limit).
     * @return
     * Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist    loadedPlaylist = null;

        // Each load gets a new store, so a cancel reaches only the latest one.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request rather than from when reading finished.
                final long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel or failure no status is set here and null is returned. Status stays
                // LOADING until onHandleIntent checks the cancel flags or broadcasts
                // PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.state == Playlist.PlaylistStore.LoadState.FAILED) {
                    // Cancelled or failed
                }
                else {
                    final long loadAge = loadTime - loader.timestamp;
                    // A non-positive limit accepts any age. Otherwise the age must fall within
                    // 0..maxAgeMillis. For example, with a limit of 86400000, a file stamped
                    // 90000000 ms before loadTime is STALE. A timestamp later than loadTime gives
                    // a negative age, which is also treated as STALE.
                    if (maxAgeMillis <= 0 || ((loadAge >= 0) && (loadAge <= maxAgeMillis))) {
                        loadedPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, inside the load, before onHandleIntent
                        // decides whether to report success or cancellation.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * @return Status stored in shared preferences
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(DEF_SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name. Only setStatus writes this key, and it always writes status.name().
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * static so it outlives each service instance. It is set by loads, by expansions and by
     * setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Makes a playlist available to other components in the application (e.g. {@code AudioService}, etc.).
     *
     * @param playlist
     * The playlist to be deemed current (i.e. most recently opened by the user).
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Serialize and persist the specified playlist to file.
     *
     * @param playlistToSave
     * Playlist to be saved.
     * @param filename
     * File name (excluding the folder and excluding the file extension); if {@code null} or
     * empty, an error is reported instead.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // An empty or null filename, or a null playlist, skips straight to ERROR_SAVING. The error
        // broadcast then carries the filename only if it is not null.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // This is also written when ACTION_SAVE has already set it, and for saves that follow
            // an expansion.
            setStatus(PlaylistStatus.SAVING);

            // The store held now is a save store. onDestroy leaves it alone while the status is
            // SAVING, and PlaylistStore.save never reads its state, so a cancel does not stop the
            // write.
            loader = new Playlist.PlaylistStore(playlistToSave);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Sent only after SAVED is stored.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when preconditions fail or save throws IOException. A successful save returns
        // before this point.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // No playlist id is sent, even when the playlist is known.
        broadcastError(filename, null);
    }

    /**
     * Indicate the Service's current status.
     *
     * @param status
     * The new status to set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences, and the EXTRA_STATUS of later broadcasts reads
        // the field.
        this.status = status;

        // Status is mirrored to preferences so the static is...() checks work from other
        // components without a reference to this service.
        saveStatusToPrefs(PREF_KEY_STATUS, status);
    }

    /**
     * Save the Service's {@code status} in preferences.
     *
     * @param keyName
     * preference key name.
     * @param status
     * {@code PlaylistStatus} value to be saved
     */
    private void saveStatusToPrefs(final String keyName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(DEF_SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(keyName, status.name());
                // commit() writes synchronously, so a readStatus call from another component right
                // after setStatus sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast to all recipients that a playlist file was loaded and make it the current playlist.
     *
     * @param filename
     * Name of file loaded.
     * @param loadedPlaylist
     * The loaded playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers can fetch the
            // playlist with getCurrentPlaylist() when they handle it.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            // Sent through LocalBroadcastManager, so only receivers in this process hear it.
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast to all recipients that a playlist file could not be loaded.
     *
     * @param filename
     * Name of file requested.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status included here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
        // ERROR_LOADING, or LOADING when the load failed without an exception.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast to all recipients that a playlist was expanded and make it the current playlist.
     *
     * @param expandedPlaylist
     * The expanded playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast to all recipients that playlist file saved successfully.
     *
     * @param filename
     * Name of file saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast to all recipients that a playlist operation failed or was cancelled.
     *
     * @param filename
     * Name of file, if known.
     * @param playlistId
     * ID of the playlist, if known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at sending time, so callers store the final status first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return
     * {@code true} if the stored status indicates that an expansion job is being carried out,
     * {@code false} otherwise.
     */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        // Reads the preferences, so it reports the last status written, which outlasts the
        // service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onHandleIntent, which sends every broadcast, runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, so the file write is allowed to finish. Only
        // loads and expansions in the IDLE or RUNNING state are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistStore.LoadState.IDLE || loader.state == Playlist.PlaylistStore.LoadState.RUNNING) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the store, the expander is cancelled even during a save.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.IDLE || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks the extra; createLoadIntent always supplies 0.
                final long maxAgeMillisExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves
                    // LOADING when the load was cancelled or failed without an exception.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisExtra);

                    // Cancellation is checked before the result, so a request cancelled while
                    // loading is reported as CANCELLED_LOADING with an ERROR broadcast, even when
                    // a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the current playlist, as set by a prior load,
                // expansion or setCurrentPlaylist. With no current playlist it ends immediately
                // with ERROR_EXPANDING.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below.
                final String inputPlaylistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;

                // Missing resource extras default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for id 0, so all four arrays must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion. A null filename still
                // honours the flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false
                                                                       : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This is checked before any resource is read. A cancel that arrives later is
                // caught through the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlistToExpand != null) {
                    final Resources res = getResources ();
                    if (res != null) {
                        // The expanded playlist takes the current playlist's id, type and details,
                        // but its tracks come only from the resource arrays. The current
                        // playlist's tracks are not carried over.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.type);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = playlistToExpand.title;
                            expander.folder = playlistToExpand.folder;
                            expander.description = playlistToExpand.description;
                            expander.artist = playlistToExpand.artist;

                            // Shorter title, description or type arrays give empty strings for the
                            // missing entries.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander's own cancel state is checked first, so an expansion cancelled
                // part-way reports CANCELLED_EXPANDING even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // Stored before the listener and the broadcast run, so a receiver that reads
                    // the status sees EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener and the receivers of the broadcast get the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        // Saving runs only after the EXPANDED broadcast, so listeners see the
                        // expansion before the SAVING and SAVED status changes.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves the current playlist, not one from the intent. With no current
                // playlist, savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel intents still pass through the worker queue, but the work is already done
                // in onStartCommand.
                ; // nothing to do, cancellation is handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, while
                // onHandleIntent runs later on the worker thread in queue order. Setting the flags
                // here lets a cancel reach a load or expansion that is already running.
                cancelled = true;

                if (loader != null) {
                    // loader may be a save store, and marking it CANCELLED does not stop
                    // PlaylistStore.save.
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service once this call returns. The job running on the worker thread
                // is not interrupted; it ends early only through the flags set above.
                stopSelf();
            }
        }

        // The parent queues the intent, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
