/*
 * Background task that points a MediaMetadataRetriever at one asset's byte range, reads its tags
 * through AudioFileTask.readTags and hands the SongInfo to the listener in onPostExecute. The
 * result is null when opening or reading fails.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
final class AssetTask extends PendingTask<AssetFileDescriptor, SongInfo> {
    private final SongInfoListener listener;

    AssetTask(SongInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected SongInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor passed is used. Try-with-resources closes it even when reading
        // fails, and the finally block always releases the retriever.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioFileTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            AudioFileTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(SongInfo songInfo) {
        listener.onSongInfo(songInfo);
    }
}
