/*
 * Tracks audio files downloaded from URIs in an in-memory map tied to a named cache file, and
 * coordinates helper services through explicit intents and in-process local broadcasts. Requests
 * arrive as start-command actions or as CacheController calls on the bound instance. Work goes out
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results
 * come back through four receivers registered in onCreate, which update the map and rebroadcast
 * AudioCache events. Shared state includes the active map and its file name, the single save and
 * load in flight, timestamps that mark the map dirty, and a download count that keeps the service
 * in the foreground until it drops to zero. A static registry maps file names to maps, so a map
 * stays reachable by name after this service moves to another file.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most query methods below return an empty value (an empty CacheItem, false or an empty path) when
 * cacheMap is null, which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Millisecond timestamps. The cache is dirty exactly while changedAt > savedAt. Both start at
     * 0, so a fresh service is not dirty until an item status changes or a load completes.
     * savingAt is when the save in progress started: a change after it still needs saving.
     */
    private long savedAt, changedAt, savingAt;
    /**
     * Both start as empty strings, not null, so equals checks against them cannot throw. An empty
     * currentFile means no cache file has been chosen yet, and changeCache treats that case by
     * merging into the first file chosen. nextFile names a file to load after the running save
     * reports back; the saver receiver loads it and clears it.
     */
    private String currentFile = "", nextFile = "";
    /**
     * Each holds the one file whose save or load is in flight, or an empty string when there is
     * none. startSaver and loadCache ignore a second request for the same file, and the saver and
     * loader receivers act only on results whose file matches. Both are reset when the receivers
     * are registered and unregistered.
     */
    private String savingFile, loadingFile;
    /**
     * Told of every item status change, after the STATUS_CHANGE broadcast has gone out; when it is
     * null, nobody else is told.
     */
    private CacheController.ItemListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so the
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates change
     * the one download notification instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads this service is tracking to completion. It is null instead of empty when
     * nothing is pending, because removePending drops an emptied set, so reads go through
     * isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. enqueueDownload and DOWNLOADING
     * broadcasts for untracked URIs raise it, and finishDownload lowers it and clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Shared by every instance and kept for the life of the process. registerCacheMap creates it
     * lazily. As a ConcurrentHashMap it rejects null keys and values, which is why
     * registerCacheMap filters both before writing.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set on each map this service creates or adopts (the field initializer, selectCache,
     * mergeAndDelete), so delete results from any of them turn into this service's broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success) {
            // Success broadcasts DELETED, and failure broadcasts ERROR with a message naming the
            // path.
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastFailed(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * deleteListener is declared above this line, so it is already assigned when this initializer
     * runs; itemListener is declared further down and would still be null here, which is why
     * onCreate attaches it. selectCache and mergeAndDelete replace this map, and onDestroy sets it
     * to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater, so that
     * file's map can record it. Nothing is sent unless all three of filename, key and path are
     * non-empty. The source intent's extras are copied first, so autoplay extras travel along, and
     * the three extras written after them override any entries of the same name.
     */
    private void sendSetDownloaded(String filename, String key, String path, Intent sourceIntent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            // Explicit intent: the action string, no data URI, and the AudioCacheUpdater class as
            // the component.
            Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.KEY", key);
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PATH", path);
            // On API 26 and later this starts the updater as a foreground service, which must then
            // call startForeground promptly; on older versions ContextCompat falls back to a plain
            // startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry for file, and a null or empty file name is ignored, so the
     * registry never holds an empty key.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration of any map.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Saves the active map under currentFile only while it is dirty. With no file chosen yet,
     * startSaver ignores the empty name and nothing happens.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Static and given a Context, so the loader receiver can call it with the outer service
     * instance. The flag is stored under "notfound_" plus the file name in this service's private
     * preferences, and preloadCache reads it to skip starting a loader. apply() writes in the
     * background and does not report failure.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences;
            preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. Ongoing with
     * alert-once set, so repeated progress updates to the same notification do not sound again.
     * Only the content text and progress are changed after this.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Does nothing when no set exists. An emptied set is replaced by null, so a non-null set
     * always holds at least one URI.
     */
    private void removePending(String filename) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(filename);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Ends one download. Example: with two downloads active, the first call leaves 1 and changes
     * nothing else; the second reaches 0, saves the map if it is dirty, and leaves the foreground
     * with the notification removed. An extra call at 0 goes to -1 and is clamped back to 0, which
     * also repeats the save check.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or, only when there is no '/', the part after the last
     * backslash. Examples: "a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", "song" is
     * returned as is, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";
        int n = path.lastIndexOf('/');
        if (n < 0)
            n = path.lastIndexOf('\\');
        if (n >= 0)
            path = path.substring(n + 1);
        return path;
    }

    /**
     * Saves whether or not the map is dirty; changeCache relies on this to write the old map
     * before switching files.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Ignores a null or empty file, a null map, and a file already being saved. Saving a different
     * file replaces savingFile, so results for the earlier save no longer match and the saver
     * receiver ignores them. The map is registered under file first, so getCacheMap(file) returns
     * it while the save runs.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(file, map);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", file);
                savingFile = file;
                // Taken before the save starts. Example: a change at 100, a save started at 200
                // and another change at 250; when SAVED arrives savedAt becomes 200, and changedAt
                // 250 is still greater, so the later change will be saved again.
                savingAt = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for file, start from a new map, holding the current entries when
     * merging, register it and load the file into it. Otherwise reuse the registered map, rebind
     * its listeners to this service and optionally merge the current entries into it. currentFile
     * is updated in both cases.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap registered = getCacheMap(file);
        if (registered == null) {
            // Keeps the outgoing map so its entries can be merged into the new one before the new
            // one replaces it.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.itemListener = itemListener;
            if (merge && gathered != null) {
                cacheMap.mergeFrom(gathered);
            }
            registerCacheMap(file, cacheMap);
            // The new map is registered before the load starts, so when LOADED comes back for the
            // current file, selectCache takes the registered branch below.
            loadCache(file);
        } else {
            // The registry outlives service instances, so a map found there may still carry
            // another instance's listeners; rebinding sends its status and delete callbacks to
            // this one.
            registered.deleteListener = deleteListener;
            registered.itemListener = itemListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the active one.
            if (merge && cacheMap != null && registered != cacheMap) {
                registered.mergeFrom(cacheMap);
            }
            cacheMap = registered;
        }
        currentFile = file;
    }

    /**
     * Package-private so the receivers can call it. It uses a plain startService, not a foreground
     * start. A repeat request while loadingFile already equals file is ignored, and clearing
     * nextFile here stops the saver receiver from loading the same file a second time.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);
                if (file.equals(nextFile))
                    nextFile = "";
            }
        }
    }

    private boolean isChanged() {
        // Dirty when the last change is later than the start of the last successful save.
        return (changedAt > savedAt);
    }

    /**
     * Handles a LOADED result from preloadCache. It adopts the loaded map for filename, merges the
     * active entries into it and registers it under currentFile instead. It then deletes
     * filename's private file in the background, marks the name as not found so preloadCache skips
     * it later, and drops its registry entry. Returns false for a null or empty name, for the
     * current file, or when no map is registered under the name.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap registered = getCacheMap(filename);
            if (registered == null) {
                return false;
            } else {
                registered.deleteListener = deleteListener;
                registered.itemListener = itemListener;
                if (registered != cacheMap && cacheMap != null) {
                    registered.mergeFrom(cacheMap);
                }
                cacheMap = registered;
                // With no current file chosen, the empty name makes this call a no-op, and the
                // adopted map is still registered only under filename until the removal below.
                registerCacheMap(currentFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete callback ignores the result, so a failed delete produces no
                // broadcast.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(deleteCallback);
                    task.execute(path);
                }
                // Marked before the registry entry is removed, so a later preloadCache for this
                // name reads the flag and starts no loader.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A generic ERROR with an empty FILE and no ERROR_MESSAGE extra, so ERROR listeners must
     * handle a missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED name the cache file in FILENAME, while ERROR uses FILE; DOWNLOADED and
     * DELETED carry FROM_URI and TO_PATH instead.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFailed(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", uri);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", uri);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the argument; a null URI is never pending.
     */
    final boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * ArraySet holds each URI once, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything that broadcasts, since every broadcast and receiver
        // registration uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; on older versions the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            // The channel is hidden on the lock screen and shows no badge, light or vibration, in
            // line with its low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh one, because the next
        // line attaches this instance's itemListener to whatever map it holds.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.itemListener = itemListener;
        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save, so startSaver is not blocked by a file name left from
                // before registration.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load in the same way, so loadCache accepts the next request for
                // any file.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action; unknown actions are ignored, and START and SET_ITEM do
     * nothing beyond starting the service. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if that is empty too, saveCache
            // ignores the request.
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    file = currentFile;
            }
            // Defaults to false, so a SAVE_CACHE without this extra saves even when nothing has
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(file);
            }
        } else if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
            // Same fallback as SAVE_CACHE; with no file at all, loadCache ignores the request.
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    file = currentFile;
            }
            loadCache(file);
        } else if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent arrives as
            // null.
            enqueueDownload(intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI"),
                    intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DELETE")) {
            // The boolean result of deleteCache is dropped here; results reach listeners only
            // through broadcasts.
            deleteCache(intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so results for work still in flight
        // are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged runs lets the final save start even when a
            // save of currentFile is already in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set; the map stays in the static registry once startSaver
        // has registered it.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops the map from calling back into a destroyed service,
            // and the null map turns later controller calls into no-ops.
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public final void updateStatus(String filename, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            // Delegates to the active map; with no map the call does nothing and the status is
            // lost.
            cacheMap.setStatus(filename, status);
        }
    }

    @Override
    public final void updateProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    @Override
    public final void markDownloaded(String filename, boolean autoSave) {
        // Same delegation as above; autoSave is passed through to the map unchanged.
        if (cacheMap != null)
            cacheMap.setDownloaded(filename, autoSave);
    }

    /**
     * Attached to each map this service owns or adopts. Every status change it hears marks the
     * cache dirty, broadcasts STATUS_CHANGE with the status name and the item key in FILE, and
     * then tells statusListener.
     */
    private CacheController.ItemListener itemListener = new ItemListener() {
        @Override
        public final void updateStatus(String filename, CacheItem.CacheStatus status) {
            // This timestamp is what makes isChanged true, so saveIfChanged will write the map on
            // the next check.
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.STATUS", status.name());
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.updateStatus(filename, status);
        }
    };

    /**
     * Loads another cache file in the background so its entries can be merged into the active map
     * and the file then deleted. The request is skipped for the current file and for names flagged
     * as not found. loadingFile is not set, so this load neither blocks nor is blocked by a normal
     * load; its result is routed by the MERGE_AND_DELETE extra.
     */
    @Override
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences;
                preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", filename);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityUtils.isOnline()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The item is reset to not downloaded and READY only after the
                            // background delete succeeds. A failure leaves it as it was and
                            // broadcasts ERROR with a message naming the path.
                            FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastFailed(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(deleteCallback);
                            task.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain download that does not overwrite, does not autoplay and has no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The map is not touched here; it is
        // updated when FileDownloader broadcasts CANCELLED.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", fromUri);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * A URI that is already pending returns true without touching the count. Otherwise the count
     * is raised and the service enters the foreground before any check, so each early exit calls
     * finishDownload to balance it. Only the queued path leaves the count raised, and its
     * finishDownload comes later from the downloader or updater receiver.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Each call posts the same notification id, so several downloads share one notification.
        // Example: two enqueues leave activeDownloads at 2, and the notification stays until both
        // have finished.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Unless overwrite is set, an item marked downloaded whose file still exists is
                // reported as ALREADY_IN_CACHE and set back to READY, with no new download.
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", fromUri);
                        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        finishDownload();
                        return true;
                    }
                }
            }
            // Offline requests, a null map and a null or empty URI all fall through to the
            // finishDownload below and return false.
            if (ConnectivityUtils.isOnline()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", fromUri);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that was current when it was queued. The
                // downloader receiver compares this tag with currentFile, so a download that
                // finishes after a cache switch is forwarded to AudioCacheUpdater for its own
                // file.
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.OVERWRITE", false);
                // Sends text/html as the only entry in the list of unacceptable MIME types.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the downloader has been started, so a repeat request
                // for the same URI returns early at the top.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            // Falls back to CacheItem.empty() instead of null when there is no map.
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            // Returns an empty string, not null, when there is no map; a map may still return null
            // for an unknown URI.
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Switching to the same file does nothing. When no file has been chosen yet, the entries
     * gathered so far are merged into the first file selected. Otherwise the old map is registered
     * and saved under its own name, so it stays reachable through getCacheMap, and the new file
     * starts from its registered map or from an empty map that is then loaded.
     */
    @Override
    public final void changeCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Handles FileDownloader results. A result is this service's own when its cache-file tag
     * equals currentFile; a result from another file is still applied when its URI is in the
     * active map. Only DOWNLOADED results from another file are also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri, filename, path, message;
            long progress, total;
            boolean finished;
            filename = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUDIO_CACHE_FILENAME");
            boolean mine = false;
            if (filename != null) {
                if (filename.equals(currentFile)) {
                    mine = true;
                }
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download not started here, for an item that is in the active map, is
                    // adopted into the pending set, so its end will call finishDownload.
                    if (mine || (cacheMap.contains(fromUri))) {
                        path = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download this service did not enqueue is counted here, since its end
                        // is counted off.
                        if (!isPending(fromUri))
                            activeDownloads++;
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", fromUri);
                        i.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || (cacheMap.contains(fromUri))) {
                        path = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH");
                        // The item is marked downloaded before the DOWNLOADED status is set, so
                        // status listeners already see the downloaded flag.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled pending intent is ignored, and the autoplay is
                                    // silently skipped.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ig) {
                                }
                            }
                        }
                        // Another file's result counts toward finishDownload only while its URI is
                        // pending here. Example: a URI enqueued under file A finishes after a
                        // switch to B; it is pending, so the count drops here, and when the
                        // updater's SAVED arrives later the URI is no longer pending and only
                        // DOWNLOADED is broadcast.
                        finished = mine;
                        if (!mine) {
                            finished = isPending(fromUri);
                        }
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (finished)
                            finishDownload();
                    }
                    if (!mine) {
                        path = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH");
                        // Sent even when the URI was also found in the active map, so the file
                        // that queued the download records it as well.
                        sendSetDownloaded(filename, fromUri, path, intent);
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || (cacheMap.contains(fromUri))) {
                        progress = intent.getLongExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PROGRESS_BYTES", 0);
                        total = intent.getLongExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH");
                        // The notification text is the downloaded file's name, with any directory
                        // part removed.
                        message = path != null ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || (cacheMap.contains(fromUri))) {
                        // Unlike DOWNLOADED, a cancellation from another file that is not pending
                        // here leaves the pending set and the count unchanged.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        finished = mine;
                        if (!mine) {
                            finished = isPending(fromUri);
                        }
                        if (finished) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || (cacheMap.contains(fromUri))) {
                        // Falls back to broadcastError, which sets an empty FILE, when the
                        // downloader gave no message, so the URI is lost in that case.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        message = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastFailed, the message goes in ERROR_MESSAGE and the URI
                            // in FILE.
                            i.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        finished = mine;
                        if (!mine) {
                            finished = isPending(fromUri);
                        }
                        if (finished) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, only for the file in savingFile. Each of SAVED, CANCELLED
     * and ERROR frees the save slot and then loads nextFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Only the result for the file being saved counts. SAVED moves savedAt to the
                // save's start, so a change made while it ran keeps the cache dirty.
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    savedAt = savingAt;
                    Intent i = new Intent();
                    i.setAction("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            // CANCELLED and ERROR leave savedAt alone, so the cache stays dirty and the next
            // saveIfChanged tries the save again.
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates preloadCache loads
     * from normal ones; preload results never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, file;
            action = intent.getAction();
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // On success the merged entries are marked as changed, so they are saved
                        // under the current file; a failed merge sends no broadcast.
                        if (mergeAndDelete(file)) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, so a late result
                        // cannot replace the active map, but it frees the load slot. Because the map
                        // is already registered, selectCache merges the current entries into the
                        // loaded one.
                        if (file.equals(currentFile)) {
                            selectCache(file, true);
                            if (file.equals(nextFile))
                                nextFile = "";
                            // Marking the cache dirty after the merge makes the merged result
                            // count as unsaved.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                // Only the load in progress can be cancelled; a late result for another file is
                // dropped.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged, so preloadCache does not request it again; a
                // missing file on a normal load only broadcasts ERROR and is not flagged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.MERGE_AND_DELETE", false);
                // Errors from preload loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by sendSetDownloaded, with the
     * item key in KEY and the file path in PATH. Each outcome releases the key if it is still
     * pending here; CANCELLED and ERROR send no broadcast of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, keyName, fileName;
            action = intent.getAction();
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                keyName = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.KEY");
                if (keyName != null && keyName.length() > 0) {
                    fileName = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ig) {
                            }
                        }
                    }
                    // DOWNLOADED goes out either way; finishDownload runs only while the key is
                    // pending, so a download already counted off by the downloader receiver is not
                    // counted twice.
                    if (isPending(keyName)) {
                        removePending(keyName);
                        broadcastDownloaded(keyName, fileName);
                        finishDownload();
                    } else {
                        broadcastDownloaded(keyName, fileName);
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                keyName = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.KEY");
                // A cancelled or failed update only releases the download's hold on the
                // foreground; the item in the active map is not changed.
                if (keyName != null && keyName.length() > 0) {
                    if (isPending(keyName)) {
                        removePending(keyName);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                keyName = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.KEY");
                if (keyName != null && keyName.length() > 0) {
                    if (isPending(keyName)) {
                        removePending(keyName);
                        finishDownload();
                    }
                }
                return;
            }
        }
    }
}
