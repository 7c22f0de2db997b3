/*
 * Declares, by uri, what a bound client can do with the audio cache: start, cancel or delete
 * downloads, read or change an item's state, pin and progress, and find its file.
 */
package com.vellalia.animalsounds;

import com.vellalia.animalsounds.CacheItem.ItemState;

/**
 * What clients of the audio cache may ask of it, through the binder of {@link AudioCacheService}.
 */
public interface CacheApi {

    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, ItemState status);
    }

    /**
     * DownloadManager reads false as the download not having started.
     */
    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteFile(String uri);

    CacheItem getCacheItem(String uri);

    void setItemState(String uri, ItemState state);

    void setItemPinned(String uri, boolean pinned);

    void updateItem(String uri, int progress, ItemState state);

    void setProgress(String uri, int progress);

    boolean isInCache(String uri);

    boolean hasFile(String uri);

    String getFilePath(String uri);
}
