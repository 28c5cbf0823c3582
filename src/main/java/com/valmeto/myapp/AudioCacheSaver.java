package com.valmeto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the audio cache map registered under FILENAME to that file of the app's files, off the
// main thread; AudioCacheService starts it in the foreground.
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // 1: the saver's own notification, beside AudioCacheUpdater's 2
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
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
        final String filename = intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException ex) {
            // the broadcast says ERROR
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        final Intent broadcast = new Intent("com.valmeto.myapp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
