package com.valmeto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in an audio cache file other than the one AudioCacheService has
// open, off the main thread; AudioCacheService starts it in the foreground.
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // 2: the updater's own notification, beside AudioCacheSaver's 1
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.valmeto.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.valmeto.myapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.valmeto.myapp.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                map = AudioCacheMap.readFrom(file);
            }
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.setPinned(key, true);
            map.writeTo(file);
        } catch (IOException ex) {
            result = "ERROR";
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        final Intent broadcast = new Intent("com.valmeto.myapp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent); // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
