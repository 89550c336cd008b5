/*
 * Drives AudioCacheService through its start commands and its binder under Robolectric.
 * AndroidHost runs the services it starts and collects the local broadcasts, while a local HTTP
 * server serves three songs and an HTML page. Each test waits for the broadcast a command should
 * end in, then checks the files written, the item states and whether the service left the
 * foreground. Further tests cover evicting, deleting, switching, saving, loading and merging cache
 * files, and recording a download in the file that asked for it.
 */
package com.teldavel.kpp2020gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.teldavel.kpp2020gas.AudioCache.action.";
    private static final String BROADCAST = "com.teldavel.kpp2020gas.AudioCache.broadcast.";
    private static final String EXTRA = "com.teldavel.kpp2020gas.extra.";

    private AndroidHost host;
    private HttpServer server;
    private String a;
    private String b;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The cache directory lies on external storage, and CacheUtils.isAvailable checks that it
        // is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these actions are recorded; the last two are the saver's and the loader's own
        // actions.
        host = new AndroidHost(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE",
                "com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.ERROR", "com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.LOADED");
        // /page is HTML, which failedDownloadsAreErrors expects to end in ERROR.
        server = AndroidHost.serve("/a.mp3", "audio/mpeg", "first song", "/b.ogg", "audio/ogg", "second song",
                "/c.mp3", "audio/mpeg", "third song", "/page", "text/html", "<html></html>");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        a = base + "/a.mp3";
        b = base + "/b.ogg";
        // The service under test is created directly and receives commands through onStartCommand;
        // only the services it starts go through the host.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Unregistering the receiver and stopping the server free them before the next test.
        controller.destroy();
        host.close();
        server.stop(0);
    }

    private void startCommand(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        // Extras come in name and value pairs, each name prefixed with EXTRA; every command uses
        // start id 1.
        for(int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        service.onStartCommand(intent, 0, 1);
    }

    private String download(String url) {
        startCommand("DOWNLOAD", "FROM_URI", url);
        // Only a DOWNLOADED broadcast for this URL is taken, so others stay in the list for later
        // waits.
        return host.await(BROADCAST + "DOWNLOADED", intent -> url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))).getStringExtra(EXTRA + "TO_PATH");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // PLAY is counted through Robolectric's record of sent broadcasts, since the host does not
        // watch that action.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        String pathA = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        String pathB = download(b);
        assertEquals("first song", read(pathA));
        assertEquals("second song", read(pathB));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(a).status);
        assertTrue(service.getItem(a).evictable);
        assertTrue(shadowOf(service).isForegroundStopped());
        // There are two downloads, but only the first asked for autoplay, so exactly one PLAY is
        // expected.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(intent -> "PLAY".equals(intent.getAction())).count());

        startCommand("DOWNLOAD", "FROM_URI", a);
        // Asking again for a downloaded URL is expected to answer ALREADY_IN_CACHE with the same
        // path and to leave the item READY.
        assertEquals(pathA, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);

        // Changing the file shows that OVERWRITE fetches the body again instead of keeping the
        // existing file.
        Files.write(new File(pathA).toPath(), "old".getBytes("UTF-8"));
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a).putExtra(EXTRA + "OVERWRITE", true), 0, 1);
        host.await(BROADCAST + "DOWNLOADED");
        assertEquals("first song", read(pathA));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing should be listening
        // on, so connecting is refused.
        try(ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three ways to fail: a 404 path, an HTML page and a refused connection.
        String[] urls = {a.replace("a.mp3", "missing.mp3"), a.replace("a.mp3", "page"), "http://127.0.0.1:" + closedPort + "/a.mp3"};
        for(String url : urls) {
            startCommand("DOWNLOAD", "FROM_URI", url);
            host.await(BROADCAST + "ERROR");
            // The URL is the assertion message, so a failure names its case.
            assertEquals(url, CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(url, service.isDownloaded(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersAndSetsItemsThroughTheBinder() {
        // The assignment compiles only because AudioCacheService is a CacheManager; getService
        // hands out the service itself.
        CacheManager cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertTrue(cache.downloadItem(a));
        host.await(BROADCAST + "DOWNLOADED");
        assertTrue(cache.isCached(a));
        assertTrue(cache.isDownloaded(a));
        assertFalse(cache.isCached(b));
        // An item's path is its file name inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), cache.getItemFileName(a)).getPath(), cache.getItemPath(a));

        // b was never downloaded; the command still leaves it an item with status CANCELLED, and
        // the change is broadcast with b as FILE.
        startCommand("SET_ITEM", "FROM_URI", b, "STATUS", "CANCELLED");
        Intent change = host.await(BROADCAST + "STATUS_CHANGE", intent -> b.equals(intent.getStringExtra(EXTRA + "FILE")));
        assertEquals("CANCELLED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(b).status);
    }

    @Test
    public void evictsTheLeastRecentlyUsedDownload() throws Exception {
        // A map of size 2 holds two items, so a third pushes out the least recently used evictable
        // one.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        String pathA = download(a);
        String pathB = download(b);
        // a file that can't be deleted: a directory that holds a file
        new File(pathA).delete();
        // File.delete fails on a directory that is not empty, and the path still exists
        // afterwards.
        new File(pathA, "inside").mkdirs();
        download(a.replace("a.mp3", "c.mp3"));
        Intent error = host.await(BROADCAST + "ERROR");
        // The expected message is the app string unable_to_delete_file filled in with the path,
        // and a must have left the map all the same.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, pathA), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.isCached(a));

        // a plus ?again is a new key with its own file, because makeFileName hashes the whole key;
        // it pushes out b, now the least recently used.
        download(a + "?again");
        assertEquals(b, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(pathB).exists());
        assertFalse(service.isCached(b));
    }

    @Test
    public void deletesACachedFile() {
        String path = download(a);
        startCommand("DELETE", "FROM_URI", a);
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // getItem gives a default item for an unknown key, so these checks hold whether the item
        // was reset or removed.
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
        assertFalse(service.getItem(a).evictable);
        // A key that is not cached cannot be deleted.
        assertFalse(service.deleteItem(b));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        startCommand("LOAD_CACHE", "FILENAME", "missing");
        // LOAD_CACHE of a file that does not exist is expected to end in ERROR.
        host.await(BROADCAST + "ERROR");

        service.switchCache("index", false);
        String path = download(a);
        // the end of the last download saves the changed cache
        host.await(BROADCAST + "SAVED", intent -> "index".equals(intent.getStringExtra(EXTRA + "FILENAME")));
        File file = host.app.getFileStreamPath("index");
        assertTrue(file.delete());
        // With ONLY_IF_CHANGED and nothing changed since the last save, no write is expected:
        // twenty rounds pass and the deleted file stays gone.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        for(int i = 0; i < 20; i++)
            host.step();
        assertFalse(file.exists());
        // Without the flag, the cache is written even though nothing changed.
        startCommand("SAVE_CACHE");
        host.await(BROADCAST + "SAVED");
        assertTrue(file.exists());

        // as after a restart: nothing is registered under the name, so switching loads the file
        AudioCacheService.registerCache("index", null);
        // A second service instance switches to index and is expected to broadcast LOADED once it
        // has read the file; a's item and path come back from it.
        ServiceController<AudioCacheService> restarted = Robolectric.buildService(AudioCacheService.class).create();
        restarted.get().switchCache("index", false);
        assertEquals("index", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.get().isCached(a));
        assertEquals(path, restarted.get().getItemPath(a));
        restarted.destroy();

        // the saver has no map to write under a name that nothing registered
        host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered"));
        host.await("com.teldavel.kpp2020gas.AudioCacheSaver.broadcast.ERROR");
        assertFalse(host.app.getFileStreamPath("unregistered").exists());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        // setFileName creates b's item with defaults, READY and not evictable, and the map is then
        // written as the app file other.
        other.setFileName(b, "b.ogg");
        try(OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        service.switchCache("current", false);
        // a is in the current map before the merge, so the merge must keep it.
        service.setItemStatus(a, CacheItem.Status.QUEUED);
        // a file that is not current loads into its own map, as often as it is asked for
        for(int i = 0; i < 2; i++) {
            // Loading the same file twice leaves one set of items, since AudioCacheMap.read keeps
            // the keys it already has.
            startCommand("LOAD_CACHE", "FILENAME", "other");
            host.await("com.teldavel.kpp2020gas.AudioCacheLoader.broadcast.LOADED");
        }
        assertTrue(AudioCacheService.getCache("other").isCached(b));
        // Running the loader directly with MERGE_AND_DELETE is expected to end in LOADED for
        // other; afterwards current holds both keys, other is no longer registered and its file is
        // removed.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.await(BROADCAST + "LOADED", intent -> "other".equals(intent.getStringExtra(EXTRA + "FILENAME")));
        assertTrue(service.isCached(a));
        assertTrue(service.isCached(b));
        assertNull(AudioCacheService.getCache("other"));
        File file = host.app.getFileStreamPath("other");
        // The file disappears asynchronously, so the test waits for that rather than checking at
        // once.
        host.until("deletion", () -> !file.exists());
        // A flag named notfound_other is expected to be set in the preferences named
        // AudioCacheService.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void recordsADownloadInTheCacheFileThatAskedForIt() throws Exception {
        service.switchCache("first", false);
        startCommand("DOWNLOAD", "FROM_URI", a);
        // The switch comes before the download ends; the result is expected to land in first, not
        // in the new current cache.
        service.switchCache("second", false);
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals("first song", read(path));
        assertFalse(service.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.getCache("first").getItem(a).status);
        // The saved first file holds a's key, since each line of the file begins with its key.
        assertTrue(read(host.app.getFileStreamPath("first").getPath()).contains(a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
