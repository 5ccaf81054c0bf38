package com.bribevia.starfmlanka;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: a CacheItem per audio address, at most maxSize of them. When a new
 * address does not fit, the oldest unpinned entry is dropped and its file deleted. Every state
 * change goes to statusListener. The index is written to and read from JSON text.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The application context, for the download folder. AudioCacheService sets it. */
    static Context context;

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    /** Entries in the order they came in, so the oldest is dropped first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * True if the address is marked for download here: queued or downloading.
     */
    public synchronized boolean isMarked(String key) {
        CacheItem.CacheState state = getItem(key).state;
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    public synchronized String getFilePath(String key) {
        String path = getItem(key).path;
        return (path != null) ? path : "";
    }

    public synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return (fileName != null) ? fileName : "";
    }

    /**
     * The folder the downloads go to: the app's folder on external storage.
     */
    public String getDirectory() {
        File directory = (context != null) ? context.getExternalFilesDir(null) : null;
        return (directory != null) ? directory.getPath() : "";
    }

    /**
     * A path in the download folder of its own for the address: a digest of the address, then the
     * address's last segment so the name still tells what it is.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(), digest(key) + name).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = put(key);
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, state);
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = put(key);
        item.path = path;
        item.fileName = (path != null) ? new File(path).getName() : null;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        put(key).pinned = pinned;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        put(key).downloaded = downloaded;
    }

    public synchronized void setPosition(String key, int position) {
        put(key).position = position;
    }

    public synchronized void setProgress(String key, int progress) {
        put(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        put(key).progress = progress;
        setState(key, state);
    }

    /**
     * Takes in the entries of another map; where both have an address, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
                evictFor(entry.getKey());
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("fileName", item.fileName);
            object.put("path", item.path);
            object.put("pinned", item.pinned);
            object.put("progress", item.progress);
            object.put("position", item.position);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("maxSize", maxSize);
        json.put("items", array);
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.optString("fileName", null);
            item.path = object.optString("path", null);
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            item.position = object.getInt("position");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * Writes the map to the file of that name in the app's files.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        byte[] bytes = toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map from the file of that name in the app's files; FileNotFoundException when there
     * is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        return fromJson(Playlist.readAll(context.openFileInput(filename)));
    }

    /**
     * The entry of the address, made when there is none yet.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictFor(key);
        }
        return item;
    }

    /**
     * While the map holds more than maxSize entries, drops the oldest unpinned one other than
     * key and deletes its file.
     */
    private void evictFor(String key) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(key)) {
                iterator.remove();
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onResult(key, path, result);
                }
            }
        }).execute(path);
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private static String digest(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are always there
            throw new IllegalStateException(e);
        }
    }
}
