/*
 * Keeps a CacheItem for each resource key in an access-ordered LinkedHashMap and holds it to size
 * entries through trim. trim drops the least recently used evictable items, deletes their files
 * under the external-storage cache directory and tells the DeleteListener. Every setter goes
 * through itemOf, which creates a default item for an unknown key. setStatus tells the
 * StatusListener only when the status really changes. write and read move the whole index as
 * tab-separated UTF-8 lines, and merge takes over another map's items; all of these lock the map,
 * so listeners run while it is held.
 */
package com.teldavel.kpp2020gas;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The cache's index: each key (the resource's URL) has a CacheItem. Past size items, the least
// recently used evictable item leaves the map and its file is deleted.
public class AudioCacheMap {
    /**
     * With size 0, any item that becomes evictable here is evicted at once, and this one instance
     * is shared by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * good is false only when the item had a file that is still there after the delete was tried.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean good);
    }

    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * The item count that trim aims for; items that are not evictable can keep the map above it.
     */
    private final int size;
    // in access order, the least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.teldavel.kpp2020gas/cache/audio").getPath();
    }

    // the same key always gets the same name, with the extension of the URL's last segment
    String makeFileName(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (dot >= 0? name.substring(dot): "");
    }

    /**
     * containsKey does not count as an access, so asking here leaves the eviction order as it was.
     */
    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    // the item's file is there
    synchronized boolean isDownloaded(String key) {
        // False for an unknown key or an empty file name, because pathOf then returns an empty
        // string.
        String path = getPath(key);
        return path.length() > 0 && new File(path).exists();
    }

    synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the key to the most recently used end. An unknown key
        // gets a fresh default item that is not stored, so changes to it are lost; a known key
        // returns the stored object itself.
        CacheItem item = items.get(key);
        return item != null? item: CacheItem.empty();
    }

    synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null? item.fileName: "";
    }

    synchronized void setFileName(String key, String fileName) {
        itemOf(key).fileName = fileName;
    }

    synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setEvictable(String key, boolean evictable) {
        // itemOf's lookup has just made this item the most recently used, so trim reaches it last;
        // it can still go if every older item is not evictable.
        itemOf(key).evictable = evictable;
        trim();
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemOf(key);
        // Listeners hear only of real changes, and they run while this map's lock is held.
        if(item.status != status) {
            item.status = status;
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    // the other map's items replace those of the same keys here
    synchronized void merge(AudioCacheMap other) {
        synchronized(other) {
            // The other map's CacheItem objects go in as they are, so both maps share them until
            // one drops its entry; holding both locks keeps other from changing during the copy.
            items.putAll(other.items);
        }
        trim();
    }

    // one line an item: key, file name, status, progress and evictable, separated by tabs
    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Entries come in access order, least recently used first, so reading the lines back into
        // an empty map restores that order.
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.evictable + "\n");
        }
        writer.flush();
    }

    // reads what write wrote; the items already here are kept
    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, CacheItem> read = new LinkedHashMap<>();
        String line;
        while((line = reader.readLine()) != null) {
            // The limit -1 keeps empty trailing fields, so a line with an empty file name still
            // gives five fields: key, empty name, READY, 0, false.
            String[] fields = line.split("\t", -1);
            try {
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.evictable = Boolean.parseBoolean(fields[4]);
                read.put(fields[0], item);
            } catch(IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("not an audio cache line: " + line, e);
            }
        }
        for(Map.Entry<String, CacheItem> entry : read.entrySet()) {
            // A key already here keeps its item, so reading the same file a second time changes
            // nothing.
            if(!items.containsKey(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    private String pathOf(CacheItem item) {
        return item != null && item.fileName.length() > 0? new File(getDirectory(), item.fileName).getPath(): "";
    }

    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            // A new item is READY, with no file, progress 0 and not evictable, so the trim below
            // cannot remove it.
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    // evict the least recently used evictable items while the map holds more than size
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The size test comes first, so iteration stops once the map fits; if no evictable item is
        // left, the map stays above size.
        while(items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if(entry.getValue().evictable) {
                String path = pathOf(entry.getValue());
                iterator.remove();
                // good is true when there was no file, the delete worked or the file was already
                // gone, and false for a file or a non-empty directory that could not be deleted.
                boolean good = path.length() == 0 || new File(path).delete() || !new File(path).exists();
                if(deleteListener != null)
                    deleteListener.onDeleted(entry.getKey(), path, good);
            }
        }
    }
}
