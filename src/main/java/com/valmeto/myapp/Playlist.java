package com.valmeto.myapp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// A playlist: its id, title, description, image, author and options, and its tracks.
public class Playlist {

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String title;
	public String description;
	public String image;
	public String author;
	public String options;
	public final List<Track> tracks = new ArrayList<Track>();

	private Playlist() {
	}

	// The playlist that the loader read.
	public Playlist(PlaylistLoader loader, Context context) {
		this(loader.playlist);
	}

	private Playlist(Playlist other) {
		id = other.id;
		title = other.title;
		description = other.description;
		image = other.image;
		author = other.author;
		options = other.options;
		tracks.addAll(other.tracks);
	}

	/**
	 * Reads a playlist from, or writes it to, a private file of the app, as the properties
	 * timestamp (when it was saved), id, title, description, image, author, options, tracks
	 * (their count) and track.N.file, .title, .description and .type.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { WAITING, RUNNING, COMPLETE, CANCELLED }

		public volatile LoaderState state = LoaderState.WAITING;
		public long timestamp;
		private final Playlist playlist;

		public PlaylistLoader() {
			this(new Playlist());
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			final Properties properties = new Properties();
			final InputStream in = context.openFileInput(filename);
			try {
				properties.load(in);
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				playlist.id = properties.getProperty("id");
				playlist.title = properties.getProperty("title");
				playlist.description = properties.getProperty("description");
				playlist.image = properties.getProperty("image");
				playlist.author = properties.getProperty("author");
				playlist.options = properties.getProperty("options");
				final int count = Integer.parseInt(properties.getProperty("tracks"));
				for (int i = 0; i < count && !isCancelled(); i++) {
					playlist.tracks.add(new Track(
						properties.getProperty("track." + i + ".file"),
						properties.getProperty("track." + i + ".title"),
						properties.getProperty("track." + i + ".description"),
						properties.getProperty("track." + i + ".type")));
				}
			} catch (IllegalArgumentException e) {
				// a malformed escape or number
				throw new IOException(e);
			} finally {
				in.close();
			}
			if (!isCancelled()) {
				state = LoaderState.COMPLETE;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			final Properties properties = new Properties();
			put(properties, "timestamp", String.valueOf(System.currentTimeMillis()));
			put(properties, "id", playlist.id);
			put(properties, "title", playlist.title);
			put(properties, "description", playlist.description);
			put(properties, "image", playlist.image);
			put(properties, "author", playlist.author);
			put(properties, "options", playlist.options);
			put(properties, "tracks", String.valueOf(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				final Track track = playlist.tracks.get(i);
				put(properties, "track." + i + ".file", track.file);
				put(properties, "track." + i + ".title", track.title);
				put(properties, "track." + i + ".description", track.description);
				put(properties, "track." + i + ".type", track.trackType);
			}
			final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
			state = LoaderState.COMPLETE;
		}

		private static void put(Properties properties, String key, String value) {
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
	}

	// Builds a playlist from four parallel arrays of track files, titles, descriptions and types.
	public static class PlaylistExpander {
		public enum ExpanderState { WAITING, RUNNING, COMPLETE, CANCELLED }

		public volatile ExpanderState state = ExpanderState.WAITING;
		public String description;
		public String image;
		public String author;
		public String options;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.COMPLETE;
			}
			return this;
		}

		public Playlist build() {
			playlist.description = description;
			playlist.image = image;
			playlist.author = author;
			playlist.options = options;
			return playlist;
		}
	}
}
