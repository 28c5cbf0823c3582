package com.valmeto.myapp;

// The app's player service, of which this holds what the playlist manager calls: the playlist
// that the player has.
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
