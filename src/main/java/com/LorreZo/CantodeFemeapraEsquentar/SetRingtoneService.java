/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from PREFIX-named extras, and copyToSoundFolder writes the file. The file
 * is then entered in the media store with the flag of its type and set as that type's default. Any
 * IOException or RuntimeException on the way ends in an ERROR broadcast carrying the exception
 * message; success sends RINGTONE_SET with the type.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track into the shared folder of its sound type and makes it the default ringtone,
 * notification sound or alarm sound. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            File file = copyToSoundFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Falls back to the file name when the track has no title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : file.getName());
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each known type exactly one of the three flags is true, and the file is never
            // marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null Uri from insert becomes an IOException and so an ERROR broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(PREFIX + "RINGTONE_SET");
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast = new Intent(PREFIX + "ERROR");
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // An intent with a category matches only filters that list it, so receivers must register
        // with CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset comes from the playlist's folder; a remote file from the audio cache, or else
     * straight from its URL.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds go to their own public folders; every other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Named after the last segment of the URL's path: a URL ending in /tracks/song.mp3 gives
        // Ringtones/song.mp3, and an existing file of that name is overwritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.url).getLastPathSegment());
        target.getParentFile().mkdirs();
        InputStream in = null;
        // Asset names are relative to the playlist folder when one is given.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        } else {
            // The cached copy is used only when the cache map marks the URL as downloaded and its
            // file still exists.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            File cached = cache != null && cache.isDownloaded(item.url) ? new File(cache.getPath(item.url)) : null;
            if (cached != null && cached.exists()) {
                in = new FileInputStream(cached);
            }
        }
        if (in != null) {
            // Declaring source as a resource closes the opened input along with the target.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return target;
        }
        // With no local copy, this downloads straight into the target, asking for audio and
        // rejecting an HTML reply. On failure Downloader deletes the partial file and throws,
        // which ends in ERROR.
        Downloader.download(item.url, target, "audio/*", Collections.singletonList("text/html"), new Downloader.ProgressListener() {
            @Override
            public int getBufferSize() {
                // 64 KiB between reports, which this listener ignores.
                return 65536;
            }

            @Override
            public boolean onProgress(long bytesDownloaded) {
                // Never stops the download.
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }
        });
        return target;
    }
}
