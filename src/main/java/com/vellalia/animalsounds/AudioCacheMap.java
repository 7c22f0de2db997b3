/*
 * Keeps the per-uri bookkeeping of downloaded audio in an access-ordered map, so the first entry
 * is always the one touched least recently. Every read or change of the map runs under the
 * instance's lock. setState calls the status listener only after it has released the lock. The
 * setters create items on first use through item, which trims right after each insert. save writes
 * the items to a JSON array, and load reads them back.
 */
package com.vellalia.animalsounds;

import com.vellalia.animalsounds.CacheItem.ItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An audio cache: its items by download uri, least recently used first. It holds at most the
 * size it is given: past it, unpinned items are removed and their files deleted, each told to the
 * removal listener. Downloaded files are pinned, so a pinned item is one whose file the cache
 * keeps. Every change of an item's state is told to the status listener. The files lie in the
 * audio folder of the app's temporary folder.
 */
public class AudioCacheMap {

    /**
     * Told of each removed item and whether its file is gone.
     */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean result);
    }

    /** A cache that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, since a listener can be swapped on one thread while another thread trims or
     * changes state. Each use copies it to a local once, so the null check and the call see the
     * same listener.
     */
    volatile RemovalListener removalListener;
    volatile CacheApi.StatusListener statusListener;

    private final int maxSize;
    /**
     * The true third argument orders iteration by access: get and put move an entry to the end, so
     * trim meets the least recently used entry first. getItem counts as a use; contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, RemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** Returns the path of the uri's file: a name made of its hash and its last segment. */
    String getFilePath(String uri) {
        // Example: for a uri ending in "/dog bark.mp3", the space becomes an underscore, giving
        // dog_bark.mp3. That name is prefixed with the hex of the uri's String hash and an
        // underscore, so two uris with the same last segment get different files unless their
        // hashes collide.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    String createTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() instead of null and is not added to the map, so
        // lookups never grow the cache.
        return item != null ? item : CacheItem.empty();
    }

    synchronized ItemState getState(String uri) {
        return getItem(uri).state;
    }

    synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The old and new states are compared under the lock, and the listener is called only when the
     * state really changes. Setting the same state twice therefore sends one notice.
     */
    void setState(String uri, ItemState state) {
        CacheItem item;
        ItemState old;
        synchronized (this) {
            item = item(uri);
            old = item.state;
            item.state = state;
        }
        CacheApi.StatusListener listener = statusListener;
        if (old != state && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    void updateItem(String uri, int progress, ItemState state) {
        // Progress is stored first, so a listener told of the new state can already read the new
        // progress.
        setProgress(uri, progress);
        setState(uri, state);
    }

    /** Takes in the other cache's items; where both hold a uri, the other's item wins. */
    void merge(AudioCacheMap other) {
        List<CacheItem> taken;
        // The other cache's items are copied under its own lock and put under this one, so the two
        // locks are never held at the same time.
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                items.put(item.key, item);
            }
        }
        trim();
    }

    /** Returns the item of the uri, adding it (and trimming the cache) when it is new. */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            // The new entry is last in access order, so trim removes every older unpinned item
            // before it reaches this one.
            trim();
        }
        return item;
    }

    /** Removes the least recently used unpinned items while the cache is past its size. */
    private synchronized void trim() {
        Iterator<CacheItem> it = items.values().iterator();
        // The loop ends when the size is back within maxSize or when every item has been passed,
        // so a cache full of pinned items can stay over its size. Example: with maxSize 2 and A
        // (pinned), B, C in that order, B is removed and A and C stay.
        while (items.size() > maxSize && it.hasNext()) {
            CacheItem item = it.next();
            if (!item.pinned) {
                it.remove();
                File file = new File(getFilePath(item.key));
                // result is also true when there was no file to delete, so the listener gets false
                // only when a delete failed.
                boolean result = !file.exists() || file.delete();
                RemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoved(item.key, file.getPath(), result);
                }
            }
        }
    }

    /** Writes the items to the file. */
    synchronized void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("tempPath", item.tempPath)
                        .put("progress", item.progress));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads the items of the file; an item that the cache already holds is kept as it is. */
    void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length, read once. The loop stops at that size or
            // at the end of the stream, and only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
            JSONArray array = new JSONArray(new String(bytes, 0, read, StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    String key = json.getString("key");
                    if (!items.containsKey(key)) {
                        CacheItem item = new CacheItem(key);
                        item.state = ItemState.valueOf(json.getString("state"));
                        item.pinned = json.getBoolean("pinned");
                        item.tempPath = json.getString("tempPath");
                        item.progress = json.getInt("progress");
                        items.put(key, item);
                    }
                }
            }
            trim();
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
