/*
 * Runs playlist load, expand and save jobs queued as intents on the IntentService worker thread,
 * one at a time in arrival order. A cancel intent is acted on in onStartCommand() on the main
 * thread, so it can reach the job that is running. The jobs share the static playlist: a load or
 * an expansion replaces it, and expand and save read it, so one of those must run (or
 * setPlaylist() be called) first. Each status change is written to shared preferences for
 * readStatus() callers, and results go out as local broadcasts.
 */
package com.valmeto.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service that loads, expands and saves a playlist without making the app unresponsive.
// It runs a worker thread and loads the playlist via a Playlist.PlaylistLoader object.
public class PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and with the rest of the package. Expand and save act on
	 * whatever it holds when they run.
	 */
	private static Playlist playlist = null;
	static void setPlaylist(Playlist playlist) {
		PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Volatile because it is written on the worker thread and read from main-thread callbacks such
	 * as onDestroy().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by the cancel action and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled; // indicates whether loading or expanding should quit prematurely
	/**
	 * These are held in fields so that cancel handling and onDestroy(), running on the main
	 * thread, can reach the job on the worker. Each load or save replaces the loader, and each
	 * expansion replaces the expander.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Action and broadcast names are built from this prefix, while the extra keys use their own
	 * fixed prefix.
	 */
	public static String getActionPrefix() { return "com.valmeto.myapp.Audioplayer_1617410540_e2686e336e.PlaylistManager."; }
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.valmeto.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmeto.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valmeto.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valmeto.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmeto.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmeto.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmeto.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.valmeto.myapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valmeto.myapp.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist(), so a file of any age is
	 * accepted. An intent without the extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    public PlaylistManager() {
        super("PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Obtained before any intent is handled; every broadcast below goes through it.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress keeps running, because the status check leaves the loader alone while
    	// SAVING. Only a running or waiting loader or expander is cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.WAITING)) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.WAITING)) {
            playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name reports ERROR_LOADING. A null name is then left out of the
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loading, so a cancel that arrived mid-load wins. A playlist loaded
                // anyway is dropped: the static field is not set and no loaded broadcast goes out.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	localBroadcastManager.sendBroadcast(broadcast);
                } else if (loadedPlaylist != null) {
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Set before the broadcast so receivers calling getPlaylist() see the new
                	// playlist.
                	PlaylistManager.playlist = loadedPlaylist;
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                	localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist rawPlaylist = PlaylistManager.playlist;
            	if (rawPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String rawPlaylistId = rawPlaylist.id;
            	// Absent resource-id extras come through as 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename makes the empty-string test pass, so the flag alone
                // decides. savePlaylist() then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, rawPlaylistId);
                } else {
                	expandedPlaylist = createPlaylist(
                        this,
                        rawPlaylist,
                        filesResId,
                        titlesResId,
                        descriptionsResId,
                        trackTypesResId);
                }
                // A cancel during expansion discards any playlist the expander returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, rawPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the expanded playlist, before the static field is
                    // switched to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	PlaylistManager.playlist = expandedPlaylist;
                	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                	localBroadcastManager.sendBroadcast(broadcast);
                	// Runs on the same worker thread after the broadcast, so the status moves from
                	// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		savePlaylist(expandedPlaylist, savePlaylistFilename);
                	}
                } else if (!cancelled) { // a cancel before expanding was reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current. A null playlist or filename is reported by
            	// savePlaylist().
            	final Playlist playlistToSave = PlaylistManager.playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }
    

    /**
     * Returns null when the load is cancelled, incomplete, stale, not found or fails. Only a fresh
     * playlist is passed to AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	    	try {
	            // Taken before loading, so age is measured from the start of the load.
	            long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled() && playlistLoader.state == Playlist.PlaylistLoader.LoaderState.COMPLETE) {
	        		long age = now - playlistLoader.timestamp;
	        		// Example: with a one-day limit (86,400,000 ms), a timestamp 25 hours old
	        		// gives an age of 90,000,000, which is over the limit, so the result is STALE.
	        		// A timestamp in the future (negative age) also counts as stale. A limit of 0
	        		// or less accepts any age.
	        		if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			loadedPlaylist = new Playlist(playlistLoader, this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(loadedPlaylist);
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
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// The playlist is wrapped in a new loader that does the writing. It replaces the
    		// field, so onDestroy() sees it while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) { return; }
	    	try {
	    		playlistLoader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
    	}
    }


	/**
	 * commit() writes synchronously, so the persisted status is current before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		// The file name must match the one in readStatus().
		SharedPreferences preferences = getSharedPreferences("com.valmeto.myapp.Audioplayer_1617410540_e2686e336e.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
		    	editor.putString(key, value.name());
		    	editor.commit();
    		}
    	}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. The stored name must match a PlaylistStatus
	 * constant, since valueOf rejects any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences("com.valmeto.myapp.Audioplayer_1617410540_e2686e336e.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can ask without a reference to the service. The value is the last one written
     * and remains after the service ends.
     */
    static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads four string arrays by resource id, copies the raw playlist's metadata into a new
	 * expander, and builds the expanded playlist from them. Returns null without resources, which
	 * the caller reports as ERROR_EXPANDING.
	 */
	private Playlist createPlaylist(
    		Context context, 
    		Playlist rawPlaylist,
        	int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId
    ) {
        Playlist playlist = null;
        Resources resources = context != null ? context.getResources() : null;
        if (resources != null) {
	    	// Stored in the field before expanding so a cancel can reach it while expand() runs.
	    	playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
            if (playlistExpander != null) {
            	final String[] files = resources.getStringArray(filesResId);
            	final String[] titles = resources.getStringArray(titlesResId);
            	final String[] descriptions = resources.getStringArray(descriptionsResId);
            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				playlistExpander.description = rawPlaylist.description;
				playlistExpander.image = rawPlaylist.image;
				playlistExpander.author = rawPlaylist.author;
				playlistExpander.options = rawPlaylist.options;
            	playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
        }
        return playlist;
    }
    
    private void broadcastSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	localBroadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the current status name so receivers can tell which step failed. Filename and id
    	// are added only when non-null.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	localBroadcastManager.sendBroadcast(broadcast);
    }
}
