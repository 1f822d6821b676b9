package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's uri. Any thread may call it; the status
 * listener is called after each change, outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    /**
     * A map with no entries, standing for no cache at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.local;
    }

    /**
     * A copy of the entry, or an empty one for a uri not tracked.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The stored path of a tracked uri. Anything else is taken as a path or a file name, and its
     * name is looked up in the download folder.
     */
    public String getFilePath(String fromUri) {
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item != null) return item.path;
        }
        return new File(getDirectory(), new File(fromUri).getName()).getPath();
    }

    /**
     * The download folder: this app's folder on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorroto.suara.knalpot.motor/files/audio_cache").getPath();
    }

    /**
     * The file in the download folder for a uri: the uri's hash, then the last part of its path.
     */
    public String getTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item != null && item.state == status) return;
            if (item == null) items.put(fromUri, item = new CacheItem());
            item.state = status;
        }
        changed(fromUri, status);
    }

    public void setPath(String fromUri, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item != null && path.equals(item.path)) return;
            if (item == null) items.put(fromUri, item = new CacheItem());
            item.path = path;
            state = item.state;
        }
        changed(fromUri, state);
    }

    public void setDownloaded(String fromUri, boolean local) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item == null || item.local == local) return;
            item.local = local;
            state = item.state;
        }
        changed(fromUri, state);
    }

    public void setProgress(String fromUri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item == null || item.progress == progress) return;
            item.progress = progress;
            state = item.state;
        }
        changed(fromUri, state);
    }

    /**
     * Copies every entry of the other map into this one; where both track a uri, the other's
     * entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                merged.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(merged);
        }
        for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
            changed(entry.getKey(), entry.getValue().state);
        }
    }

    private void changed(String fromUri, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, state);
    }

    /**
     * Writes the map to the app's file of that name: the number of entries, then for each its uri,
     * local flag, path, state name and progress. Holding the lock keeps two writers of one map
     * from mixing their output.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeBoolean(item.local);
                data.writeUTF(item.path);
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads what save wrote into a new map without callbacks.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            for (int count = data.readInt(); count > 0; count--) {
                String fromUri = data.readUTF();
                CacheItem item = new CacheItem();
                item.local = data.readBoolean();
                item.path = data.readUTF();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.progress = data.readInt();
                map.items.put(fromUri, item);
            }
        }
        return map;
    }
}
