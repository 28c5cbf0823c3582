package com.valmeto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the audio cache map saved under FILENAME in the app's files and registers it with
// AudioCacheService, off the main thread.
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.valmeto.myapp.extra.FILENAME");
        String result = "LOADED";
        try {
            final AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename));
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.valmeto.myapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valmeto.myapp.extra.FILENAME", filename);
        broadcast.putExtra("com.valmeto.myapp.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.valmeto.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
