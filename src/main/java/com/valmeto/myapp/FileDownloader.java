package com.valmeto.myapp;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI over HTTP(S) into TO_PATH through a temporary file, off the main thread,
// and broadcasts how it goes, each broadcast with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
// AUTOPLAY and AUTOPLAY_INTENT as its intent had them.
public class FileDownloader extends AudioCacheWorker {
    private static final String BROADCAST = "com.valmeto.myapp.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra("com.valmeto.myapp.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.valmeto.myapp.extra.TO_PATH");
        final File tempFile = new File(toPath + ".tmp");
        send(broadcast(BROADCAST + "DOWNLOADING", intent));
        String errorMessage = null;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                intent.getStringExtra("com.valmeto.myapp.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.valmeto.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code >= 300) {
                errorMessage = fromUri + ": HTTP " + code;
            } else if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim())) {
                errorMessage = fromUri + ": " + contentType;
            } else {
                final long totalBytes = connection.getContentLength();
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(tempFile);
                try {
                    final byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        send(broadcast(BROADCAST + "PROGRESS", intent)
                            .putExtra("com.valmeto.myapp.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.valmeto.myapp.extra.TOTAL_BYTES", totalBytes));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            connection.disconnect();
        } catch (IOException ex) {
            errorMessage = fromUri + ": " + ex.getMessage();
        }
        if (cancelled) {
            tempFile.delete();
            send(broadcast(BROADCAST + "CANCELLED", intent));
        } else if (errorMessage == null && tempFile.renameTo(new File(toPath))) {
            send(broadcast(BROADCAST + "DOWNLOADED", intent));
        } else {
            tempFile.delete();
            send(broadcast(BROADCAST + "ERROR", intent)
                .putExtra("com.valmeto.myapp.extra.ERROR_MESSAGE", errorMessage));
        }
    }
}
