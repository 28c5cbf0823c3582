/*
 * Runs an Android service that keeps the app's audio cache: a map from source URI to cached item,
 * the downloads that fill it, and saving and loading that map to named files. Work is handed to
 * other services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by intent,
 * and their results come back as local broadcasts to four inner receivers registered in onCreate.
 * Those receivers update the current map, the pending-download set and the active-download count,
 * then rebroadcast AudioCache.broadcast.* events for the rest of the app. While counted downloads
 * run the service sits in the foreground, and when the count reaches zero it saves the map if it
 * changed since the last save and leaves the foreground. Maps are also kept in a static registry
 * keyed by file name.
 */
package com.valmeto.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose binder exposes this instance through AudioCacheApi, so both paths share the same map and
 * bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save this service started, or empty when none; startSaver will
     * not start a second save under the same name, and the saver receiver ignores broadcasts whose
     * filename does not match it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load this service started, or empty; only broadcasts naming
     * this file finish a normal load, and startLoader will not restart a load of the same name.
     */
    private String loadingFile;
    /**
     * Set when a save of the tracked file is reported done; isSaveNeeded compares it with
     * lastChangeTime, both in milliseconds.
     */
    private long lastSaveTime = 0;
    /**
     * Stamped on every map status change and after each load or merge, so a change at 5000 after a
     * save at 4000 makes isSaveNeeded true.
     */
    private long lastChangeTime = 0;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Static registry of maps by cache file name, shared by every instance of the service; it
     * stays null until the first registerMap call with a non-empty name and a non-null map, so
     * readers check for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File name the current map belongs to, empty until switchToFile runs; it is stamped onto each
     * download request so download broadcasts can later be matched to this cache.
     */
    String currentFileName = "";
    /**
     * File whose load should start once the running save ends; each saver outcome starts it and
     * clears it, and startLoader also clears it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * URIs of downloads this service started or saw begin; set back to null when the last one is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground starts made by showForegroundNotification that have not yet finished;
     * each finished counted download lowers it, and at zero the service saves if needed and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Optional listener that receives each item status change after it has been broadcast.
     */
    private AudioCacheApi.StatusCallback externalListener;
    /**
     * Also used as the name of the private SharedPreferences file written by markNotFound.
     */
    static private final String TAG = "AudioCacheService";

    /**
     * Records a "notfound_" flag for the given name in the private preferences named by TAG; a
     * null or empty name is ignored, and apply() writes the value to disk asynchronously without
     * reporting failure.
     */
    private static void markNotFound(final Context context, final String fromUri) {
        if (fromUri != null && fromUri.length() > 0) {
            final SharedPreferences sharedPrefs =
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor spEditor = sharedPrefs.edit();
                if (spEditor != null) {
                    spEditor.putBoolean("notfound_" + fromUri, true);
                    spEditor.apply();
                }
            }
        }
    }

    /**
     * Attached to every map made current, so a deletion the map performs turns into a DELETED
     * broadcast on success or an ERROR broadcast carrying the formatted message on failure.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override public void onDeleteResult(
            final String fromUri, final String pathName, final boolean status) {
            if (status) {
                broadcastDeleted(fromUri, pathName);
            } else {
                broadcastErrorMessage(fromUri,
                    getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };

    /**
     * Map in use before any file is loaded; onCreate replaces it if it is null or the shared
     * EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);

    /**
     * Handles the three outcomes of a save started by startSaver; each acts only if the broadcast
     * names savingFile, then clears savingFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valmeto.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                // A broadcast for a different name, such as a save this instance did not start,
                // changes nothing here.
                if (fromFilename != null && fromFilename.equals(savingFile)) {
                    // Taking the time at completion makes isSaveNeeded false until the next status
                    // change stamps lastChangeTime again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fromFilename);
                    // Clearing the name lets a later startSaver call save this file again.
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.valmeto.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(savingFile)) {
                    broadcastCancelled(fromFilename);
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.valmeto.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record
     * downloads meant for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valmeto.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.KEY");
                // A broadcast without a non-empty KEY extra is ignored.
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPathName = intent.getStringExtra("com.valmeto.myapp.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.valmeto.myapp.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels inside the broadcast and is fired here
                    // once the download has been recorded.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.valmeto.myapp.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // CanceledException means the PendingIntent was cancelled, so
                                // nothing is played.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // autoplay target is gone; nothing to play
                            }
                        }
                    }

                    // Only URIs in the pending set count against activeDownloads; others still
                    // produce a DOWNLOADED broadcast below but leave the count alone.
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        broadcastDownloaded(fromUri, toPathName);
                        // leave the foreground once no downloads remain
                        activeDownloads--;
                        // The count can fall below zero because a DOWNLOADING broadcast adds a URI
                        // to the pending set without incrementing it, so it is reset to zero; for
                        // example, with one counted download and two pending URIs finishing, the
                        // count goes 1, 0, then -1 and back to 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Saving before leaving the foreground starts the write of the changes
                            // these downloads made while the service is still foreground.
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPathName);
                    }
                }
            } else if ("com.valmeto.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri =
                    intent.getStringExtra("com.valmeto.myapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        // update pending download list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        // leave the foreground once no downloads remain
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valmeto.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri =
                    intent.getStringExtra("com.valmeto.myapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        // update pending download list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        // leave the foreground once no downloads remain
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader in two modes chosen by the MERGE_AND_DELETE extra: a
     * merge of another file's map into the current cache, or a normal load of the file named in
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valmeto.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.valmeto.myapp.extra.MERGE_AND_DELETE", false);
                // In merge mode the loaded file's map takes over as the current map, the current
                // entries are passed to it through mergeFrom, it is registered under
                // currentFileName, and the source file is deleted from disk, flagged not found and
                // dropped from the registry.
                if (mergeAndDelete) {
                    boolean merged = false;
                    // The current file itself is never merged.
                    if (fromFilename != null && fromFilename.length() > 0 &&
                        !fromFilename.equals(currentFileName)) {
                        // If no map is registered under the loaded name, nothing is merged and no
                        // LOADED broadcast goes out.
                        final AudioCacheMap map = getRegisteredMap(fromFilename);
                        if (map != null) {
                            // The adopted map gets this service's listeners so its deletions and
                            // status changes are reported like those of the current map.
                            map.deleteListener = mapDeleteListener;
                            map.statusListener = broadcastingListener;
                            // Skipped when the two are the same object, which would merge a map
                            // into itself.
                            if (cacheMap != null && map != cacheMap) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // The adopted map now answers for the current file name, so the next
                            // save of currentFileName writes the merged contents.
                            registerMap(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where cache files are kept.
                            final java.io.File file = getFileStreamPath(fromFilename);
                            final String pathName = file.getAbsolutePath();
                            if (file.exists()) {
                                // Deletion runs in the background; only a failure is reported, as
                                // an ERROR broadcast keyed by the path.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onResult(final boolean status) {
                                        if (!status) {
                                            broadcastErrorMessage(pathName,
                                                getString(R.string.unable_to_delete_file, pathName));
                                        }
                                    }
                                }).execute(pathName);
                            }
                            // Flagging the source as not found is done whether or not a file was
                            // there to delete.
                            markNotFound(AudioCacheService.this, fromFilename);
                            if (cacheMaps != null) {
                                // Removing the entry keeps the merged map from being found again
                                // under the old name.
                                cacheMaps.remove(fromFilename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // The merge counts as a change, so the next saveIfChanged writes the
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fromFilename);
                    }
                } else if (fromFilename != null && fromFilename.length() > 0 &&
                        fromFilename.equals(loadingFile)) {
                    // Passing true merges the map in use into the loaded file's registered map
                    // when they differ; if no map is registered, switchToFile's own startLoader
                    // call does nothing here because loadingFile still holds this name until it is
                    // cleared below.
                    switchToFile(fromFilename, true);
                    if (fromFilename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fromFilename);
                    loadingFile = "";
                }
            } else if ("com.valmeto.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(loadingFile)) {
                    broadcastCancelled(fromFilename);
                    loadingFile = "";
                }
            } else if ("com.valmeto.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.valmeto.myapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fromFilename);
                } else {
                    if (fromFilename != null &&  fromFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.valmeto.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fromFilename =
                    intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.valmeto.myapp.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fromFilename != null && fromFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so each PROGRESS broadcast only changes text and progress on the same
     * builder; the "audio_cache" channel id is the one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts; each carries the cache file name the download was
     * requested for, and forCurrentCache is true when that matches currentFileName. A broadcast
     * for another file is still applied to the current map when that map says the URI is
     * downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fromFilename =
                intent.getStringExtra("com.valmeto.myapp.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentCache = currentFileName != null && fromFilename != null &&
                fromFilename.equals(currentFileName);
            if ("com.valmeto.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING and adds it to the pending set without raising
                    // activeDownloads, since only downloadFile counts foreground starts.
                    if (forCurrentCache || cacheMap.isDownloading(fromUri)) {
                        final String toPathName = intent.getStringExtra("com.valmeto.myapp.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPathName);
                    }
                }
            } else if ("com.valmeto.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A finished download is pinned before its status becomes DOWNLOADED.
                    if (forCurrentCache || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.valmeto.myapp.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.valmeto.myapp.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // autoplay target is gone; nothing to play
                                }
                            }
                        }
                        // stillPending: this is a "pending download" that was not cancelled and is still
                        // in the list of pending downloads
                        final boolean stillPending = forCurrentCache || isPendingDownload(fromUri);
                        // remove from pending downloads if appropriate
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        final String toPathName = intent.getStringExtra("com.valmeto.myapp.extra.TO_PATH");
                        broadcastDownloaded(fromUri, toPathName);
                        // Only a download that was counted or belongs to the current cache lowers
                        // the count; at zero the service saves if needed and leaves the
                        // foreground.
                        if (stillPending) {
                            // leave the foreground once no downloads remain
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the check above failed, so a download for another cache file
                    // is always passed on to AudioCacheUpdater when its file name, URI and path
                    // are all non-empty.
                    if (!forCurrentCache) {
                        // the download belongs to another cache file, so let the updater record it
                        final String pathName = intent.getStringExtra("com.valmeto.myapp.extra.TO_PATH");
                        if (fromFilename != null && !fromFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && pathName != null && !pathName.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                "com.valmeto.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the original broadcast are copied, including the
                                // autoplay ones, and then filename, key and path are set under the
                                // names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent
                                .putExtra("com.valmeto.myapp.extra.AUDIO_CACHE_FILENAME", fromFilename)
                                .putExtra("com.valmeto.myapp.extra.KEY", fromUri)
                                .putExtra("com.valmeto.myapp.extra.PATH", pathName);
                            // Started as a foreground service so it can be launched on Android O
                            // and later even when the app is not in the foreground.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.valmeto.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.isDownloading(fromUri)) {
                        // Missing byte counts read as 0.
                        final long progressBytes = intent.getLongExtra("com.valmeto.myapp.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.valmeto.myapp.extra.TOTAL_BYTES", 0L);
                        final String pathname = intent.getStringExtra("com.valmeto.myapp.extra.TO_PATH");
                        // Only the last path segment is shown; for example
                        // "/data/files/a/song.mp3" becomes "song.mp3", a Windows-style path falls
                        // back to the last backslash, and a path with neither separator is shown
                        // whole.
                        String filename = "";
                        if (pathname != null) {
                            filename = pathname;
                            int slashPos = pathname.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = pathname.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = pathname.substring(slashPos + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding a second one.
                        notificationManager.notify(
                            R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.valmeto.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        // As with DOWNLOADED, the count drops for the current cache or a pending
                        // URI; a cancelled download for the current cache lowers it even if it was
                        // never in the pending set.
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            // update pending download list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            // leave the foreground once no downloads remain
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valmeto.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.valmeto.myapp.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise the
                        // generic error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            // update pending download list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            // leave the foreground once no downloads remain
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, so clients call AudioCacheApi
     * methods directly on the service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager first, since all four receivers register through it, and
     * creates the notification channel before any download can call startForeground with it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the channel id on the
        // builder is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // The download channel is low importance, hidden on the lock screen, and uses no
            // badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY_MAP is replaced by a fresh map so items are never written into the shared empty
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
        }
        // Attaching this listener is what makes map status changes stamp lastChangeTime and go out
        // as STATUS_CHANGE broadcasts.
        cacheMap.statusListener = broadcastingListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field, so a new onCreate registers it once again.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.valmeto.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valmeto.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valmeto.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valmeto.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valmeto.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valmeto.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valmeto.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valmeto.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Tracking starts empty each time the saver receiver is registered, and
                // loadingFile likewise below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valmeto.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valmeto.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valmeto.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valmeto.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valmeto.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valmeto.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valmeto.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; START, SET_ITEM and unknown actions do nothing beyond
     * keeping the service started.
     */
    @Override
    public int onStartCommand(
        final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.valmeto.myapp.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.valmeto.myapp.AudioCache.action.SAVE_CACHE")) {
            String targetFilename = intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // startSaver gets an empty name and starts nothing.
            if (targetFilename == null || targetFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    targetFilename = currentFileName;
                }
            }
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.valmeto.myapp.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened since
            // the last completed save.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(targetFilename);
            }
        } else if (action.equals("com.valmeto.myapp.AudioCache.action.LOAD_CACHE")) {
            String targetFilename = intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
            // The same fallback applies to loads, and startLoader ignores an empty name or the
            // file already loading.
            if (targetFilename == null || targetFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    targetFilename = currentFileName;
                }
            }
            startLoader(targetFilename);
        } else if (action.equals("com.valmeto.myapp.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.valmeto.myapp.AudioCache.action.DOWNLOAD")) {
            // The caller's overwrite and autoplay choices go straight to downloadFile; its result
            // is not reported back.
            final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
            final boolean overwriteDownloads =
                intent.getBooleanExtra("com.valmeto.myapp.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra(
                "com.valmeto.myapp.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.valmeto.myapp.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwriteDownloads, autoPlay, autoPlayIntent);
        } else if (action.equals("com.valmeto.myapp.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY; // don't restart if killed
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are removed before the final save, so late broadcasts cannot change state during
     * teardown and the outcome of that save is not received here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the saveIfChanged below can start a save of the
            // current file even while one was already running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSaver does nothing for a null map.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map that may still sit in the static registry from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * A null map removes the name from the registry; a null or empty name is ignored, and the
     * registry is created on first use.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getRegisteredMap(final String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Makes the map registered under filename current, optionally merging the map in use into it;
     * when none is registered, a fresh map is created, registered and filled by starting the
     * loader. currentFileName changes only at the end.
     */
    final void switchToFile(final String filename, final boolean defragment) {
        AudioCacheMap existingMap = getRegisteredMap(filename);
        if (existingMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
            cacheMap.statusListener = broadcastingListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            existingMap.deleteListener = mapDeleteListener;
            existingMap.statusListener = broadcastingListener;
            // With defragment false, the map that was current is simply left behind rather than
            // merged.
            if (defragment && cacheMap != null && existingMap != cacheMap) {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }
        currentFileName = filename;
    }

    final void startLoader(final String filename) {
        // A null or empty name, or the file already loading, starts nothing, so repeated requests
        // for one file run one load.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
            // loadingFile is set before the service starts so the LOADED broadcast can be matched
            // against it.
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFileName)) { queuedFileName = ""; }
        }
    }

    /**
     * Saves the current map under the given name; the map's registration under that name happens
     * in startSaver.
     */
    final void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The intent carries only the filename, so the map is registered under that name before the
     * saver starts; a null or empty name, a null map, or a save already running under that name
     * starts nothing.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(savingFile)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saverIntent.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
            savingFile = filename;
            // Started as a foreground service so the save can begin on Android O and later while
            // the app is in the background.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * True only when a change is strictly newer than the last completed save; with both at 0
     * before any change, no save is needed.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; before any file is current that name is empty and startSaver
     * does nothing.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            // cache was changed since last saved
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * The set is created on first use; adding a URI already present leaves the set unchanged.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) { pendingDownloads = new ArraySet<String>(); }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPendingDownload(final String fromUri) {
        boolean isPending = false;
        if (pendingDownloads != null && fromUri != null) {
            isPending = pendingDownloads.contains(fromUri);
        }
        return isPending;
    }

    /**
     * Receives item status changes from the current map: stamps lastChangeTime so a save becomes
     * due, broadcasts STATUS_CHANGE with the status enum's name and the URI, then tells the
     * external listener if one is set.
     */
    private AudioCacheApi.StatusCallback broadcastingListener = new AudioCacheApi.StatusCallback() {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.CacheItemStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            final Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeIntent.putExtra("com.valmeto.myapp.extra.STATUS", newStatus.name());
            statusChangeIntent.putExtra("com.valmeto.myapp.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(statusChangeIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * Same as the DOWNLOAD action with no overwrite and no autoplay.
     */
    @Override
    public final boolean requestDownload(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns an empty string when there is no current map, as after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null; with a map the result is
     * whatever getItem returns for the key.
     */
    @Override
    public final CacheItem getCacheItem(final String key) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * The query and setter methods from here down delegate to the current map and do nothing or
     * return false or empty when it is null.
     */
    @Override
    public final boolean isCached(final String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.contains(key);
        }
        return cached;
    }

    @Override
    public final boolean isItemDownloading(final String key) {
        boolean downloading = false;
        if (cacheMap != null) {
            downloading = cacheMap.isDownloading(key);
        }
        return downloading;
    }

    @Override
    public final void setItemProgressStatus(final String key,
        final int progress, final CacheItem.CacheItemStatus newStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, newStatus);
        }
    }

    @Override
    public final void setItemPinned(final String key, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    @Override
    public final void setItemProgress(final String key, final int progressBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressBytes);
        }
    }

    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheItemStatus newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newStatus);
        }
    }

    @Override
    public final String getItemPath(final String key) {
        String pathname = "";
        if (cacheMap != null) {
            pathname = cacheMap.getPath(key);
        }
        return pathname;
    }

    @Override
    public final String getItemName(final String key) {
        String valueStr = "";
        if (cacheMap != null) {
            valueStr = cacheMap.getName(key);
        }
        return valueStr;
    }

    /**
     * Each call raises the count by one and reuses the same notification id, so several downloads
     * share one foreground notification; the matching decrements are in the receivers.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download is started; it returns false with no map, an empty URI or no network connection.
     * The downloader's results arrive later through FileDownloaderReceiver.
     */
    public final boolean downloadFile(final String fromUri,
            final boolean overwriteDownloads, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        boolean success = false; // didn't download yet

        // A URI already pending is not started again and does not raise the count a second time.
        if (isPendingDownload(fromUri)) {
            success = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A cache entry whose file no longer exists falls through to a fresh download, as
                // does any entry when overwriteDownloads is true.
                if (!overwriteDownloads && cacheMap.contains(fromUri)) {
                    final String pathName = cacheMap.getPath(fromUri);
                    if ((new java.io.File(pathName)).exists()) {
                        // Setting READY fires the status listener, so an already cached file still
                        // stamps lastChangeTime.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyCached(fromUri, pathName);
                        success = true;
                    }
                }
                // The foreground start and count increment happen only here, after the connection
                // check, so every increment has a download that will report back.
                if (!success && NetworkUtils.isConnected()) {
                    // only a download that starts counts, or the service would stay in the foreground
                    final Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                    showForegroundNotification(notification);
                    // QUEUED is set before the request goes out, so isDownloading checks in the
                    // receivers can match its broadcasts.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    (new java.io.File(cacheMap.getDirectory())).mkdirs();

                    // The temp path comes from the map and is stored back on the item before the
                    // download starts.
                    final String tempPath = cacheMap.getTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, tempPath);

                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.valmeto.myapp.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.valmeto.myapp.extra.TO_PATH",
                        cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.valmeto.myapp.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.valmeto.myapp.extra.AUTOPLAY", autoPlay);
                    // The current cache file name is stamped on the request and read back as
                    // AUDIO_CACHE_FILENAME to decide forCurrentCache.
                    downloadIntent.putExtra("com.valmeto.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.valmeto.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.valmeto.myapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite; overwriteDownloads only
                    // decides whether the cached-file check above is skipped.
                    downloadIntent.putExtra("com.valmeto.myapp.extra.OVERWRITE", false);
                    ArrayList<String> reject = new ArrayList<String>();
                    reject.add("text/html"); // reject these mime types
                    downloadIntent.putStringArrayListExtra("com.valmeto.myapp.extra.UNACCEPTABLE_MIME_TYPES", reject);
                    startService(downloadIntent);
                    // The URI becomes pending right after the request is sent, and later
                    // broadcasts for it remove it again.
                    addPendingDownload(fromUri);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Returns true whenever the map holds the URI, even though deleting an existing file happens
     * later in the background; that outcome is reported only by DELETED or ERROR broadcasts. An
     * empty stored path changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean success = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                cacheMap.contains(fromUri)) {
            success = true;
            final String pathName = cacheMap.getPath(fromUri);
            if (pathName != null && pathName.length() > 0) {
                java.io.File existingFile = new java.io.File(pathName);
                if (existingFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(final boolean status) {
                            // Success unpins the item and sets it READY, which fires a status
                            // change, before the DELETED broadcast.
                            if (status) {
                                cacheMap.setPinned(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, pathName);
                            } else {
                                broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, pathName));
                            }
                        }
                    }).execute(pathName);
                } else {
                    // A file already missing from disk is treated as deleted without any broadcast
                    // other than the status change.
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
        }
        return success;
    }

    /**
     * Each broadcast helper builds a local broadcast with CATEGORY_DEFAULT added, matching the
     * category the receivers in this service register with.
     */
    final void broadcastDeleted(final String fromUri, final String pathName) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.valmeto.myapp.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.valmeto.myapp.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloading(final String fromUri, final String pathName) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.valmeto.myapp.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.valmeto.myapp.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String pathName) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.valmeto.myapp.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.valmeto.myapp.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyCached(final String fromUri, final String pathName) {
        final Intent alreadyCachedIntent = new Intent();
        alreadyCachedIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyCachedIntent.putExtra("com.valmeto.myapp.extra.FROM_URI", fromUri);
        alreadyCachedIntent.putExtra("com.valmeto.myapp.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(alreadyCachedIntent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries an empty FILE and no
     * ERROR_MESSAGE, which is how listeners tell a generic error apart.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.valmeto.myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastSaved(final String filename) {
        final Intent saveIntent = new Intent();
        saveIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * The key goes in the FILE extra; callers pass either a URI or, for a failed merge-file
     * deletion, a path.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.valmeto.myapp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.valmeto.myapp.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.valmeto.myapp.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the capacity used for maps this service creates.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }
}
