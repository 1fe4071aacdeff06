/*
 * Holds the entries of one cache file, one per track key, each with a file path, an availability
 * flag, a state and a progress value. A LinkedHashMap kept in access order makes the least
 * recently used entry the one that is evicted once the capacity is passed. Most accessors lock on
 * the map, while setStatus calls its listener only after releasing the lock. load and save share
 * one binary format: an entry count, then for each entry its key, file name, available flag, state
 * name and progress. Files of evicted entries are deleted in the background and reported to
 * deletionListener.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (a track URL). It keeps at most its capacity of
 * entries: beyond that the least recently used entry is dropped and its file deleted.
 * Cache files are app-private files (Context.openFileInput/openFileOutput).
 */
public class AudioCacheMap {
    /**
     * Capacity 0: a put leaves size 1, which is above 0, so the only entry is evicted at once.
     * Example: EMPTY.setProgress("k", 5) writes into an entry that has already left the map, and
     * getProgress("k") then returns -1.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called once for each file that eviction asked FileDeleteTask to remove, with the entry's
     * key, its path and the boolean the task reports.
     */
    interface FileDeletionListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * setStatus reads this under the lock and calls it outside the lock; when it is null, state
     * changes are reported to no one.
     */
    CacheList.StatusListener statusListener;
    FileDeletionListener deletionListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    AudioCacheMap(final int capacity, FileDeletionListener deletionListener) {
        this.deletionListener = deletionListener;
        // The access-order flag true makes get and put move a key to the end. Example: capacity 2
        // holding a then b; get(a) followed by a put of c evicts b, not a.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put. Example: capacity 2 and a third distinct key makes size
                // 3, so the eldest entry goes and size drops back to 2.
                if (size() <= capacity) {
                    return false;
                }
                // Only an entry marked available has its file deleted; the entry leaves the map
                // either way.
                if (eldest.getValue().available) {
                    deleteFile(eldest.getKey(), eldest.getValue().fileName);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // The deletion runs in a FileDeleteTask. deletionListener is read when the result arrives,
        // not when the deletion starts, so a listener set in between is the one told.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (deletionListener != null) {
                    deletionListener.onDeleted(key, path, result);
                }
            }
        }).execute(path);
    }

    /** the entry of key, created if absent */
    private CacheItem entry(String key) {
        // Every caller holds the map's lock. A lookup here counts as an access, and adding a new
        // key can evict the least recently used entry.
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

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives CacheItem.empty() instead of null and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 marks a key that has no entry at all.
        return item != null ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Not synchronized as a whole: progress and state are set under two separate locks, so a
     * reader in between can see the new progress together with the old state.
     */
    void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A change of state is reported to the statusListener, outside the lock. */
    void setStatus(String key, CacheItem.CacheState state) {
        CacheList.StatusListener listener;
        // The compare and the set happen under the lock. An unchanged state returns early, so the
        // listener hears only real changes.
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null.
        return item != null ? item.fileName : "";
    }

    synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    /** the app's own folder on external storage, which needs no storage permission */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev468896.app507958/files/audio_cache").getPath();
    }

    /** a file in getDirectory named after the key's file name, made unique by the key's hash */
    String generatePath(String key) {
        // Example: a key ending in /show.mp3 gives <hex of key.hashCode()>_show.mp3 in
        // getDirectory. Two keys with the same file name get different names as long as their hash
        // codes differ.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    String getTempPath(String key) {
        // The temporary file sits beside the final one, for example <hex hash>_show.mp3.tmp.
        return generatePath(key) + ".tmp";
    }

    /** Takes over the entries of other; they replace entries of the same key. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Holds this map's lock and then other's. The entries go through put, so capacity eviction
        // applies and can delete the files of entries pushed out.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** @throws java.io.FileNotFoundException if the cache file does not exist */
    void load(Context context, String filename, CancellableTask task) throws IOException {
        // openFileInput throws FileNotFoundException when the file does not exist, which
        // AudioCacheLoader reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Reads the layout save writes. A cancel stops the loop between entries, and the
            // entries read up to then stay in the map.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                // valueOf throws IllegalArgumentException for a state name the enum lacks; the
                // catch below turns it into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Each put takes the lock on its own, so readers can use the map while it fills,
                // and eviction applies as entries arrive.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(filename + ": unknown cache state", e);
        } finally {
            in.close();
        }
    }

    /** Writes nothing if the task is cancelled while the entries are collected. */
    void save(Context context, String filename, CancellableTask task) throws IOException {
        // All entries are first written to memory under the lock. The file is opened only after a
        // complete snapshot exists, so a cancel returns before the old file is touched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            // The count matches the entries that follow, because the map cannot change while the
            // lock is held.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.available);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // MODE_PRIVATE replaces the file's whole contents with the new snapshot.
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }
}
