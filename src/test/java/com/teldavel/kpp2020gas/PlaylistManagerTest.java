/*
 * Tests the PlaylistManager service only through intents. Each test starts commands through
 * AndroidHost and waits for the result broadcast, then checks its extras, the shared current
 * playlist and the status that readStatus reports. Before each test, setUp installs a fresh
 * playlist "p1" of type "music", and tearDown closes the host afterwards. The tests cover an
 * expand, save and load round trip, loads that fail, saves and expansions that cannot be done, and
 * cancellation.
 */
package com.teldavel.kpp2020gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." and a name; broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.teldavel.kpp2020gas.PlaylistManager.extra.";

    private AndroidHost host;

    @Before
    public void setUp() {
        // The host is built with the five broadcast actions that these tests await.
        host = new AndroidHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static state shared by all tests, so each test starts from the
        // same one.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "music").build());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds an explicit intent addressed to the PlaylistManager service for the named action.
     */
    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, PlaylistManager.class);
    }

    /**
     * Carries no FILENAME; each test adds one when it needs a save or wants to leave it out.
     */
    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Status extras hold the name of a status, such as NOT_FOUND or STALE, as a string.
     */
    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsAPlaylist() {
        host.start(expandIntent().putExtra(EXTRA + "FILENAME", "mine").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding keeps the id of the playlist that setUp installed.
        assertEquals("p1", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The resource arrays give two tracks. AudioService.playlist must be the very same object
        // as the expanded playlist.
        assertEquals(2, expanded.tracks.size());
        assertEquals("Second track", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));

        // SAVE writes the current playlist under a second file name, and PLAYLIST_SAVED echoes
        // that name in its FILENAME extra.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy"));
        assertEquals("copy", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // With the current playlist cleared, everything checked below can only come from the
        // loaded file.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "copy"));
        Intent loaded = host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("copy", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("music", current.type);
        assertEquals(2, current.tracks.size());
        Playlist.Track track = current.tracks.get(0);
        // The file, title, description and type are joined with single spaces and compared in one
        // string.
        assertEquals("track1.mp3 First track The first track audio", track.file + " " + track.title + " " + track.description + " " + track.type);
        // After a completed load the status reads FRESH, and the manager is no longer loading or
        // expanding.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void reportsPlaylistsThatDoNotLoad() throws Exception {
        // A missing file is reported on PLAYLIST_NOT_LOADED with NOT_FOUND. An empty name, below,
        // goes to ERROR with ERROR_LOADING instead.
        host.start(PlaylistManager.createLoadIntent(host.app, "nothing"));
        assertEquals("NOT_FOUND", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        host.start(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", status(host.await(PREFIX + "broadcast.ERROR")));

        // Saves through PlaylistStore directly, without the service, to get a file whose age can
        // be controlled.
        new Playlist.PlaylistStore(PlaylistManager.getCurrentPlaylist()).save(host.app, "old");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given next, and 20
        // > 10 gives STALE.
        Thread.sleep(20);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        // a file that is no playlist fails without an exception, so the status stays LOADING
        File bad = new File(host.app.getFilesDir(), "playlists/bad.json");
        Files.write(bad.toPath(), "no playlist".getBytes("UTF-8"));
        host.start(PlaylistManager.createLoadIntent(host.app, "bad"));
        assertEquals("LOADING", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void reportsSavesAndExpansionsThatCannotBeDone() {
        // An empty file name makes SAVE fail, and the failure is reported on ERROR as
        // ERROR_SAVING.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status(host.await(PREFIX + "broadcast.ERROR")));

        // With no current playlist there is nothing to expand, so EXPAND reports ERROR_EXPANDING
        // and the saving or expanding state is cleared.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void cancelsLoadsAndExpansions() {
        // Built directly so the test can call onStartCommand with its own start ids and check
        // whether the service stopped itself.
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class).create().get();
        // A CANCEL with nothing running makes the service stop itself.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // A command that arrives after CANCEL is reported as cancelled rather than carried out.
        manager.onStartCommand(expandIntent(), 0, 2);
        assertEquals("CANCELLED_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));
        // The load under the cancelled manager reports CANCELLED_LOADING on ERROR. Other ERROR
        // broadcasts also arrive, so the await filters them by status.
        manager.onStartCommand(PlaylistManager.createLoadIntent(host.app, "nothing"), 0, 3);
        // the cancelled expansion also reports ERROR_EXPANDING, which the first commit does too
        host.await(PREFIX + "broadcast.ERROR", intent -> "CANCELLED_LOADING".equals(status(intent)));
    }
}
