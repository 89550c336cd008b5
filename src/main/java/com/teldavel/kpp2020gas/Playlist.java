/*
 * Holds a playlist's id, type, metadata and tracks, and offers two ways to make one. PlaylistStore
 * loads a playlist from a JSON file in the app's files folder and saves it back, tracking a load
 * state that another thread may set to CANCELLED. The Playlist(PlaylistStore, Context) constructor
 * then copies what the store holds. PlaylistExpander appends tracks from parallel arrays, and its
 * build sets the metadata; it also stops on cancellation.
 */
package com.teldavel.kpp2020gas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    String id;
    String type;
    String title;
    String folder;
    String description;
    String artist;
    final List<Track> tracks = new ArrayList<>();

    /**
     * All fields are final, so one Track may be shared by several playlists.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String type) {
        this.id = id;
        this.type = type;
    }

    // the playlist that the store loaded
    Playlist(PlaylistStore store, Context context) {
        // store.playlist must be set, either by the one-argument PlaylistStore constructor or by a
        // load that reached LOADED; the tracks list is new but holds the same Track objects.
        this(store.playlist.id, store.playlist.type);
        title = store.playlist.title;
        folder = store.playlist.folder;
        description = store.playlist.description;
        artist = store.playlist.artist;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Reads and writes a playlist as JSON in the file "playlists/NAME.json" of the app's files
     * folder, with the time it was saved.
     */
    static class PlaylistStore {
        enum LoadState { IDLE, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * volatile so that a CANCELLED written on another thread is seen by the loops in load.
         */
        volatile LoadState state = LoadState.IDLE;
        // when the playlist was saved, in milliseconds since the epoch
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private static File file(Context context, String name) {
            return new File(new File(context.getFilesDir(), "playlists"), name + ".json");
        }

        // a missing file throws FileNotFoundException; a file that is no playlist leaves FAILED
        void load(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try(BufferedReader reader = new BufferedReader(new FileReader(file(context, name)))) {
                String line;
                // Reading stops early on cancellation, and the text parsed below is then cut
                // short.
                while((line = reader.readLine()) != null && !isCancelled())
                    text.append(line).append('\n');
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, tracks and timestamp are required, and a missing one is a JSONException;
                // absent playlist fields read as null, absent track fields as empty strings.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("type", null));
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.artist = json.optString("artist", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for(int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // A cancelled load keeps the playlist this store held before and does not become
                // LOADED.
                if(!isCancelled()) {
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch(JSONException e) {
                // A cancelled load stays CANCELLED even when its cut-short text fails to parse.
                if(!isCancelled())
                    state = LoadState.FAILED;
            }
        }

        void save(Context context, String name) throws IOException {
            File file = file(context, name);
            // Creates the playlists folder on the first save; FileWriter then replaces any old
            // file.
            file.getParentFile().mkdirs();
            try(Writer writer = new FileWriter(file)) {
                JSONArray tracks = new JSONArray();
                for(Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                // The time is taken as the file is written, so timestamp tells when the last save
                // happened.
                timestamp = System.currentTimeMillis();
                // org.json leaves out a key put with a null value, so a null title reads back as
                // null, but a null track field reads back as an empty string.
                writer.write(new JSONObject().put("id", playlist.id).put("type", playlist.type).put("title", playlist.title)
                        .put("folder", playlist.folder).put("description", playlist.description).put("artist", playlist.artist)
                        .put("tracks", tracks).put("timestamp", timestamp).toString());
            } catch(JSONException e) {
                // Callers see a single failure type for both write and JSON errors.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and type from arrays of track files, titles, descriptions
     * and types.
     */
    static class PlaylistExpander {
        enum ExpandState { IDLE, RUNNING, EXPANDED, CANCELLED }

        volatile ExpandState state = ExpandState.IDLE;
        String title;
        String folder;
        String description;
        String artist;
        private final Playlist playlist;

        PlaylistExpander(String id, String type) {
            playlist = new Playlist(id, type);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        // one track for each file; the other arrays may be shorter
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves IDLE to RUNNING, so later calls keep appending and never
            // undo a cancel.
            if(state == ExpandState.IDLE)
                state = ExpandState.RUNNING;
            // Example: files {f1, f2} with titles {t1} and empty descriptions and types gives
            // tracks (f1, t1, "", "") and (f2, "", "", "").
            for(int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            return this;
        }

        /**
         * Each call returns the same Playlist object, so tracks added after build still show up in
         * it.
         */
        Playlist build() {
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artist = artist;
            // A cancelled expansion still returns what was built so far but stays CANCELLED.
            if(!isCancelled())
                state = ExpandState.EXPANDED;
            return playlist;
        }

        private static String itemAt(String[] items, int index) {
            return index < items.length? items[index]: "";
        }
    }
}
