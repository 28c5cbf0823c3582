package com.valmeto.myapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

// Records a finished download in an audio cache file other than the one AudioCacheService has
// open; its broadcast carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as its intent had them.
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2);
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
        send(broadcast("com.valmeto.myapp.AudioCacheUpdater.broadcast." + result, intent));
    }
}
