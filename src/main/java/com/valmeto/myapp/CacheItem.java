package com.valmeto.myapp;

import java.io.Serializable;

// One file of the audio cache, keyed by the URI it is downloaded from.
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public String name = "";
    public String tempPath = "";
    public boolean pinned;
    public int progress;
    public CacheItemStatus status = CacheItemStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
