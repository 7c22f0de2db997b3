/*
 * A mutable cache entry whose package-private fields the cache code sets directly; a new item
 * starts READY, unpinned, with zero progress, and only its key is fixed.
 */
package com.vellalia.animalsounds;

/**
 * One entry of an audio cache: the download uri it stands for, its state, whether it is pinned,
 * its temporary download path and its download progress.
 */
public class CacheItem {

    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    ItemState state = ItemState.READY;
    boolean pinned;
    String tempPath = "";
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** Returns an item that stands for no uri. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
