/*
 * Runs on IntentService's worker thread. It shows a foreground notification, looks up the map by
 * the FILENAME extra through AudioCacheService.getCacheMap, writes it through AudioCacheMap.write
 * and broadcasts the outcome with the file name included.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file and answers SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must show itself at once.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so when no map is registered under that name the file is left
        // alone and the result is still ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR, so a receiver can register for just the outcome it
        // cares about.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
