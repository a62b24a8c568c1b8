package com.renromex.buyuangstudio;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache index: url -> CacheItem. Setters create the item when it is absent, and a
 * status change is reported to the StatusListener. All access is synchronized because the
 * screen's CacheSyncTask works on it from a worker thread.
 *
 * Downloaded files go to the folder "audio_cache" under java.io.tmpdir. Android points
 * java.io.tmpdir at the app's own cache dir (Context.getCacheFolder()) when it starts the app's
 * process, so a map made with the no-arg constructor, as AudioCacheService makes it, writes into
 * the app's private cache without needing a Context. Elsewhere (a plain JVM) it is the JVM's
 * temporary folder.
 *
 * One binary format (see write) serves both the parcel and the cache file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The shared placeholder AudioCacheService replaces with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Appended to an item's path to name the file a download is written to first. */
    static final String TEMP_SUFFIX = ".part";

    private static final int FORMAT_VERSION = 1;
    private static final int MAX_STRING_BYTES = 1 << 20;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    @Override public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        // A copy, so a caller reads one consistent state and cannot change the map behind the
        // listener's back.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    @Override public String getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir", "/tmp"), "audio_cache").getPath();
    }

    @Override public synchronized void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override public synchronized void setProgress(String key, int newProgress) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.progress = newProgress;
        }
    }

    @Override public void setProgressStatus(String key, int newProgress, CacheItem.Status newStatus) {
        StatusListener listener = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item != null) {
                item.progress = newProgress;
                if (newStatus != null && item.status != newStatus) {
                    item.status = newStatus;
                    listener = this.statusListener;
                }
            }
        }
        // The listener is told outside the lock: it sends broadcasts and may call back in.
        if (listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
    }

    @Override public void setStatus(String key, CacheItem.Status newStatus) {
        StatusListener listener = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item != null && newStatus != null && item.status != newStatus) {
                item.status = newStatus;
                listener = this.statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
    }

    @Override public synchronized void setPath(String key, String newFilePath) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.path = (newFilePath != null) ? newFilePath : "";
        }
    }

    @Override public synchronized void setDownloaded(String key, boolean newDownloaded) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.downloaded = newDownloaded;
        }
    }

    @Override public synchronized void setPlaybackPosition(String key, int position) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.position = Math.max(0, position);
        }
    }

    @Override public synchronized boolean containsItem(String key) {
        return key != null && this.items.containsKey(key);
    }

    @Override public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    @Override public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    @Override public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return (item != null && item.path != null) ? item.path : "";
    }

    @Override public String getTempPath(String key) {
        String path = getFilePath(key);
        if (path.length() == 0) {
            path = createPath(key);
        }
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    /**
     * createPath names the file of a url: the SHA-1 of the url in hex, plus the extension of the
     * url's last path segment when it has a short one (players pick a decoder by it), under
     * getCacheFolder(). "" for an empty key.
     */
    @Override public String createPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(getCacheFolder(), sha1Hex(key) + extensionOf(key)).getPath();
    }

    /**
     * write puts the whole map on out: format version, entry count, then per entry the key,
     * downloaded, status name, path, progress and position. read takes it back.
     */
    void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(),
                        copy(entry.getValue())));
            }
        }
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            writeString(out, entry.getKey());
            out.writeBoolean(item.downloaded);
            writeString(out, item.status.name());
            writeString(out, item.path);
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    /**
     * read builds a map from what write wrote. A wrong version, a negative count or an unknown
     * status means the data is not such a map, and throws IOException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("unknown cache format " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("bad cache entry count " + count);
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < count; i++) {
            String key = readString(in);
            CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            String status = readString(in);
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown cache status " + status);
            }
            item.path = readString(in);
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            write(out);
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
                @Override
                public AudioCacheMap createFromParcel(Parcel in) {
                    byte[] bytes = in.createByteArray();
                    if (bytes == null) {
                        throw new BadParcelableException("no AudioCacheMap data");
                    }
                    try {
                        return read(new DataInputStream(new ByteArrayInputStream(bytes)));
                    } catch (IOException e) {
                        throw new BadParcelableException(e);
                    }
                }

                @Override
                public AudioCacheMap[] newArray(int size) {
                    return new AudioCacheMap[size];
                }
            };

    /** The item of key, created when absent; null for an empty key. Call with the lock held. */
    private CacheItem itemFor(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.path = item.path;
        copy.progress = item.progress;
        copy.position = item.position;
        return copy;
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /** ".ext" of the url's last path segment when it is 1 to 5 letters or digits, else "". */
    private static String extensionOf(String url) {
        String path;
        try {
            path = new URI(url).getPath();
        } catch (URISyntaxException e) {
            path = url;
        }
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String ext = name.substring(dot + 1);
        if (ext.length() == 0 || ext.length() > 5) {
            return "";
        }
        for (int i = 0; i < ext.length(); i++) {
            if (!Character.isLetterOrDigit(ext.charAt(i))) {
                return "";
            }
        }
        return "." + ext.toLowerCase(Locale.ROOT);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = ((s != null) ? s : "").getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new IOException("bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
