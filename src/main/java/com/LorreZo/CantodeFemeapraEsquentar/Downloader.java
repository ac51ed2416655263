/*
 * Opens the connection, then rejects error statuses and unwanted content types. It copies the body
 * into the file in chunks of the listener's buffer size, calling onProgress after each chunk with
 * the running total. The listener can stop the copy at any report. Either way the finally block
 * disconnects, and it removes the file unless the copy finished.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress as it goes.
 */
final class Downloader {
    interface ProgressListener {
        /**
         * Bytes read between two progress reports.
         */
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * An error status or an unacceptable content type throws an IOException. A stopped or failed
     * download leaves no partial file.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it; any
            // status of 400 or above is an error.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            String contentType = connection.getContentType();
            // Only the media type is compared: "text/HTML; charset=utf-8" becomes "text/html", and
            // no header gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long total = 0;
                boolean stopped = false;
                byte[] buffer = new byte[listener.getBufferSize()];
                while (!stopped) {
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends, so onProgress runs once
                    // per full buffer: with 65536 bytes and a 150000-byte body it reports 65536,
                    // 131072 and 150000.
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; ) {
                        filled += n;
                    }
                    // Nothing read means the stream has ended.
                    if (filled == 0) {
                        break;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    stopped = listener.onProgress(total);
                }
                // A stopped download returns normally, with no exception, but its file is deleted
                // below.
                complete = !stopped;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
