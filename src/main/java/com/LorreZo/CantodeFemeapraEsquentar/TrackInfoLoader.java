/*
 * Fetches a live stream server's /7.html page on a background task and parses its comma-separated
 * values into a TrackInfo. The URL passed to execute is kept so that the main-thread result step
 * can report it. On failure, errorCode records whether the fetch or the parse went wrong.
 * onPostExecute then calls onError followed by onLoaded(null), or calls onLoaded with the parsed
 * info.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the server of a live stream: "current listeners, online,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
final class TrackInfoLoader extends PendingTask<String, TrackInfo> {
    static final int ERROR_FETCH = -1;
    static final int ERROR_PAGE = -3;

    interface Listener {
        /**
         * Called on the main thread, with null when the stream's statistics could not be loaded.
         */
        void onLoaded(TrackInfo trackInfo);

        /**
         * Called before onLoaded(null) with the stream URL and ERROR_FETCH or ERROR_PAGE.
         */
        default void onError(String html, int errorCode) {
        }
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute, so each instance serves one execute.
     */
    private String url;
    private int errorCode;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers a browser with the page, anyone else with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops once 64 KiB are gathered, so an endless answer such as the stream itself
                // can't grow the buffer without bound. The last read can add up to one more 4 KiB
                // buffer.
                for (int n; bytes.size() < 65536 && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        // Strips every tag, then splits into at most seven fields so that commas inside the song
        // title stay in the last one; for example, "<body>5,1,9,100,7,128,A, B</body>" gives the
        // description "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            // onError always comes first, so a listener sees the cause before it handles the null
            // result.
            listener.onError(url, errorCode);
        }
        listener.onLoaded(trackInfo);
    }
}
