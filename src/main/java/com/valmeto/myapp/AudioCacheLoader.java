package com.valmeto.myapp;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the audio cache map saved under FILENAME in the app's files and registers it with
// AudioCacheService; its broadcast carries FILENAME and MERGE_AND_DELETE as its intent had them.
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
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
        send(broadcast("com.valmeto.myapp.AudioCacheLoader.broadcast." + result, intent));
    }
}
