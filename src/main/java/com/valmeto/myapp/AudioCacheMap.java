package com.valmeto.myapp;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

// The table of cached audio files, keyed by each file's URI, least recently used first. Past its
// capacity it drops the least recently used item that is not pinned and deletes that item's file.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String pathName, boolean status);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheApi.StatusCallback statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(final String key) {
        return items.get(key);
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloading(final String key) {
        final CacheItem item = items.get(key);
        return item != null && (item.status == CacheItem.CacheItemStatus.QUEUED
            || item.status == CacheItem.CacheItemStatus.DOWNLOADING);
    }

    public synchronized void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            item.name = getName(key);
            item.path = getPath(key);
            put(item);
        } else if (item.status == status) {
            return;
        }
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(final String key, final int progress) {
        final CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setProgressStatus(
        final String key, final int progress, final CacheItem.CacheItemStatus status) {
        setStatus(key, status);
        setProgress(key, progress);
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        final CacheItem item = items.get(key);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    public String getPath(final String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + getName(key)).getPath();
    }

    public String getName(final String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    public synchronized String getTempPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.tempPath.length() > 0 ? item.tempPath : getPath(key) + ".tmp";
    }

    public synchronized void setTempPath(final String key, final String tempPath) {
        final CacheItem item = items.get(key);
        if (item != null) {
            item.tempPath = tempPath;
        }
    }

    // the app's own folder of external storage, which needs no Context to name
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.valmeto.myapp/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    // takes the other map's items that this one lacks
    public synchronized void mergeFrom(final AudioCacheMap other) {
        final List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        for (final CacheItem item : others) {
            if (!items.containsKey(item.key)) {
                put(item);
            }
        }
    }

    private void put(final CacheItem added) {
        items.put(added.key, added);
        final Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            final CacheItem item = eldest.next();
            if (!item.pinned && item != added) {
                eldest.remove();
                if (new File(item.path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(final boolean status) {
                            if (deleteListener != null) {
                                deleteListener.onDeleteResult(item.key, item.path, status);
                            }
                        }
                    }).execute(item.path);
                }
            }
        }
    }

    // AudioCacheSaver and AudioCacheUpdater write a map with this, AudioCacheLoader and
    // AudioCacheUpdater read it back with readFrom.
    synchronized void writeTo(final File file) throws IOException {
        final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(new ArrayList<CacheItem>(items.values()));
        } finally {
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(final File file) throws IOException {
        final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (final CacheItem item : (List<CacheItem>) in.readObject()) {
                map.put(item);
            }
            return map;
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException(ex);
        } finally {
            in.close();
        }
    }
}
