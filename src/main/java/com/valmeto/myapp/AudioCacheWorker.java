package com.valmeto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// A service that does AudioCacheService's work off the main thread. It notes when it is stopped
// part-way; one that AudioCacheService starts with startForegroundService goes into the
// foreground on the "audio_cache" channel, under a notification id of its own.
abstract class AudioCacheWorker extends IntentService {
    volatile boolean cancelled;
    private final int notificationId;

    AudioCacheWorker(final String name, final int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // a broadcast with the extras of the intent that started this service
    static Intent broadcast(final String action, final Intent intent) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtras(intent);
    }

    final void send(final Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
