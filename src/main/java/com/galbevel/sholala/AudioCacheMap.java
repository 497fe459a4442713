/*
 * Every access to the item table holds the map's own lock. The listener is a volatile field read
 * outside that lock, so onStatusChanged always runs without the lock held. The same items can be
 * saved to a stream with writeTo and readFrom, or passed as a Parcelable, and both use one field
 * order.
 */
package com.galbevel.sholala;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items by uri. Safe to use from several threads. Writing to a uri that it does not
 * hold yet makes its item. The files live in the app's folder of external storage.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A single shared map that starts with no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Gets or creates the item for a uri, and is reached only from code that already holds the
     * lock. A new item's file name is the uri's hashCode in hex, an underscore, and the last path
     * segment, or audio when there is none. For example, a hashCode of 255 with segment ep1.mp3
     * gives ff_ep1.mp3. A negative hashCode such as -1 gives the eight digits ffffffff.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            String name = Uri.parse(uri).getLastPathSegment();
            item = new CacheItem(Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "audio" : name));
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // Reading never creates an item; an unknown uri gets CacheItem.empty(), whose values
        // isCached, getProgress and getStatus then return.
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public String getCacheDirPath() {
        // The path is built from the external storage root on every call; nothing here creates the
        // folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevel.sholala/files/audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // The progress is written under the lock, which is released before setStatus, so the
        // listener is called outside it.
        synchronized (this) {
            item(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is read once into a local, so a concurrent setListener(null) cannot clear
        // it between the check and the call.
        CacheListener l = listener;
        if (l != null)
            l.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    @Override
    public synchronized void setCached(String uri, boolean isCached) {
        item(uri).cached = isCached;
    }

    /**
     * True for uris that a setter touched or that came from a file or parcel. getItem does not add
     * one, but getFileName, getFilePath and makeTempPath do.
     */
    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        // getFileName creates the item when it is missing, so asking for a path registers the uri.
        return getCacheDirPath() + "/" + getFileName(uri);
    }

    @Override
    public synchronized String getFileName(String uri) {
        return item(uri).fileName;
    }

    @Override
    public String makeTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    /** Writes the items for AudioCacheSaver. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The layout is a count, then for each item its uri, status name, cached flag, progress,
        // temp path and file name in that order. readFrom depends on exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
            out.writeUTF(item.fileName);
        }
    }

    /**
     * Reads what writeTo wrote, for AudioCacheLoader. A download that was running when the index
     * was saved did not survive, so its item is QUEUED again.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads no items.
        for (int n = in.readInt(); n > 0; n--) {
            // item() creates each entry, so the file name it derives is replaced by the stored one
            // below.
            CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
            // constant.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                item.status = CacheItem.CacheStatus.QUEUED;
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
            item.fileName = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Uses the same field order as writeTo, with the flag as int 1 or 0; createFromParcel must
        // read in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.tempPath);
            out.writeString(item.fileName);
        }
    }

    /**
     * Unlike readFrom, this keeps a DOWNLOADING status as it is.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
                item.tempPath = in.readString();
                item.fileName = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
