/*
 * Handles one action on the worker thread. It finds the cache map for AUDIO_CACHE_FILENAME, taking
 * the one AudioCacheService holds in memory first, then the saved file, then a new empty map. It
 * marks KEY as stored at PATH with status DOWNLOADED and writes the map back to the file. Any
 * other action returns right after the foreground notification is shown.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * KEY and PATH) and answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file means nothing has been saved yet, so a fresh map is started.
                    // Other read errors fall through to the outer catch and the result is ERROR.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // When the map came from AudioCacheService, these changes also apply to the object
            // held in memory, and setStatus notifies its itemListener if one is set.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied into the broadcast, so receivers get KEY, PATH and the
        // file name back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
