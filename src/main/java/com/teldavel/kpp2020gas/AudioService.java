package com.teldavel.kpp2020gas;

// Stand-in for the app's player, which is not part of these files: it only keeps the playlist that
// the PlaylistManager last handed to it.
public class AudioService {
    /**
     * Holds whichever came last, a loaded or an expanded playlist.
     */
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
