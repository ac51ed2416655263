/*
 * Keeps tracks in a list with a current index into it. When shuffled, a separate order list maps
 * play positions to item indexes; isShuffled draws it lazily, and advance and previous step
 * through positions via trackAt and positionOf. Builder turns resource arrays and M3U files into
 * tracks, and build copies them into a new playlist. Expander is a Builder that another thread can
 * cancel between entries. PlaylistFile writes a playlist and its settings as JSON to the app's
 * private files and reads them back.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode.
 */
public class Playlist {
    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * ONE_TRACK affects only AUTOMATIC advances; a manual step still moves on.
     */
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a user's step; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    enum Advance {MANUAL, AUTOMATIC}

    /**
     * Asset tracks and asset playlist files live in this folder of the app's assets.
     */
    static final String ASSET_FOLDER = "audio";

    // Track types of the resource arrays
    static final String TYPE_FILE = "file";
    /**
     * addTracks maps "stream" to LIVE, "file" to REMOTE, and any other type, the empty one
     * included, to ASSET; "playlist" expands an M3U file.
     */
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Shared by every playlist; resetRandom swaps in a fresh unseeded generator, which changes
     * later shuffle orders.
     */
    private static Random random = new Random();

    final String id;
    String name;
    String folder = ASSET_FOLDER;
    String ownerName;
    String description;
    String artwork;
    String author;
    String genre;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode;
    AudioService.State state = AudioService.State.Stopped;
    /**
     * Stored as given and not copied here; build passes a fresh copy of the builder's list.
     */
    private final List<AudioItem> items;
    /**
     * Null until the first shuffle; a permutation of 0..size-1, where order.get(position) is the
     * item index played at that position.
     */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex ignores out-of-range values.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    static void resetRandom() {
        random = new Random();
    }

    /**
     * True when any track of the resource arrays is a playlist file that must be expanded.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Only pairs present in both arrays are checked, and a playlist entry with an empty file
        // name doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isPlayable(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isPlayable(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isPlayable(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index is ignored: with 3 tracks, setCurrentIndex(5) leaves the current
        // index as it was.
        if (index == -1 || isPlayable(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameAs and returns the first match, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url argument matches nothing and gives -1.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only; hasSameTracks compares the contents.
        return other != null && id.equals(other.id);
    }

    boolean hasSameTracks(Playlist other) {
        // Different sizes fail at once; otherwise the tracks must match pairwise in the same
        // order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean matches(Playlist other) {
        return other == this || (isSamePlaylist(other) && hasSameTracks(other));
    }

    /**
     * Draws a new play order. The current track leads it, so the rest plays after it.
     */
    void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value, not the element at that position: with
            // 4 tracks, current 2 and a draw of [3,0,2,1], this gives [3,0,1] and then [2,3,0,1].
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. At the end a manual step wraps around, while the
     * end of a track stops unless all tracks repeat; ONE_TRACK replays the track that ended.
     *
     * @return false when playback should stop
     */
    boolean advance(Advance reason) {
        int count = items.size();
        // An empty playlist has nothing to play.
        if (count == 0) {
            return false;
        }
        if (currentIndex == -1) {
            // With nothing current, playback starts at play position 0, which in shuffle mode may
            // be any track.
            currentIndex = trackAt(0);
            return true;
        }
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // The current index stays, so the same track plays again.
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // Past the last position: with 3 tracks in order and current 2, position is 3. An
        // automatic advance with repeat OFF stops and keeps index 2; anything else wraps to 0.
        if (position >= count) {
            if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    void previous() {
        int count = items.size();
        if (count > 0) {
            // With no current track this gives position -1, like stepping back from the first
            // track; both wrap to the last position whatever the repeat mode.
            int position = (currentIndex == -1 ? 0 : positionOf(currentIndex)) - 1;
            currentIndex = trackAt(position < 0 ? count - 1 : position);
        }
    }

    private boolean isShuffled() {
        // Draws an order when shuffle is on but there is none yet or it no longer fits the item
        // count, so turning shuffle on takes effect at the next move. Sequential mode keeps an old
        // order but doesn't use it.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int trackAt(int position) {
        // Maps a play position to an item index; positionOf below maps it back. Both are identity
        // when sequential.
        return isShuffled() ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    /**
     * Builds a playlist, from a screen's resource arrays or track by track.
     */
    static class Builder {
        String key;
        String name;
        String ownerName;
        String description;
        String artwork;
        String author;
        String genre;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects tracks across calls; build copies the list, so a built playlist doesn't change
         * with later additions.
         */
        final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set when a playlist file can't be read; build then returns null even though other
         * entries were still added.
         */
        boolean failed;

        Builder(Context context) {
        }

        Builder(String key, String name) {
            this.key = key;
            this.name = name;
        }

        Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a playlist entry adds the tracks its M3U file lists.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the entry count, and a shorter titles, descriptions or types array gives
            // empty strings. isCancelled is checked before each entry, so a cancel stops between
            // entries and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = i < types.length ? types[i] : "";
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        // The entry's description goes to every track of the file; the entry's
                        // title is not used.
                        addPlaylistFile(files[i], description);
                    } catch (IOException e) {
                        // The failure doesn't stop the loop; later entries are still read.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    AudioItem.Source source = TYPE_STREAM.equals(type) ? AudioItem.Source.LIVE
                            : TYPE_FILE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                    tracks.add(new AudioItem(files[i], title, description, source));
                }
            }
            return this;
        }

        /**
         * Reads an M3U list from a URL or from the asset folder. "#EXTINF:-1,Title" marks a live
         * stream; entries without a scheme are assets.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            InputStream in = file.startsWith("http") ? new URL(file).openStream() : AudioApplication.context.getAssets().open(ASSET_FOLDER + "/" + file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line, title = "";
                boolean live = false;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) starts after "#EXTINF:" and runs to the comma.
                        // "#EXTINF:-1,News" gives live true and title "News", "#EXTINF:215,Song"
                        // gives live false, and with no comma the title is empty.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A line without "://" is an asset name. One with a scheme is LIVE after
                        // an #EXTINF of -1, and REMOTE otherwise, also when no #EXTINF came before
                        // it.
                        AudioItem.Source source = !line.contains("://") ? AudioItem.Source.ASSET
                                : live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                        tracks.add(new AudioItem(line, title, description, source));
                        // Resetting makes an #EXTINF apply only to the entry right after it.
                        title = "";
                        live = false;
                    }
                }
            }
        }

        boolean isCancelled() {
            return false;
        }

        Playlist build() {
            // One failed playlist file voids the whole build.
            if (failed) {
                return null;
            }
            // The new playlist starts with no current track and, when shuffled, draws its order on
            // the first move.
            Playlist playlist = new Playlist(key, new ArrayList<>(tracks));
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands the resource arrays of an existing playlist into its tracks; it can be cancelled
     * from another thread.
     */
    static class Expander extends Builder {
        /**
         * Volatile so that a cancel from another thread is seen by the running loop. The state
         * moves from 0 to 1 on the first addTracks and to 2 on build; cancel sets 3 at any time,
         * and build never overwrites 3.
         */
        private volatile int state; // 0 pending, 1 running, 2 done, 3 cancelled

        Expander(String id, String name) {
            super(id, name);
        }

        @Override
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending expander becomes running; a cancelled one stays cancelled, and the
            // loop then adds nothing.
            if (state == 0) {
                state = 1;
            }
            super.addTracks(files, titles, descriptions, types);
            return this;
        }

        @Override
        Playlist build() {
            // After a cancel this still returns the tracks added before it, unless a file failed.
            Playlist playlist = super.build();
            if (state != 3) {
                state = 2;
            }
            return playlist;
        }

        void cancel() {
            state = 3;
        }

        boolean isPending() {
            return state == 0;
        }

        boolean isRunning() {
            return state == 1;
        }

        @Override
        boolean isCancelled() {
            return state == 3;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved.
     */
    static class PlaylistFile {
        enum State {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so other threads can read and set it. load and save end with DONE only if it
         * still holds their own LOADING or SAVING, so a state set meanwhile, such as CANCELLED, is
         * kept.
         */
        volatile State state = State.IDLE;
        /**
         * Set by load from the file; save writes the current time into the JSON but doesn't update
         * this field.
         */
        long timestamp;
        /**
         * Null with the no-argument constructor, which only loads; save writes this playlist.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by getPlaylist, so load must run first.
         */
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one an IOException.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp is treated as unreadable.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            if (state == State.LOADING) {
                state = State.DONE;
            }
        }

        Playlist getPlaylist(Context context) throws IOException {
            try {
                // Each track needs url and source, and the playlist needs id; optString gives an
                // empty string for a missing title, description, artist, album or year.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"), track.optString("description"),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", ASSET_FOLDER);
                loaded.ownerName = json.optString("ownerName", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.genre = json.optString("genre", null);
                // A missing mode falls back to the default; an unknown name throws
                // IllegalArgumentException, which is caught below as a failure.
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                // A saved index that is out of range is ignored, leaving -1. The shuffle order
                // isn't saved, so a shuffled playlist draws a new one on its first move.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, so a null title or tag
                    // comes back from getPlaylist as an empty string.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // Null playlist fields are likewise left out and come back as null through
                // optString(name, null).
                JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("ownerName", playlist.ownerName)
                        .put("description", playlist.description).put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("genre", playlist.genre).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // Written only when set, matching the has check in getPlaylist.
                if (playlist.expandMode != null) {
                    out.put("expandMode", playlist.expandMode.name());
                }
                // MODE_PRIVATE replaces any earlier file of that name among the app's private
                // files.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            if (state == State.SAVING) {
                state = State.DONE;
            }
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
