/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap with a fixed size limit. Every
 * access to the items holds this map's lock, but the status listener is called after the lock is
 * released. AudioCacheLoader and AudioCacheUpdater fill a map with read, AudioCacheSaver and
 * AudioCacheUpdater persist it with write, and mergeFrom copies one map's items into another.
 */
package com.fenrorio.tiengmuadengu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI, least recently used first. Grown past its size, the map drops
 * its least recently used item and deletes that item's file. It is saved as one JSON object.
 */
public final class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String value, boolean removed);
    }

    /**
     * With a limit of 0, every insert evicts the entry it just added, so EMPTY never keeps an
     * item. A setter called on it changes only a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are public fields that are read without the lock, so they can be set or
     * replaced at any time.
     */
    public ItemStatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The access order flag makes every get and put move its key to the end. Lookups in
        // isCached, getPath, getStatus and getItem therefore also count as use and delay eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. For example, with maxSize 2, adding a third
                // key drops whichever of the first two was used least recently.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An item with no path is dropped without deleting anything and without a
                // callback.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as removed.
                    boolean removed = file.delete() || !file.exists();
                    // The listener is read through the outer map so that one set after
                    // construction is used. It runs on the thread doing the put, while that thread
                    // holds this map's lock.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, removed);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates the item on first use, so every setter on an unknown key adds it and may evict the
     * eldest item. Callers must already hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item's file was downloaded and kept, and its path is set.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.retained && item.path.length() > 0;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in getDirectory() for the URI's file, named after the URI.
     */
    String createPath(String key) {
        // A key with no '/' keeps its whole text. Otherwise, for example, a key ending in "/my
        // song.mp3" gives "my_song.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hashCode is formatted as eight zero-padded hex digits, with a negative hash taken as
        // its two's-complement bits. This keeps two URIs with the same last segment apart unless
        // their hashes collide.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /**
     * The audio folder in the app's cache folder, which Android names in java.io.tmpdir.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy keeps callers from changing a stored item outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reports READY without being added.
        return item != null ? item.status : CacheItem.Status.READY;
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Comparing before assigning means that setting the same status twice notifies the
            // listener only once.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // this map cannot deadlock on it here.
        ItemStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setRetained(String key, boolean retained) {
        item(key).retained = retained;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // The two setters take the lock separately, so another thread can see the new progress
        // paired with the old status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // Other's items are copied under its own lock first and then put under this lock. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll goes through put, so merged keys become the most recently used, in other's
            // order. They can evict this map's older items and delete those items' files.
            items.putAll(copies);
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Items are written from least to most recently used. read puts them in that same
            // order, which restores the eviction order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("retained", item.retained));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException exp) {
            throw new IOException(exp);
        }
    }

    synchronized void read(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing, and the caller closes the stream.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // item() reuses an existing key, so reading into a filled map overwrites that
                // key's fields. A key that appears twice keeps its later values.
                CacheItem item = item(json.getString("key"));
                item.path = json.getString("path");
                // An unknown status name throws IllegalArgumentException, which is turned into an
                // IOException like a JSON error. Entries read before the bad one stay in the map.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.retained = json.getBoolean("retained");
            }
        } catch (JSONException | IllegalArgumentException exp) {
            throw new IOException("Not an audio cache file", exp);
        }
    }
}
