/*
 * Keeps one CacheItem per URL (status, progress, file path, stored flag) in a concurrent map. Any
 * write creates the record on first use, while reading an unknown key falls back to
 * CacheItem.empty() and adds nothing. Status changes go to itemListener, and files deleted during
 * mergeFrom are reported through deleteListener. The map is saved to a private app file as one
 * JSON object keyed by URL and read back from it.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URL, with their files in the cache directory.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.ItemListener itemListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: every setter goes through here, so setting any field of an unknown key adds
     * an item with CacheItem's default values.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Readers never get null back. A null or unknown key yields CacheItem.empty() and nothing
        // is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        // Only status changes reach itemListener; changes to progress, path and the stored flag
        // are silent.
        if (itemListener != null) {
            itemListener.updateStatus(key, status);
        }
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    boolean isDownloaded(String key) {
        return getItem(key).stored;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).stored = downloaded;
    }

    String getPath(String key) {
        return getItem(key).filePath;
    }

    void setPath(String key, String path) {
        item(key).filePath = path;
    }

    String getDirectory() {
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache directory is used then. In both cases files go in an "audio" subfolder.
        File root = AudioApplication.context.getExternalCacheDir();
        return new File(root != null ? root : AudioApplication.context.getCacheDir(), "audio").getPath();
    }

    /**
     * A file name of its own for each URL, in the cache directory.
     */
    String createPath(String key) {
        // The hex hash prefix separates URLs that end in the same file name: two different URLs
        // ending in song.mp3 get different prefixes unless their hashes collide.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Adds the other map's items. An item stored only there is taken over; a second stored file of
     * the same URL is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Example: here the URL is not stored and the other map has it stored at /a.mp3, so a
            // copy of the other item replaces this one. If both are stored at different paths,
            // this one is kept and /a.mp3 is deleted in the background.
            if (mine == null || (!mine.stored && theirs.stored)) {
                items.put(entry.getKey(), theirs.copy());
            } else if (theirs.stored && !theirs.filePath.equals(mine.filePath)) {
                deleteFile(entry.getKey(), theirs.filePath);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // The deletion runs as a FileDeleteTask, and the listener is given the URL, the path and
        // whether the file was removed.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Reads a map saved in the app's files; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return fromJson(bytes.toString("UTF-8"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("progress", item.progress)
                    .put("path", item.filePath).put("stored", item.stored));
        }
        return json.toString();
    }

    private static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // The typed getters throw JSONException when a field is missing or has the wrong type,
            // so one bad entry fails the whole read.
            CacheItem item = map.item(key);
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.filePath = entry.getString("path");
            item.stored = entry.getBoolean("stored");
        }
        return map;
    }
}
