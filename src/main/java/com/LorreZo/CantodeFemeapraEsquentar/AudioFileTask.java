/*
 * Reads the title, artist, album and year tags of a URL in the background and passes the SongInfo
 * to the listener, or null when the retriever throws. readTags and release are static so AssetTask
 * can use them too.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class AudioFileTask extends PendingTask<String, SongInfo> {
    private final SongInfoListener listener;

    AudioFileTask(SongInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected SongInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read. The overload with a headers map is used for URLs, and
            // the empty map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(SongInfo songInfo) {
        listener.onSongInfo(songInfo);
    }

    static SongInfo readTags(MediaMetadataRetriever retriever) {
        SongInfo songInfo = new SongInfo();
        // extractMetadata returns null for any tag the file lacks, so any field of the SongInfo
        // may be null.
        songInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        songInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        songInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        songInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return songInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Errors while releasing are only logged, so they never replace the tags already read
            // or the null result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
