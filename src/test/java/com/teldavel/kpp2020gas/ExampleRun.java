/*
 * Drives AudioCacheService and PlaylistManager end to end under Robolectric. AndroidHost is built
 * with the broadcast actions this run waits for, and each await blocks until that broadcast
 * arrives. The steps run strictly in order: each await waits for a broadcast that the call just
 * before it triggers. The playlist steps start only after the cache has been saved.
 */
package com.teldavel.kpp2020gas;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

// The README's start, not part of the test run:
//   mvn -q test -Dtest=ExampleRun -Durl=<an audio file's URL>
// It downloads the URL into the cache and saves the cache, then expands, saves and loads a
// playlist, doing Android's part, and prints each broadcast that the app sends.
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Each action and broadcast name below is one of these prefixes followed by a suffix such as
     * broadcast.SAVED.
     */
    private static final String CACHE = "com.teldavel.kpp2020gas.AudioCache.";
    private static final String PLAYLIST = PlaylistManager.getPackagePrefix();
    private static final String PLAYLIST_EXTRA = "com.teldavel.kpp2020gas.PlaylistManager.extra.";

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        // The URL comes from a JVM system property, so without -Durl the assertion below stops the
        // run with its message before anything starts.
        String url = System.getProperty("url");
        assertNotNull("give the URL of an audio file with -Durl=...", url);
        // From here on Robolectric reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost host = new AndroidHost(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.STATUS_CHANGE",
                PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.PLAYLIST_SAVED",
                PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED", PLAYLIST + "broadcast.ERROR");
        host.print = true;

        Intent start = new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class);
        // buildService creates the service and delivers the start intent with start id 1, so the
        // later SAVE_CACHE command uses start id 2.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
        // The binder cast is unchecked, which the SuppressWarnings on run covers; getService gives
        // the service object whose methods the run then calls directly.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) service.onBind(start)).getService();
        // a new cache file has nothing to load yet, so its load reports an ERROR
        cache.switchCache("example", false);
        cache.download(url, true, false, null);
        // The DOWNLOADED broadcast carries the downloaded file's path in its TO_PATH extra.
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH");
        System.out.println("downloaded " + new File(path).length() + " bytes to " + path);
        // Two SAVED broadcasts are awaited: this one after the download, and the next one after
        // the explicit SAVE_CACHE command.
        host.await(CACHE + "broadcast.SAVED");
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
        host.await(CACHE + "broadcast.SAVED");

        // The playlist set here has the id "example" and the type "music". The expansion below
        // works on the current playlist.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("example", "music").build());
        // The four resource ids name string arrays of files, titles, descriptions and track types.
        // FILENAME together with SAVE_AFTER_EXPANDING makes the manager save the result as well,
        // so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        host.start(new Intent(PLAYLIST + "action.EXPAND", null, host.app, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", "example")
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.await(PLAYLIST + "broadcast.PLAYLIST_EXPANDED");
        host.await(PLAYLIST + "broadcast.PLAYLIST_SAVED");
        // Loads back the file that the expansion saved under the same name, "example".
        host.start(PlaylistManager.createLoadIntent(host.app, "example"));
        host.await(PLAYLIST + "broadcast.PLAYLIST_LOADED");
        // Once PLAYLIST_LOADED has arrived, the current playlist holds what was read back from the
        // saved file.
        for(Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks)
            System.out.println("track " + track.file + ": " + track.title);
    }
}
