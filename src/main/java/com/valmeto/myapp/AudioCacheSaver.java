package com.valmeto.myapp;

import android.content.Intent;

import java.io.IOException;

// Writes the audio cache map registered under FILENAME to that file of the app's files.
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", 1);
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
        send(broadcast("com.valmeto.myapp.AudioCacheSaver.broadcast." + result, intent));
    }
}
