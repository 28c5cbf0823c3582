/*
 * Robolectric tests for PlaylistManager, an IntentService that saves, loads, expands and cancels
 * work on a playlist it keeps in a static field. handle() runs one intent on the test thread,
 * after optional earlier intents, and reduces the last broadcast to "NAME STATUS". Tests share the
 * static playlist, AudioService.playlist, the status in shared preferences and files in the app's
 * files folder. setUp clears the playlist so each test starts with none.
 */
package com.valmeto.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix comes from the manager, so the action and broadcast names built here
     * follow it.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.valmeto.myapp.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Whole intents are kept so tests can read extras such as PLAYLIST_ID.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The filter has no actions until the loop adds the five broadcast names.
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent action(final String name) {
        return new Intent(PREFIX + "action." + name);
    }

    // Runs the intent on a manager, as its worker thread would, after the intents in 'before'
    // have arrived; returns the name of the last broadcast and the status it carries.
    private String handle(final Intent intent, final Intent... before) {
        final IntentServiceController<PlaylistManager> controller =
            Robolectric.buildIntentService(PlaylistManager.class, intent).create();
        for (Intent earlier : before) {
            // Earlier intents reach the manager through onStartCommand before handleIntent runs.
            // This is how a CANCEL can arrive before a LOAD or EXPAND is handled.
            controller.get().onStartCommand(earlier, 0, 1);
        }
        // handleIntent runs the main intent on the test thread. Idling afterwards delivers the
        // local broadcasts it sent.
        controller.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with an index error if nothing was broadcast.
        final Intent last = broadcasts.get(broadcasts.size() - 1);
        final String status = last.getStringExtra(EXTRA + "STATUS");
        // An ERROR broadcast with STATUS "ERROR_SAVING" becomes "ERROR ERROR_SAVING". A broadcast
        // without a status becomes its bare name, such as "PLAYLIST_SAVED".
        return last.getAction().replace(PREFIX + "broadcast.", "") + (status != null ? " " + status : "");
    }

    private static Playlist expanded() {
        // Builds a one-track playlist from parallel arrays of files, titles, descriptions and
        // track types, one entry each.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Mornings");
        expander.description = "Tracks for the morning";
        expander.author = "Valmeto";
        return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
            new String[] {"music"}).build();
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setPlaylist(expanded());
        assertEquals("PLAYLIST_SAVED", handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.txt")));
        assertTrue(app.getFileStreamPath("list.txt").exists());

        // The playlist is cleared so the load has to set it again from the file.
        PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(
            PlaylistManager.createLoadIntent(app, "list.txt")));
        assertEquals("list-1", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist loaded = PlaylistManager.getPlaylist();
        assertEquals("Mornings", loaded.title);
        assertEquals("Tracks for the morning", loaded.description);
        assertEquals("Valmeto", loaded.author);
        assertNull(loaded.image);
        assertEquals(1, loaded.tracks.size());
        assertEquals("a.mp3 A First music", loaded.tracks.get(0).file + " " + loaded.tracks.get(0).title
            + " " + loaded.tracks.get(0).description + " " + loaded.tracks.get(0).trackType);
        // Loading must publish the same object to AudioService and leave the stored status at
        // FRESH.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH,
            PlaylistManager.readStatus(app));
    }

    @Test
    public void saveAndLoadReportWhatWentWrong() throws Exception {
        // setUp left no playlist, so this save fails with ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.txt")));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(
            PlaylistManager.createLoadIntent(app, "none.txt")));
        assertEquals("ERROR ERROR_LOADING", handle(
            PlaylistManager.createLoadIntent(app, "")));

        PlaylistManager.setPlaylist(expanded());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.txt"));
        // The 20 ms sleep exceeds the 10 ms maximum age given below, so the saved file counts as
        // STALE and is not loaded.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(action("LOAD")
            .putExtra(EXTRA + "FILENAME", "old.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() {
        final Playlist raw = expanded();
        PlaylistManager.setPlaylist(raw);
        // Expanding with save on must replace the tracks with those from the resource arrays, keep
        // the playlist's id, title, description and author, then save to expanded.txt.
        assertEquals("PLAYLIST_SAVED", handle(action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILENAME", "expanded.txt")));
        final Playlist playlist = PlaylistManager.getPlaylist();
        assertEquals(2, playlist.tracks.size());
        assertEquals("evening.mp3", playlist.tracks.get(1).file);
        assertEquals("Evening", playlist.tracks.get(1).title);
        assertEquals(raw.id, playlist.id);
        assertEquals(raw.title, playlist.title);
        assertEquals(raw.description, playlist.description);
        assertEquals(raw.author, playlist.author);
        assertSame(playlist, AudioService.playlist);
        // PLAYLIST_SAVED is the last broadcast, so PLAYLIST_EXPANDED must come just before it: the
        // save follows the expansion.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertTrue(app.getFileStreamPath("expanded.txt").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setPlaylist(expanded());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "cancelled.txt"));
        // A CANCEL queued before the load is handled ends the load with CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", handle(
            PlaylistManager.createLoadIntent(app, "cancelled.txt"),
            action("CANCEL")));
        // EXPAND gets no array extras here; the earlier CANCEL ends it with CANCELLED_EXPANDING.
        assertEquals("ERROR CANCELLED_EXPANDING", handle(action("EXPAND"), action("CANCEL")));
    }

    @Test
    public void statusQueriesReportTheStoredStatus() {
        for (PlaylistStatus status : new PlaylistStatus[] {
                PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // Writes the status as the enum name under key STATUS to the preferences the manager
            // reads. commit() writes at once, so the read that follows sees the value.
            app.getSharedPreferences("com.valmeto.myapp.Audioplayer_1617410540_e2686e336e.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(app));
            // EXPANDING is the only status that makes all three queries true. LOADING makes only
            // isLoadingOrExpanding true, SAVING only isSavingOrExpanding, and SAVED makes none
            // true.
            assertEquals(status == PlaylistStatus.EXPANDING,
                PlaylistManager.isExpanding(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
