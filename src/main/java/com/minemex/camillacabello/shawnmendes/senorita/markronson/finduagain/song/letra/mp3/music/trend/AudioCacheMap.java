package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URI. An entry is created by setState or setFileName. When the map holds
 * more entries than its capacity, the entry used longest ago is dropped, and its file, if cached,
 * is deleted and reported to removeListener. Every change to an entry is reported to
 * statusListener with the entry's state. All methods may be called from any thread.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public CacheLoader.Listener statusListener;
    public DeleteListener removeListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener removeListener) {
        this.removeListener = removeListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.removeListener;
                if (item.pinned && item.fileName.length() > 0) {
                    String path = new File(getDirectory(), item.fileName).getAbsolutePath();
                    boolean success = new File(path).delete();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A name for the URI's file: the hash of the whole URI keeps two URIs that end alike apart,
     * and the URI's last path segment, with unsafe characters replaced, keeps it readable.
     */
    public String createFileName(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry's file is in the cache.
     */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /**
     * A copy of the entry, or an empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the entry's file, or "" when the entry has no file name.
     */
    public synchronized String getFilePath(String uri) {
        String name = getFileName(uri);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri, true);
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setFileName(String uri, String name) {
        CacheItem item = entry(uri, true);
        if (!item.fileName.equals(name)) {
            item.fileName = name;
            changed(uri, item);
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        CacheItem item = entry(uri, false);
        if (item != null && item.pinned != flag) {
            item.pinned = flag;
            changed(uri, item);
        }
    }

    public synchronized void setNumber(String uri, int number) {
        CacheItem item = entry(uri, false);
        if (item != null && item.number != number) {
            item.number = number;
            changed(uri, item);
        }
    }

    public synchronized void setNumber(String uri, int number, CacheItem.CacheState state) {
        setState(uri, state);
        setNumber(uri, number);
    }

    /**
     * Copies every entry of the other map into this one. The other map's entries win: it holds
     * the state that is in use, while this map was just read from a file.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the entries, least recently used first, to a new file that then replaces the given
     * one, so that a reader never sees half a file.
     */
    void save(File file) throws IOException {
        Map<String, CacheItem> copies = copyItems();
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(copies.size());
                for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.pinned);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.number);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads a map that save wrote. A state name that is not a CacheState throws
     * IllegalArgumentException.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.number = in.readInt();
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    private CacheItem entry(String uri, boolean create) {
        CacheItem item = items.get(uri);
        if (item == null && create) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        CacheLoader.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.state);
        }
    }
}
